/*
 * Caches, per feed object id, the bookmark record that Pidio.isFeedBookmark returns for that feed,
 * filling entries lazily. A cached null value means the feed was checked and has no bookmark, so
 * has reports whether the state is known, not whether the feed is bookmarked. On a miss the call
 * returns false or null at once and starts the asynchronous query, and the answer shows only on a
 * later call.
 */
package io.pid.android.Pidio.cache;

import com.parse.ParseException;
import com.parse.ParseObject;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheFeedBookmark {
	
	private static Map<String, ParseObject> Cache = new HashMap<String, ParseObject>();
	private static Map<String, Boolean> CacheLoader = new HashMap<String, Boolean>();

	private static void add(ParseObject feed, ParseObject bookmark){
		if(!Cache.containsKey(feed.getObjectId()))
			Cache.put(feed.getObjectId(), bookmark);
		else{
			Cache.remove(feed.getObjectId());
			Cache.put(feed.getObjectId(), bookmark);
		}
	}

	private static void remove(ParseObject feed){
		add(feed,null);
	}
	
	/**
	 * Updates only feeds already cached; for an uncached feed the change is dropped, and the next
	 * has or value call loads it from the server.
	 */
	public static void bookmark(ParseObject feed, ParseObject bookmark){
		if(Cache.containsKey(feed.getObjectId())){
			if(bookmark!=null)
				add(feed,bookmark);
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
			CacheLoader.put(feed.getObjectId(), true);
			Pidio.isFeedBookmark(feed, new OnPidioFinishListener() {
				
				@Override
				public void onUpdateRelation(List<ParseObject> feedlist, ParseException e) {}
				
				@Override
				public void onFinished(List<ParseObject> bookmarkList, ParseException e) {
					if(e == null){
						if(bookmarkList.size()>0){
							// The key comes from the returned record's userActivityId pointer
							// rather than from the requested feed.
							ParseObject feed = bookmarkList.get(0).getParseObject("userActivityId");
							add(feed, bookmarkList.get(0));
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
