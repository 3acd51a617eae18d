/*
 * Attaches barcode text to an existing cloud document instance by POSTing it as a raw octet-stream
 * body, then reports the server's reply to a listener. It follows the same lifecycle as the delete
 * request: construct it with the barcode, credentials and instance ID, call setCloudUrl and
 * setListener, then execute. doInBackground makes the blocking call and sets errorCode, which
 * onPostExecute reads and passes on. The code is 200 on success, 0 without network and 4 on any
 * failure, where the result is the exception message.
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpPostBarcodeDataConnectRequest extends AsyncTask<String, String, String> {
    private static final String TAG = HttpPostBarcodeDataConnectRequest.class.getName();
    private String cloudAddress = "";
    private String username = "";
    private String password = "";

    /**
     * Sent unchanged as the request body; the process task passes its PDF417 text here.
     */
    private String barcodeString;

    private String instanceID = "";

    /**
     * Remains 200 unless an offline or failure path overwrites it, so success is signalled by
     * leaving it untouched.
     */
    private int errorCode = HttpURLConnection.HTTP_OK;
    private Context context;

    /*Constructor*/
    public HttpPostBarcodeDataConnectRequest(Context _context, String barcodeString, String username,
                                             String password, String instanceID) {
        super();
        this.context = _context;
        this.username = username;
        this.password = password;
        this.instanceID = instanceID;
        this.barcodeString = barcodeString;
    }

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
    public void setErrorCode(int errorCode){this.errorCode = errorCode;}

    public NetworkListener _listener;
    public void setListener(NetworkListener listener) {
        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        // Checked before anything else, so an offline device returns a fixed marker with code 0
        // and no request.
        if (!Utils.isNetworkAvailable(context))
        {
            errorCode = 0;	// used when user does not have internet access
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        OkHttpClient client = new OkHttpClient();

        // The body is built before the try block; RequestBody.create encodes the String as UTF-8
        // because the media type names no charset.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), barcodeString);
        Formatter f = new Formatter();

        try {

            /* Attaches barcode data to the instance ID with query type = 0 */

            String post_url = cloudAddress + "/Document/" + instanceID + "/Data?type=0";

            // Get our username and password
            String okCred = Credentials.basic(username, password);

            // For example, base B with instance ID 42 posts to B/Document/42/Data?type=0,
            // authorised with Basic credentials.
            Request request = new Request.Builder()
                    .header("Authorization", okCred)
                    .addHeader("Accept", "application/json")
                    .url(post_url)
                    .post(body)
                    .build();

            // A 4xx or 5xx status is reported as code 4.
            Response response = client.newCall(request).execute();
            // A non-2xx status is logged and turned into an IOException, so it reaches the code 4
            // catch with a message describing the response.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            // On success the reply body is the result and errorCode stays 200.
            return response.body().string();
        }
        catch(ProtocolException e2){
            // ProtocolException is caught ahead of IOException because it is a subclass; both set
            // code 4 and return the message.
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
            // The final catch covers runtime exceptions as well, so the task always completes with
            // code 4 and a message rather than failing.
            Utils.appendLog(TAG, "failed: " + e5.getMessage());
            errorCode = 4;
            return e5.getMessage();
        }
        finally {
            f.close();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Called on the main thread; in the process task this completion is what sets
        // postedBarcodeData.
        if (_listener != null) {
            _listener.networkRequestCompleted(result, errorCode);
        }
    }
}
