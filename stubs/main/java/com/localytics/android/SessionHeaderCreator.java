package com.localytics.android;

import java.util.Map;

/**
 * Stand-in for the analytics library's session header hook (the library is not available here):
 * builds the header that goes out with each event.
 */
public interface SessionHeaderCreator {
    Map<String, String> createHeader();
}
