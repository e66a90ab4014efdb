package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' TaskParams (Play services are not available here): what a
 * GcmTaskService is told of the task it runs.
 */
public class TaskParams {
    private final String tag;

    TaskParams(String tag) {
        this.tag = tag;
    }

    /**
     * Library's TaskParams also has getExtras().
     */
    public String getTag() {
        return tag;
    }
}
