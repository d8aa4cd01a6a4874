// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here. Each database URL ("default" for getInstance()) has one tree, loaded lazily from the
// "databases" section of StandInData and reloaded (listeners dropped) when StandInData resets.
// Writes apply at once from any thread; listeners and write Tasks are served on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    static {
        StandInData.onReset(FirebaseDatabase::resetAll);
    }

    final String url;
    private Object root;
    private boolean loaded;
    private final List<Listening> listenings = new ArrayList<>();

    /** One listener added at one query. */
    private static final class Listening {
        final Query query;
        final Object listener;
        final boolean once;
        Object queued; // the last result handed to the main looper
        Object shown;  // the last result delivered (main thread only)
        volatile boolean active = true;

        Listening(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(null);
    }

    public static FirebaseDatabase getInstance(String url) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(url == null ? "default" : url, FirebaseDatabase::new);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Tree.split(path));
    }

    /** The tree lives in memory for the whole process; there is no disk cache to switch on. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /** For loopback stand-in servers: a deep copy of the value at path, from any thread. */
    public synchronized Object standInValue(String path) {
        return Tree.toPlain(Tree.at(tree(), Tree.split(path)));
    }

    /** For loopback stand-in servers: a multi-path update from the root, from any thread. */
    public void standInUpdate(Map<String, Object> pathToValue) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : pathToValue.entrySet()) values.put(Tree.split(e.getKey()), Tree.toTree(e.getValue()));
        write(values);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private Object tree() {
        if (!loaded) {
            root = Tree.toTree(StandInData.section("databases").get(url));
            loaded = true;
        }
        return root;
    }

    /** Applies values (stored form, by absolute path) in order, as one update. */
    synchronized Task<Void> write(Map<List<String>, Object> values) {
        Object t = tree();
        for (Map.Entry<List<String>, Object> e : values.entrySet()) t = Tree.put(t, e.getKey(), 0, e.getValue());
        root = t;
        for (Listening l : listenings) {
            for (List<String> p : values.keySet()) {
                if (related(l.query.path, p)) {
                    Object now = l.query.result(root);
                    if (!Objects.equals(now, l.queued)) {
                        l.queued = now;
                        post(() -> deliver(l, now));
                    }
                    break;
                }
            }
        }
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(() -> done.setResult(null));
        return done.getTask();
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Listening l = new Listening(query, listener, once);
        Object now = query.result(tree());
        l.queued = now;
        listenings.add(l);
        post(() -> deliver(l, now));
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (int i = listenings.size() - 1; i >= 0; i--) {
            Listening l = listenings.get(i);
            if (l.listener == listener && l.query.path.equals(path)) {
                l.active = false;
                listenings.remove(i);
            }
        }
    }

    /** Main thread: value listeners get the whole result, child listeners the difference. */
    private void deliver(Listening l, Object now) {
        if (!l.active) return;
        DatabaseReference ref = l.query.getRef();
        if (l.listener instanceof ValueEventListener) {
            if (l.once) {
                synchronized (this) {
                    l.active = false;
                    listenings.remove(l);
                }
            }
            ((ValueEventListener) l.listener).onDataChange(new DataSnapshot(ref, now, l.query.order()));
            return;
        }
        ChildEventListener listener = (ChildEventListener) l.listener;
        Map<String, Object> before = asMap(l.shown), after = asMap(now);
        l.shown = now;
        for (Map.Entry<String, Object> e : Tree.sorted(before, l.query.order())) {
            if (!after.containsKey(e.getKey()) && l.active) {
                listener.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : Tree.sorted(after, l.query.order())) {
            Object old = before.get(e.getKey());
            if (!l.active) return;
            DataSnapshot child = new DataSnapshot(ref.child(e.getKey()), e.getValue(), null);
            if (old == null) listener.onChildAdded(child, previous);
            else if (!old.equals(e.getValue())) listener.onChildChanged(child, previous);
            previous = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static void resetAll() {
        List<FirebaseDatabase> all;
        synchronized (INSTANCES) {
            all = new ArrayList<>(INSTANCES.values());
        }
        for (FirebaseDatabase db : all) {
            synchronized (db) {
                db.root = null;
                db.loaded = false;
                for (Listening l : db.listenings) l.active = false;
                db.listenings.clear();
            }
        }
    }
}
