/*
 * A hook that adds to or changes the header map in place.
 */
package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Edits the header that goes out with every analytics event.
 */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> header);
}
