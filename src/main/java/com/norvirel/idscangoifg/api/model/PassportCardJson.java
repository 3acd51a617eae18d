/*
 * Builds a flat record of one scanned passport in its constructor. Document, address and date
 * fields and the three images are encrypted through the inherited helpers. Names, birth dates, the
 * authentication result and the transaction id stay plain, with null turned into "".
 */
package com.norvirel.idscangoifg.api.model;

import com.norrilin.mobilesdk.PassportCard;
import com.norvirel.idscangoifg.api.hash.HashUtils;

import java.util.List;

public class PassportCardJson extends BaseCardJson {

	public String authenticationObject;
	public String authenticationResult;
	public List<String> authenticationResultSummaryList;
	public String address2;
	public String address3;
	public String country;
	public String countryLong;
	public String end_POB;
	public String expirationDate;
	public String expirationDate4;
	public String issueDate;
	public String issueDate4;
	public String nationality;
	public String nationalityLong;
	public String nameFirst;
	public String nameFirst_NonMRZ;
	public String nameLast;
	public String nameLast_NonMRZ;
	public String nameMiddle;
	/** passport number */
	public String passportNumber;
	public String personalNumber;
	public String sex;
	public String dateOfBirth;
	public String transactionId;
	public String dateOfBirth4;

	/**
	 * Each holds the ciphertext of the Base64 text, or "" when the image is absent.
	 */
	public String faceImage;// Base64
	public String reformattedImage;// Base64
	public String signImage;// Base64

	/**
	 * The super call builds the cipher first and throws on an unreadable key, before any field is
	 * set.
	 */
	public PassportCardJson(String pkPEM, PassportCard card) {
		super(pkPEM);
		authenticationObject = encrypt(card.getAuthenticationObject());
		// A null summary list becomes an empty list; each entry is encrypted separately.
		authenticationResultSummaryList = encrypt(card.getAuthenticationResultSummaryList());
		address2 = encrypt(card.getAddress2());
		address3 = encrypt(card.getAddress3());
		country = encrypt(card.getCountry());
		countryLong = encrypt(card.getCountryLong());
		end_POB = encrypt(card.getEnd_POB());
		expirationDate = encrypt(card.getExpirationDate());
		expirationDate4 = encrypt(card.getExpirationDate4());
		issueDate = encrypt(card.getIssueDate());
		issueDate4 = encrypt(card.getIssueDate4());
		nationality = encrypt(card.getNationality());
		nationalityLong = encrypt(card.getNationalityLong());
		passportNumber = encrypt(card.getPassportNumber());
		personalNumber = encrypt(card.getPersonalNumber());
		sex = encrypt(card.getSex());
		// Each image is turned into Base64 text and then encrypted; a missing image ends as "".
		faceImage = encrypt(HashUtils.base64(card.getFaceImageByteArray()));
		reformattedImage = encrypt(HashUtils.base64(card.getReformattedImageByteArray()));
		signImage = encrypt(HashUtils.base64(card.getSignImageByteArray()));
		// From here on, values are copied without encryption; only null is replaced, by "".
		authenticationResult = valueOrEmptyString(card.getAuthenticationResult());
		nameFirst = valueOrEmptyString(card.getNameFirst());
		nameFirst_NonMRZ = valueOrEmptyString(card.getNameFirst_NonMRZ());
		nameLast = valueOrEmptyString(card.getNameLast());
		nameLast_NonMRZ = valueOrEmptyString(card.getNameLast_NonMRZ());
		nameMiddle = valueOrEmptyString(card.getNameMiddle());
		dateOfBirth = valueOrEmptyString(card.getDateOfBirth());
		dateOfBirth4 = valueOrEmptyString(card.getDateOfBirth4());
		transactionId = valueOrEmptyString(card.getTransactionId());
	}

}
