/*
 * Holds service addresses and sign-in and push-messaging credentials as static strings. Only
 * SECONDARY_DATABASE_URL is final; the others can be reassigned at runtime.
 */
package versionx.entryTools.Utils;

public class BaseUrls {

    public static final String SECONDARY_DATABASE_URL="https://secondary-db.example/";

    public static String ASSET_LOC="https://cloud-functions.example/";
    public static String AUTH_EMAIL="app@company.example";
    public static String AUTH_PASSWORD="<AUTH_PASSWORD>";

    //FCM
    public static String FCM_AUTH ="<FCM_SERVER_KEY>";
    public static String FCM_URL = "https://fcm.googleapis.com/fcm/send";




}
