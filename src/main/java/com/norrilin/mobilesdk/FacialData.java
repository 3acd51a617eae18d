/*
 * Parses a facial-match JSON response into a result object that callers read through its public
 * fields or getters. NorrilinFacialDataWithJson reads FacialMatch first, then copies the live-face
 * flag from AppContext, then reads TransactionId and FacialMatchConfidenceRating. A JSONException
 * stops parsing at the point where it occurs, and the partly filled object is still returned.
 * isEmpty reports whether FacialMatch was ever read.
 */
package com.norrilin.mobilesdk;

import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacialData extends Card
{
	private static final String TAG = FacialData.class.getName();
	private static final String kTransactionId = "TransactionId";
    private static final String kFacialMatch = "FacialMatch";
    private static final String kFacialMatchConfidenceRating = "FacialMatchConfidenceRating";
	private static final String kResponseCodeAuthorization = "ResponseCodeAuthorization";
	private static final String kResponseMessageAuthorization = "ResponseMessageAuthorization";
	private static final String kWebResponseCode = "WebResponseCode";
	private static final String kWebResponseDescription = "WebResponseDescription";

    public String transactionId;
	public Boolean faceLivelinessDetection;
	public Boolean facialMatch;
	public String facialMatchConfidenceRating;

	/**
	 * Unboxes facialMatch, so it throws NullPointerException when parsing stopped before
	 * FacialMatch was read; check isEmpty first.
	 */
	public boolean getFacialMatch() {
		return facialMatch;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public Boolean getFaceLivelinessDetection(){
		return faceLivelinessDetection;
	}

	public String getFacialMatchConfidenceRating() {
		// Returns "0" when the rating was absent or parsing stopped before it was read.
		if(facialMatchConfidenceRating!=null)
			return facialMatchConfidenceRating;
		else
			return "0";
	}

	public static FacialData NorrilinFacialDataWithJson(String sResult)
	{
		Utils.appendLog(TAG, "public static FacialData NorrilinFacialDataWithJson(String sResult)");
		Utils.appendLog(TAG, "sResult=" + sResult);
		FacialData facialData = new FacialData();
		try
		{
			JSONObject jsonObject = new JSONObject(sResult);
			facialData.facialMatch = jsonObject.getBoolean(kFacialMatch);
			// Taken from AppContext, not from the JSON, so it holds whatever setLiveFaceDetected
			// last stored.
			facialData.faceLivelinessDetection = AppContext.getInstance().isLiveFaceDetected();
			facialData.transactionId = jsonObject.getString(kTransactionId);
			facialData.facialMatchConfidenceRating = jsonObject.getString(kFacialMatchConfidenceRating);
		}
		catch(JSONException jsonException)
		{
			Utils.appendLog(TAG, jsonException.getMessage());
		}

		return facialData;
	}

	/**
	 * True when the JSON was invalid or had no boolean FacialMatch, because that is the first
	 * field read.
	 */
	public boolean isEmpty()
	{
		return (facialMatch == null);
	}
}
