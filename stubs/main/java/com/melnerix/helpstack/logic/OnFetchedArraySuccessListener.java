package com.melnerix.helpstack.logic;

/**
 * Stand-in for the help-desk UI library's listener of a fetched list (the library can't be had
 * here).
 */
public interface OnFetchedArraySuccessListener {
    void onSuccess(Object[] successObject);
}
