// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here: the value listener interface.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
