package io.pid.android.Pidio.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject in the json field. The inherited JSONObject state stays empty.
 */
public class CacheJson extends JSONObject {
	
	JSONObject json;
	
	/**
	 * If the text does not parse, json stays null and later calls throw a NullPointerException.
	 */
	public CacheJson(String data){
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CacheJson(JSONObject data){
		json = data;
	}
	
	public boolean has(String str){
		return json.has(str);
	}
	
	/**
	 * Returns null if the key is missing or is not an object.
	 */
	public CacheJson get(String str){
		try {
			return new CacheJson(json.getJSONObject(str));
		} catch (Exception e) {
			return null;
		}
	}
	
	public CacheJson get(String str, int pos){
		try {
			return new CacheJson(json.getJSONArray(str).getJSONObject(pos));
		} catch (Exception e) {
			return null;
		}
	}

	public String getString(String str){
		try {
			return json.getString(str);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns false both for a missing key and for a real false value.
	 */
	public boolean getBoolean(String str){
		try {
			return json.getBoolean(str);
		} catch (Exception e) {
			return false;
		}
	}
	
}
