package com.melnerix.helpstack.model;

/**
 * Stand-in for the help-desk UI library's ticket (the library can't be had here): a ticket the
 * help desk created.
 */
public class HSTicket {
    private final String ticketId;

    public HSTicket(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketId() {
        return ticketId;
    }
}
