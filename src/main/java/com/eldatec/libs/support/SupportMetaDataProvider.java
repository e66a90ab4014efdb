/*
 * The implementer adds entries to the passed map, which is filled in place rather than returned.
 */
package com.eldatec.libs.support;

import java.util.Map;

/**
 * Gives the extra data that goes with a support ticket. SupportListener is the ready-made
 * implementation that adds nothing.
 */
public interface SupportMetaDataProvider {
    void onTicketExtraDataRequested(Map<String, Object> data);
}
