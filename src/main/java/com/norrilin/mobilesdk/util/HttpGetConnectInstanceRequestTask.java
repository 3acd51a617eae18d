/*
 * Creates a new document instance on the cloud service by POSTing a JSON process request, then
 * hands the response text to a listener. A caller constructs it with a card type and credentials,
 * sets the base URL and listener, and then executes it. doInBackground makes the blocking call and
 * records codeError, and onPostExecute reports the result together with that code. codeError stays
 * 200 on success, becomes 0 without network, 5 on a timeout and 4 on other failures. In those
 * failure cases the text is a marker string or an exception message rather than a body.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpGetConnectInstanceRequestTask extends AsyncTask<String, String, String> {
    private static final String TAG = HttpGetConnectInstanceRequestTask.class.getName();

    private int codeError = HttpURLConnection.HTTP_OK;
    protected NetworkListener networkListener;
    private OkHttpClient client = new OkHttpClient();
    private String cloudUrl;
    private Context context;
    /**
     * Only the value 2 changes the request body, raising the expected cropping size.
     */
    private int cardType;

    private String connectUsername;
    private String connectPassword;
    private String connectSubscription;


    public HttpGetConnectInstanceRequestTask (Context context, int _cardType, String username, String password, String subscription) {

        this.context = context;
        this.cardType = _cardType;
        connectUsername = username;
        connectPassword = password;
        connectSubscription = subscription;
    }

    public void setCloudUrl(String uri){
        this.cloudUrl = uri;
    }

    protected void setCardType(int _cardType)
    {
        cardType = _cardType;
    }

    public void setListener(NetworkListener listener) {
        networkListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (!Utils.isNetworkAvailable(context))
        {
            codeError = 0;	// used when user does not have internet access
            return "CSSNProcessingErrorCouldNotReachServer";
        }


        // Cropping size used for every card type except 2; for example, cardType 1 writes
        // "ImageCroppingExpectedSize": 1 into the body.
        int croppingSize = 1;

        try {
            // Request body is a ProcessRequest object in JSON format.
            // Only the subscription ID and the image cropping size (3 for card type 2) vary.

            final String jsonData = "{" +
                    "\"AuthenticationSensitivity\": 0," +
                    "\"ClassificationMode\": 0," +
                    "\"Device\": {" +
                    "\"HasContactlessChipReader\": false," +
                    "\"HasMagneticStripeReader\": false," +
                    "\"SerialNumber\": \"xxx\"," +
                    "\"Type\": {" +
                    "\"Manufacturer\": \"xxx\"," +
                    "\"Model\": \"xxx\"," +
                    "\"SensorType\": 0" +
                    "}" +
                    "},\"ImageCroppingExpectedSize\": " + (cardType==2 ? 3 : croppingSize)  + "," +
                    "\"ImageCroppingMode\": 0," +
                    "\"ManualDocumentType\": null," +
                    "\"ProcessMode\": 0," +
                    "\"SubscriptionId\": \"" + connectSubscription + "\"}";

            // RequestBody.create encodes jsonData in the UTF-8 charset named by this media type.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(JSON, jsonData);

            String okCred = Credentials.basic(connectUsername, connectPassword);


            // POSTs to <base>/Document/Instance with Basic credentials; setCloudUrl has to be
            // called before execution.
            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("Authorization", okCred)
                    .url(cloudUrl + "/Document/Instance")
                    .post(body)
                    .build();


            // Connect, write and read limits of 10, 15 and 30 seconds; exceeding any of them
            // raises SocketTimeoutException, which becomes code 5.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Response response = client.newCall(request).execute();
            // Any non-2xx status is logged and rethrown, so it ends in the IOException catch with
            // code 4 and the exception message as the result.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Only 201 Created counts as success; any other 2xx returns "NorrilinErrorUnknown" with
            // code 4.
            if (response.code() == HttpURLConnection.HTTP_CREATED) {
                // The body text goes to the listener with code 200; the process task strips its
                // quotes and uses it as the instance ID.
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
            // This catch must precede the IOException one because SocketTimeoutException is a
            // subclass of IOException; timeouts therefore map to 5 rather than 4.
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
        // Runs on the main thread once doInBackground returns; without a listener the result is
        // discarded.
        if(networkListener != null){

            networkListener.networkRequestCompleted(result, codeError);
        }
    }
}
