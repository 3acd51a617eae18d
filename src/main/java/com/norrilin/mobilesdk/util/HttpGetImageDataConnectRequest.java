/*
 * Fetches a document instance by ID from the cloud service and reports the response text to a
 * listener. Callers construct it with the instance ID and credentials, set the base URL and
 * listener, and then execute it. doInBackground sends an authenticated GET to <base>/Document/<id>
 * using explicit timeouts, and onPostExecute forwards the text with codeError. codeError is 200 on
 * success, 0 without network, 5 on a timeout and 4 otherwise.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGetImageDataConnectRequest  extends AsyncTask<String,String,String> {
    private static final String TAG = HttpGetImageDataConnectRequest.class.getName();

    private int codeError = HttpURLConnection.HTTP_OK;
    protected NetworkListener networkListener;
    private OkHttpClient client = new OkHttpClient();
    private String cloudUrl;
    private Context context;
    /**
     * Appended to the path as given; the process task passes the ID it received from instance
     * creation.
     */
    private String instanceID;
    private String connectUsername;
    private String connectPassword;


    public HttpGetImageDataConnectRequest (Context context, String instanceID, String username, String password)
    {
        this.context = context;
        this.instanceID = instanceID;
        connectUsername = username;
        connectPassword = password;
    }

    public void setCloudUrl(String uri){
        this.cloudUrl = uri;
    }

    public void setListener(NetworkListener listener){
        networkListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // The network check runs before any request is built, giving code 0 and a fixed marker
        // string.
        if (!Utils.isNetworkAvailable(context))
        {
            codeError = 0;	// used when user does not have internet access
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        try {


            String okCred = Credentials.basic(connectUsername, connectPassword);


            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("Authorization", okCred)
                    .url(cloudUrl + "/Document/" + instanceID)
                    .get()
                    .build();

            // Limits are 10 s to connect, 15 s to write and 30 s to read; a read that stalls past
            // 30 s lands in the SocketTimeoutException catch.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Response response = client.newCall(request).execute();
            // Non-2xx replies become an IOException, so they share the code 4 path with transport
            // errors.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Only 200 is success; other 2xx codes yield "NorrilinErrorUnknown" with code 4.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // The body is returned unparsed as the result, with codeError still at 200.
                return response.body().string();
            } else if(response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                Utils.appendLog(TAG, "webservice call, request timed out.");
                codeError = 5;
                return "NorrilinErrorTimedOut";
            }
            else {
                Utils.appendLog(TAG, "failed: " + response.toString());
                response.close();
                codeError = 4;
                return "NorrilinErrorUnknown";
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, of which it is a subclass, so a timeout is reported as 5
            // rather than 4.
            Utils.appendLog(TAG, "webservice call, request timed out.");
            codeError = 5;
            return "NorrilinErrorTimedOut";
        } catch (IOException e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            codeError = 4;
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread; in the process task this callback ends the chain by reaching
        // its listener.
        if(networkListener != null){
            networkListener.networkRequestCompleted(result, codeError);

        }
    }
}
