// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore db;
    private final String name;

    CollectionReference(FirebaseFirestore db, String name) {
        this.db = db;
        this.name = name;
    }

    /**
     * A null id is accepted here, while Firestore throws NullPointerException for a null document
     * path.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(db, name, id);
    }
}
