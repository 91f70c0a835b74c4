// Stand-in for the GCM Network Manager scheduler (com.google.android.gms.gcm.GcmNetworkManager): runs scheduled tasks in this process.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * schedule() makes the task's service (on the calling thread: constructor, application context,
 * onCreate) and then calls its onRunTask on a new background thread, after the window start.
 * RESULT_RESCHEDULE is only logged; the task is not run again.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String TAG = "GcmNetworkManager";

    private static GcmNetworkManager instance;
    /** Tags scheduled whose run has not started yet. */
    private static final Set<String> pendingTags = new HashSet<>();

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public void schedule(final Task task) {
        final String tag = task.getTag();
        synchronized (pendingTags) {
            if (!task.isUpdateCurrent() && pendingTags.contains(tag)) {
                Log.i(TAG, "Task " + tag + " already pending; kept");
                return;
            }
            pendingTags.add(tag);
        }
        final GcmTaskService service;
        try {
            service = task.getServiceClass().getDeclaredConstructor().newInstance();
            service.attachContext(context);
            service.onCreate();
        } catch (Exception e) {
            synchronized (pendingTags) {
                pendingTags.remove(tag);
            }
            Log.e(TAG, "Cannot create " + task.getServiceClass().getName(), e);
            return;
        }
        final long delayMillis = task.getStartDelaySeconds() * 1000L;
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                synchronized (pendingTags) {
                    pendingTags.remove(tag);
                }
                try {
                    int result = service.onRunTask(new TaskParams(tag));
                    Log.i(TAG, "Task " + tag + " finished with result " + result
                            + (result == RESULT_RESCHEDULE ? " (not run again)" : ""));
                } catch (Throwable t) {
                    Log.e(TAG, "Task " + tag + " failed", t);
                }
            }
        }, "GcmTask-" + tag);
        runner.setDaemon(true);
        runner.start();
    }
}
