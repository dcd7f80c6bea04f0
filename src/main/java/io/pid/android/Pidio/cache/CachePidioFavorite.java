/*
 * Caches, per pidio object id, the like record returned by Pidio.isPidioFavorite, with null
 * meaning checked and not liked. has and value answer from the map; on a miss they return false or
 * null at once and start the query, so callers see the result on a later call. like keeps cached
 * entries current after the user acts, and clear empties the map.
 */
package io.pid.android.Pidio.cache;

import com.parse.ParseException;
import com.parse.ParseObject;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachePidioFavorite {
	
	private static Map<String, ParseObject> Cache = new HashMap<String, ParseObject>();
	private static Map<String, Boolean> CacheLoader = new HashMap<String, Boolean>();

	private static void add(ParseObject pidio, ParseObject like){
		if(!Cache.containsKey(pidio.getObjectId()))
			Cache.put(pidio.getObjectId(), like);
		else{
			Cache.remove(pidio.getObjectId());
			Cache.put(pidio.getObjectId(), like);
		}
	}

	private static void remove(ParseObject pidio){
		add(pidio,null);
	}
	
	public static void like(ParseObject pidio, ParseObject like){
		if(Cache.containsKey(pidio.getObjectId())){
			if(like!=null)
				add(pidio,like);
			else 
				remove(pidio);
		}
	}
	
	public static void clear(){
		Cache.clear();
	}
	
	public static Boolean has(ParseObject pidio){
		if(Cache.containsKey(pidio.getObjectId())){
			return true;
		}else{
			loadData(pidio);
			return false;
		}
	}
	
	public static ParseObject value(ParseObject pidio){
		if(Cache.containsKey(pidio.getObjectId())){
			return Cache.get(pidio.getObjectId());
		}else{
			loadData(pidio);
			return null;
		}
	}

	private static void loadData(ParseObject pidio){
		if(!Cache.containsKey(pidio.getObjectId())){
			CacheLoader.put(pidio.getObjectId(), true);
			Pidio.isPidioFavorite(pidio, new OnPidioFinishListener() {
				
				@Override
				public void onUpdateRelation(List<ParseObject> feedlist, ParseException e) {}
				
				@Override
				public void onFinished(List<ParseObject> pidlikeList, ParseException e) {
					// On an error nothing is stored, so the next has or value call queries again.
					if(e == null){
						if(pidlikeList.size()>0){
							// A found record is keyed by its PidioId pointer; an empty reply is
							// keyed by the pidio that was asked for.
							ParseObject pidio_loaded = pidlikeList.get(0).getParseObject("PidioId");
							add(pidio_loaded, pidlikeList.get(0));
							CacheLoader.remove(pidio_loaded.getObjectId());
						}else{
							add(pidio, null);
							CacheLoader.remove(pidio.getObjectId());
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
