// Stand-in for a one-off GCM Network Manager task (com.google.android.gms.gcm.OneoffTask).
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private final long windowStartSeconds;

    private OneoffTask(Builder builder) {
        super(builder.tag, builder.service, builder.updateCurrent);
        this.windowStartSeconds = builder.windowStartSeconds;
    }

    @Override
    long getStartDelaySeconds() {
        return windowStartSeconds;
    }

    public static class Builder {
        private String tag;
        private Class<? extends GcmTaskService> service;
        private boolean updateCurrent;
        private long windowStartSeconds;

        public Builder() {
        }

        /** Accepted; the stand-in runs on any network (the service checks connectivity itself). */
        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        /** Accepted; charging is not waited for. */
        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> gcmTaskService) {
            this.service = gcmTaskService;
            return this;
        }

        /** The run starts windowStart seconds after scheduling; the end of the window is not used. */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            this.windowStartSeconds = Math.max(0, windowStartDelaySeconds);
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** false keeps an already pending task with the same tag and drops the new one. */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /** Accepted; nothing outlives the process. */
        public Builder setPersisted(boolean isPersisted) {
            return this;
        }

        public OneoffTask build() {
            if (service == null) {
                throw new IllegalArgumentException("Must provide an endpoint for this task by calling setService");
            }
            if (tag == null) {
                throw new IllegalArgumentException("Must provide a tag for this task by calling setTag");
            }
            return new OneoffTask(this);
        }
    }
}
