package com.melnerix.helpstack;

/**
 * Stand-in for the help-desk UI library's listener (the library can't be had here): told of what
 * the user does in the help screens. Each method does nothing unless overridden.
 */
public abstract class HelpStackListener {

    public void onCloseArticle(String articleId) {
    }

    public void onCloseHelp() {
    }

    public void onFailedToSubmitTicket(Exception exception) {
    }

    public void onOpenHelp(String location) {
    }

    public void onReviewArticle(String articleId, boolean articleWasHelpful) {
    }

    public void onTicketSubmitted(String ticketId) {
    }

    public void onViewArticle(String articleId) {
    }
}
