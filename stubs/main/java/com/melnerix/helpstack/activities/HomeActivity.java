package com.melnerix.helpstack.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.R;
import com.melnerix.helpstack.fragments.HSFragmentManager;

/**
 * Stand-in for the help-desk UI library's help screen (the library can't be had here): the
 * sections of the knowledge base, each opening SectionActivity, and "Report an issue" in the
 * action bar where the help stack shows it.
 */
public class HomeActivity extends HSActivityParent {
    public static final int REPORT_ISSUE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hs_activity_section);
        if (savedInstanceState == null) {
            HSFragmentManager.putFragmentInActivity(this, R.id.container,
                    HSFragmentManager.getSectionFragment(this, null), "Home");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (HSHelpStack.getInstance().isShowReportIssue()) {
            menu.add(Menu.NONE, REPORT_ISSUE, Menu.NONE, "Report an issue").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == REPORT_ISSUE) {
            startActivity(new Intent(this, NewIssueActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            HSHelpStack.getInstance().getListener().onCloseHelp();
        }
    }
}
