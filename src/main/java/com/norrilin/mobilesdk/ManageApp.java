package com.norrilin.mobilesdk;

import android.app.Application;
import android.content.SharedPreferences;

import com.norrilin.mobilesdk.util.Constants;
import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass serving as a static access point to shared preferences.
 */
public class ManageApp extends Application
{
  private static final String TAG = ManageApp.class.getName();
  private static ManageApp instance;

  public ManageApp() {}
  
  /**
   * Null until onCreate runs, so calling this earlier, for example from a ContentProvider, yields
   * null.
   */
  public static ManageApp getInstance()
  {
    return instance;
  }

  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  /**
   * Missing keys read as true, unlike strings ("") and ints (0).
   */
  public Boolean loadBoolean(String keyValue)
  {
      return getSharedPreferences().getBoolean(keyValue, true);
  }

  public String loadStrings(String sKey)
  {
    return getSharedPreferences().getString(sKey, "");
  }
  
  public int loadInt(String sKey)
  {
    return getSharedPreferences().getInt(sKey, 0);
  }
  
  /*
   * Accepts value and stores boolean value for key
   */
    public void storeBoolean(boolean value,String key)
    {
        // commit writes synchronously and blocks the calling thread until the write finishes.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
  
  /* 
   * Accepts value and stores value for key
   */
  public void storeStrings(String value, String key)
  {
    SharedPreferences.Editor editor = getSharedPreferences().edit();
    editor.putString(key, value);
    editor.commit();
  }
  
  /* 
   * Accepts value and stores value for key
   */
  public void storeInt(int value, String key)
  {
    SharedPreferences.Editor editor = getSharedPreferences().edit();
    editor.putInt(key, value);
    editor.commit();
  }
  
  /*
   * Gets SharedPreferences and returns it
   */
  private SharedPreferences getSharedPreferences()
  {
    return getSharedPreferences(Constants.SHARED_OPTIONS_NAME, Constants.SHARED_PREFS_MODE);
  }
  
  /**
   * Reads a JSON int array under key into bytes, truncating each value to its low 8 bits,
   * so 255 becomes -1 and 256 becomes 0. Returns null on bad JSON or a missing key, and can hold a
   * partly filled array if an element is not an int.
   */
  public byte[] jsonarrayTobyte(String imagejson,String key){
	  byte bytes[] = null;
	  try{
		  JSONObject jsonObjectImage = new JSONObject(imagejson);
		  JSONArray jsonaray = jsonObjectImage.getJSONArray(key);  
  
		  bytes = new byte[jsonaray.length()];
		  for (int i = 0; i < jsonaray.length(); i++) {
			  bytes[i] = (byte) jsonaray.getInt(i);
		  }
	  }catch(JSONException e){
	  	Utils.appendLog(TAG, e.getMessage());
	  }
	  
	  return bytes;
	  }
}
