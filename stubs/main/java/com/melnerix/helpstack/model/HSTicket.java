package com.melnerix.helpstack.model;

/**
 * Stand-in for the help-desk UI library's ticket (the library can't be had here): a ticket the
 * help desk created.
 */
public class HSTicket {
    private final String ticketId;
    private final String subject;

    public HSTicket(String ticketId, String subject) {
        this.ticketId = ticketId;
        this.subject = subject;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getSubject() {
        return subject;
    }
}
