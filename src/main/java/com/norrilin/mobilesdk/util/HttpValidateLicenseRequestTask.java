/*
 * Requests license details from a processing host as a background task, then hands the reply to a
 * listener. doInBackground fills the host into a fixed path template and sends the license key
 * base64-encoded in an Authorization header over HttpURLConnection. It reads the whole reply line
 * by line into a string. Any exception yields its message with errorCode 4, and an opened
 * connection is disconnected in finally. The cloud address and license key should be set before
 * execute; onPostExecute delivers the string and errorCode to _listener.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Formatter;

public class HttpValidateLicenseRequestTask extends AsyncTask<String, String, String> {

	private static final String TAG = HttpValidateLicenseRequestTask.class
			.getName();
	/**
	 * The %s is replaced with cloudAddress, so cloudAddress must be a bare host, with no scheme or
	 * path.
	 */
	private String licenceDetailsURL = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
	private String cloudAddress = "";
	private String licenceKey = "";

	/**
	 * Stays 200 on success; 0 when offline, 4 on any exception.
	 */
	private int errorCode = 200;

	private Context context;

	public NetworkListener _listener;

    public HttpValidateLicenseRequestTask(Context context) {
        super();
		
		this.context = context;
	}

	public void setCloudAddress(String cloudAddress) {
		this.cloudAddress = cloudAddress;
	}

	public void setLicenseKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}

	protected Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	protected String doInBackground(String... urls) {

		if (!Utils.isNetworkAvailable(context)) {
			errorCode = 0;
			return "CSSNProcessingErrorCouldNotReachServer";
		}

		Formatter fmtObj = new Formatter();
		URL url;
		HttpURLConnection urlConnection = null;
		try {
			// Fills the host into the template to give the full request address.
			String uri = fmtObj.format(licenceDetailsURL, cloudAddress)
					.toString();
			String currentLine;
			BufferedReader br;
			StringBuilder stringBuilder = new StringBuilder();

			// The key goes out base64-encoded after "LicenseKey ", with line breaks stripped so
			// the header stays on one line.
			String auth = "LicenseKey " + Encoding.EncodeBase64(licenceKey.getBytes()).replaceAll("\n", "");
			url = new URL(uri);

			// No request method is set, so HttpURLConnection sends a GET.
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Authorization", auth);

			// getInputStream throws an IOException for status 400 and above, so error replies
			// reach the catch with code 4 and their body is not read.
			br = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));

			// readLine drops line terminators and each line is re-ended with "\n"; for the lines
			// "a" and "b" the result is "a\nb\n".
			while ((currentLine = br.readLine()) != null) {
				stringBuilder.append(currentLine);
				stringBuilder.append("\n");
			}

			br.close();
			String jsonString = stringBuilder.toString();
		
			return jsonString;

		} catch (ProtocolException ioe) {
			Utils.appendLog(TAG, "failed: " + ioe.getMessage());
			errorCode = 4;
			return ioe.getMessage();
		} catch (IOException ioe) {
			Utils.appendLog(TAG, "failed: " + ioe.getMessage());
			errorCode = 4;
			return ioe.getMessage();
		} catch (ParseException ioe) {
			Utils.appendLog(TAG, "failed: " + ioe.getMessage());
			errorCode = 4;
			return ioe.getMessage();
		} catch (Exception e) {
			Utils.appendLog(TAG, "failed: " + e.getMessage());
			errorCode = 4;
			return e.getMessage();
		} finally {
			// Runs on success and failure alike; the connection is released only if it was opened.
			fmtObj.close();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	public void setListener(NetworkListener listener) {
		_listener = listener;
	}

	/**
	 * Runs on the main thread and hands the result and errorCode to the listener if one was set.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (_listener != null) {
			_listener.networkRequestCompleted(result, errorCode);
		}
	}

}
