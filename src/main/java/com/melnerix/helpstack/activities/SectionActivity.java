/*
 * Shows one knowledge-base section. On a fresh start it reads the section item from the launching
 * intent, puts a SectionFragment for it into the container and titles the action bar with the
 * item's subject.
 */
package com.melnerix.helpstack.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melnerix.helpstack.R;
import com.melnerix.helpstack.fragments.HSFragmentManager;
import com.melnerix.helpstack.fragments.SectionFragment;
import com.melnerix.helpstack.model.HSKBItem;

public class SectionActivity extends HSActivityParent {

	private static final String TAG = "Section";
	public static final String EXTRAS_SECTION_ITEM = "section_item";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hs_activity_section);
		// Runs only on a fresh start, because after recreation the fragment manager restores the
		// fragment already placed, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {

			// The caller must put an HSKBItem under EXTRAS_SECTION_ITEM, since the item's subject
			// is read below.
			HSKBItem item = (HSKBItem)getIntent().getSerializableExtra(EXTRAS_SECTION_ITEM);
			SectionFragment fragment = HSFragmentManager.getSectionFragment(this, item);

			HSFragmentManager.putFragmentInActivity(this, R.id.container, fragment, TAG);
			getHelpStackActionBar().setTitle(item.getSubject());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hs_section, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean menuItemProcessed = false;

		// Respond to the action bar's Up/Home button
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			menuItemProcessed = true; 
		}

		// Any item other than Up is left to the parent class, and its result is returned.
		if (!menuItemProcessed) {
			menuItemProcessed = super.onOptionsItemSelected(item);
		}
		return menuItemProcessed;
	}

}
