// Stand-in for the parameters of a GCM Network Manager task run (com.google.android.gms.gcm.TaskParams).
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
