// Stand-in for the Firebase Realtime Database client and its in-memory backend, for runs and tests
// here: an error handed to listeners (the in-memory backend raises none).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
