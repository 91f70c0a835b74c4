// Stand-in for the Firebase Realtime Database reference (com.google.firebase.database.DatabaseReference).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A path in the process's in-memory database. Writes take effect at once. */
public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static long pushSequence;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, FirebaseDatabase.parsePath(pathString)));
    }

    /** A new child with a unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** The last key of the path; null for the root. */
    public String getKey() {
        return FirebaseDatabase.lastOf(path);
    }

    /** Stores value here (null removes it). */
    public Task<Void> setValue(Object value) {
        database.write(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    /** Sets each child path (relative to here) to its value, in one write. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        database.write(path, update);
        return Tasks.forResult(null);
    }

    /** Everything is in memory, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listenChildren(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlistenChildren(path, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    /**
     * 20 characters: the wall-clock time in 8, a sequence number in 4 (for keys made in the same
     * millisecond) and 8 random ones; the alphabet is in ASCII order so keys sort by creation.
     */
    private static synchronized String nextPushKey() {
        // java.util.Date reads the real clock, also where System.currentTimeMillis() is faked.
        long now = new Date().getTime();
        if (now <= lastPushTime) {
            now = lastPushTime;
            pushSequence++;
        } else {
            lastPushTime = now;
            pushSequence = 0;
        }
        StringBuilder key = new StringBuilder(20);
        appendBase64(key, now, 8);
        appendBase64(key, pushSequence, 4);
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return key.toString();
    }

    private static void appendBase64(StringBuilder out, long value, int digits) {
        char[] chars = new char[digits];
        for (int i = digits - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        out.append(chars);
    }
}
