/*
 * Fetches the subscription list from a cloud address with Basic credentials as a background task,
 * then hands the reply to a listener. doInBackground joins cloudAddress and subscriptionUrl, sends
 * a GET with OkHttp and returns the response body as is. Any exception yields its message and
 * errorCode 4. The cloud address, username and password must be set before execute, and
 * onPostExecute delivers the string and errorCode to _listener.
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

public class HttpValidateConnectSubscriptionRequestTask extends AsyncTask<String, String, String> {

    private static final String TAG = HttpValidateConnectSubscriptionRequestTask.class.getName();

    /**
     * Appended to cloudAddress by plain concatenation, so exactly one of the two should carry the
     * joining slash.
     */
    private String subscriptionUrl = "/subscriptions";
    private String cloudAddress = "";
    private String username = "";
    private String password = "";
    private String subcription = "";
    public NetworkListener _listener;

    /**
     * Stays 200 unless the network is missing (0) or an exception is thrown (4).
     */
    private int errorCode = HttpURLConnection.HTTP_OK;

    private Context context;

    public HttpValidateConnectSubscriptionRequestTask(Context context) {
        super();

        this.context = context;
    }

    /**
     * Returns the same field as getSubscriptionUrl.
     */
    protected String getSubscriptionsURL() {
        return subscriptionUrl;
    }

    protected void setSubscriptionsURL(String subscriptionUrl) {
        this.subscriptionUrl = subscriptionUrl;
    }

    protected String getCloudAddress() {
        return cloudAddress;
    }

    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    public String getSubscriptionUrl() {
        return subscriptionUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSubcription() {
        return subcription;
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSubcription(String subcription) {
        this.subcription = subcription;
    }

    protected Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected int getErrorCode() {
        return errorCode;
    }

    /**
     * doInBackground overwrites this only on the offline and exception paths.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    protected String doInBackground(String... urls) {

        // Offline returns a fixed sentinel with errorCode 0 and makes no request.
        if (!Utils.isNetworkAvailable(context)) {
            errorCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        OkHttpClient client = new OkHttpClient();
        Formatter fmtObj = new Formatter();
        String responseBody = "";
        try {
            String uri = cloudAddress + subscriptionUrl;
            Request request = null;
            // Credentials.basic yields "Basic " plus the base64 of "username:password".
            String auth = Credentials.basic(username, password);
            // No method is set, so OkHttp sends a GET.
            request = new Request.Builder()
                    .header("Authorization", auth)
                    .addHeader("Accept", "application/json")
                    .url(uri)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is returned for any status code; an error status still leaves errorCode at
            // 200, and the caller must tell from the body.
            responseBody = response.body().string();
            return responseBody;
        } catch (ProtocolException ioe) {
            Utils.appendLog(TAG, "failed: " + ioe.getMessage());
            errorCode = 4;
            return ioe.getMessage();
        } catch (IOException ioe) {
            Utils.appendLog(TAG, "failed: " + ioe.getMessage());
            errorCode = 4;
            return ioe.getMessage();
        } catch (ParseException ioe) {
            Utils.appendLog(TAG, "failed: " + ioe.getMessage());
            errorCode = 4;
            return ioe.getMessage();
        } catch (Exception e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            errorCode = 4;
            return e.getMessage();
        } finally {
            fmtObj.close();
        }
    }

    public void setListener(NetworkListener listener) {
        _listener = listener;
    }

    /**
     * Runs on the main thread and passes the result and errorCode together.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (_listener != null) {
            _listener.networkRequestCompleted(result, errorCode);
        }
    }
}
