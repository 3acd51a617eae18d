/*
 * Runs the whole upload flow for one document: it creates a cloud instance, uploads the front and
 * back images and an optional PDF417 barcode to it, then fetches the processed data for the
 * listener. excecute starts the chain and returns at once. Each step is an AsyncTask whose
 * listener calls the next handler here, so control moves from getInstanceRequestCompleted through
 * the upload and barcode handlers to getData and getImageDataRequestCompleted. The barcode post
 * runs alongside the image uploads, and the flags frontUploaded, backUploaded and
 * postedBarcodeData record which steps have finished, so whichever step finishes last starts the
 * fetch. A failing step passes its response and code to the listener and starts nothing further.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import java.net.HttpURLConnection;

/**
 * Sends both documents and barcode data with one process call
 */
public class HttpProcessImageConnectRequestTask {
    private static final String TAG = HttpProcessImageConnectRequestTask.class.getName();

    private int codeError = HttpURLConnection.HTTP_OK;
    protected NetworkListener networkListener;
    private String cloudUrl;
    private Context context;
    private Bitmap frontImage;
    private Bitmap backImage;
    private int cardType;

    private String connectInstanceID;
    private String connectUsername;
    private String connectPassword;
    private String connectSubscription;

    /**
     * Posted to the instance only when it has non-blank content.
     */
    private String pdf417;

    /**
     * Set once in the constructor from pdf417; it decides whether the fetch must also wait for the
     * barcode post.
     */
    private boolean hasBarcodeString = false;
    private boolean frontUploaded = false;
    private boolean backUploaded = false;
    private boolean postedBarcodeData = false;
    /**
     * Computed only from the constructor's images; setFrontImage and setBackImage do not update
     * it, so it has to agree with the images present when the chain starts.
     */
    private boolean bothImageProvided = false;

    public HttpProcessImageConnectRequestTask(Context _context, Bitmap _frontImage, Bitmap _backImage, String pdf417, int _cardType,
                                              String username, String password, String subscription)
    {
        this.context = _context;
        this.frontImage = _frontImage;
        this.backImage = _backImage;
        this.cardType = _cardType;
        this.pdf417 = pdf417;
        connectUsername = username;
        connectPassword = password;
        connectSubscription = subscription;

        hasBarcodeString = hasBarcodeString(pdf417);

        if(_frontImage != null && _backImage != null){
            bothImageProvided = true;
        }
    }

    public void setCloudUrl(String uri){
        this.cloudUrl = uri;
    }

    protected void setFrontImage(Bitmap frontImage){
        this.frontImage = frontImage;
    }
    protected void setBackImage(Bitmap backImage){
        this.backImage = backImage;
    }
    protected void setCardType(int _cardType)
    {
        cardType = _cardType;
    }

    public void setListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }


    /**
     * Whitespace-only text counts as absent; for example, "  " trims to empty and gives false.
     */
    private boolean hasBarcodeString(String barcode){
        return (barcode!= null && !barcode.trim().equalsIgnoreCase(""));
    }

    /**
     * Returns null once the instance request has started, and the real outcome arrives later
     * through the listener; the offline marker and a start-up exception message are the only
     * results returned directly.
     */
    public String excecute() {
        if (!Utils.isNetworkAvailable(context))
        {
            codeError = 0;	// used when user does not have internet access
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        // Do not continue unless an image is given
        if(frontImage == null && backImage == null)
        {
            // Returns the same null as the started path, but no request runs and the listener is
            // never called.
            return null;
        }

        try{

            // Create instance first, since that requires other network calls
            HttpGetConnectInstanceRequestTask getConnectInstanceRequestTask =
                    new HttpGetConnectInstanceRequestTask(context, cardType, connectUsername, connectPassword, connectSubscription);

            getConnectInstanceRequestTask.setCloudUrl(cloudUrl);

            getConnectInstanceRequestTask.setListener(new NetworkListener() {
                @Override
                public void networkRequestCompleted(String response, int errorCode) {
                    getInstanceRequestCompleted(response, errorCode);
                }
            });

            // THREAD_POOL_EXECUTOR lets this task run in parallel with the others; on Honeycomb
            // and later, plain execute would queue them on a single serial thread.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                getConnectInstanceRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                getConnectInstanceRequestTask.execute();
            }
        }
        catch(Exception e){
            // This catch only covers failures while starting the task; failures inside the request
            // arrive later through getInstanceRequestCompleted.
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            codeError = 4;
            return e.getMessage();
        }
        return null;
    }

    /**
     * Receives the creation task's result on the main thread, turns it into connectInstanceID and
     * launches the first image upload and the barcode post.
     */
    private void getInstanceRequestCompleted(String response, int errorCode){
        String instance_string;
        Utils.appendLog(TAG, "code: " + errorCode);

        // A failure to create the instance ends the chain and is reported to the listener.
        if(errorCode == HttpURLConnection.HTTP_OK && response != null){
            // The reply is a quoted string; one quote is stripped from each end, so "abc123" with
            // its quotes becomes abc123.
            instance_string = response;
            // remove quotes
            if(instance_string.startsWith("\""))
                instance_string = instance_string.substring(1);
            if(instance_string.endsWith("\"") && instance_string.length() > 1 )
                instance_string = instance_string.substring(0, instance_string.length()-1);

            connectInstanceID = instance_string;

            // Log cloud server instance ID
            Utils.appendLog(TAG, "InstanceID: " + connectInstanceID);

            // A blank ID after stripping stops the flow here, and the listener is not called.
            if(connectInstanceID != null && !connectInstanceID.trim().equalsIgnoreCase("")){

                // The front upload starts here and the back waits for it; a back image alone is
                // uploaded at once.
                if (frontImage != null) {

                    HttpUploadImageConnectRequestTask uploadFrontConnectRequestTask =
                            new HttpUploadImageConnectRequestTask(context, frontImage, 0,
                                    cardType, connectInstanceID,connectUsername, connectPassword);

                    uploadFrontConnectRequestTask.setCloudUrl(cloudUrl);

                    uploadFrontConnectRequestTask.setListener(new NetworkListener() {
                        @Override
                        public void networkRequestCompleted(String response, int errorCode) {
                            uploadFrontImageRequestCompleted(response, errorCode);
                        }
                    });

                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        uploadFrontConnectRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else
                        uploadFrontConnectRequestTask.execute();
                } else {
                    // Back-only case: bothImageProvided is false, so this upload's completion,
                    // together with the barcode post if there is one, leads to the fetch.
                    HttpUploadImageConnectRequestTask uploadBackConnectRequestTask =
                            new HttpUploadImageConnectRequestTask(context, backImage, 1,
                                    cardType, connectInstanceID, connectUsername, connectPassword);

                    uploadBackConnectRequestTask.setCloudUrl(cloudUrl);

                    uploadBackConnectRequestTask.setListener(new NetworkListener() {
                        @Override
                        public void networkRequestCompleted(String response, int errorCode) {
                            uploadBackImageRequestCompleted(response, errorCode);
                        }
                    });

                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        uploadBackConnectRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else
                        uploadBackConnectRequestTask.execute();
                }

                // Started alongside the first image upload; uploadBarcodeRequestCompleted and the
                // image handlers use postedBarcodeData to agree on which of them starts the fetch.
                if(hasBarcodeString)
                {
                    HttpPostBarcodeDataConnectRequest postBarcodeDataConnectRequest =
                            new HttpPostBarcodeDataConnectRequest(context, pdf417, connectUsername, connectPassword, connectInstanceID);

                    postBarcodeDataConnectRequest.setCloudUrl(cloudUrl);

                    postBarcodeDataConnectRequest.setListener(new NetworkListener() {
                        @Override
                        public void networkRequestCompleted(String response, int errorCode) {
                            uploadBarcodeRequestCompleted(response, errorCode);
                        }
                    });


                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        postBarcodeDataConnectRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else
                        postBarcodeDataConnectRequest.execute();
                }

            }
        } else if (networkListener != null) {
            // Reached on a non-200 code or a null response; the creation task's text and code are
            // forwarded unchanged.
            networkListener.networkRequestCompleted(response, errorCode);
        }
    }

    /**
     * Starts the final fetch of the instance; the completion handlers call it only after every
     * upload this object started has succeeded.
     */
    private void getData(){
        HttpGetImageDataConnectRequest getImageDataConnectRequest =
                new HttpGetImageDataConnectRequest(context, connectInstanceID, connectUsername, connectPassword);

        getImageDataConnectRequest.setCloudUrl(cloudUrl);

        getImageDataConnectRequest.setListener(new NetworkListener() {
            @Override
            public void networkRequestCompleted(String response, int errorCode) {
                getImageDataRequestCompleted(response, errorCode);
            }
        });

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getImageDataConnectRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else
            getImageDataConnectRequest.execute();
    }

    /**
     * Side 0 is front and side 1 is back. A failed upload stops the chain and is reported to the listener.
     */
    private void uploadFrontImageRequestCompleted(String response, int errorCode){
        if(errorCode == HttpURLConnection.HTTP_OK){
            frontUploaded = true;

            // With a back image still to send, the back upload starts only now, after the front
            // succeeded, so the two image uploads run one after the other.
            if(backImage != null){
                // upload back
                HttpUploadImageConnectRequestTask uploadBackConnectRequestTask =
                        new HttpUploadImageConnectRequestTask(context, backImage, 1,
                                cardType, connectInstanceID, connectUsername, connectPassword);

                uploadBackConnectRequestTask.setCloudUrl(cloudUrl);

                uploadBackConnectRequestTask.setListener(new NetworkListener() {
                    @Override
                    public void networkRequestCompleted(String response, int errorCode) {
                        uploadBackImageRequestCompleted(response, errorCode);
                    }
                });

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    uploadBackConnectRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else
                    uploadBackConnectRequestTask.execute();
            }else if(hasBarcodeString){
                // Front-only with a barcode: fetch now if the barcode is already posted; otherwise
                // uploadBarcodeRequestCompleted finds frontUploaded set and fetches later.
                if(postedBarcodeData)
                    getData();
            }else{
                // Front-only with no barcode: the front upload was the last step.
                getData();
            }
        } else if (networkListener != null) {
            networkListener.networkRequestCompleted(response, errorCode);
        }
    }

    private void uploadBackImageRequestCompleted(String response, int errorCode){
        if(errorCode == HttpURLConnection.HTTP_OK){
            backUploaded = true;

            // Without a front image the back upload is the last one.
            if(!bothImageProvided){
                if(hasBarcodeString){
                    if(postedBarcodeData)
                        getData();
                }else{
                    getData();
                }
            }else if(frontUploaded && backUploaded){
                // Both images: the back was started only after the front succeeded, so this branch
                // fires on the back's completion and, with a barcode, also needs
                // postedBarcodeData.
                if(hasBarcodeString){
                    if(postedBarcodeData)
                        getData();
                }else{
                    getData();
                }
            }
        } else if (networkListener != null) {
            networkListener.networkRequestCompleted(response, errorCode);
        }
    }

    private void uploadBarcodeRequestCompleted(String response, int errorCode){
        if(errorCode == HttpURLConnection.HTTP_OK) {
            // If the barcode finishes before the needed images, no fetch starts here and the image
            // handler that finishes last calls getData; in either order the fetch starts once.
            postedBarcodeData = true;

            if (!bothImageProvided) {
                if (frontUploaded || backUploaded) {
                    getData();
                }
            } else if (frontUploaded && backUploaded) {
                getData();
            }
        } else if (networkListener != null) {
            networkListener.networkRequestCompleted(response, errorCode);
        }
    }

    private void getImageDataRequestCompleted(String response, int errorCode){
        // Success and failure alike reach the listener, with the fetch's own code.
        if(networkListener != null){
            networkListener.networkRequestCompleted(response, errorCode);
        }
    }

}
