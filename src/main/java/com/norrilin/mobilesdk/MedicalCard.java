/*
 * Holds one medical card result. medicalCardWithJson turns the service's JSON into an instance and
 * then decodes the image bytes. The getters and setters read and write single fields with no
 * checks. The image setters change only the Bitmap and leave the byte arrays from the JSON as they
 * were. The string fields start as "" and the images as null until the JSON or a setter fills
 * them.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * A medical (health insurance) card result mapped from the service JSON by Gson. The front and
 * back images come as JSON arrays of bytes and are decoded into the transient Bitmap fields.
 */
public class MedicalCard extends Card {
    /**
     * Full class name, used as the log label in medicalCardWithJson.
     */
    private static final String TAG = MedicalCard.class.getName();

    /**
     * Gson builds the card through its no-argument constructor, so each of these "" values remains
     * whenever the JSON lacks that key.
     */
    @SerializedName("FirstName") private String firstName = "";
    @SerializedName("MiddleName") private String middleName = "";
    @SerializedName("LastName") private String lastName = "";
    @SerializedName("MemberId") private String memberId = "";
    @SerializedName("GroupNumber") private String groupNumber = "";
    @SerializedName("PlanProvider") private String planProvider = "";
    @SerializedName("PlanType") private String planType = "";
    @SerializedName("CopayOv") private String copayOv = "";
    @SerializedName("CopaySp") private String copaySp = "";
    @SerializedName("FullAddress") private String fullAddress = "";
    @SerializedName("WebAddress") private String webAddress = "";
    @SerializedName("PhoneNumber") private String phoneNumber = "";
    @SerializedName("Employer") private String employer = "";
    @SerializedName("IssuerNumber") private String issuerNumber = "";
    @SerializedName("RxBin") private String rxBin = "";

    //Images
    @SerializedName("ReformattedImage") private byte[] reformattedImageBytes = null;
    /**
     * Both byte arrays stay null when their key is absent, and each is decoded on its own, so a
     * card can have one image without the other.
     */
    @SerializedName("ReformattedImageTwo") private byte[] reformattedImageTwoBytes = null;

    /**
     * Gson skips transient fields by default, so these Bitmaps are never read from or written to
     * JSON; only medicalCardWithJson or the setters set them.
     */
    private transient Bitmap reformattedImage = null;
    private transient Bitmap reformattedImageTwo = null;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddlename() {
        return middleName;
    }

    public void setMiddlename(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getPlanProvider() {
        return planProvider;
    }

    public void setPlanProvider(String planProvider) {
        this.planProvider = planProvider;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getCopayOv() {
        return copayOv;
    }

    public void setCopayOv(String copayOv) {
        this.copayOv = copayOv;
    }

    public String getCopaySp() {
        return copaySp;
    }

    public void setCopaySp(String copaySp) {
        this.copaySp = copaySp;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getWebAddress() {
        return webAddress;
    }

    public void setWebAddress(String webAddress) {
        this.webAddress = webAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getIssuerNumber() {
        return issuerNumber;
    }

    public void setIssuerNumber(String issuerNumber) {
        this.issuerNumber = issuerNumber;
    }

    public String getRxBin() {
        return rxBin;
    }

    public void setRxBin(String rxBin) {
        this.rxBin = rxBin;
    }

    /**
     * Null when the JSON had no front image bytes or BitmapFactory could not decode them.
     */
    public Bitmap getReformattedImage() {
        return reformattedImage;
    }

    /**
     * Replaces only the Bitmap; reformattedImageBytes keeps whatever the JSON gave.
     */
    public void setReformattedImage(Bitmap reformattedImage) {
        this.reformattedImage = reformattedImage;
    }

    public Bitmap getReformattedImageTwo() {
        return reformattedImageTwo;
    }

    public void setReformattedImageTwo(Bitmap reformattedImageTwo) {
        this.reformattedImageTwo = reformattedImageTwo;
    }

    /**
     * Always false for a medical card, whatever its fields hold, so callers cannot use it to spot
     * a blank result.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Builds a card from the service JSON; null strings are read as "" and each image is decoded
     * only when its bytes are present.
     */
    public static MedicalCard medicalCardWithJson(String sResult) {
        Utils.appendLog(TAG, "public static MedicalCard medicalCardWithJson(String sResult)");
        // Logs only the response's length, or null, not its text.
        Utils.appendLog(TAG, "sResult: " + (sResult == null ? null : sResult.length() + " characters"));

        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory<String>()).create();
        // Malformed JSON makes Gson throw JsonSyntaxException, a RuntimeException that
        // callProcessImageServices catches and reports as error 4.
        MedicalCard medicalCard = gson.fromJson(sResult, MedicalCard.class);
        // decodeByteArray returns null for bytes it cannot decode as an image, so reformattedImage
        // can stay null even when the JSON carried bytes.
        if (medicalCard.reformattedImageBytes != null) {
            medicalCard.reformattedImage = BitmapFactory.decodeByteArray(medicalCard.reformattedImageBytes, 0, medicalCard.reformattedImageBytes.length);
        }
        // Decoded independently of the first image, so a failure here leaves the front image in
        // place.
        if (medicalCard.reformattedImageTwoBytes != null) {
            medicalCard.reformattedImageTwo = BitmapFactory.decodeByteArray(medicalCard.reformattedImageTwoBytes, 0, medicalCard.reformattedImageTwoBytes.length);
        }
        // The returned card keeps the raw byte arrays next to the decoded Bitmaps.
        return medicalCard;
    }
}
