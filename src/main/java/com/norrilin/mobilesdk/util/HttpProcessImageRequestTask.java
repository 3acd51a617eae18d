/*
 * Sends captured card images, and for some card types a barcode text, to a processing endpoint as
 * a background task, then hands the server reply to a listener. doInBackground compresses the
 * front and back bitmaps to JPEG and stamps a density into each header with setDpi. It writes both
 * to cache files, picks a request body shape from cardType, cardRegion and whether there is a back
 * image, and posts it synchronously with OkHttp. onPostExecute delivers its return value to
 * networkListener together with the codeError field it set. The setters must be called before
 * execute, because doInBackground reads the fields only when it runs.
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {

    /**
     * Tag for the lines this task writes through Utils.appendLog.
     */
    private static final String TAG = HttpProcessImageRequestTask.class.getName();

    /**
     * These names are used both for the cache files and as the part file names inside the
     * multipart form.
     */
    private static final String FRONT_IMAGE_FILE_NAME = "frontSideCardPhoto.JPEG";
    private static final String BACK_IMAGE_FILE_NAME = "backSideCardPhoto.JPEG";
    private static final String PDF417_FILE_NAME = "barcodeString.txt";
    private static final String DUAL_FRONT_IMAGE = "photo1.JPEG";
    /**
     * Quality 50 applies to every image unless cardType is 3; then the front uses 75 and the back
     * uses 100.
     */
    private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 50;
    private static final int SENT_FACIAL_IMAGE_QUALITY_JPEG_COMPRESSION = 75;
    private static final int SENT_FACIAL_ID_IMAGE_QUALITY_JPEG_COMPRESSION = 100;
    private Bitmap frontImage;
    private Bitmap backImage;
    private String pdf417;
    private int cardType;
    private Context context;
    /**
     * Stays HTTP_OK (200) on success; set to 0 when there is no network, 4 on failure and 5 on
     * timeout. onPostExecute passes it to the listener alongside the result.
     */
    private int codeError = HttpURLConnection.HTTP_OK;
    private int cardRegion;
    private String licenseKey;
    protected NetworkListener networkListener;
    /**
     * Only consulted for cardType 0 outside regions 0 and 1 with no back image; there it sends the
     * front file as a raw body instead of front plus barcode.
     */
    private boolean frontOnlyDriversLicense = false;

    public HttpProcessImageRequestTask(Context context, Bitmap frontImage, Bitmap backImage, boolean frontOnlyDriversLicense, int cardType, int cardRegion, String licenseKey, String pdf417) {
        this.context = context;
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.cardType = cardType;
        this.cardRegion = cardRegion;
        this.pdf417 = pdf417;
        this.licenseKey = licenseKey;
        this.frontOnlyDriversLicense = frontOnlyDriversLicense;
    }

    protected void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    protected void setFrontImage(Bitmap frontImage) {
        this.frontImage = frontImage;
    }

    protected void setBackImage(Bitmap backImage) {
        this.backImage = backImage;
    }

    protected void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * May stay null, in which case onPostExecute drops the result.
     */
    public void setListener(NetworkListener listener) {
        networkListener = listener;
    }

    /**
     * doInBackground replaces this with a client that has explicit timeouts before any call, so
     * this default instance never sends a request.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Runs off the UI thread; urls[0] is the POST target, so execute must be given at least one
     * URL. Returns the response body on HTTP 200, otherwise an error string or exception message.
     */
    protected String doInBackground(String... urls) {

        // Returns early, before any file is touched, with codeError 0 so the listener can tell
        // "offline" apart from a server failure.
        if (!Utils.isNetworkAvailable(context)) {
            codeError = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        MediaType JPEG = MediaType.parse("image/png");
        // Content type of the barcode part in the multipart layouts.
        MediaType TEXT = MediaType.parse("text/plain");

        try {

            // createNewFile does nothing if the file exists, and the FileOutputStream below
            // truncates it, so each run replaces the previous contents.
            File frontFile = new File(context.getCacheDir(), FRONT_IMAGE_FILE_NAME);
            frontFile.createNewFile();
            ByteArrayOutputStream front = new ByteArrayOutputStream();
            // A null front bitmap leaves the stream empty, so an empty file is written; setDpi
            // leaves arrays of 17 bytes or fewer untouched.
            if (frontImage != null) {
                if (cardType == 3) {
                    frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_FACIAL_IMAGE_QUALITY_JPEG_COMPRESSION, front);
                } else {
                    frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, front);
                }
            }
            byte[] frontBytes = front.toByteArray();
            // setDpi patches the array in place and returns the same array.
            frontBytes = setDpi(frontBytes, cardType);

            File backFile = new File(context.getCacheDir(), BACK_IMAGE_FILE_NAME);
            backFile.createNewFile();
            ByteArrayOutputStream back = new ByteArrayOutputStream();

            // The back file is written even in layouts that never attach it.
            if (backImage != null) {
                if (cardType == 3) {
                    backImage.compress(Bitmap.CompressFormat.JPEG, SENT_FACIAL_ID_IMAGE_QUALITY_JPEG_COMPRESSION, back);
                } else {
                    backImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, back);
                }
            }
            byte[] backBytes = back.toByteArray();
            backBytes = setDpi(backBytes, cardType);

            // Write the bytes in file
            FileOutputStream fo = new FileOutputStream(frontFile);
            fo.write(frontBytes);
            fo.close();

            fo = new FileOutputStream(backFile);
            fo.write(backBytes);
            fo.close();

            RequestBody requestBody = null;
            // The multipart layout depends on cardType, cardRegion, whether there is a back image
            // and frontOnlyDriversLicense. The field names "file" and "file2" and the part file
            // names are what the server receives.
            if (cardType == 1) {
                // For cardType 1 the back side is optional: with no back bitmap only the "file"
                // part is sent.
                if (backImage != null) {
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)

                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                    RequestBody.create(JPEG, frontFile))
                            .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                    RequestBody.create(JPEG, backFile))
                            .build();
                } else {
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                    RequestBody.create(JPEG, frontFile))
                            .build();
                }
            } else if (cardType == 0) {
                // Regions 0 and 1 always send the front under the DUAL_FRONT_IMAGE name plus the
                // barcode text, ignoring any back image.
                if (cardRegion == 0 || cardRegion == 1) {

                    // A null or empty barcode becomes the literal text "NA" including its double
                    // quotes, so the text part is four bytes and never empty.
                    if (pdf417 == null || pdf417.isEmpty()) {
                        pdf417 = "\"NA\"";
                    }

                    File barcodeFile = new File(context.getCacheDir(),
                            PDF417_FILE_NAME);
                    barcodeFile.createNewFile();
                    FileOutputStream fo2 = new FileOutputStream(barcodeFile);
                    // getBytes uses the platform default charset.
                    fo2.write(pdf417.getBytes());
                    fo2.close();

                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", DUAL_FRONT_IMAGE,
                                    RequestBody.create(JPEG, frontFile))
                            .addFormDataPart("file2", PDF417_FILE_NAME,
                                    RequestBody.create(TEXT, barcodeFile))
                            .build();
                } else {
                    if (pdf417 == null || (pdf417 != null && pdf417.isEmpty())) {
                        pdf417 = "\"NA\"";
                    }
                    // Precedence: a back image wins over frontOnlyDriversLicense, and the barcode
                    // is sent only when neither applies.
                    if (backImage != null) {
                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                        RequestBody.create(JPEG, frontFile))
                                .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                        RequestBody.create(JPEG, backFile))
                                .build();
                    } else if (frontOnlyDriversLicense) {
                        // A raw body with no multipart wrapper and no field name.
                        requestBody = RequestBody.create(JPEG, frontFile);
                    } else {
                        File barcodeFile = new File(context.getCacheDir(),
                                PDF417_FILE_NAME);
                        barcodeFile.createNewFile();
                        FileOutputStream fo2 = new FileOutputStream(barcodeFile);
                        fo2.write(pdf417.getBytes());
                        fo2.close();

                        requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", DUAL_FRONT_IMAGE,
                                        RequestBody.create(JPEG, frontFile))
                                .addFormDataPart("file2", PDF417_FILE_NAME,
                                        RequestBody.create(TEXT, barcodeFile))
                                .build();
                    }
                }

            } else if (cardType == 3) {
                // cardType 3 always sends two parts; with a null back bitmap, "file2" is the empty
                // back file.
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                RequestBody.create(JPEG, frontFile))
                        .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                RequestBody.create(JPEG, backFile))
                        .build();
            } else {
                // Any other cardType posts the front file alone as a raw body.
                requestBody = RequestBody.create(JPEG, frontFile);
            }


            // With a license key the header is "LicenseKey " plus its base64 text with line breaks
            // removed, so it stays a single header line; with none, "NA" is sent.
            String auth = "NA";
            if (licenseKey != null) {
                String base64 = Encoding.EncodeBase64(licenseKey.getBytes());
                auth = "LicenseKey " + base64.replaceAll("\n", "");
            }

            // Appends the platform's http.agent system property after the fixed product prefix.
            String userAgent = "idScanGO/" + System.getProperty("http.agent");

            Request request = new Request.Builder()
                    .header("Accept", "*/*")
                    .addHeader("Authorization", auth)
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Accept-Encoding", "gzip, deflate")
                    .addHeader("Accept-Language", "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8")
                    .url(urls[0])
                    .post(requestBody)
                    .build();

            // Connect, write and read timeouts of 10, 15 and 30 seconds; a read timeout surfaces
            // as SocketTimeoutException below.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS) // write timeout
                    .readTimeout(30, TimeUnit.SECONDS) // read timeout
                    .build();

            Response response = client.newCall(request).execute();
            // Any non-2xx status closes the response and throws, landing in the IOException
            // handler: the listener then gets codeError 4 and the "Unexpected code ..." message.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            // Only a 200 returns the body as the result; string() reads it fully and closes it.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // Other 2xx codes such as 201 fall through to "NorrilinErrorUnknown".
                return response.body().string();
            } else if (response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                Utils.appendLog(TAG, "webservice call, request timed out.");
                codeError = 5;
                return "NorrilinErrorTimedOut";
            } else {
                // The response is closed here because its body is not read.
                Utils.appendLog(TAG, "failed: " + response.toString());
                response.close();
                codeError = 4;
                return "NorrilinErrorUnknown";
            }

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it is caught first to give timeouts
            // code 5 rather than 4.
            Utils.appendLog(TAG, "webservice call, request timed out.");
            codeError = 5;
            return "NorrilinErrorTimedOut";
        } catch (final IOException e) {
            // The result is the exception message, which can be null for some exceptions.
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            codeError = 4;
            return e.getMessage();
        }
    }

    /**
     * Bytes 13 to 17 are, in the JFIF APP0 layout, the density unit and the big-endian X and Y
     * densities; the offsets hold only when the data starts with that segment. Example: cardType 0
     * at width 1250 gives 370 dpi, stored as 0x01 then 0x72 (114) for both axes.
     */
    private static byte[] setDpi(byte[] image, int cardType) {
        // Writes the density fields of the JPEG header, depending on card type and capture width
        if (image != null && image.length > 17) {

            // The capture width comes from the SDK controller singleton, so the same card type can
            // get different densities per device.
            int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
            // 300 is used unless one of the exact width matches below hits; cardType 3 always gets
            // 300.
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
            // Unit value 1 means dots per inch.
            image[13] = 1;
            image[14] = (byte) (dpi >> 8);
            image[15] = (byte) (dpi & 0xff);
            image[16] = (byte) (dpi >> 8);
            image[17] = (byte) (dpi & 0xff);

        }
        return image;
    }

    /**
     * Runs on the main thread after doInBackground and delivers its result together with
     * codeError.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (networkListener != null) {
            networkListener.networkRequestCompleted(result, codeError);
        }
    }

}
