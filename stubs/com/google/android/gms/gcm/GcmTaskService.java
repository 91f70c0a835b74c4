// Stand-in for the GCM Network Manager task service (com.google.android.gms.gcm.GcmTaskService).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** A Service that GcmNetworkManager makes and whose onRunTask it calls on a background thread. */
public abstract class GcmTaskService extends Service {

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Gives an instance made by GcmNetworkManager its (application) context. */
    final void attachContext(Context base) {
        attachBaseContext(base);
    }
}
