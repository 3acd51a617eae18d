package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinNFCCardDetails;
import com.norrilin.mobilesdk.NFCUtils;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import java.util.Map;
import java.util.Set;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG6File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.AAResult;
import org.jmrtd.protocol.CAResult;
import org.jmrtd.protocol.TAResult;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Reads one chip over NFC as a background task. It opens a BAC session, reads the data groups,
 * runs chip, active and terminal authentication, then checks the hashes and the document signer.
 * Results go only through the listener callbacks on the UI thread, and the String result is always
 * null.
 */
public class NdefReaderTask extends AsyncTask<Tag, Void, String> {
    
    private static final String TAG = NdefReaderTask.class.toString();
    public static String JPEG_MIME_TYPE = "image/jpeg";
    public static String JPEG2000_MIME_TYPE = "image/jp2";
    public static String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";
    public static String WSQ_MIME_TYPE = "image/x-wsq";
    static {
            // Registers the Bouncy Castle provider once, when the class loads, so the digest,
            // cipher and signature names used below can be served by it.
            Security.addProvider(new BouncyCastleProvider());
    }
    
    private String documentNumber = null;
    private String dateOfBirth = null;
    private String dateOfExpiry = null;
    private Activity contextActivity = null;
    /**
     * These results are static, so every task instance shares them. doInBackground clears caResult
     * and aaResult at the start of each read, and terminalAuthenthication reads the caResult left
     * by chipAuthenthication.
     */
    private static CAResult caResult = null;
    private static AAResult aaResult =null;
    private static TAResult taResult=null;
    

    /**
     * Constructor
     *
     * @param contextActivity      Pass In Context
     * @param documentNumber        Document Number of Credential
     * @param dateOfBirth        Date Of Birth of Credential
     * @param dateOfExpiry        Date Of Expiry of Credential
     */
    public NdefReaderTask(Activity contextActivity , String documentNumber , String dateOfBirth, String dateOfExpiry) {
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        this.contextActivity = contextActivity;
        Log.d(TAG,"Initialized");
    }
    
    //This method will update CardDetails, facialImage, and Signature facial Image to the main thread 
    public void callListenerAfterSuccess(final NorrilinNFCCardDetails cardDetails, final Bitmap image, final Bitmap sign_image) {
        
        // With no activity nothing is delivered, because the callback needs an activity to post to
        // the UI thread.
        if (this.contextActivity != null) {
            this.contextActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The controller and its listener are looked up when the posted runnable runs
                    // on the UI thread, not when it is posted. A listener that is gone by then is
                    // skipped without error.
                    if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener() != null) {
                        
                        NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadSucceeded(cardDetails, image, sign_image);
                        
                    }
                }
            });
        }
    }

    //This method will publish the exception/error message during NFC reading and readFailed result to the main thread 
    public void callListenerAfterFailure(final String message) {
        // Same delivery rule as the success path: no activity or no listener means the message is
        // dropped.
        if (this.contextActivity != null) {
            this.contextActivity.runOnUiThread(new Runnable() {
                public void run() {
                    
                    if (NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener() != null) {
                        NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadFailed(message);
                    }
                }
            });
        }
    }
     /**
     * Do the read/transfer on the NFC as an async task
     *
     * @param params      Tag passed
     */
    protected String doInBackground(Tag... params) {
        Log.d(TAG,"Reading NFC");
        //the thread will be assigned with highest priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        InputStream stream = null;
        PassportService passportService = null;
        aaResult=null;  // avoid cached data from a previous read
        caResult=null; // avoid cached data from a previous read
        
        try {
            // Instantiate Bac Key
            BACKey bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
            // Only the first tag is used. Any further tags passed in are ignored.
            Tag tag = params[0];
            
            IsoDep isoDep = IsoDep.get(tag);
            // The tag has no ISO-DEP support, so it can't carry these commands. The failure
            // message lists its technologies, space separated. For example,
            // ["android.nfc.tech.NfcA", "android.nfc.tech.Ndef"] gives "The e-Chip
            // (android.nfc.tech.NfcA android.nfc.tech.Ndef) is not supported".
            if(isoDep==null) 
            {
                String[] technologies= tag.getTechList();
                String techlist = "";
                if(technologies!=null && technologies.length>0) {
                    for (int i= 0;i<technologies.length;i++){
                        techlist+= technologies[i]+" ";
                    }
                    
                    // Drops the trailing space left by the loop above.
                    techlist= techlist.trim();
                }
                
                if(techlist==null || techlist.length()==0) {
                    this.callListenerAfterFailure("The e-Chip is not supported");
                    
                } else {
                    this.callListenerAfterFailure("The e-Chip ("+techlist+") is not supported");
                }
               
                return null;
            }
            // Transceive timeout in milliseconds, so 5 seconds per exchange with the chip.
            isoDep.setTimeout(5000);
            CardService cardService = CardService.getInstance(isoDep);
            
            passportService = new PassportService(cardService);
            // Open, select the applet, then BAC, in that order. Every file read below runs inside
            // the BAC session set up here.
            passportService.open();
            passportService.sendSelectApplet(false);
            passportService.doBAC(bacKey);
            stream = passportService.getInputStream(PassportService.EF_DG1);

            // DG1 is required. Any failure reading it goes to the catch blocks below, which abort
            // the whole read, unlike DG3 to DG12, whose failures are ignored.
            DG1File dg1File = (DG1File) LDSFileUtil.getLDSFile(PassportService.EF_DG1, stream);

            final NorrilinNFCCardDetails cardDetails = new NorrilinNFCCardDetails(dg1File);
            cardDetails.setDg1Encoded(dg1File.getEncoded());
            // The supported flags start true. Each authentication step sets its own flag to false
            // only when that step fails with an exception.
            cardDetails.setCaSupported(true);
            cardDetails.setTaSupported(true);
            cardDetails.setAaSupported(true);
            // DG2 Face image 
            final Bitmap image = faceImage(passportService, cardDetails);
            //DG7 Signature Face image
            final Bitmap sign_image = signatureImage(passportService);
            
            //DG3 -DG12 files
            readFiles(passportService, cardDetails);
            
            //Some passport doesnt support Chip Authenticaton(CA) or Active Authenticatio(AA) or Terminal Authentication(TA)
            cardDetails.setCaAunthenticated(chipAuthenthication(passportService, cardDetails));
            // Must run after chipAuthenthication and before the checks below. It loads the SOD
            // file, digest algorithm, signature algorithm and data group hashes into cardDetails,
            // and checkHashes and both document signer checks read them.
            cardDetails.setAaAunthenticated(activeAuthenthication(passportService, cardDetails));
            // Uses the static caResult set by chipAuthenthication a line earlier. It is null when
            // chip authentication failed.
            cardDetails.setTaAunthenticated(terminalAuthenthication(passportService, caResult, documentNumber,cardDetails));
            cardDetails.setAuthenticDataGroupHashes(checkHashes(cardDetails));
            //Validate the Document Signer Certificate
            cardDetails.setDocSignerValidity(checkValidDocumentSigner(cardDetails));
            cardDetails.setAuthenticDocSignature(checkDocumentSigner(cardDetails));
            
            //After the read/transfer is over, the CardDetail Object and facial images are given back to main activity
            callListenerAfterSuccess(cardDetails, image, sign_image);
        }
        catch (IOException ioe) {
            // Every failure is reported by message only, and the task then returns null.
            this.callListenerAfterFailure(ioe.getMessage());
            return null;
            
        } catch (CardServiceException cse) {
            this.callListenerAfterFailure(cse.getMessage());
            return null;
        }
        catch (Exception e) {
            // Also catches runtime exceptions thrown by the steps above, such as an empty chip
            // authentication key map or a missing SOD file.
            this.callListenerAfterFailure(e.getMessage());
            
            return null;
        } finally {
            // A failure while closing is also sent to the failure callback, even when success has
            // already been posted.
            try {
                if(stream != null) {
                    stream.close();
                }
                if(passportService != null) {
                    passportService.close();
                }
                
            } catch (Exception ce) {
                this.callListenerAfterFailure(ce.getMessage());
              
            }
        }

        // The result is always null. Callers get data only through the listener.
        return null;
    }

   /**
     * This method checks the validity period of the Document Signer Certificate
     *
     * @param cardDetails      card details holding the SOD file
     * @return null if the certificate is valid, otherwise the error message
     */
    private String checkValidDocumentSigner(NorrilinNFCCardDetails cardDetails){
        try {
            SODFile sodFile = cardDetails.getSodFile();
            sodFile.getDocSigningCertificate().checkValidity();
            return null;
        }catch (CertificateException e){
            return e.getMessage();
        }
    }


    /**
     * This method verifies the document signature with the Document Signer Certificate
     *
     * @param cardDetails      card details holding the SOD file
     */
    private boolean checkDocumentSigner(NorrilinNFCCardDetails cardDetails){
        
        try {
            SODFile sodFile = cardDetails.getSodFile();
            X509Certificate docSigningCertificate = sodFile.getDocSigningCertificate();
            if(docSigningCertificate == null) {
                return false;
            }
            byte[] doc_sign = sodFile.getEncryptedDigest();
            String cert_sign_algo = docSigningCertificate.getSigAlgName();
            if(docSigningCertificate.getEncoded()==null ||cert_sign_algo==null  || doc_sign==null) {
                return false;
            }
            // Verified with the signer info's own algorithm, over the signed attributes when there are any
            return sodFile.checkDocSignature(docSigningCertificate);
        } catch (GeneralSecurityException e) {
            return false;
        }
        
    }
    
    /**
     * This method validate the Hash against the original hash
     *
     * @param cardDetails      card details holding the data group files and the original hashes
     */
    private boolean checkHashes(NorrilinNFCCardDetails cardDetails) {
        //Map of original hash available from SOD File
        Map<Integer, byte[]> origninal_hashes = cardDetails.getDataGroupHashes();
        Set<Integer> keys = origninal_hashes.keySet();
        //Loop through each Data group file
        for (Integer key : keys) {
            //Compute dataGroupHash
            byte[] dgDigest = null;
            byte[] value = origninal_hashes.get(key);
            
            try {
                 if (cardDetails.getDigestAlgorithm() == null){
                    Log.d("NORRILIN_NFC_TAG", "Digest algorithm is null.Please make sure compile ('com.madgag.spongycastle:prov:1.54.0.0') is added in the build script");
                    return false;
                }
                // A new digest is made for each key, so no state carries over between data groups.
                MessageDigest digest = MessageDigest.getInstance(cardDetails.getDigestAlgorithm());
                if(key == 1 && cardDetails.getDg1Encoded()!=null) {
                    dgDigest = digest.digest(cardDetails.getDg1Encoded());
                    
                }else if(key == 2 && cardDetails.getDg2Encoded()!=null){
                    dgDigest = digest.digest(cardDetails.getDg2Encoded());
             
                }else if(key == 3 && cardDetails.getDg3Encoded()!=null) {
                    
                    dgDigest = digest.digest(cardDetails.getDg3Encoded());
         
                }else if(key == 4 && cardDetails.getDg4Encoded()!=null) {
                    
                    dgDigest = digest.digest(cardDetails.getDg4Encoded());
                    
                }else if(key == 5 && cardDetails.getDg5Encoded()!=null){
                    
                    dgDigest = digest.digest(cardDetails.getDg5Encoded());
                    
                }else if(key == 6 && cardDetails.getDg6Encoded()!=null){
                    
                    dgDigest = digest.digest(cardDetails.getDg6Encoded());
                    
                }else if(key == 7 && cardDetails.getDg7Encoded()!=null) {
                   
                    dgDigest = digest.digest(cardDetails.getDg7Encoded());
                    
                }else if(key == 8 && cardDetails.getDg8Encoded()!=null){
                    
                    dgDigest = digest.digest(cardDetails.getDg8Encoded());
                    
                }else if(key == 9 && cardDetails.getDg9Encoded()!=null){
                 
                    dgDigest = digest.digest(cardDetails.getDg9Encoded());
                    
                }else if(key == 10 && cardDetails.getDg10Encoded()!=null){
                   
                    dgDigest = digest.digest(cardDetails.getDg10Encoded());
                    
                }else if(key == 11 && cardDetails.getDg11Encoded()!=null) {
                   
                    dgDigest = digest.digest(cardDetails.getDg11Encoded());
                    
                }else if(key == 12 && cardDetails.getDg12Encoded()!=null){

                    dgDigest = digest.digest(cardDetails.getDg12Encoded());

                }else if(key == 13 && cardDetails.getDg13Encoded()!=null){
                   
                    dgDigest = digest.digest(cardDetails.getDg13Encoded());
                    
                }else if(key == 14 && cardDetails.getDg14Encoded()!=null){
                   
                    dgDigest = digest.digest(cardDetails.getDg14Encoded());
                    
                }else if(key == 15 && cardDetails.getDg15Encoded()!=null) {
                   
                    dgDigest = digest.digest(cardDetails.getDg15Encoded());
                   
                }
                //Compare dgDigest with Original hash
                if (dgDigest != null && dgDigest.length > 0) {
                    // Lengths are compared first, so the byte loop below can't index past the end
                    // of the stored hash.
                    if(dgDigest.length != value.length) {
                        
                        Log.d("NORRILIN_NFC_TAG","Hash did not match for key " + key + "    value :" + value + "    length=" + value.length);
                        return false;
                    }
                    for(int i =0;i<dgDigest.length;i++) {
                        if(dgDigest[i]!= value[i]){
                            
                            Log.d("NORRILIN_NFC_TAG","i="+i+"    dgDigest="+dgDigest[i]+"        value="+value[i]+"   Hash did not match for key " + key + "    value :" + value + "    length=" + value.length+ "   dgDigest="+dgDigest);
                            return false;
                        }
                        
                    }
                    
                }
            } catch (NoSuchAlgorithmException e) {
                Log.d("NORRILIN_NFC_TAG", "Digest algorithm not available: " + cardDetails.getDigestAlgorithm());
                return false;
            }
            
            Log.d("NORRILIN_NFC_TAG","Hash matched for key " + key);
        }
    
        return true;
    }

    /**
     * This method will fetch the DG3 to DG12 files
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readFiles(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        readDg3Files(passportService, cardDetails);
        readDg4Files(passportService, cardDetails);
        readDg5Files(passportService, cardDetails);
        readDg6Files(passportService, cardDetails);
        readDg7Files(passportService, cardDetails);
        readDg11Files(passportService, cardDetails);
        readDg12Files(passportService, cardDetails);
    }

    /**
     * This method will fetch the DG3 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg3Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG3 
            stream = passportService.getInputStream(PassportService.EF_DG3);
            DG3File dg3File = (DG3File) LDSFileUtil.getLDSFile(PassportService.EF_DG3, stream);
            if(dg3File.getEncoded()!= null && dg3File.getEncoded().length>0) {
                cardDetails.setDg3Encoded(dg3File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * This method will fetch the DG4 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg4Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG4 
            stream = passportService.getInputStream(PassportService.EF_DG4);
            DG4File dg4File = (DG4File) LDSFileUtil.getLDSFile(PassportService.EF_DG4, stream);
            if(dg4File.getEncoded()!= null && dg4File.getEncoded().length>0) {
                cardDetails.setDg4Encoded(dg4File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * This method will fetch the DG5 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg5Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG5
            stream = passportService.getInputStream(PassportService.EF_DG5);
            DG5File dg5File = (DG5File) LDSFileUtil.getLDSFile(PassportService.EF_DG5, stream);
            if(dg5File.getEncoded()!= null && dg5File.getEncoded().length>0) {
                cardDetails.setDg5Encoded(dg5File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * This method will fetch the DG6 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg6Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG6 
            stream = passportService.getInputStream(PassportService.EF_DG6);
            DG6File dg6File = (DG6File) LDSFileUtil.getLDSFile(PassportService.EF_DG6, stream);
            if(dg6File.getEncoded()!= null && dg6File.getEncoded().length>0) {
                cardDetails.setDg6Encoded(dg6File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * This method will fetch the DG7 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg7Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG7 
            stream = passportService.getInputStream(PassportService.EF_DG7);
            DG7File dg7File = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, stream);
            if(dg7File.getEncoded()!= null && dg7File.getEncoded().length>0) {
                cardDetails.setDg7Encoded(dg7File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * This method will fetch the DG11 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg11Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG11 
            stream = passportService.getInputStream(PassportService.EF_DG11);
            DG11File dg11File = (DG11File) LDSFileUtil.getLDSFile(PassportService.EF_DG11, stream);
            if(dg11File.getEncoded()!= null && dg11File.getEncoded().length>0) {
                cardDetails.setDg11Encoded(dg11File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * This method will fetch the DG12 and save in card details
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static void readDg12Files(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;

        try {
            // DG12
            stream = passportService.getInputStream(PassportService.EF_DG12);
            DG12File dg12File = (DG12File) LDSFileUtil.getLDSFile(PassportService.EF_DG12, stream);
            if(dg12File.getEncoded()!= null && dg12File.getEncoded().length>0) {
                cardDetails.setDg12Encoded(dg12File.getEncoded());
            }

        } catch (CardServiceException cse) {
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
    }
    
    /**
     * This method will fetch DG2 and returns the face image bitmap
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static Bitmap faceImage(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
       
        InputStream stream = null;
        DataInputStream dis;
        Bitmap img = null;
        try {
        
        stream = passportService.getInputStream(PassportService.EF_DG2);
        DG2File dg2File = (DG2File) LDSFileUtil.getLDSFile(PassportService.EF_DG2, stream);
        
            // The DG2 encoding is stored before any image is decoded, so it is kept for the hash
            // check even if decoding fails later.
            cardDetails.setDg2Encoded(dg2File.getEncoded());
            List<FaceInfo> faceInfos = dg2File.getFaceInfos();
            for (FaceInfo faceInfo: faceInfos) {
               for (FaceImageInfo faceImageInfo: faceInfo.getFaceImageInfos()) {
                    int imageLength = faceImageInfo.getImageLength();
                    String imageMimeType = faceImageInfo.getMimeType();
                    InputStream imageInputStream = faceImageInfo.getImageInputStream();
                    dis = new DataInputStream(imageInputStream);
                    // The buffer is sized by the declared image length. If the stream is shorter,
                    // readFully throws EOFException, which is an IOException, and the method
                    // returns null.
                    byte[] buffer = new byte[imageLength];
                    dis.readFully(buffer);
                    img = NFCUtils.read(buffer, imageLength, imageMimeType);
                    
                }
            }
        } catch (CardServiceException cse) {
            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
        
       
        return img;
    }

    /**
     * This method will fetch DG7 and returns the signature image bitmap
     *
     * @param passportService      Passport Service
     */
    private static Bitmap signatureImage(PassportService passportService) {
        
        InputStream stream = null;
        DataInputStream dis;
        Bitmap img = null;
        try {
        
        stream = passportService.getInputStream(PassportService.EF_DG7);
        DG7File dg7File = (DG7File) LDSFileUtil.getLDSFile(PassportService.EF_DG7, stream);
        
            List<DisplayedImageInfo> imageInfos = dg7File.getImages();
            for (DisplayedImageInfo imageInfo : imageInfos) {
                int imageLength = imageInfo.getImageLength();
                String imageMimeType = imageInfo.getMimeType();
                InputStream imageInputStream = imageInfo.getImageInputStream();
                dis = new DataInputStream(imageInputStream);
                byte[] buffer = new byte[imageLength];
                dis.readFully(buffer);
                img = NFCUtils.read(buffer, imageLength, imageMimeType);
                
            }
        } catch (CardServiceException cse) {
            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
        return img;
    }

    /**
     * This method will fetch Chip Authentication value and returns boolean value
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static boolean chipAuthenthication(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream stream = null;
        try {
            //DG14 value assigned to dg14File
            stream = passportService.getInputStream(PassportService.EF_DG14);
            DG14File dg14File = (DG14File) LDSFileUtil.getLDSFile(PassportService.EF_DG14, stream);
            // DG14 is stored before the attempt, so the hash check can cover it even when chip
            // authentication fails.
            cardDetails.setDg14Encoded(dg14File.getEncoded());
            // getting map of CA Info
            Map<BigInteger, PublicKey> caPublicKeyInfos = dg14File.getChipAuthenticationPublicKeyInfos();
            // Only the first key in the map is used. An empty map throws NoSuchElementException,
            // which this method does not catch, so the whole read fails.
            Map.Entry<BigInteger, PublicKey> entry = caPublicKeyInfos.entrySet().iterator().next();
            BigInteger keyID = entry.getKey();
            PublicKey chipPublicKey = entry.getValue();
            Log.i("EMRTD", "Chip Authentication starting");
            // The service is closed and reopened right before doCA.
            passportService.close();
            passportService.open();
            caResult = passportService.doCA(keyID, chipPublicKey);
            Log.i("EMRTD", "Chip authentnication succeeded");
            cardDetails.setCaSupported(true);
        } catch (FileNotFoundException fnfe) {
            cardDetails.setCaSupported(false);
            Log.e(TAG,fnfe.getLocalizedMessage());
            return false;
        } catch (IOException ioe) {
            cardDetails.setCaSupported(false);
            Log.e(TAG,ioe.getLocalizedMessage());
            return false;
        } catch (CardServiceException cse) {
            cardDetails.setCaSupported(false);
            Log.e(TAG,cse.getLocalizedMessage());
            return false;
        } finally {
            try { if (stream != null) stream.close(); } catch (IOException ioe) {}
        }
        return true;
    }

    /**
     * This method will fetch Active Authentication value and returns boolean value
     *
     * @param passportService      Passport Service
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static boolean activeAuthenthication(PassportService passportService, NorrilinNFCCardDetails cardDetails) {
        InputStream sodInputStream = null;
        InputStream dg15InputStream = null;
        try {
            sodInputStream = passportService.getInputStream(PassportService.EF_SOD);
            SODFile sodFile = (SODFile)LDSFileUtil.getLDSFile(PassportService.EF_SOD, sodInputStream);
            // The SOD fields are stored before DG15 is read, so a chip without DG15 still gets its
            // hashes and document signer checked.
            cardDetails.setSodFile(sodFile);
            cardDetails.setSODEncoded(sodFile.getEncoded());
            cardDetails.setLdsVersion(sodFile.getLDSVersion());
            String digest = sodFile.getDigestAlgorithm();
            cardDetails.setDigestAlgorithm(digest);
            String signature = sodFile.getSignerInfoDigestAlgorithm();
            cardDetails.setSignatureAlgorithm(signature);
            // Hash Values obtained from SOD File
            cardDetails.setDataGroupHashes(sodFile.getDataGroupHashes());
            //Initialize DG15
            dg15InputStream = passportService.getInputStream(PassportService.EF_DG15);
            DG15File dg15File = (DG15File) LDSFileUtil.getLDSFile(PassportService.EF_DG15, dg15InputStream);
            cardDetails.setDg15Encoded(dg15File.getEncoded());
            PublicKey chipPublicKey = dg15File.getPublicKey();
            // terminal challenge: 8 random bytes chosen here, so a recorded answer can't be replayed
            byte[] challenge = new byte[8];
            // Eight fresh random bytes per read, so a recorded answer can't be replayed against a
            // new challenge.
            new SecureRandom().nextBytes(challenge);

            passportService.close();
            passportService.open();
             //AAResult initialized for AA
            aaResult = passportService.doAA(chipPublicKey, digest, signature, challenge);
            // Marked supported once doAA returns. A failed verification then returns false with
            // the flag still true, meaning supported but not verified.
            cardDetails.setAaSupported(true);
            if (aaResult == null || !verifyAAResponse(chipPublicKey, digest, challenge, aaResult.getResponse())) {
                return false;
            }
        } catch (FileNotFoundException fnfe) {
            cardDetails.setAaSupported(false);
            Log.e(TAG,fnfe.getLocalizedMessage());
            return false;
        } catch (IOException ioe) {
            cardDetails.setAaSupported(false);
            Log.e(TAG,ioe.getLocalizedMessage());
            return false;
        } catch (CardServiceException cse) {
            cardDetails.setAaSupported(false);
            Log.e(TAG,cse.getLocalizedMessage());
            return false;
        }finally {
            try {
                if (sodInputStream != null)
                    sodInputStream.close();
                if (dg15InputStream != null)
                    dg15InputStream.close();
            } catch (IOException ioe) {
                
            }
        }
        return true;
    }

    /**
     * Verifies the chip's response to the Active Authentication challenge
     */
    private static boolean verifyAAResponse(PublicKey publicKey, String digestAlgorithm, byte[] challenge, byte[] response) {
        if (publicKey == null || challenge == null || response == null || response.length == 0) {
            return false;
        }
        try {
            if (publicKey instanceof RSAPublicKey) {
                Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, publicKey);
                // The raw RSA result must start with top nibble 6 and end in a trailer. A single
                // 0xBC byte means SHA-1. 0xCC means the byte before it names the hash.
                byte[] plain = cipher.doFinal(response);
                int len = plain.length;
                if (len < 2 || (plain[0] & 0xF0) != 0x60) {
                    return false;
                }
                String hashName;
                int trailerLength;
                if (plain[len - 1] == (byte) 0xBC) {
                    hashName = "SHA-1";
                    trailerLength = 1;
                } else if (plain[len - 1] == (byte) 0xCC) {
                    trailerLength = 2;
                    switch (plain[len - 2] & 0xFF) {
                        case 0x33: hashName = "SHA-1"; break;
                        case 0x34: hashName = "SHA-256"; break;
                        case 0x35: hashName = "SHA-512"; break;
                        case 0x36: hashName = "SHA-384"; break;
                        case 0x38: hashName = "SHA-224"; break;
                        default: return false;
                    }
                } else {
                    return false;
                }
                MessageDigest md = MessageDigest.getInstance(hashName);
                int digestLength = md.getDigestLength();
                // Layout is header byte, then M1, then digest, then trailer. For a 128-byte result
                // with a 0xBC trailer and SHA-1: m1End = 128 - 1 - 20 = 107, so M1 is bytes 1 to
                // 106 and the digest is bytes 107 to 126.
                int m1End = len - trailerLength - digestLength;
                // Rejects results too short to hold any M1 bytes, which would otherwise produce a
                // bad or empty range.
                if (m1End < 1) {
                    return false;
                }
                md.update(Arrays.copyOfRange(plain, 1, m1End));
                // The digest covers M1 followed by the challenge, in that order.
                md.update(challenge);
                // isEqual compares the whole arrays, unlike the early-exit byte loop in
                // checkHashes.
                return MessageDigest.isEqual(md.digest(), Arrays.copyOfRange(plain, m1End, m1End + digestLength));
            } else if (publicKey instanceof ECPublicKey) {
                // The ECDSA response is r followed by s, each the same length, so an odd length
                // can't be split. For example, a 64-byte response gives two 32-byte integers.
                if (digestAlgorithm == null || response.length % 2 != 0) {
                    return false;
                }
                int half = response.length / 2;
                ASN1EncodableVector v = new ASN1EncodableVector();
                // signum 1 reads each half as unsigned, so a leading byte of 0x80 or above does
                // not turn the value negative.
                v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(response, 0, half))));
                v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(response, half, response.length))));
                // NONEwithECDSA signs input that is already hashed, so the challenge is hashed
                // here with the SOD digest algorithm. The signature is rebuilt as a DER sequence
                // because verify expects that encoding.
                Signature ecdsa = Signature.getInstance("NONEwithECDSA");
                ecdsa.initVerify(publicKey);
                ecdsa.update(MessageDigest.getInstance(digestAlgorithm).digest(challenge));
                return ecdsa.verify(new DERSequence(v).getEncoded());
            }
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Active Authentication verification failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * This method will fetch Terminal Authentication value and returns boolean value
     *
     * @param passportService      Passport Service
     * @param caResult      Chip authentication result
     * @param documentNumber      Passport document number
     * @param cardDetails      card details object which would be a returned variable at the end
     */
    private static boolean terminalAuthenthication(PassportService passportService, CAResult caResult, String documentNumber, NorrilinNFCCardDetails cardDetails) {
        InputStream dg14InputStream = null;
        InputStream cvcaFileInputStream = null;
        try {
            // CVCA file
            cvcaFileInputStream = passportService.getInputStream(PassportService.EF_CVCA);
            CVCAFile cvcaFile = (CVCAFile)LDSFileUtil.getLDSFile(PassportService.EF_CVCA, cvcaFileInputStream);
            dg14InputStream = passportService.getInputStream(PassportService.EF_DG14);
            DG14File dg14File = (DG14File)LDSFileUtil.getLDSFile(PassportService.EF_DG14, dg14InputStream);
            //TAResult initialized for TA
            taResult = passportService.doTA(cvcaFile.getCAReference(), null ,null ,null, caResult ,documentNumber);
            cardDetails.setTaSupported(true);
            return true;
        } catch (FileNotFoundException fnfe) {
            cardDetails.setTaSupported(false);
            Log.e(TAG,fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            cardDetails.setTaSupported(false);
            Log.e(TAG,ioe.getLocalizedMessage());
        } catch (CardServiceException cse) {
            Log.e(TAG,cse.getLocalizedMessage());
            cardDetails.setTaSupported(false);
        } finally {
            try {
                if(dg14InputStream != null) {
                    dg14InputStream.close();
                }
                if (cvcaFileInputStream != null)
                    cvcaFileInputStream.close();
            } catch (IOException ioe) {

            }
        }
        return false;
    }


    /**
     * After the doInBackground call, we end up in here
     *
     * @param result      String
     */
    protected void onPostExecute(String result) {
    }


}
