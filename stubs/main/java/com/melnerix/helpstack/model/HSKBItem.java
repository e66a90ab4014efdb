package com.melnerix.helpstack.model;

import java.io.Serializable;

/**
 * Stand-in for the help-desk UI library's knowledge-base item (the library can't be had here): a
 * section, or an article with its content.
 */
public class HSKBItem implements Serializable {
    private final String id;
    private final String subject;
    private final String body;
    private final boolean section;

    private HSKBItem(String id, String subject, String body, boolean section) {
        this.id = id;
        this.subject = subject;
        this.body = body;
        this.section = section;
    }

    public static HSKBItem createForSection(String id, String subject) {
        return new HSKBItem(id, subject, null, true);
    }

    public static HSKBItem createForArticle(String id, String subject, String body) {
        return new HSKBItem(id, subject, body, false);
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public boolean isSection() {
        return section;
    }
}
