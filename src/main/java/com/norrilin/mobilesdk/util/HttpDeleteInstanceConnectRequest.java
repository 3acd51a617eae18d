/*
 * Deletes a document instance on the cloud service in the background and reports the outcome to a
 * listener. The caller builds the task with credentials and an instance ID, sets the base URL with
 * setCloudUrl, sets a listener, then executes it. doInBackground sends an authenticated DELETE to
 * <base>/Document/<id>, and onPostExecute passes the returned text and errorCode to the listener.
 * errorCode is the state the two phases share: it stays 200 on success, becomes 0 without network,
 * and becomes 4 on any failure, in which case the text is the failure message.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDeleteInstanceConnectRequest extends AsyncTask<String, String, String> {
    private static final String TAG =  HttpDeleteInstanceConnectRequest.class.getName();
    private String cloudAddress = "";
    private String username = "";
    private String password = "";

    private String barcodeString;

    private String instanceID = "";

    /**
     * Starts at 200, so a run that takes no failure path reports success; doInBackground
     * overwrites it only on the offline and failure paths.
     */
    private int errorCode = HttpURLConnection.HTTP_OK;
    private Context context;

    /*Constructor*/
    public HttpDeleteInstanceConnectRequest(Context _context, String username,
                                            String password, String instanceID) {
        super();
        this.context = _context;
        this.username = username;
        this.password = password;
        this.instanceID = instanceID;
    }

    /**
     * Must be set before execution; doInBackground appends /Document/<instanceID>, so base B with
     * ID 42 gives B/Document/42.
     */
    public void setCloudUrl(String cloudUrl)
    {
        cloudAddress = cloudUrl;
    }

    protected Context getContext()
    {
        return context;
    }
    /*Setter*/
    public void setContext(Context context)
    {
        this.context = context;
    }
    protected int getErrorCode(){
        return errorCode;
    }
    /**
     * Lets a caller preset the code that is reported when no failure path runs.
     */
    public void setErrorCode(int errorCode){this.errorCode = errorCode;}

    public NetworkListener _listener;
    public void setListener(NetworkListener listener) {
        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        // Checked first, so an offline device gets a fixed marker string and code 0 without any
        // client or request being built.
        if (!Utils.isNetworkAvailable(context))
        {
            errorCode = 0;	// used when user does not have internet access
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        OkHttpClient client = new OkHttpClient();
        Formatter f = new Formatter();

        try {
            String post_url = cloudAddress + "/Document/" + instanceID;
                // Get our username and password

            String okCred = Credentials.basic(username, password);

            // Credentials.basic encodes the user name and password into an HTTP Basic
            // Authorization value, sent with each request.
            Request request = new Request.Builder()
                    .header("Authorization", okCred)
                    .addHeader("Accept", "application/json")
                    .url(post_url)
                    .delete()
                    .build();

            // A 4xx or 5xx status is reported as code 4.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                // Throwing moves a failed status into the IOException catch, which returns the
                // message describing the response instead of a body.
                throw new IOException("Unexpected code " + response);
            }
            // On success errorCode keeps its initial value and the body text becomes the result.
            return response.body().string();
        }
        catch(ProtocolException e2){
            // Each catch logs, sets code 4 and returns the exception message; ProtocolException
            // has to come before IOException because it is a subclass of it.
            Utils.appendLog(TAG, "failed: " + e2.getMessage());
            errorCode = 4;
            return e2.getMessage();
        }
        catch(IOException e3){
            Utils.appendLog(TAG, "failed: " + e3.getMessage());
            errorCode = 4;
            return e3.getMessage();
        }
        catch(ParseException e4){
            Utils.appendLog(TAG, "failed: " + e4.getMessage());
            errorCode = 4;
            return e4.getMessage();
        }
        catch(Exception e5){
            // The broad catch also takes runtime failures, such as the IllegalArgumentException
            // OkHttp throws for a URL it cannot parse, so doInBackground still returns a result.
            Utils.appendLog(TAG, "failed: " + e5.getMessage());
            errorCode = 4;
            return e5.getMessage();
        }
        finally {
            // Runs on every path, including the returns inside the catch blocks.
            f.close();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // onPostExecute runs on the main thread after doInBackground, so the listener sees the
        // final errorCode; without a listener the result is dropped.
        if (_listener != null) {
            _listener.networkRequestCompleted(result, errorCode);
        }
    }
}
