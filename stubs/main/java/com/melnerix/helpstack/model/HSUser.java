package com.melnerix.helpstack.model;

/**
 * Stand-in for the help-desk UI library's user (the library can't be had here): who a ticket is
 * from.
 */
public class HSUser {
    private final String email;

    public HSUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
