/*
 * Holds one passport result from the processing service: passportCardWithJson runs Gson over the
 * JSON to fill the string, list and byte-array fields, then decodes each byte array into its
 * Bitmap field. The setters change only the fields they name. Setting an image Bitmap leaves its
 * byte array as it came from the JSON, so a card's Bitmap and its byte array can differ after a
 * setter call. isEmpty reports false for every instance, whatever its fields hold.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A passport result mapped from the service JSON by Gson, through the keys below. The images come
 * as JSON arrays of bytes and are decoded into the transient Bitmap fields.
 */
public class PassportCard extends Card {
    /**
     * Tag passed to Utils.appendLog by passportCardWithJson.
     */
    private static final String TAG = PassportCard.class.getName();

    /**
     * A JSON key of the same spelling fills each field. A key that does not appear in the JSON
     * leaves whatever value the object held when Gson built it.
     */
    @SerializedName("NameFirst") private String nameFirst = "";
    @SerializedName("NameMiddle") private String nameMiddle = "";
    @SerializedName("NameLast") private String nameLast = "";
    @SerializedName("NameFirst_NonMRZ") private String nameFirst_NonMRZ = "";
    @SerializedName("NameLast_NonMRZ") private String nameLast_NonMRZ = "";
    @SerializedName("PassportNumber") private String passportNumber = "";
    @SerializedName("PersonalNumber") private String personalNumber = "";
    @SerializedName("Sex") private String sex = "";
    @SerializedName("Country") private String country = "";
    @SerializedName("CountryLong") private String countryLong = "";
    @SerializedName("Nationality") private String nationality = "";
    @SerializedName("NationalityLong") private String nationalityLong = "";
    @SerializedName("DateOfBirth") private String dateOfBirth = "";
    @SerializedName("DateOfBirth4") private String dateOfBirth4 = "";
    @SerializedName("IssueDate") private String issueDate = "";
    @SerializedName("IssueDate4") private String issueDate4 = "";
    @SerializedName("ExpirationDate") private String expirationDate = "";
    @SerializedName("ExpirationDate4") private String expirationDate4 = "";
    @SerializedName("End_POB") private String end_POB = "";
    @SerializedName("Address2") private String address2 = "";
    @SerializedName("Address3") private String address3 = "";
    @SerializedName("AuthenticationObject") private String authenticationObject = "";
    @SerializedName("AuthenticationResult") private String authenticationResult = "";
    @SerializedName("TransactionId") private String transactionId = "";
    /**
     * Filled from a JSON array of strings under the AuthenticationResultSummary key.
     */
    @SerializedName("AuthenticationResultSummary") private ArrayList<String> authenticationResultSummaryList = new ArrayList<String>();

    //Images
    @SerializedName("FaceImage") private byte[] faceImageBytes = null;
    @SerializedName("SignImage") private byte[] signImageBytes = null;
    @SerializedName("ReformattedImage") private byte[] reformattedImageBytes = null;

    /**
     * Gson skips transient fields in both directions. These three are set only by
     * passportCardWithJson or by their setters, never by Gson itself.
     */
    private transient Bitmap faceImage = null;
    private transient Bitmap signImage = null;
    private transient Bitmap reformattedImage = null;

    public String getNameFirst() {
        return nameFirst;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public void setNameMiddle(String nameMiddle) {
        this.nameMiddle = nameMiddle;
    }

    public String getNameLast() {
        return nameLast;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public String getNameFirst_NonMRZ() {
        return nameFirst_NonMRZ;
    }

    public String getNameLast_NonMRZ() {
        return nameLast_NonMRZ;
    }

    public String getPassportNumber() {
        return passportNumber;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNationalityLong() {
        return nationalityLong;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirth4() {
        return dateOfBirth4;
    }

    public void setDateOfBirth4(String dateOfBirth4) {
        this.dateOfBirth4 = dateOfBirth4;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public void setIssueDate4(String issueDate4) {
        this.issueDate4 = issueDate4;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    public void setExpirationDate4(String expirationDate4) {
        this.expirationDate4 = expirationDate4;
    }

    public String getEnd_POB() {
        return end_POB;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAuthenticationObject() {
        return authenticationObject;
    }

    public String getAuthenticationResult() {
        return authenticationResult;
    }

    public void setAuthenticationResult(String authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the card's own list, so changes the caller makes to it show up in the card.
     */
    public ArrayList<String> getAuthenticationResultSummaryList() {
        return authenticationResultSummaryList;
    }

    public void setAuthenticationResultSummaryList(ArrayList<String> authenticationResultSummaryList) {
        this.authenticationResultSummaryList = authenticationResultSummaryList;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public Bitmap getSignImage() {
        return signImage;
    }

    public void setSignImage(Bitmap signImage) {
        this.signImage = signImage;
    }

    public Bitmap getReformattedImage() {
        return reformattedImage;
    }

    public void setReformattedImage(Bitmap reformattedImage) {
        this.reformattedImage = reformattedImage;
    }

    /**
     * Returns the array the card holds, not a copy, or null when the JSON had no FaceImage.
     */
    public byte[] getFaceImageByteArray() {
        return faceImageBytes;
    }

    public byte[] getSignImageByteArray() {
        return signImageBytes;
    }

    public byte[] getReformattedImageByteArray() {
        return reformattedImageBytes;
    }

    @Override
    public boolean isEmpty() {
        // A parsed passport card is never reported empty, even when every field holds its initial
        // value.
        return false;
    }

    /**
     * Builds a card from the service JSON; null strings are read as "" and each image is decoded
     * only when its bytes are present.
     */
    public static PassportCard passportCardWithJson(String sResult) {
        Utils.appendLog(TAG, "public static PassportCard passportCardWithJson(String sResult)");
        // Logs only the length of the JSON, so the card data itself does not reach the log.
        Utils.appendLog(TAG, "sResult: " + (sResult == null ? null : sResult.length() + " characters"));

        // A new Gson is built on every call, with the factory registered so that null JSON strings
        // land as described above.
        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory<String>()).create();
        PassportCard passportCard = gson.fromJson(sResult, PassportCard.class);
        // The decoding runs after fromJson because the transient Bitmap fields are not touched by
        // Gson.
        passportCard.faceImage = decode(passportCard.faceImageBytes);
        passportCard.signImage = decode(passportCard.signImageBytes);
        passportCard.reformattedImage = decode(passportCard.reformattedImageBytes);
        return passportCard;
    }

    private static Bitmap decode(byte[] bytes) {
        // With no bytes the result is null. BitmapFactory also returns null when the bytes are not
        // a decodable image, so each Bitmap may be null even when its byte array is set.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
