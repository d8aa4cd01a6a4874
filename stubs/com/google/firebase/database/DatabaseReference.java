// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here: a location in one database's tree; writes apply at once and report through a Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String childPath) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Tree.split(childPath));
        return new DatabaseReference(db, p);
    }

    /** A new child with a 20-character key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(pushKey());
    }

    private static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now != lastPushTime) {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, Tree.toTree(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Multi-path update: keys are paths relative to this location, null deletes. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        return db.write(paths(values));
    }

    public void updateChildren(Map<String, Object> values, final CompletionListener listener) {
        db.write(paths(values));
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    private Map<List<String>, Object> paths(Map<String, Object> values) {
        Map<List<String>, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) out.put(child(e.getKey()).path, Tree.toTree(e.getValue()));
        return out;
    }

    /** Everything is held in memory here, so every location is always synced. */
    public void keepSynced(boolean keepSynced) {
    }

    @Override
    public String toString() {
        return db.url + "/" + String.join("/", path);
    }
}
