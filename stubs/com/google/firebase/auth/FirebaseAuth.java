// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): signs in with any non-empty custom token.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One sign-in state per process. A non-empty custom token signs in (the user id is the token's
 * "uid" claim when it is a JWT, else the token itself); an empty or null one fails. Auth state
 * listeners are called on the main looper when added and whenever the signed-in user changes.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final List<FirebaseApp> listenerOwners = new ArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The custom token is empty."));
        }
        final FirebaseUser user;
        boolean changed;
        synchronized (this) {
            String uid = uidOf(token.trim());
            changed = currentUser == null || !currentUser.getUid().equals(uid);
            if (changed) {
                currentUser = new FirebaseUser(uid);
            }
            user = currentUser;
        }
        if (changed) {
            notifyListeners(snapshotListeners());
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
            listenerOwners.add(FirebaseApp.getInstance());
        }
        List<AuthStateListener> one = new ArrayList<>();
        one.add(listener);
        notifyListeners(one);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
            listenerOwners.remove(index);
        }
    }

    /** The listeners added under the current FirebaseApp; those from an earlier one are dropped. */
    private synchronized List<AuthStateListener> snapshotListeners() {
        FirebaseApp current = FirebaseApp.getInstance();
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listenerOwners.get(i) != current) {
                listeners.remove(i);
                listenerOwners.remove(i);
            }
        }
        return new ArrayList<>(listeners);
    }

    private void notifyListeners(final List<AuthStateListener> targets) {
        if (targets.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : targets) {
                    synchronized (FirebaseAuth.this) {
                        if (!listeners.contains(listener)) {
                            continue;
                        }
                    }
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String uidOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                String uid = new JSONObject(new String(payload, "UTF-8")).optString("uid", "");
                if (!uid.isEmpty()) {
                    return uid;
                }
            } catch (Exception notAJwt) {
                // fall through: the token itself names the user
            }
        }
        return token;
    }

    public interface AuthStateListener {

        void onAuthStateChanged(FirebaseAuth auth);
    }
}
