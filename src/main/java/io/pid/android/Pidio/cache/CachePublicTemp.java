/*
 * Static state shared across the whole process; CacheColor holds one display color per user object
 * id and is filled by CacheActivity and CacheUser.
 */
package io.pid.android.Pidio.cache;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CachePublicTemp {
	
	public static int PlayingPosition = 0;

	public static ArrayList<CacheActivity> arrPlayActivity;
	
	public static Map<String, View> adsView = new HashMap<String, View>();

	public static Map<String, Integer> CacheColor = new HashMap<String, Integer>();

}
