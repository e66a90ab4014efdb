package com.melnerix.helpstack.logic;

import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

/**
 * Stand-in for the help-desk UI library's listener of a created ticket (the library can't be had
 * here).
 */
public interface OnNewTicketFetchedSuccessListener {
    void onSuccess(HSUser user, HSTicket ticket);
}
