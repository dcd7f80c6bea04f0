/*
 * Handles a direct video link without Branch: it cuts a video id from the URI and looks it up on
 * Parse, first as an object id and then as a feedId. A found video is put into Main.PlayList, and
 * Main is started with RUN_PLAYER. The lookups chain through callbacks, and every path ends by
 * finishing the activity.
 */
package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.fabric.sdk.android.Fabric;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.library.LibSetting;

import java.util.ArrayList;
import java.util.List;

public class player extends Activity{
	/**
	 * Set once in onCreate and read by both lookups; it stays null when the URI host is empty.
	 */
	private String videoId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		PidioApp.trackScreen(getResources().getString(R.string.ga_external_request_player));
		setContentView(R.layout.splashscreen_1);
		// Example: host play with path /abc gives abc; another host with path /play/abc also gives
		// abc. Unlike branch, a /shared/ prefix is not removed.
		String host = getIntent().getData().getHost();
		String path = getIntent().getData().getPath();
		if (!host.matches("")){
			if (host.matches("play")){
				videoId = path.replaceFirst("/", "");
			}
			else{
				videoId = path.replaceFirst("/play/", "");
			}
		}
		// A null id opens Main without extras, while an empty id just closes the activity.
		if (videoId!=null){
			if (!videoId.matches("")){
				findObjectId();
			}
			else{
				finish();
			}
		}else{
			Intent iHandle = new Intent(
					getApplicationContext(),
					Main.class);
			iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(iHandle);
			finish();
		}
	}

	private void findObjectId(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Pidio");
		query.getInBackground(videoId, new GetCallback<ParseObject>() {
		  @Override
		  public void done(ParseObject pidio, ParseException e) {
		    if (e == null) {
		    	openVideo(pidio);
		    } else {
				// The error message is shown before the feedId fallback, so a failed object-id
				// lookup shows a toast even if the fallback then succeeds.
				Toast.makeText(
						getBaseContext(), 
						e.getMessage(), 
						Toast.LENGTH_SHORT).show();
				findSourceID();
		    }
		  }
		  
		});
	}

	private void findSourceID(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Pidio");
		query.whereEqualTo("feedId", videoId);
		query.findInBackground(new FindCallback<ParseObject>() {
		    @Override
		    public void done(List<ParseObject> objects, ParseException e) {
		        // Only the first matching video is opened; no match or an error closes the
		        // activity without opening Main.
		        if (e == null && objects.size() > 0) {
		        	openVideo(objects.get(0));
		        } else {
		        	if (e != null) {
						Toast.makeText(
								getBaseContext(), 
								e.getMessage(), 
								Toast.LENGTH_SHORT).show();
		        	}
					finish();
		        }
		    }
		});
	}

	/**
	 * Unlike branch.initPidio, this does not check the blocked or removed flags, so any found
	 * video is queued.
	 */
	private void openVideo(ParseObject pidio){
		CacheActivity item		= new CacheActivity();
		item.setPidio(pidio);
		item.getVideo().setTitle(pidio.getString("title"));
		item.getVideo().setVideoSource(pidio.getString("feedSource"));
		item.getVideo().setTumbnail_dafault(pidio.getString("tumbUrl"));
		item.getVideo().setTumbnail_medium(pidio.getString("tumbUrlMedium"));
		item.getVideo().setTumbnail_large(pidio.getString("tumbUrlHigh"));
		item.getVideo().setVideoId(pidio.getString("feedId"));
		item.getVideo().setChannel(pidio.getString("channelName"));
		item.getVideo().setChannelId(pidio.getString("channelId"));
		item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);

		ArrayList<CacheActivity> pidio_item = new ArrayList<CacheActivity>();
		pidio_item.add(item);
		// Main plays Main.PlayList because of RUN_PLAYER.
		Main.PlayList.setPlayList(pidio_item, 0);
		Intent iHandle = new Intent(
				getApplicationContext(),
				Main.class);
		iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		iHandle.putExtra("branch_action", branch.RUN_PLAYER);
		startActivity(iHandle);
		finish();
	}
}
