/*
 * Builds a flat record of one scanned driver's licence, filling every public field from the card
 * in a single constructor. Most text fields and all four images go through the inherited encrypt
 * helpers, so they hold "%enc"-prefixed ciphertext or an empty string. The name, birth-date,
 * transaction and authentication-result fields stay plain text with null turned into "", and the
 * boolean flags are copied as they are. The key must parse, because the super call throws
 * otherwise and no field is set.
 */
package com.norvirel.idscangoifg.api.model;

import com.norrilin.mobilesdk.DriversLicenseCard;
import com.norvirel.idscangoifg.api.hash.HashUtils;

import java.util.List;

public class DriversLicenseCardJson extends BaseCardJson {
	/**
	 * Holds encrypted text; for this and the other encrypted fields, "" means the card had no
	 * value or encryption failed.
	 */
	public String region;
	public String authenticationObject;
	/**
	 * Unlike its neighbours, stored as plain text, with null turned into "".
	 */
	public String authenticationResult;
	/**
	 * Filled through the list overload, so a null list becomes empty and each null entry becomes
	 * "".
	 */
	public List<String> authenticationResultSummaryList;

	public String licenceID;
	public String address;
	
	public String city;
	public String zip;
	public String state;
	public String idCountry;
	public String eyeColor;
	public String hair;
	public String height;
	public String weight;
	public String licenceClass;
	public String restriction;
	public String sex;
	public String issueDate4;
	public String expirationDate4;
	public String address2;
	public String address3;
	public String address4;
	public String address5;
	public String address6;
	public String audit;
	public String CSC;
	public String countryShort;
	public String county;
	public String docType;
	public String endorsements;
	public String expirationDate;
	public String fatherName;
	public String fee;
	public String issueDate;
	public String issueDateLocal;
	public String motherName;
	public String nationality;
	public String original;
	public String placeOfBirth;
	public String placeOfIssue;
	public String results2D;
	public String sigNum;
	public String socialSecurity;
	public String text1;
	public String text2;
	public String text3;
	public String type;
	public String license;
	public String templateType;
	public String documentDetectedName;
	public String documentDetectedNameShort;
	public String documentVerificationConfidenceRating;
	/**
	 * Holds the ciphertext of the Base64 text rather than the Base64 itself; a missing image
	 * leaves "".
	 */
	public String faceImage;//Base64
	public String signImage;//Base64
	public String reformatImage;//Base64
	public String reformatImageTwo; //Base64
	
	/**
	 * These name fields, the birth dates and the transaction id keep plain text; null becomes "".
	 */
	public String nameLast;
	public String nameLast1;
	public String nameLast2;
	public String nameMiddle;
	public String nameSuffix;
	public String nameFirst;
	public String nameFirst_NonMRZ;
	public String nameLast_NonMRZ;
	public String nameMiddle_NonMRZ;
	public String nameSuffix_NonMRZ;
	public String dateOfBirth4;
	public String dateOfBirth;
	public String dateOfBirthLocal;
	public String transactionId;
	/**
	 * Flags copied straight from the card, never encrypted.
	 */
	public boolean isAddressCorrected;
	public boolean isAddressVerified;
	public boolean isBarcodeRead;
	public boolean isIDVerified;
	public boolean isOcrRead;

	public DriversLicenseCardJson(String pkPEM, DriversLicenseCard card) {
		// Must run first: it builds the cipher that every encrypt call below uses, and throws if
		// the key cannot be read.
		super(pkPEM);
		// Which encrypt overload runs is fixed at compile time by each getter's return type.
		region = encrypt(card.getRegion());
		authenticationObject = encrypt(card.getAuthenticationObject());
		authenticationResultSummaryList = encrypt(card.getAuthenticationResultSummaryList());
		licenceID = encrypt(card.getLicenceID());
		address = encrypt(card.getAddress());
		city = encrypt(card.getCity());
		zip = encrypt(card.getZip());
		state = encrypt(card.getState());
		idCountry = encrypt(card.getIdCountry());
		eyeColor = encrypt(card.getEyeColor());
		hair = encrypt(card.getHair());
		height = encrypt(card.getHeight());
		weight = encrypt(card.getWeight());
		licenceClass = encrypt(card.getLicenceClass());
		restriction = encrypt(card.getRestriction());
		sex = encrypt(card.getSex());

		issueDate4 = encrypt(card.getIssueDate4());
		expirationDate4 = encrypt(card.getExpirationDate4());

		address2 = encrypt(card.getAddress2());
		address3 = encrypt(card.getAddress3());
		address4 = encrypt(card.getAddress4());
		address5 = encrypt(card.getAddress5());
		address6 = encrypt(card.getAddress6());

		audit = encrypt(card.getAudit());
		CSC = encrypt(card.getCSC());
		countryShort = encrypt(card.getCountryShort());
		county = encrypt(card.getCounty());
		docType = encrypt(card.getDocType());
		endorsements = encrypt(card.getEndorsements());
		expirationDate = encrypt(card.getExpirationDate());
		fatherName = encrypt(card.getFatherName());
		fee = encrypt(card.getFee());
		issueDate = encrypt(card.getIssueDate());
		issueDateLocal = encrypt(card.getIssueDateLocal());
		motherName = encrypt(card.getMotherName());
		nationality = encrypt(card.getNationality());
		original = encrypt(card.getOriginal());
		placeOfBirth = encrypt(card.getPlaceOfBirth());
		placeOfIssue = encrypt(card.getPlaceOfIssue());
		results2D = encrypt(card.getResults2D());
		sigNum = encrypt(card.getSigNum());
		socialSecurity = encrypt(card.getSocialSecurity());
		text1 = encrypt(card.getText1());
		text2 = encrypt(card.getText2());
		text3 = encrypt(card.getText3());
		type = encrypt(card.getType());
		license = encrypt(card.getLicense());
		templateType = encrypt(card.getTemplateType());
		documentDetectedName = encrypt(card.getDocumentDetectedName());
		documentDetectedNameShort = encrypt(card.getDocumentDetectedNameShort());
		documentVerificationConfidenceRating = encrypt(card.getDocumentVerificationConfidenceRating());
		// Each image is Base64-encoded first and that text is then encrypted; a null byte array
		// gives a null string, which encrypt turns into "".
		faceImage = encrypt(HashUtils.base64(card.getFaceImageByteArray()));
		signImage = encrypt(HashUtils.base64(card.getSignImageByteArray()));
		reformatImage = encrypt(HashUtils.base64(card.getReformatImageByteArray()));
		reformatImageTwo = encrypt(HashUtils.base64(card.getReformatImageTwoByteArray()));
		
		// valueOrEmptyString only swaps null for "", so these values are stored without
		// encryption.
		nameLast = valueOrEmptyString(card.getNameLast());
		nameLast1 = valueOrEmptyString(card.getNameLast1());
		nameLast2 = valueOrEmptyString(card.getNameLast2());
		nameMiddle = valueOrEmptyString(card.getNameMiddle());
		nameSuffix = valueOrEmptyString(card.getNameSuffix());
		nameFirst = valueOrEmptyString(card.getNameFirst());
		nameFirst_NonMRZ = valueOrEmptyString(card.getNameFirst_NonMRZ());
		nameLast_NonMRZ = valueOrEmptyString(card.getNameLast_NonMRZ());
		nameMiddle_NonMRZ = valueOrEmptyString(card.getNameMiddle_NonMRZ());
		nameSuffix_NonMRZ = valueOrEmptyString(card.getNameSuffix_NonMRZ());
		dateOfBirth4 = valueOrEmptyString(card.getDateOfBirth4());
		dateOfBirth = valueOrEmptyString(card.getDateOfBirth());
		dateOfBirthLocal = valueOrEmptyString(card.getDateOfBirthLocal());
		transactionId = valueOrEmptyString(card.getTransactionId());
		isAddressCorrected = card.isAddressCorrected();
		isAddressVerified = card.isAddressVerified();
		isBarcodeRead = card.getIsBarcodeRead();
		isIDVerified = card.getIsIDVerified();
		// Stored unencrypted, unlike authenticationObject, which is encrypted above.
		authenticationResult = valueOrEmptyString(card.getAuthenticationResult());
		isOcrRead = card.getIsOcrRead();
	}

}
