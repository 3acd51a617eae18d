/*
 * Holds the fields of a driver's license read from a JSON response, and turns the embedded images
 * into Android bitmaps. licenseCardWithJson is the entry point. It builds a Gson that reads null
 * strings as empty, maps each JSON key named by the constants onto its field, stores the caller's
 * region, then decodes each image byte array that is present into its Bitmap field. The getters
 * return stored values as they are, and the setters replace them without checks. A byte array and
 * its Bitmap are only linked during that one parse, so later setters can leave the two out of
 * step. The three boxed flags read null as false, while the two primitive address flags default to
 * false.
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
 * Overrides Card.isEmpty and adds a static parser. Region and the four bitmaps are filled together
 * only by licenseCardWithJson; on an instance built any other way they hold only what the setters
 * put in.
 */
public class DriversLicenseCard extends Card {
    /**
     * Holds the full class name, which is passed as the log tag to Utils.appendLog in
     * licenseCardWithJson.
     */
    private static final String TAG = DriversLicenseCard.class.getName();

    @SerializedName(kAuthenticationObject) private String authenticationObject = "";
    /**
     * Read from the key AuthenticationResultSummary, not from a key spelled like the field.
     * Whatever list is stored here is what the getter hands out.
     */
    @SerializedName(kAuthenticationResultSummaryList) private ArrayList<String> authenticationResultSummaryList = new ArrayList<String>();
    private static final String kAuthenticationObject = "AuthenticationObject";
    private static final String kAuthenticationResultSummaryList = "AuthenticationResultSummary";
    @SerializedName(kAuthenticationResult) private String authenticationResult = "";
    private static final String kAuthenticationResult = "AuthenticationResult";
    private int region;

    /**
     * Read from the short key Id rather than from a key named after the field.
     */
    @SerializedName(kDriversCardLicenceIDKey)
    private String licenceID = "";
    private static final String kDriversCardLicenceIDKey = "Id";

    //Driver's License Card Keys
    private static final String kDriversCardAddressKey = "Address";
    private static final String kDriversCardCityKey = "City";
    private static final String kDriversCardZipKey = "Zip";
    private static final String kDriversCardStateKey = "State";
    private static final String kDriversCardIdCountryKey = "IdCountry";
    private static final String kDriversCardEyeColorKey = "Eyes";
    private static final String kDriversCardHairKey = "Hair";
    private static final String kDriversCardHeightKey = "Height";
    private static final String kDriversCardWeightKey = "Weight";
    private static final String kDriversCardLicenceClassKey = "Class";
    private static final String kDriversCardRestrictionKey = "Restriction";
    private static final String kDriversCardSexKey = "Sex";
    /**
     * The keys ending in 4 are separate from DateOfBirth, IssueDate and ExpirationDate. Each is
     * parsed into its own field, and nothing here derives one from another.
     */
    private static final String kDriversCardDateOfBirth4Key = "DateOfBirth4";
    private static final String kDriversCardIssueDate4Key = "IssueDate4";
    private static final String kDriversCardExpirationDate4Key = "ExpirationDate4";
    private static final String kDriversCardAddress2Key = "Address2";
    private static final String kDriversCardAddress3Key = "Address3";
    private static final String kDriversCardAddress4Key = "Address4";
    private static final String kDriversCardAddress5Key = "Address5";
    private static final String kDriversCardAddress6Key = "Address6";
    private static final String kDriversCardAuditKey = "Audit";
    private static final String kDriversCardCSCKey = "CSC";
    private static final String kDriversCardCountryShortKey = "CountryShort";
    private static final String kDriversCardCountyKey = "County";
    private static final String kDriversCardDateOfBirthKey = "DateOfBirth";
    private static final String kDriversCardDateOfBirthLocalKey = "DateOfBirthLocal";
    private static final String kDriversCardDocTypeKey = "DocType";
    private static final String kDriversCardEndorsementsKey = "Endorsements";
    private static final String kDriversCardExpirationDateKey = "ExpirationDate";
    private static final String kDriversCardFatherNameKey = "FatherName";
    private static final String kDriversCardFeeKey = "Fee";
    private static final String kDriversCardIssueDateKey = "IssueDate";
    private static final String kDriversCardIssueDateLocalKey = "IssueDateLocal";
    private static final String kDriversCardMotherNameKey = "MotherName";
    private static final String kDriversCardNameLastKey = "NameLast";
    private static final String kDriversCardNameMiddleKey = "NameMiddle";
    private static final String kDriversCardNameSuffixKey = "NameSuffix";
    private static final String kDriversCardNationalityKey = "Nationality";
    private static final String kDriversCardOriginalKey = "Original";
    private static final String kDriversCardPlaceOfBirthKey = "PlaceOfBirth";
    private static final String kDriversCardPlaceOfIssueKey = "PlaceOfIssue";
    private static final String kDriversCardResults2DKey = "Results2D";
    private static final String kDriversCardSigNumKey = "SigNum";
    private static final String kDriversCardSocialSecurityKey = "SocialSecurity";
    private static final String kDriversCardText1Key = "Text1";
    private static final String kDriversCardText2Key = "Text2";
    private static final String kDriversCardText3Key = "Text3";
    private static final String kDriversCardTypeKey = "Type";
    /**
     * Unlike the other keys this one is lower case. Gson matches keys case-sensitively, so a key
     * spelled License would leave the license field at its initial value.
     */
    private static final String kDriversCardLicenseKey = "license";
    private static final String kDriversCardNameFirstKey = "NameFirst";
    /**
     * The _NonMRZ keys fill four name fields of their own, kept apart from NameFirst, NameLast,
     * NameMiddle and NameSuffix; nothing here merges one set into the other.
     */
    private static final String kDriversCardNameFirst_NonMRZKey = "NameFirst_NonMRZ";
    private static final String kDriversCardNameLast_NonMRZKey = "NameLast_NonMRZ";
    private static final String kDriversCardNameMiddle_NonMRZKey = "NameMiddle_NonMRZ";
    private static final String kDriversCardNameSuffix_NonMRZKey = "NameSuffix_NonMRZ";

    //Driver's License Card Fields
    @SerializedName(kDriversCardAddressKey) private String address = "";
    @SerializedName(kDriversCardCityKey) private String city = "";
    @SerializedName(kDriversCardZipKey) private String zip = "";
    @SerializedName(kDriversCardStateKey) private String state = "";
    @SerializedName(kDriversCardIdCountryKey) private String idCountry = "";
    @SerializedName(kDriversCardEyeColorKey) private String eyeColor = "";
    @SerializedName(kDriversCardHairKey) private String hair = "";
    @SerializedName(kDriversCardHeightKey) private String height = "";
    @SerializedName(kDriversCardWeightKey) private String weight = "";
    @SerializedName(kDriversCardLicenceClassKey) private String licenceClass = "";
    @SerializedName(kDriversCardRestrictionKey) private String restriction = "";
    @SerializedName(kDriversCardSexKey) private String sex = "";
    @SerializedName(kDriversCardDateOfBirth4Key) private String dateOfBirth4 = "";
    @SerializedName(kDriversCardIssueDate4Key) private String issueDate4 = "";
    @SerializedName(kDriversCardExpirationDate4Key) private String expirationDate4 = "";

    @SerializedName(kDriversCardAddress2Key) private String address2 = "";
    @SerializedName(kDriversCardAddress3Key) private String address3 = "";
    @SerializedName(kDriversCardAddress4Key) private String address4 = "";
    @SerializedName(kDriversCardAddress5Key) private String address5 = "";
    @SerializedName(kDriversCardAddress6Key) private String address6 = "";
    @SerializedName(kDriversCardAuditKey) private String audit = "";
    @SerializedName(kDriversCardCSCKey) private String CSC = "";
    @SerializedName(kDriversCardCountryShortKey) private String countryShort = "";
    @SerializedName(kDriversCardCountyKey) private String county = "";
    @SerializedName(kDriversCardDateOfBirthKey) private String dateOfBirth = "";
    @SerializedName(kDriversCardDateOfBirthLocalKey) private String dateOfBirthLocal = "";
    @SerializedName(kDriversCardDocTypeKey) private String docType = "";
    @SerializedName(kDriversCardEndorsementsKey) private String endorsements = "";
    @SerializedName(kDriversCardExpirationDateKey) private String expirationDate = "";
    @SerializedName(kDriversCardFatherNameKey) private String fatherName = "";
    @SerializedName(kDriversCardFeeKey) private String fee = "";

    @SerializedName(kDriversCardIssueDateKey) private String issueDate = "";
    @SerializedName(kDriversCardIssueDateLocalKey) private String issueDateLocal = "";
    @SerializedName(kDriversCardMotherNameKey) private String motherName = "";
    @SerializedName(kDriversCardNameLastKey) private String nameLast = "";
    /**
     * NameLast1 and NameLast2 are keys separate from NameLast. They are stored as read and never
     * combined with it.
     */
    @SerializedName(kDriversCardNameLast1Key) private String nameLast1 = "";
    private static final String kDriversCardNameLast1Key = "NameLast1";
    @SerializedName(kDriversCardNameLast2Key) private String nameLast2 = "";
    private static final String kDriversCardNameLast2Key = "NameLast2";
    @SerializedName(kDriversCardNameMiddleKey) private String nameMiddle = "";
    @SerializedName(kDriversCardNameSuffixKey) private String nameSuffix = "";
    @SerializedName(kDriversCardNationalityKey) private String nationality = "";
    @SerializedName(kDriversCardOriginalKey) private String original = "";
    @SerializedName(kDriversCardPlaceOfBirthKey) private String placeOfBirth = "";
    @SerializedName(kDriversCardPlaceOfIssueKey) private String placeOfIssue = "";
    @SerializedName(kDriversCardResults2DKey) private String results2D = "";
    @SerializedName(kDriversCardSigNumKey) private String sigNum = "";
    @SerializedName(kDriversCardSocialSecurityKey) private String socialSecurity = "";
    @SerializedName(kDriversCardText1Key) private String text1 = "";
    @SerializedName(kDriversCardText2Key) private String text2 = "";
    @SerializedName(kDriversCardText3Key) private String text3 = "";
    /**
     * Holds the text of the key Type. Within this class it has no link to docType or templateType.
     */
    @SerializedName(kDriversCardTypeKey)private String type = "";
    @SerializedName(kDriversCardLicenseKey) private String license = "";
    @SerializedName(kDriversCardNameFirstKey) private String nameFirst = "";
    @SerializedName(kDriversCardNameFirst_NonMRZKey) private String nameFirst_NonMRZ = "";
    @SerializedName(kDriversCardNameLast_NonMRZKey) private String nameLast_NonMRZ = "";
    @SerializedName(kDriversCardNameSuffix_NonMRZKey) private String nameSuffix_NonMRZ = "";
    @SerializedName(kDriversCardNameMiddle_NonMRZKey) private String nameMiddle_NonMRZ = "";
    @SerializedName(kDriversCardTemplateTypeKey) private String templateType = "";
    private static final String kDriversCardTemplateTypeKey = "TemplateType";

    /**
     * These three are boxed and have no initialiser, so they stay null when their keys are absent.
     * Their boolean getters read null as false.
     */
    @SerializedName(kDriversCardIsIDVerifiedKey) private Boolean isIDVerified;
    private static final String kDriversCardIsIDVerifiedKey = "IsIDVerified";
    @SerializedName(kDriversCardIsBarcodeReadKey) private Boolean isBarcodeRead;
    private static final String kDriversCardIsBarcodeReadKey = "IsBarcodeRead";
    @SerializedName(kDriversCardIsOcrReadKey) private Boolean isOcrRead;
    private static final String kDriversCardIsOcrReadKey = "IsOcrRead";

    /**
     * documentDetectedName and documentDetectedNameShort come from two different keys, and neither
     * is derived from the other.
     */
    @SerializedName(kDriversCardDocumentDetectedNameKey) private String documentDetectedName = "";
    private static final String kDriversCardDocumentDetectedNameKey = "DocumentDetectedName";
    @SerializedName(kDriversCardDocumentDetectedNameShortKey) private String documentDetectedNameShort = "";

    /**
     * Read as text from TransactionId. The card only stores and returns it.
     */
    @SerializedName(kTransactionId) private String transactionId = "";
    private static final String kTransactionId = "TransactionId";
    private static final String kDriversCardDocumentDetectedNameShortKey = "DocumentDetectedNameShort";

    //Images
    @SerializedName(kDriversCardFaceImageKey) private byte[] faceImage = null;
    private static final String kDriversCardFaceImageKey = "FaceImage";
    @SerializedName(kDriversCardSignImageKey) private byte[] signImage = null;
    private static final String kDriversCardSignImageKey = "SignImage";
    /**
     * Reads the key ReformattedImageTwo. The constant names are spelled Reformt, but only their
     * string values matter to parsing.
     */
    @SerializedName(kDriversCardReformtImageTwoKey) private byte[] reformatImageTwo = null;
    private static final String kDriversCardReformtImageTwoKey = "ReformattedImageTwo";
    @SerializedName(kDriversCardReformtImageKey) private byte[] reformatImage = null;
    private static final String kDriversCardReformtImageKey = "ReformattedImage";

    /**
     * Bitmaps decoded by licenseCardWithJson from the byte arrays above, or stored through the
     * Bitmap setters. Each stays null if its bytes were absent or could not be decoded.
     */
    private Bitmap faceImageBitmap = null;
    private Bitmap signImageBitmap = null;
    private Bitmap reformattedImage = null;
    private Bitmap reformattedImageTwo = null;

    /**
     * Boxed, so a missing key leaves it null. A caller that unboxes the getter's result into an
     * int must check for null first.
     */
    @SerializedName(kDriversCardDocumentVerificationConfidenceRatingKey)
    private Integer documentVerificationConfidenceRating = null;

    private static final String kDriversCardDocumentVerificationConfidenceRatingKey = "DocumentVerificationConfidenceRating";

    /**
     * A primitive boolean, unlike the three boxed flags: a missing key leaves it false, so an
     * absent key and an explicit false look the same.
     */
    @SerializedName(kDriversCardIsAddressVerified) private boolean isAddressVerified;
    private static final String kDriversCardIsAddressVerified = "IsAddressVerified";

    @SerializedName(kDriversCardIsAddressCorrected) private boolean isAddressCorrected;
    private static final String kDriversCardIsAddressCorrected = "IsAddressCorrected";

    /**
     * Returns the primitive flag directly: false for a card whose response had no
     * IsAddressVerified key.
     */
    public boolean isAddressVerified() {
        return isAddressVerified;
    }
    public void setAddressVerified(boolean isAddressVerified) {
        this.isAddressVerified = isAddressVerified;
    }
    public String getAuthenticationResult() {
        return authenticationResult;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding to or removing from it changes
     * this card.
     */
    public ArrayList<String> getAuthenticationResultSummaryList() {
        return authenticationResultSummaryList;
    }

    /**
     * Zero until assigned. licenseCardWithJson always sets it from its region argument.
     */
    public int getRegion() {
        return region;
    }

    public String getLicenceID() {
        return licenceID;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getState() {
        return state;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public String getEyeColor() {
        return eyeColor;
    }

    public String getHair() {
        return hair;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getLicenceClass() {
        return licenceClass;
    }

    public String getRestriction() {
        return restriction;
    }

    public String getSex() {
        return sex;
    }

    public String getDateOfBirth4() {
        return dateOfBirth4;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getAddress6() {
        return address6;
    }

    public String getAudit() {
        return audit;
    }

    public String getCSC() {
        return CSC;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getCounty() {
        return county;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirthLocal() {
        return dateOfBirthLocal;
    }

    public String getDocType() {
        return docType;
    }

    public String getEndorsements() {
        return endorsements;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getFee() {
        return fee;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getIssueDateLocal() {
        return issueDateLocal;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getNameLast1() {
        return nameLast1;
    }

    public String getNameLast2() {
        return nameLast2;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public String getNationality() {
        return nationality;
    }

    public String getOriginal() {
        return original;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfIssue() {
        return placeOfIssue;
    }

    public String getResults2D() {
        return results2D;
    }

    public String getSigNum() {
        return sigNum;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getType() {
        return type;
    }

    public String getLicense() {
        return license;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameFirst_NonMRZ() {
        return nameFirst_NonMRZ;
    }

    public String getNameLast_NonMRZ() {
        return nameLast_NonMRZ;
    }

    public String getNameMiddle_NonMRZ() {
        return nameMiddle_NonMRZ;
    }

    public String getNameSuffix_NonMRZ() {
        return nameSuffix_NonMRZ;
    }

    public String getDocumentDetectedName() {
        return documentDetectedName;
    }
    public String getDocumentDetectedNameShort() {
        return documentDetectedNameShort;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * Unboxes isBarcodeRead; a flag that was never parsed or set reads as false.
     */
    public boolean getIsBarcodeRead() {
        return Boolean.TRUE.equals(isBarcodeRead);
    }

    /**
     * Boolean.TRUE.equals avoids unboxing a null field, which would throw a NullPointerException.
     * Both null and false give false.
     */
    public boolean getIsIDVerified() {
        return Boolean.TRUE.equals(isIDVerified);
    }

    public boolean getIsOcrRead() {
        return Boolean.TRUE.equals(isOcrRead);
    }

    /**
     * Returns the Bitmap decoded at parse time or stored by setFaceImage(Bitmap).
     * setFaceImageByteArray does not update it, so the bytes and the bitmap can disagree.
     */
    public Bitmap getFaceImage() {
        return faceImageBitmap;
    }

    public Bitmap getSignImage() {
        return signImageBitmap;
    }

    public Bitmap getReformatImage() {
        return reformattedImage;
    }

    /**
     * Returns the stored array itself, not a copy. Writing into it changes the card's bytes but
     * not the Bitmap already decoded from them.
     */
    public byte[] getFaceImageByteArray() {
        return faceImage;
    }

    public byte[] getReformatImageByteArray() {
        return reformatImage;
    }

    public byte[] getReformatImageTwoByteArray() {
        return reformatImageTwo;
    }

    public byte[] getSignImageByteArray() {
        return signImage;
    }

    public Bitmap getReformatImageTwo() {
        return reformattedImageTwo;
    }

    public String getTransactionId() { return transactionId; }
    public String getAuthenticationObject() { return authenticationObject; }

    /**
     * Always false: a license card is never reported empty, whatever its fields hold.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Builds a card from response text in three steps: Gson fills every annotated field, the
     * region argument is stored, then each of the four image arrays that is present is decoded
     * into its Bitmap. For example, a response with FaceImage and SignImage but no reformatted
     * images yields face and signature bitmaps (when decodable), while getReformatImage and
     * getReformatImageTwo return null.
     */
    public static DriversLicenseCard licenseCardWithJson(String sResult, int region) {
        Utils.appendLog(TAG, "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
        // Logs only the character count, or null, so the text of the response is not written to
        // the log.
        Utils.appendLog(TAG, "sResult: " + (sResult == null ? null : sResult.length() + " characters"));

        // Null strings in the response are read as empty strings
        final NullStringToEmptyAdapterFactory<String> adapter = new NullStringToEmptyAdapterFactory<String>();
        // A new Gson is built on each call with the adapter factory registered, so the
        // null-to-empty reading applies to this parse whatever other Gson instances are
        // configured.
        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(adapter).create();

        DriversLicenseCard mDriversLicenseCard = gson.fromJson(sResult, DriversLicenseCard.class);
        // Assigned after parsing so the caller's value replaces anything Gson read from a region
        // key.
        mDriversLicenseCard.region = region;

        // Each image follows the same steps: read the bytes, skip if null, otherwise decode the
        // whole array from offset 0. BitmapFactory.decodeByteArray returns null for bytes it
        // cannot decode, which leaves that bitmap null without throwing.
        byte[] faceImageByteArray = mDriversLicenseCard.getFaceImageByteArray();
        if (faceImageByteArray != null) {
            mDriversLicenseCard.faceImageBitmap = BitmapFactory.decodeByteArray(faceImageByteArray, 0, faceImageByteArray.length);
        }
        byte[] signBytes = mDriversLicenseCard.getSignImageByteArray();
        if (signBytes != null) {
            mDriversLicenseCard.signImageBitmap = BitmapFactory.decodeByteArray(signBytes, 0, signBytes.length);
        }
        byte[] reformatImageBytes = mDriversLicenseCard.getReformatImageByteArray();
        if (reformatImageBytes != null) {
            mDriversLicenseCard.reformattedImage = BitmapFactory.decodeByteArray(reformatImageBytes, 0, reformatImageBytes.length);
        }
        // Bytes from ReformattedImageTwo are decoded into reformattedImageTwo, the field read by
        // getReformatImageTwo.
        byte[] reformatImageTwoBytes = mDriversLicenseCard.getReformatImageTwoByteArray();
        if (reformatImageTwoBytes != null) {
            mDriversLicenseCard.reformattedImageTwo = BitmapFactory.decodeByteArray(reformatImageTwoBytes, 0, reformatImageTwoBytes.length);
        }
        // The card is returned with its bitmaps already built, so decoding happens once here
        // rather than on each getter call.
        return mDriversLicenseCard;
    }

    /**
     * Like isAddressVerified, this returns false when the IsAddressCorrected key was absent.
     */
    public boolean isAddressCorrected() {
        return isAddressCorrected;
    }

    public void setAddressCorrected(boolean addressCorrected) {
        isAddressCorrected = addressCorrected;
    }

    /**
     * Returns null when the key was absent or null was set, so callers must check before unboxing.
     */
    public Integer getDocumentVerificationConfidenceRating() {
        return documentVerificationConfidenceRating;
    }

    /**
     * Replaces the value stored by licenseCardWithJson; no range check is applied.
     */
    public void setRegion(int region) {
        this.region = region;
    }

    public void setAuthenticationObject(String authenticationObject) {
        this.authenticationObject = authenticationObject;
    }

    public void setAuthenticationResult(String authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show through
     * getAuthenticationResultSummaryList. A null passed here is returned as is.
     */
    public void setAuthenticationResultSummaryList(ArrayList<String> authenticationResultSummaryList) {
        this.authenticationResultSummaryList = authenticationResultSummaryList;
    }

    /**
     * The String setters store their value as given, including null. This skips the empty-string
     * reading applied during parsing, so the matching getter can then return null.
     */
    public void setLicenceID(String licenceID) {
        this.licenceID = licenceID;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setIdCountry(String idCountry) {
        this.idCountry = idCountry;
    }

    public void setEyeColor(String eyeColor) {
        this.eyeColor = eyeColor;
    }

    public void setHair(String hair) {
        this.hair = hair;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setLicenceClass(String licenceClass) {
        this.licenceClass = licenceClass;
    }

    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setDateOfBirth4(String dateOfBirth4) {
        this.dateOfBirth4 = dateOfBirth4;
    }

    public void setIssueDate4(String issueDate4) {
        this.issueDate4 = issueDate4;
    }

    public void setExpirationDate4(String expirationDate4) {
        this.expirationDate4 = expirationDate4;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    public void setAddress5(String address5) {
        this.address5 = address5;
    }

    public void setAddress6(String address6) {
        this.address6 = address6;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }

    public void setCSC(String CSC) {
        this.CSC = CSC;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfBirthLocal(String dateOfBirthLocal) {
        this.dateOfBirthLocal = dateOfBirthLocal;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void setEndorsements(String endorsements) {
        this.endorsements = endorsements;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    /**
     * Accepts null, which getIsBarcodeRead reads as false.
     */
    public void setBarcodeRead(Boolean barcodeRead) {
        // Only the stored Boolean changes; nothing else in the card depends on it.
        this.isBarcodeRead = barcodeRead;
    }

    /**
     * Accepts null, which getIsIDVerified reads as false.
     */
    public void setIDVerified(Boolean IDVerified) {
        this.isIDVerified = IDVerified;
    }

    /**
     * Accepts null, which getIsOcrRead reads as false.
     */
    public void setOcrRead(Boolean ocrRead) {
        this.isOcrRead = ocrRead;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setIssueDateLocal(String issueDateLocal) {
        this.issueDateLocal = issueDateLocal;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public void setNameLast1(String nameLast1) {
        this.nameLast1 = nameLast1;
    }

    public void setNameLast2(String nameLast2) {
        this.nameLast2 = nameLast2;
    }

    public void setNameMiddle(String nameMiddle) {
        this.nameMiddle = nameMiddle;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setPlaceOfIssue(String placeOfIssue) {
        this.placeOfIssue = placeOfIssue;
    }

    public void setResults2D(String results2D) {
        this.results2D = results2D;
    }

    public void setSigNum(String sigNum) {
        this.sigNum = sigNum;
    }

    public void setSocialSecurity(String socialSecurity) {
        this.socialSecurity = socialSecurity;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public void setNameFirst_NonMRZ(String nameFirst_NonMRZ) {
        this.nameFirst_NonMRZ = nameFirst_NonMRZ;
    }

    public void setNameLast_NonMRZ(String nameLast_NonMRZ) {
        this.nameLast_NonMRZ = nameLast_NonMRZ;
    }

    public void setNameMiddle_NonMRZ(String nameMiddle_NonMRZ) {
        this.nameMiddle_NonMRZ = nameMiddle_NonMRZ;
    }

    public void setNameSuffix_NonMRZ(String nameSuffix_NonMRZ) {
        this.nameSuffix_NonMRZ = nameSuffix_NonMRZ;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public void setDocumentDetectedName(String documentDetectedName) {
        this.documentDetectedName = documentDetectedName;
    }

    public void setDocumentDetectedNameShort(String documentDetectedNameShort) {
        this.documentDetectedNameShort = documentDetectedNameShort;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Replaces only the bytes. getFaceImage keeps returning the earlier Bitmap until setFaceImage
     * is also called.
     */
    public void setFaceImageByteArray(byte[] faceImage) {
        this.faceImage = faceImage;
    }

    public void setSignImageByteArray(byte[] signImage) {
        this.signImage = signImage;
    }

    /**
     * As with setFaceImageByteArray, getReformatImageTwo is unaffected until setReformatImageTwo
     * is called.
     */
    public void setReformatImageTwoByteArray(byte[] reformatImageTwo) {
        this.reformatImageTwo = reformatImageTwo;
    }

    public void setReformatImageByteArray(byte[] reformatImage) {
        this.reformatImage = reformatImage;
    }

    /**
     * Null is allowed; it gives the same state as a response without the rating key.
     */
    public void setDocumentVerificationConfidenceRating(Integer documentVerificationConfidenceRating) {
        this.documentVerificationConfidenceRating = documentVerificationConfidenceRating;
    }

    /**
     * Stores the Bitmap without touching faceImage, so getFaceImageByteArray may still return the
     * bytes of a different image.
     */
    public void setFaceImage(Bitmap faceImage) {
        this.faceImageBitmap = faceImage;
    }

    public void setSignImage(Bitmap signImage) {
        this.signImageBitmap = signImage;
    }

    /**
     * Changes only the Bitmap returned by getReformatImage; the reformatImage bytes keep their
     * earlier value.
     */
    public void setReformatImage(Bitmap reformattedImage) {
        this.reformattedImage = reformattedImage;
    }

    public void setReformatImageTwo(Bitmap reformattedImageTwo) {
        this.reformattedImageTwo = reformattedImageTwo;
    }
}
