/*
 * Caches, per username, a follow flag from Pidio.isUserFollowing: true when the query returns any
 * row, false when it returns none. Unlike the favorite caches it stores a Boolean, so value
 * returns false both for a user known not to be followed and for a miss, which also starts the
 * asynchronous query.
 */
package io.pid.android.Pidio.cache;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheFollowing {
	
	private static Map<String, Boolean> Cache = new HashMap<String, Boolean>();
	private static Map<String, Boolean> CacheLoader = new HashMap<String, Boolean>();

	/**
	 * Null users are ignored; otherwise the flag overwrites any earlier value for the username.
	 */
	private static void add(ParseUser user, boolean following){
		if(user!=null){
			if(!Cache.containsKey(user.getUsername()))
				Cache.put(user.getUsername(), following);
			else{
				Cache.remove(user.getUsername());
				Cache.put(user.getUsername(), following);
			}
		}
	}

	private static void remove(ParseUser user){
		add(user, false);
	}
	
	/**
	 * Changes only usernames already cached; following false stores false rather than removing the
	 * entry, so has stays true.
	 */
	public static void follow(ParseUser user, boolean following){
		if(Cache.containsKey(user.getUsername())){
			if(following)
				add(user, true);
			else 
				remove(user);
		}
	}
	
	public static void clear(){
		Cache.clear();
	}
	
	public static Boolean has(ParseUser user){
		if(Cache.containsKey(user.getUsername())){
			return true;
		}else{
			loadData(user);
			return false;
		}
	}
	
	public static Boolean value(ParseUser user){
		if(Cache.containsKey(user.getUsername())){
			return Cache.get(user.getUsername());
		}else{
			loadData(user);
			return false;
		}
	}

	private static void loadData(ParseUser user){
		if(!Cache.containsKey(user.getUsername())){
			CacheLoader.put(user.getUsername(), true);
			Pidio.isUserFollowing(user, new OnPidioFinishListener() {
				
				@Override
				public void onUpdateRelation(List<ParseObject> feedlist, ParseException e) {}
				
				@Override
				public void onFinished(List<ParseObject> following, ParseException e) {
					if(e == null){
						if(following.size()>0){
							// The entry is keyed by the username of the returned row's toUser, not
							// by the argument.
							ParseUser user = following.get(0).getParseUser("toUser");
							add(user, true);
							CacheLoader.remove(user.getUsername());
						}else{
							add(user, false);
							CacheLoader.remove(user.getUsername());
						}
					}
				}

				@Override
				public void onEOF(int total) {}

				@Override
				public void onCanceled() {}
			});
		}
	}
}
