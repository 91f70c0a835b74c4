// Stand-in for the Firebase Realtime Database snapshot (com.google.firebase.database.DataSnapshot).
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

/** The data at one path as it was when the snapshot was taken. */
public class DataSnapshot {

    private final String key;
    /** Stored form (nodes as key-ordered maps); never changed after construction. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Long, Double, String, Boolean, a HashMap of child values for a node, or null when there is
     * no data here.
     */
    public Object getValue() {
        return FirebaseDatabase.toPlain(value);
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.parsePath(path);
        Object node = value;
        for (String childKey : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(childKey) : null;
        }
        return new DataSnapshot(keys.isEmpty() ? key : FirebaseDatabase.lastOf(keys), node);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
