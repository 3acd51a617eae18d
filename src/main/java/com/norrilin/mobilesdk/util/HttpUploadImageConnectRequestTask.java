/*
 * Uploads one side of a card image to a cloud document instance as a background task, then hands
 * the reply to a listener. doInBackground compresses the bitmap to JPEG at quality 50 and stamps a
 * density into its header with setDpi. It writes the result to a cache file named for the side and
 * posts it as a raw body with Basic credentials. The URL is built from cloudUrl, instanceID and
 * side, so setCloudUrl must be called before execute. onPostExecute passes the returned string and
 * codeError to networkListener.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

public class HttpUploadImageConnectRequestTask extends
        AsyncTask<String, String, String> {

    private static final String TAG = HttpUploadImageConnectRequestTask.class.getName();

    /**
     * Each task's own file name: the constructor appends its side, e.g. "CardPhoto1.jpeg".
     */
    private String imageFileName = "CardPhoto";
    private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 50;
    private int cardType;
    /**
     * Used both in the cache file name and as the side query parameter.
     */
    private int side = 0;
    private String cloudUrl;
    private String instanceID;
    private Bitmap image;
    private String connectUsername;
    private String connectPassword;

    private Context context;
    private int codeError = HttpURLConnection.HTTP_OK;
    protected NetworkListener networkListener;


    public HttpUploadImageConnectRequestTask(Context context, Bitmap image, int side, int cardType, String instanceID,
                                             String connectUsername, String connectPassword) {
        this.context = context;
        this.cardType = cardType;
        this.image = image;
        this.side = side;
        this.connectUsername = connectUsername;
        this.connectPassword = connectPassword;
        this.instanceID = instanceID;
        // The side suffix keeps tasks for different sides from writing to the same cache file.
        imageFileName += side + ".jpeg";
    }

    /**
     * Same density stamping as in the processing task: byte 13 set to 1 (dots per inch), then the
     * X and Y densities big-endian. Example: cardType 1 at width 1500 gives 444 dpi, stored as
     * 0x01 then 0xBC (188).
     */
    private static byte[] setDpi(byte[] image, int cardType) {
        // Writes the density fields of the JPEG header, depending on card type and capture width
        if (image != null && image.length > 17) {

            // Read from the controller singleton each time, so the result depends on the current
            // capture width.
            int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
            int dpi = 300;
            if (cardType == 0) {
                if (width == 1250) {
                    dpi = 370;
                } else if (width == 2024) {
                    dpi = 600;
                }
            } else if (cardType == 1) {
                if (width == 1500) {
                    dpi = 444;
                }
            }
            image[13] = 1;
            image[14] = (byte) (dpi >> 8);
            image[15] = (byte) (dpi & 0xff);
            image[16] = (byte) (dpi >> 8);
            image[17] = (byte) (dpi & 0xff);

        }
        return image;
    }

    public void setCloudUrl(String url) {
        cloudUrl = url;
    }

    protected void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setListener(NetworkListener listener) {
        networkListener = listener;
    }

    /**
     * Replaced in doInBackground by a client with timeouts before any request is made.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Returns the response body on HTTP 201, otherwise an error string or exception message; the
     * target comes from cloudUrl, not from urls.
     */
    protected String doInBackground(String... urls) {

        // Offline returns early with codeError 0 and writes no file.
        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        MediaType JPEG = MediaType.parse("image/jpeg");

        try {

            // createNewFile is a no-op for an existing file; the stream below truncates it.
            File imageFile = new File(context.getCacheDir(), imageFileName);
            imageFile.createNewFile();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A null bitmap yields an empty file and an empty upload body.
            if (image != null) {
                image.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, jpeg);
            }
            byte[] imageBytes = jpeg.toByteArray();
            imageBytes = setDpi(imageBytes, cardType);

            // Write the bytes in file
            FileOutputStream fo = new FileOutputStream(imageFile);
            fo.write(imageBytes);
            fo.close();

            // The JPEG is sent as the raw body, not as a multipart form.
            RequestBody requestBody = RequestBody.create(JPEG, imageFile);

            // Builds "Basic " followed by the base64 of "username:password".
            String auth = Credentials.basic(connectUsername, connectPassword);

            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("Authorization", auth)
                    .url(cloudUrl + "/Document/" + instanceID + "/Image?side=" + side + "&light=0")
                    .post(requestBody)
                    .build();

            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS) // write timeout
                    .readTimeout(30, TimeUnit.SECONDS) // read timeout
                    .build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the response and throws into the IOException handler, giving
            // codeError 4 and the "Unexpected code ..." message.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            // Success here means 201 Created; a 200 falls to the last branch and is reported as
            // "NorrilinErrorUnknown" with code 4.
            if (response.code() == HttpURLConnection.HTTP_CREATED) {
                return response.body().string();
            } else if (response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                Utils.appendLog(TAG, "webservice call, request timed out.");
                codeError = 5;
                return "NorrilinErrorTimedOut";
            } else {
                Utils.appendLog(TAG, "failed: " + response.toString());
                response.close();
                codeError = 4;
                return "NorrilinErrorUnknown";
            }

        } catch (SocketTimeoutException e) {
            // Caught before the general IOException so timeouts report code 5.
            Utils.appendLog(TAG, "webservice call, request timed out.");
            codeError = 5;
            return "NorrilinErrorTimedOut";
        } catch (final IOException e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            codeError = 4;
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (networkListener != null) {
            networkListener.networkRequestCompleted(result, codeError);
        }
    }

}
