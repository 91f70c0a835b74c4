// Stand-in for the Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): a small in-memory database shared by the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One JSON-like tree per process, started from {@code /seed/firebase-seed.json} on the class path.
 *
 * <p>Values are kept as they read back from the real service: whole numbers as Long, other
 * numbers as Double, text, booleans, and nodes (children ordered by key: integer keys first,
 * numerically, then the others as text). Writing null or an empty node removes the value.
 * Listener callbacks are posted to the main looper, in the order of the writes.
 */
public class FirebaseDatabase {

    private static final String TAG = "FirebaseDatabase";
    private static final String SEED = "/seed/firebase-seed.json";

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            // In this stub the tree starts from the seed file on the class path, or empty when
            // that file is missing or unreadable; the real client has no seed file and shows the
            // data held by the server.
            instance.loadSeed();
        }
        return instance;
    }

    /** Data is kept in memory for the life of the process either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parsePath(path));
    }

    // ---- used by DatabaseReference ----

    /** Sets each relative path (key) under base to its value as one write. */
    void write(List<String> base, Map<String, Object> updates) {
        List<ChildEvent> events = new ArrayList<>();
        synchronized (this) {
            dropStaleRegistrations();
            List<List<String>> paths = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> update : updates.entrySet()) {
                paths.add(join(base, parsePath(update.getKey())));
                values.add(normalize(update.getValue()));
            }
            List<ChildRegistration> affected = new ArrayList<>();
            List<Map<String, Object>> before = new ArrayList<>();
            for (ChildRegistration registration : childRegistrations) {
                for (List<String> path : paths) {
                    if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                        affected.add(registration);
                        before.add(childrenAt(registration.path));
                        break;
                    }
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                put(paths.get(i), values.get(i));
            }
            for (int i = 0; i < affected.size(); i++) {
                ChildRegistration registration = affected.get(i);
                diff(registration, before.get(i), childrenAt(registration.path), events);
            }
        }
        post(events);
    }

    /** A snapshot of path now, handed to the listener on the main looper. */
    void readOnce(List<String> path, final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (this) {
            snapshot = new DataSnapshot(lastOf(path), copy(valueAt(path)));
        }
        final FirebaseApp owner = FirebaseApp.getInstance();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (owner == FirebaseApp.getInstance()) {
                    // In this stub onCancelled is never called, here or for child listeners. The
                    // real client calls it when a read or listener is refused, for instance by
                    // security rules.
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    /** Registers the listener and hands it the children already there, then every later change. */
    void listenChildren(List<String> path, ChildEventListener listener) {
        List<ChildEvent> events = new ArrayList<>();
        synchronized (this) {
            dropStaleRegistrations();
            ChildRegistration registration = new ChildRegistration(path, listener);
            childRegistrations.add(registration);
            diff(registration, new TreeMap<String, Object>(KEY_ORDER), childrenAt(path), events);
        }
        post(events);
    }

    /** Stops the listener's callbacks for path. */
    synchronized void unlistenChildren(List<String> path, ChildEventListener listener) {
        childRegistrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    /** Forgets listeners registered under an earlier FirebaseApp (an Application that is gone). */
    private void dropStaleRegistrations() {
        FirebaseApp current = FirebaseApp.getInstance();
        for (Iterator<ChildRegistration> it = childRegistrations.iterator(); it.hasNext(); ) {
            if (it.next().owner != current) {
                it.remove();
            }
        }
    }

    // ---- the tree ----

    private void loadSeed() {
        InputStream in = FirebaseDatabase.class.getResourceAsStream(SEED);
        if (in == null) {
            Log.w(TAG, "No " + SEED + " on the class path; starting empty");
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement json = new Gson().fromJson(reader, JsonElement.class);
            Object value = normalize(fromJson(json));
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    root.put((String) entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read " + SEED, e);
        }
    }

    private Object valueAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> childrenAt(List<String> path) {
        Object value = valueAt(path);
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        // In this stub a root write keeps only a node. A text, number or boolean written at the
        // root leaves the database empty, while the real database can hold such a value at its
        // root.
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        if (value == null) {
            remove(root, path, 0);
            return;
        }
        TreeMap<String, Object> node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = node.get(key);
            if (!(child instanceof TreeMap)) {
                child = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, child);
            }
            node = (TreeMap<String, Object>) child;
        }
        node.put(path.get(path.size() - 1), value);
    }

    /** Removes path below node; true when node is left empty. */
    @SuppressWarnings("unchecked")
    private static boolean remove(Map<String, Object> node, List<String> path, int index) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            node.remove(key);
        } else {
            Object child = node.get(key);
            if (child instanceof Map && remove((Map<String, Object>) child, path, index + 1)) {
                node.remove(key);
            }
        }
        return node.isEmpty();
    }

    private static void diff(ChildRegistration registration, Map<String, Object> before,
                             Map<String, Object> after, List<ChildEvent> events) {
        for (Map.Entry<String, Object> old : before.entrySet()) {
            if (!after.containsKey(old.getKey())) {
                events.add(new ChildEvent(registration, EventKind.REMOVED,
                        new DataSnapshot(old.getKey(), old.getValue()), null));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> now : after.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(now.getKey(), now.getValue());
            if (!before.containsKey(now.getKey())) {
                events.add(new ChildEvent(registration, EventKind.ADDED, snapshot, previous));
            } else if (!before.get(now.getKey()).equals(now.getValue())) {
                events.add(new ChildEvent(registration, EventKind.CHANGED, snapshot, previous));
            }
            previous = now.getKey();
        }
    }

    private static void post(final List<ChildEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ChildEvent event : events) {
                    ChildEventListener listener = event.registration.listener;
                    if (event.registration.owner != FirebaseApp.getInstance()) {
                        continue;
                    }
                    switch (event.kind) {
                        case ADDED:
                            listener.onChildAdded(event.snapshot, event.previousChildName);
                            break;
                        case CHANGED:
                            listener.onChildChanged(event.snapshot, event.previousChildName);
                            break;
                        default:
                            listener.onChildRemoved(event.snapshot);
                            break;
                    }
                }
            }
        });
    }

    // ---- values ----

    /** Integer keys first in numeric order, then the other keys as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }

        private Integer asInt(String key) {
            if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && key.charAt(0) == '0')) {
                return null;
            }
            try {
                return Integer.valueOf(key);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    /** The stored form of a written value; null when nothing is to be stored. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            Map<String, Object> indexed = new LinkedHashMap<>();
            Iterator<?> it = items.iterator();
            for (int i = 0; it.hasNext(); i++) {
                indexed.put(String.valueOf(i), it.next());
            }
            return normalize(indexed);
        }
        // Any other object is stored by its public shape, as Gson sees it.
        return normalize(fromJson(new Gson().toJsonTree(value)));
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return primitive.getAsDouble();
            }
            return primitive.getAsLong();
        }
        return primitive.getAsString();
    }

    /** A deep copy of a stored value, so snapshots never change afterwards. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            node.put(entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    /** A stored value as the app reads it: nodes become HashMaps. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            map.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    // ---- paths ----

    static List<String> parsePath(String path) {
        List<String> keys = new ArrayList<>();
        if (path != null) {
            // The path is split on slashes with no check of its keys, so a '.', '#', '$', '[' or
            // ']' in a key passes here. The real client throws a DatabaseException for such a
            // path.
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    static List<String> join(List<String> base, List<String> more) {
        List<String> path = new ArrayList<>(base);
        path.addAll(more);
        return path;
    }

    static String lastOf(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private enum EventKind { ADDED, CHANGED, REMOVED }

    private static final class ChildEvent {
        final ChildRegistration registration;
        final EventKind kind;
        final DataSnapshot snapshot;
        final String previousChildName;

        ChildEvent(ChildRegistration registration, EventKind kind, DataSnapshot snapshot, String previousChildName) {
            this.registration = registration;
            this.kind = kind;
            this.snapshot = snapshot;
            this.previousChildName = previousChildName;
        }
    }

    private static final class ChildRegistration {
        final List<String> path;
        final ChildEventListener listener;
        /** Callbacks stop once the app is initialised anew (a new Application in this JVM). */
        final FirebaseApp owner = FirebaseApp.getInstance();

        ChildRegistration(List<String> path, ChildEventListener listener) {
            this.path = new ArrayList<>(path);
            this.listener = listener;
        }
    }
}
