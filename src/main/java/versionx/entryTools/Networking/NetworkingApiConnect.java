/*
 * Posts a JSON payload to a configured URL on a background thread while a spinner dialog is shown,
 * and returns the raw response body. The constructor stores every setting, onPreExecute shows the
 * dialog, doInBackground does all network and Firebase work, and onPostExecute dismisses the
 * dialog. Toasts about connection or server errors are posted only when a non-empty message was
 * given, because only then is the activity field set. Any request type other than "post" opens a
 * connection but sends nothing, so the result is null.
 */
package versionx.entryTools.Networking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.Utils.BaseUrls;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.Utils.Global;

/**
 * Sends the JSON in data as an HTTP POST off the UI thread. If the server answers 200 with success
 * of at least 1, it marks the matching courier entry in Firebase. The raw response body is the task
 * result.
 */
public class NetworkingApiConnect extends AsyncTask<Void, Void, String> {
    private String apiUrl = "";
    private String requestType = "";
    private String data = "";
    private Context context;
    /**
     * Set only when the message is non-empty; every toast is guarded by the same check, so
     * activity is non-null wherever it is used.
     */
    private Activity activity;
    private String progressMessage = "";
    private ProgressDialog progressdialog;
    /**
     * When equal to "Notification", ignoring case, the request also carries the FCM Authorization
     * header.
     */
    private String flag = "";
    /**
     * Connect timeout in milliseconds; 0 leaves the connection's default.
     */
    private int timeout;

    /**
     * message must not be null because isEmpty is called on it, and when it is non-empty context
     * must be an Activity or the cast throws ClassCastException.
     */
    public NetworkingApiConnect(Context context, String apiUrl, String requestType, String data, String message, String flag, int timeout) {
        this.apiUrl = apiUrl;
        this.requestType = requestType;
        this.data = data;
        this.context = context;
        this.progressMessage = message;
        this.flag = flag;
        this.timeout = timeout;
        if (!message.isEmpty())
            this.activity = (Activity) context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is always shown, with fixed text; progressMessage only decides whether error
        // toasts appear.
        progressdialog = new ProgressDialog(context);
        progressdialog.setIndeterminate(true);
        progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdialog.setMessage("Sending Notification..");
        progressdialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {

        String strResponse = null;
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (timeout != 0)
                conn.setConnectTimeout(timeout);
        } catch (UnknownHostException | SocketTimeoutException e) {
            if (!progressMessage.isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, Global.CHECK_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        OutputStream outputStream = null;

        // The string comparison is case-sensitive, so "POST" or "Post" skip the whole send and the
        // task returns null.
        if (requestType.hashCode() == 3446944 && requestType.equals("post")) {   // 3446944 is the hash code for string post
            try {
                conn.setRequestMethod("POST");
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");
            if (flag.equalsIgnoreCase("Notification"))
                conn.addRequestProperty("Authorization","key="+ BaseUrls.FCM_AUTH);
            try {
                // Connection failures here only toast, and execution still continues to the write
                // below.
                conn.connect();
            } catch (UnknownHostException | SocketTimeoutException e) {
                if (!progressMessage.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, Global.CHECK_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                if (!progressMessage.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e) {
                if (!progressMessage.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, Global.CHECK_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            OutputStreamWriter outputStreamWriter = null;
            InputStream responseStream = null;
            try {
                // The body is written as UTF-8 and the writer and stream are closed before the
                // response is read.
                outputStream = conn.getOutputStream();
                outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                outputStream.close();
                // Parsed before the response is read: if data has no "data" object, JSONException
                // skips the rest and strResponse stays null.
                JSONObject jsonObject = new JSONObject(data).getJSONObject("data");
                int respnse_code = conn.getResponseCode();
                // For error statuses getInputStream throws IOException, which is printed, so the
                // result stays null.
                responseStream = new BufferedInputStream(conn.getInputStream());
                strResponse = CommonMethods.getStringFromInputStream(responseStream);
                if (respnse_code == 200) {
                    JSONObject jsonObject1 = new JSONObject(strResponse);
                    // success is the number of devices reached; getInt accepts both a number and
                    // a numeric string.
                    if (jsonObject1.getInt("success") >= 1) {
                        // Example: BizId "b1", GrpId "g1", his_Key "h1" give the path
                        // courier/b1/g1/open/in/h1.
                        String busId = jsonObject.getString("BizId");
                        String GrpId = jsonObject.getString("GrpId");
                        String his_key = jsonObject.getString("his_Key");
                        DatabaseReference databaseRef = PersistentDatabase.getDatabase().getReference("courier/" + busId + "/" + GrpId + "/open/in/" + his_key);
                        // The entry's nDt gets the send time in epoch milliseconds and its flag a
                        // is cleared.
                        databaseRef.child("nDt").setValue(System.currentTimeMillis());
                        databaseRef.child("a").setValue(false);
                    }
                }
            } catch (JSONException e) {
            } catch (UnknownHostException | SocketTimeoutException e2) {
                if (!progressMessage.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, Global.CHECK_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            } finally {
                // Closing again in the happy path has no effect, since closing an already closed
                // stream does nothing.
                closeQuietly(outputStreamWriter);
                closeQuietly(outputStream);
                closeQuietly(responseStream);
                conn.disconnect();
            }
        }
        // The raw response body, or null when the request type is not "post", the payload lacks
        // "data", or a network error occurred before reading.
        return strResponse;
    }

    /**
     * Closes a stream, skipping null and ignoring the IOException from close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // If the activity is already destroyed, the method returns before touching the dialog.
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        if (progressdialog != null && progressdialog.isShowing())
            progressdialog.dismiss();

    }
}
