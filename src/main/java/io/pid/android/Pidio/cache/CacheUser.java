/*
 * Holds one user row for display: names, avatar, an optional button and text, a color and a
 * display type. The static tempUser map is shared with CacheActivity and keeps the first ParseUser
 * seen per username; setUser adds to it. Color starts random per instance and is replaced when
 * setUser runs, drawing on CachePublicTemp.CacheColor so one user keeps the same color across rows
 * and screens.
 */
package io.pid.android.Pidio.cache;

import com.parse.ParseUser;

import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;

import java.util.HashMap;
import java.util.Map;

public class CacheUser {

	public static Map<String, ParseUser> tempUser = new HashMap<String, ParseUser>();
	private ParseUser User = null;
	private String UserName = "";
	private String FullName = "";
	private String Avatar = "";
	private CacheButton cacheButton = new CacheButton();
	private CacheText cacheText = new CacheText();
	private int color = LibFunction.randomColor();
	private int DisplayType = LibSetting.TYPE_SHOW_USER;

	/**
	 * Null names are ignored, so these getters never return null; setAvatar has no such check.
	 */
	public void setUserName(String userName){
		if(userName!=null)UserName = userName;
	}
	
	public void setFullName(String fullName) {
		if(fullName!=null)FullName = fullName;
	}

	public void setAvatar(String avatar) {
		Avatar = avatar;
	}

	/**
	 * The user must not be null. The current user gets the fixed color,
	 * and any other user gets the shared cached color.
	 */
	public void setUser(ParseUser user) {
		User = user;
		if(LibFunction.isCurrentUser(user)){
			color = 0xFF21092A;
		}else{
			if (!CachePublicTemp.CacheColor.containsKey(user.getObjectId())) {
				CachePublicTemp.CacheColor.put(user.getObjectId(), color);
			}
			color = CachePublicTemp.CacheColor.get(user.getObjectId());
		}
		// An existing entry for the username is never replaced.
		if(!tempUser.containsKey(user.getUsername())){
			tempUser.put(user.getUsername(), user);
		}
	}
	
	public void setDisplayType(int type) {
		DisplayType = type;
	}
	
	public String getUserName(){
		return UserName;
	}
	
	public String getFullName(){
		return FullName;
	}
	
	public String getAvatar(){
		return Avatar;
	}

	public int getDisplayType() {
		return DisplayType;
	}
	
	public ParseUser getUser() {
		return User;
	}

	public int getColor() {
		return color;
	}
	
	public void setButton(CacheButton button){
		cacheButton = button;
	}
	
	public CacheButton getButton(){
		return cacheButton;
	}

	/**
	 * Static nested, so it can be built without a CacheUser; the type defaults to BTN_INVITE_USER,
	 * the only constant defined here.
	 */
	public static class CacheButton{
		public static final int BTN_INVITE_USER = 1;
		
		private String Title = "";
		private int btnType = BTN_INVITE_USER;

		public void setTitle(String title) {
			Title = title;
		}
		
		public void setType(int type) {
			btnType = type;
		}

		public String getTitle() {
			return Title;
		}
		
		public int getType() {
			return btnType;
		}
	}

	public void setText(CacheText text){
		cacheText = text;
	}
	
	public CacheText getText(){
		return cacheText;
	}
	
	public static class CacheText{
		private String Title = "";

		public void setTitle(String title) {
			Title = title;
		}

		public String getTitle() {
			return Title;
		}
	}
}
