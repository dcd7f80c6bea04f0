/*
 * Caches, per feed object id, the favorite record from Pidio.isFeedFavorite, loading it on demand.
 * Example: the first has(feed) returns false and sends the query; if the reply list is empty, the
 * id is stored with null, so a later has returns true while value returns null. On a query error
 * nothing is stored, and the loader flag for that id stays set.
 */
package io.pid.android.Pidio.cache;

import com.parse.ParseException;
import com.parse.ParseObject;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheFeedFavorite {
	
	private static Map<String, ParseObject> Cache = new HashMap<String, ParseObject>();
	private static Map<String, Boolean> CacheLoader = new HashMap<String, Boolean>();

	private static void add(ParseObject feed, ParseObject like){
		if(!Cache.containsKey(feed.getObjectId()))
			Cache.put(feed.getObjectId(), like);
		else{
			Cache.remove(feed.getObjectId());
			Cache.put(feed.getObjectId(), like);
		}
	}

	private static void remove(ParseObject feed){
		add(feed,null);
	}
	
	/**
	 * A null like records the feed as not favorited; feeds not yet cached are left alone.
	 */
	public static void like(ParseObject feed, ParseObject like){
		if(Cache.containsKey(feed.getObjectId())){
			if(like!=null)
				add(feed,like);
			else 
				remove(feed);
		}
	}
	
	public static void clear(){
		Cache.clear();
	}
	
	public static Boolean has(ParseObject feed){
		if(Cache.containsKey(feed.getObjectId())){
			return true;
		}else{
			loadData(feed);
			return false;
		}
	}
	
	public static ParseObject value(ParseObject feed){
		if(Cache.containsKey(feed.getObjectId())){
			return Cache.get(feed.getObjectId());
		}else{
			loadData(feed);
			return null;
		}
	}

	private static void loadData(ParseObject feed){
		if(!Cache.containsKey(feed.getObjectId())){
			// CacheLoader marks the id as being fetched and is cleared only on a successful reply.
			CacheLoader.put(feed.getObjectId(), true);
			Pidio.isFeedFavorite(feed, new OnPidioFinishListener() {
				
				@Override
				public void onUpdateRelation(List<ParseObject> feedlist, ParseException e) {}
				
				@Override
				public void onFinished(List<ParseObject> fvrList, ParseException e) {
					if(e == null){
						if(fvrList.size()>0){
							ParseObject feed = fvrList.get(0).getParseObject("userActivityId");
							add(feed, fvrList.get(0));
							CacheLoader.remove(feed.getObjectId());
						}else{
							add(feed, null);
							CacheLoader.remove(feed.getObjectId());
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
