// Stand-in for a GCM Network Manager task description (com.google.android.gms.gcm.Task).
package com.google.android.gms.gcm;

/** What to run (a GcmTaskService class, under a tag) and when. */
public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String tag;
    private final Class<? extends GcmTaskService> service;
    private final boolean updateCurrent;

    Task(String tag, Class<? extends GcmTaskService> service, boolean updateCurrent) {
        this.tag = tag;
        this.service = service;
        this.updateCurrent = updateCurrent;
    }

    public String getTag() {
        return tag;
    }

    Class<? extends GcmTaskService> getServiceClass() {
        return service;
    }

    boolean isUpdateCurrent() {
        return updateCurrent;
    }

    /** Seconds from scheduling to the earliest run. */
    abstract long getStartDelaySeconds();
}
