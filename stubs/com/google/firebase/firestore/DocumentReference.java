// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore). Each call works on the
// in-memory store at once and completes its Task on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    // set replaces the whole document.
    public Task<Void> set(Map<String, Object> data) {
        synchronized (db.store) {
            // The values are stored as given, with no check of their types, so an array value,
            // which Firestore rejects with IllegalArgumentException, succeeds here.
            db.store.computeIfAbsent(collection, k -> new HashMap<>()).put(id, new HashMap<>(data));
        }
        return done((Void) null);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (db.store) {
            Map<String, Map<String, Object>> docs = db.store.get(collection);
            return done(new DocumentSnapshot(docs != null && docs.containsKey(id)));
        }
    }

    public Task<Void> delete() {
        synchronized (db.store) {
            Map<String, Map<String, Object>> docs = db.store.get(collection);
            if (docs != null) {
                docs.remove(id);
            }
        }
        return done((Void) null);
    }

    private static <T> Task<T> done(final T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(result);
            }
        });
        return source.getTask();
    }
}
