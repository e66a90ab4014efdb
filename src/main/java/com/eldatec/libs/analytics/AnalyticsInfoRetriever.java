package com.eldatec.libs.analytics;

import com.localytics.android.TopazInfoRetriever;

/**
 * The install's analytics identifiers, as TopazInfoRetriever reads them.
 */
public class AnalyticsInfoRetriever extends TopazInfoRetriever {
}
