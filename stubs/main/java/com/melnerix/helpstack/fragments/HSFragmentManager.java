package com.melnerix.helpstack.fragments;

import android.app.Activity;
import android.app.Fragment;

import com.melnerix.helpstack.model.HSKBItem;

/**
 * Stand-in for the help-desk UI library's fragment helper (the library can't be had here).
 */
public class HSFragmentManager {

    /**
     * The list of the item's children: the sections for null, else the section's articles.
     */
    public static SectionFragment getSectionFragment(Activity activity, HSKBItem item) {
        return SectionFragment.newInstance(item);
    }

    public static void putFragmentInActivity(Activity activity, int containerId, Fragment fragment, String tag) {
        activity.getFragmentManager().beginTransaction().add(containerId, fragment, tag).commit();
    }
}
