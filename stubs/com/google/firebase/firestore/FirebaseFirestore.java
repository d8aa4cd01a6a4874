// Stand-in for Cloud Firestore's FirebaseFirestore (not on Maven Central; the real one needs Google's
// servers): an in-memory store of collection -> document id -> fields, emptied by a StandInData reset.
package com.google.firebase.firestore;

import com.google.firebase.StandInData;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();

    static {
        StandInData.onReset(new Runnable() {
            @Override
            public void run() {
                synchronized (INSTANCE.store) {
                    INSTANCE.store.clear();
                }
            }
        });
    }

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }
}
