package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' OneoffTask (Play services are not available here): a task
 * that GcmNetworkManager runs once in the app's GcmTaskService. The stand-in runs it as soon as it
 * is scheduled, which is the start of every caller's execution window; the network is not watched
 * (a step that finds none fails and asks to be rescheduled), and a service has one pending task
 * at most, so a new task always takes the place of the one with its tag.
 */
public class OneoffTask {
    final Class<? extends GcmTaskService> service;
    final String tag;

    private OneoffTask(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        /**
         * Checks nothing; the library's build() throws IllegalArgumentException when the service
         * or execution window is unset.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
