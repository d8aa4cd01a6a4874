/*
 * Keeps one application-wide Room database named "customFieldsDB". It is built on the first
 * getDbInstance call and returned on every later call. Both static getters store the application
 * context, so getAppContext returns null until one of them has run.
 */
package in.versionx.customfields;

import android.content.Context;

import androidx.room.Room;

import in.versionx.customfields.Database.AppDatabase;

public class App {

    static AppDatabase fieldsdb;
    private static final App ourInstance = new App();
    private static Context context;

    public static Context getAppContext() {
        return App.context;
    }

    public static App getInstance(Context context) {

        App.context = context.getApplicationContext();
        return ourInstance;
    }

    public static AppDatabase getDbInstance(Context context) {

        App.context = context.getApplicationContext();
        if (fieldsdb == null) {
            fieldsdb = Room.databaseBuilder(App.context,
                    AppDatabase.class, "customFieldsDB").build();
        }

        return fieldsdb;
    }
}
