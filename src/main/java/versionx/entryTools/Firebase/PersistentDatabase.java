package versionx.entryTools.Firebase;

import com.google.firebase.database.FirebaseDatabase;

import versionx.entryTools.Utils.BaseUrls;

/**
 * The app's two Realtime Database instances. Each is created on first use and has its local
 * persistent cache switched on before anything else touches it, so keepSynced nodes and one-shot
 * reads keep working offline.
 */
public class PersistentDatabase {
    private static FirebaseDatabase database, secondaryDatabase;

    public static synchronized FirebaseDatabase getDatabase() {
        if (database == null) {
            database = FirebaseDatabase.getInstance();
            database.setPersistenceEnabled(true);
        }
        return database;
    }

    public static synchronized FirebaseDatabase getSecondaryDatabase() {
        if (secondaryDatabase == null) {
            secondaryDatabase = FirebaseDatabase.getInstance(BaseUrls.SECONDARY_DATABASE_URL);
            secondaryDatabase.setPersistenceEnabled(true);
        }
        return secondaryDatabase;
    }
}
