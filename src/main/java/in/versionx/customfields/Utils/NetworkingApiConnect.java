/*
 * Runs one HTTP GET or POST to a given address on a background thread and reads the response body
 * as a string. Back on the main thread, onPostExecute parses that body as a JSON array of
 * option-dependency records and starts one FieldsAsyncTask insert for each record. The request
 * kind comes from requestType, which must be the lowercase "get" or "post"; any other value sends
 * nothing and yields null. Failures in the network steps are swallowed or only printed, so the
 * visible outcome of any error is a null body and no inserts.
 */
package in.versionx.customfields.Utils;

import android.content.Context;
import android.os.AsyncTask;

import in.versionx.customfields.Database.FieldsAsyncTask;
import in.versionx.customfields.Interface.AsynctaskFinishedListner;
import in.versionx.customfields.Model.FieldsOptDep;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkingApiConnect extends AsyncTask<Void, Void, String> {
    URL url;
    String apiUrl, requestType, data, flag;
    AsynctaskFinishedListner listner;
    Context context;
    /**
     * HTTP status of the last response, left at 0 until a status has been read.
     */
    int responseCode = 0;
    /**
     * Connect timeout in milliseconds; 0 leaves the connection's default in place.
     */
    int timeout;

    /**
     * data is used only as the POST body, and it is written as UTF-8 JSON text.
     */
    public NetworkingApiConnect(Context context, String apiUrl, String requestType, String data) {
        this.apiUrl = apiUrl;
        this.requestType = requestType;
        this.data = data;
        this.context = context;
    }

    public void onAsynctaskFinished(AsynctaskFinishedListner listner) {
        this.listner = listner;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String str = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set here; the read timeout keeps its default.
            if (timeout != 0)
                connection.setConnectTimeout(timeout);
        } catch (UnknownHostException | SocketTimeoutException uhe) {
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null requestType throws NullPointerException here, and an unknown value skips both
        // cases so str stays null.
        switch (requestType) {
            case "get":
                try {
                    connection.setRequestMethod("GET");
                    // getResponseCode sends the request; getInputStream then throws IOException
                    // for error statuses, which is caught silently, leaving str null.
                    responseCode = connection.getResponseCode();
                    str = GlobalVal.getStringFromInputStream(new BufferedInputStream(connection.getInputStream()));

                } catch (UnknownHostException | SocketTimeoutException uhe) {
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                }
                break;

            case "post":
                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException pth) {
                    pth.printStackTrace();
                } catch (IOException io) {
                    io.printStackTrace();
                }

                // Output must be enabled before connect so that a request body can be written; the
                // content type marks the body as JSON.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");

                try {
                    // A failed connect is ignored here; getOutputStream below tries to connect
                    // again and throws if it still cannot.
                    connection.connect();
                } catch (IOException e) {
                }
                OutputStream outputStream;

                try {
                    outputStream = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                    // The status is read only after the body has been fully written and the
                    // streams closed.
                    responseCode = connection.getResponseCode();
                    str = GlobalVal.getStringFromInputStream(new BufferedInputStream(connection.getInputStream()));

                } catch (UnknownHostException | SocketTimeoutException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
        // The connection is released on every path where one was opened.
        if (connection != null)
            connection.disconnect();
        return str;
    }

    @Override
    protected void onPostExecute(String s) {
        // A null body, meaning no response or a failure, leads to no inserts.
        if (s != null) {
            try {
                // The body must be a top-level JSON array. A missing key or a non-integer id or
                // pId throws JSONException, which ends the loop, but records from earlier elements
                // have already had their inserts started.
                JSONArray jsonArr = new JSONArray(s);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject object = (JSONObject) jsonArr.get(i);
                    System.out.println("jsonObject is "+ object);

                    FieldsOptDep optDep = new FieldsOptDep();
                    optDep.setId(object.getInt("id"));
                    optDep.setpId(object.getInt("pId"));
                    optDep.setfId(object.getString("fId"));
                    optDep.setOptId(object.getString("optId"));
                    optDep.setOptNm(object.getString("optNm"));
                    optDep.setMod(object.getString("module"));

                    // Each record gets its own FieldsAsyncTask, given the model's class name and
                    // the "INSERT" operation string.
                    FieldsAsyncTask fieldsAsyncTask = new FieldsAsyncTask(context, optDep, FieldsOptDep.class.getName(), "INSERT");
                    fieldsAsyncTask.execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
