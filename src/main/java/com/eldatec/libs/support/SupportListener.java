package com.eldatec.libs.support;

import java.util.Map;

/**
 * Concrete rather than abstract, so it can be used unchanged when no extra ticket data is needed.
 */
public class SupportListener implements SupportMetaDataProvider {

    /**
     * Callback for adding extra data to a support ticket.
     * @param data Map that may be populated with extra data to send with the ticket.
     */
    public void onTicketExtraDataRequested (Map<String, Object> data) {
        // Empty by default; subclasses may override.
    }

}
