package io.pid.android.Pidio.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject in the items field. The inherited JSONObject state stays empty.
 */
public class CacheJson extends JSONObject {
	
	JSONObject items;
	
	/**
	 * If the text does not parse, items stays null and later calls throw a NullPointerException.
	 */
	public CacheJson(String data){
		try {
			items = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public CacheJson(JSONObject data){
		items = data;
	}
	
	public boolean has(String str){
		return items.has(str);
	}
	
	/**
	 * Returns null if the key is missing or is not an object.
	 */
	public CacheJson get(String str){
		try {
			return new CacheJson(items.getJSONObject(str));
		} catch (Exception e) {
			return null;
		}
	}
	
	public CacheJson get(String str, int pos){
		try {
			return new CacheJson(items.getJSONArray(str).getJSONObject(pos));
		} catch (Exception e) {
			return null;
		}
	}

	public String getString(String str){
		try {
			return items.getString(str);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns false both for a missing key and for a real false value.
	 */
	public boolean getBoolean(String str){
		try {
			return items.getBoolean(str);
		} catch (Exception e) {
			return false;
		}
	}
	
}
