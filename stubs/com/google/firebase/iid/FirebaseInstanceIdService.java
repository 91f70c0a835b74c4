// Stand-in for the Firebase Instance ID token-refresh service (com.google.firebase.iid.FirebaseInstanceIdService).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A Service whose onTokenRefresh the app overrides; the stand-in never refreshes the token. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
