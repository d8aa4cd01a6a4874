// Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): whether the document
// existed when it was read.
package com.google.firebase.firestore;

public class DocumentSnapshot {

    private final boolean exists;

    DocumentSnapshot(boolean exists) {
        this.exists = exists;
    }

    public boolean exists() {
        return exists;
    }
}
