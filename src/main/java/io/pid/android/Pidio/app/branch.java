/*
 * Routes an incoming launch to Main: it opens a Branch session, reads the deep-link parameters it
 * returns, and looks up the linked feed entry, video or user on Parse before starting Main with a
 * branch_action extra. The keys $a, $p and $u are tried in that order. Failing those, a data URI's
 * host and path give a legacy id, and failing that, a Parse push payload under com.parse.Data
 * picks the target by its t field. Lookups run in the background, and each callback starts Main
 * and finishes this activity. Video results pass through the static Main.PlayList and user results
 * through the static user field, so each is set before the intent is sent.
 */
package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheJson;
import io.pid.android.Pidio.library.LibSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class branch extends Activity {
	/**
	 * Private type codes that select a lookup in findPidioIDOld; they are only compared in its
	 * switch.
	 */
	private final int PIDIO_OBJECTID			= 1;
	private final int PIDIO_FEEDID				= 2;
	private final int FEED_OBJECTID				= 3;
	/**
	 * Values for the branch_action extra sent to Main; player reuses RUN_PLAYER.
	 */
	public final static int RUN_PLAYER			= 2;
	public final static int RUN_PROFILE			= 3;
	public final static int RUN_ACTIVITY		= 4;
	/**
	 * Static hand-off of the user found by findUserID; it is set before Main is started with
	 * RUN_PROFILE and stays set after this activity finishes.
	 */
	public static ParseUser user				= null;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows a splash layout while the session and lookups run; all routing starts in onStart.
		setContentView(R.layout.splashscreen_1);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // onNewIntent stores later intents with setIntent, so getIntent() here and in the callback
	    // sees the newest link.
	    Branch branch = Branch.getInstance();
	    branch.initSession(new Branch.BranchReferralInitListener() {
	        @Override
	        public void onInitFinished(JSONObject referringParams, BranchError error) {
	        	// Becomes true when Branch reports an error or the params hold none of the known
	        	// keys; it then passes through two fallbacks below, and each may clear it.
	        	boolean openDashboard = false;
	            if(error == null) {
	            // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
	            	CacheJson json	= new CacheJson(referringParams);
	            	// Only the first present key is followed, so a payload with both $a and $p is
	            	// treated as a feed link. Each lookup finishes the activity itself, so
	            	// openDashboard stays false.
	            	if (json.has("$a")){
	            		findFeedID(json.getString("$a"));
	            	}
	            	else if (json.has("$p")){
	            		findPidioID(json.getString("$p"));
	            	}
	            	else if (json.has("$u")){
	            		findUserID(json.getString("$u"));
	            	}
	            	else{
	            		openDashboard = true;	
	            	}
	            }else{
	            	openDashboard = true;
	            }
	            
	            if (openDashboard) {
	        		// Legacy fallback: the URI host decides how the id is cut from the path.
	        		// Example: host play with path /abc gives abc, while another host with path
	        		// /play/abc or /shared/abc also gives abc.
	        		if (getIntent().getData() != null){
	        			String videoId = null;
	            		if (getIntent().getData() != null) {
	
	            		}
	            		String host 	= getIntent().getData().getHost();
	            		String path		= getIntent().getData().getPath();
	            		// matches tests a regular expression against the whole string, so these
	            		// tests check for an empty host and for a host exactly equal to play.
	            		if (!host.matches("")){
	            			if (host.matches("play")){
	            				videoId = path.replaceFirst("/", "");
	            			}
	            			else{
	            				videoId = path.replaceFirst("/play/", "").replaceFirst("/shared/", "");
	            			}
	            		}
						// videoId stays null when the host is empty. A non-empty id is resolved
						// starting from the UserActivity lookup, and the dashboard is skipped
						// because that chain finishes the activity.
						if (videoId!=null){
	            			if (!videoId.matches("")){
								openDashboard = false;	            	
		            			findPidioIDOld(videoId, FEED_OBJECTID);
		            		}
	            		}
	        		}
	            }
	            if (openDashboard) {
					// Push fallback: the payload JSON is read only when the extra exists and is
					// not empty; a background push leaves openDashboard true.
					if (getIntent().getExtras()!=null && !getIntent().getExtras().getString("com.parse.Data", "").matches("")){
						CacheJson js				= new CacheJson(getIntent().getExtras().getString("com.parse.Data", ""));
						boolean isBackground		= js.getBoolean("is_background");
						if (!isBackground){
							String userObjectId		= js.getString("fu");
							String feedObjectId		= js.getString("fu");
							// t selects the target: f opens the sender's profile through
							// findUserID, while m, l, s and c open Main without extras.
							if (userObjectId!=null || feedObjectId!=null){
								if (js.getString("t").matches("f")){
									findUserID(userObjectId);
								}
								if (js.getString("t").matches("m")){
									openActivity();
								}
								if (js.getString("t").matches("l")){
									openActivity();
								}
								if (js.getString("t").matches("s")){
									openActivity();
								}
								if (js.getString("t").matches("c")){
									openActivity();
								}
								// Cleared only for the listed types; any other opens the dashboard
								// below.
								openDashboard = !js.getString("t").matches("[fmlsc]");
							}	
						}
					}
				}
	            // Reached only when every route above declined; the activity finishes at once
	            // instead of waiting for a callback.
	            if (openDashboard) {
	            	openDashboard();
	            	finish();					
	            }
	        }
	    }, this.getIntent().getData(), this);
	}

	// Resolves a legacy link id: first as a feed, then as a Pidio object id, then as a source feedId
	private void findPidioIDOld(String ObjectId, int Type){
		// Each case finishes the activity on success and moves to the next lookup on failure.
		// PIDIO_FEEDID is the last and opens the dashboard, so a chain started at FEED_OBJECTID
		// makes at most three queries.
		switch(Type){
		case PIDIO_OBJECTID:{
			ParseQuery<ParseObject> qPidioId	= ParseQuery.getQuery("Pidio");
			qPidioId.getInBackground(ObjectId, new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject pidio, ParseException e) {
					CacheActivity item	= null;
					if (e == null){
						// initPidio returns null for a blocked or removed video, which also falls
						// through to the feedId query.
						item				= initPidio(pidio);
					}

					if(item!=null){
						ArrayList<CacheActivity> pidio_item = new ArrayList<CacheActivity>();
						pidio_item.add(item);
						// Main plays Main.PlayList because of RUN_PLAYER, as in findPidioID.
						Main.PlayList.setPlayList(pidio_item, 0);
						Intent iHandle = new Intent(
								getApplicationContext(),
								Main.class);
						iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						iHandle.putExtra("branch_action", RUN_PLAYER);
						startActivity(iHandle);
						finish();
					} else {
						findPidioIDOld(ObjectId, PIDIO_FEEDID);
					}
				}
			});
			break;
		}
		case PIDIO_FEEDID:{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Pidio");
			// Here the id is matched against a video's feedId field rather than its object id;
			// only the first match is used.
			query.whereEqualTo("feedId", ObjectId);
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					CacheActivity item		= null;
					if (e == null){
						if (objects.size()>0){
							item			= initPidio(objects.get(0));
						}
					}
					if(item!=null){
						ArrayList<CacheActivity> pidio_item = new ArrayList<CacheActivity>();
						pidio_item.add(item);
						Main.PlayList.setPlayList(pidio_item, 0);
						Intent iHandle = new Intent(
								getApplicationContext(),
								Main.class);
						iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						iHandle.putExtra("branch_action", RUN_PLAYER);
						startActivity(iHandle);
						finish();
					} 
					else{
						openDashboard();
						finish();
					}
				}
			});
			break;}
		case FEED_OBJECTID:{
			// The include calls fetch the pointed-to video, user and parent activity, along with
			// the parent's own video and user, in the same request, so the getters below return
			// loaded objects.
			ParseQuery<ParseObject> qFeedId		= ParseQuery.getQuery("UserActivity")
			.include("PidioId")
			.include("fromUser")
			.include("userActivityId")
			.include("userActivityId.PidioId")
			.include("userActivityId.fromUser");
			qFeedId.getInBackground(ObjectId, new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject feed, ParseException e) {
					CacheActivity item		= null;
					if (e == null){
						ParseObject pidio	= feed.getParseObject("PidioId");
						ParseUser fromUser	= feed.getParseUser("fromUser");
						ParseObject feedOwner= feed.getParseObject("userActivityId");
						// Unlike findFeedID, this path also rejects blocked or removed videos, and
						// it keeps the feed's own type even when a parent activity exists.
						if(pidio!=null && fromUser!=null && !pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube")){
							item			= new CacheActivity();
							item.setFeed(feed);
							item.setPidio(pidio);
							item.setDataType(feed.getString("type"));
							item.setFromUser(fromUser);
							CacheActivity.CacheVideo video= item.getVideo();
							// A parent activity supplies the title, content and owner: its retitle
							// is used when present, otherwise the video's title.
							if (feedOwner!=null){
								item.setFeedOwner(feedOwner);
								item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
								if (feedOwner.getString("retitle")!=null){
									video.setTitle(feedOwner.getString("retitle"));
								} 
								else{
									video.setTitle(pidio.getString("title"));
								}
								video.setContent(feedOwner.getString("content"));
							} 
							else{
								if (feed.getString("retitle")!=null){
									video.setTitle(feed.getString("retitle"));
								} 
								else{
									video.setTitle(pidio.getString("title"));
								}
								video.setContent(feed.getString("content"));
							}
							video.setChannel(pidio.getString("channelName"));
							video.setChannelId(pidio.getString("channelId"));
							video.setDescription(pidio.getString("descriptions"));
							video.setVideoId(pidio.getString("feedId"));
							video.setVideoSource(pidio.getString("feedSource"));
							video.setTumbnail_dafault(pidio.getString("tumbUrl"));
							video.setTumbnail_medium(pidio.getString("tumbUrlMedium"));
							video.setTumbnail_large(pidio.getString("tumbUrlHigh"));
							item.setVideo(video);
							item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);
						}
					}

					if(item!=null){
						ArrayList<CacheActivity> pidio_item = new ArrayList<CacheActivity>();
						pidio_item.add(item);
						Main.PlayList.setPlayList(pidio_item, 0);
						Intent iHandle = new Intent(
								getApplicationContext(),
								Main.class);
						iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						iHandle.putExtra("branch_action", RUN_PLAYER);
						startActivity(iHandle);
						finish();
					} 
					else{
						findPidioIDOld(ObjectId, PIDIO_OBJECTID);
					}
				}
			});
			break;}
		}
	}

	/**
	 * Resolves a $p link by object id. An error or a blocked video opens the dashboard, and finish
	 * runs on both outcomes.
	 */
	private void findPidioID(String ObjectId){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Pidio");
		query.getInBackground(ObjectId, new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject pidio, ParseException e) {
				CacheActivity item		= null;
				if (e == null){
					item			= initPidio(pidio);
				}

				if(item!=null){
					ArrayList<CacheActivity> pidio_item = new ArrayList<CacheActivity>();
					pidio_item.add(item);
					Main.PlayList.setPlayList(pidio_item, 0);
					Intent iHandle = new Intent(
							getApplicationContext(),
							Main.class);
					iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					iHandle.putExtra("branch_action", RUN_PLAYER);
					startActivity(iHandle);
				} 
				else{
					openDashboard();
				}
				finish();
			}
		});
	}

	/**
	 * Builds a playable item from a video, or returns null when the video is flagged blocked or
	 * removed from YouTube. Unlike the feed paths, it sets no feed, user, content or description.
	 */
	private CacheActivity initPidio(ParseObject pidio){
		CacheActivity item		= null;
		if (!pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube")){
			item			= new CacheActivity();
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
		}
		return item;
	}

	/**
	 * Resolves an $a link to a UserActivity and its video; a missing video or user, or any query
	 * error, opens the dashboard.
	 */
	private void findFeedID(String ObjectId){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("UserActivity")
				.include("PidioId")
				.include("fromUser")
				.include("userActivityId")
				.include("userActivityId.PidioId")
				.include("userActivityId.fromUser");
		query.getInBackground(ObjectId, new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject feed, ParseException e) {
				CacheActivity item		= null;
				if (e == null){
					ParseObject pidio	= feed.getParseObject("PidioId");
					ParseUser fromUser	= feed.getParseUser("fromUser");
					ParseObject feedOwner= feed.getParseObject("userActivityId");
					if(pidio!=null && fromUser!=null){
						item			= new CacheActivity();
						item.setFeed(feed);
						item.setPidio(pidio);
						item.setDataType(feed.getString("type"));
						item.setFromUser(fromUser);
						CacheActivity.CacheVideo video= item.getVideo();
						if (feedOwner!=null){
							item.setFeedOwner(feedOwner);
							item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
							if (feedOwner.getString("retitle")!=null){
								video.setTitle(feedOwner.getString("retitle"));
							} 
							else{
								video.setTitle(pidio.getString("title"));
							}
							video.setContent(feedOwner.getString("content"));
							// When a parent activity exists, its type replaces the one set above
							// from the feed itself.
							item.setDataType(feedOwner.getString("type"));
						} 
						else{
							if (feed.getString("retitle")!=null){
								video.setTitle(feed.getString("retitle"));
							} 
							else{
								video.setTitle(pidio.getString("title"));
							}
							video.setContent(feed.getString("content"));
						}
						video.setChannel(pidio.getString("channelName"));
						video.setChannelId(pidio.getString("channelId"));
						video.setDescription(pidio.getString("descriptions"));
						video.setVideoId(pidio.getString("feedId"));
						video.setVideoSource(pidio.getString("feedSource"));
						video.setTumbnail_dafault(pidio.getString("tumbUrl"));
						video.setTumbnail_medium(pidio.getString("tumbUrlMedium"));
						video.setTumbnail_large(pidio.getString("tumbUrlHigh"));
						item.setVideo(video);
						item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);
					}
				}

				if(item!=null){
					ArrayList<CacheActivity> pidio_item = new ArrayList<CacheActivity>();
					pidio_item.add(item);
					Main.PlayList.setPlayList(pidio_item, 0);
					Intent iHandle = new Intent(
							getApplicationContext(),
							Main.class);
					iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					iHandle.putExtra("branch_action", RUN_PLAYER);
					startActivity(iHandle);
				} else {
					openDashboard();
				}
				finish();
			}
		});
		
	}

	/**
	 * Resolves a $u link or an f push to a user; the result is handed to Main through the static
	 * user field and the RUN_PROFILE action.
	 */
	private void findUserID(String ObjectId){
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.getInBackground(ObjectId, new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser user, ParseException e) {
			    if (e == null) {
			    	// branch.user names the static field, not the callback parameter of the same
			    	// name; it is assigned before startActivity so it is in place when Main
			    	// starts.
			    	branch.user	= user;
					Intent iHandle = new Intent(
							getApplicationContext(),
							Main.class);
					iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					iHandle.putExtra("branch_action", RUN_PROFILE);
					startActivity(iHandle);
			    }else{
			    	openDashboard();
			    }
			    finish();
			  }
			});
	}

	/**
	 * Starts Main with no branch_action and leaves finishing to the caller, unlike openActivity,
	 * which finishes itself.
	 */
	public void openDashboard(){
		Intent iHandle = new Intent(
				getApplicationContext(),
				Main.class);
		// CLEAR_TOP with NEW_TASK closes activities above an existing Main in its task, as in
		// every launch of Main here.
		iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(iHandle);
	}

	public void openActivity(){
		Intent iHandle = new Intent(
				getApplicationContext(),
				Main.class);
		iHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(iHandle);
		finish();
	}
	@Override
	public void onNewIntent(Intent intent) {
	     // No routing is done here; getIntent() in onStart and in the Branch callback then returns
	     // this intent.
	     this.setIntent(intent);
	}
}
