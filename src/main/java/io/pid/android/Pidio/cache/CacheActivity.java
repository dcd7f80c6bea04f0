/*
 * Holds one feed entry for display: the Parse feed, pidio and up to four related users, plus a
 * nested video record and comment record that list views read through getters. An instance is
 * filled either by youtubeItem from a search-result JSON or by calling the setters one by one.
 * Each user setter also writes into two static maps shared across the app:
 * CachePublicTemp.CacheColor, which fixes one color per user object id, and CacheUser.tempUser,
 * which keeps the first user object seen per username. Each user setter overwrites color, so the
 * one called last decides the item's color.
 */
package io.pid.android.Pidio.cache;

import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;

public class CacheActivity {

	private ParseObject Feed = null;
	private ParseUser fromUser = null;
	private ParseUser toUser = null;
	private ParseObject FeedOwner = null;
	private ParseUser fromUserOwner = null;
	private ParseUser toUserOwner = null;
	private ParseObject Pidio = null;
	private String DataType;
	/**
	 * Boxed, but defaulted to false so getFavoriteFeed can unbox it without a null.
	 */
	private Boolean FavoriteFeed = false;
	private CacheVideo video = new CacheVideo();
	private CacheComment comment = new CacheComment();
	private Boolean NextActivity = true;
	/**
	 * A random color picked per instance; it is kept only when no user setter runs, and otherwise
	 * is offered as the seed when a user is first seen.
	 */
	private int color = LibFunction.randomColor();
	private int DisplayType = LibSetting.TYPE_SHOW_PIDIO;

	/**
	 * The grid item of one YouTube search result. It is read by fixed JSON paths under snippet and
	 * id: the video id comes from id.videoId, and the three thumbnails map default, medium and
	 * high to the three sizes. Its display type TYPE_SHOW_PIDIO selects how AdapterGrid renders it.
	 */
	public static CacheActivity youtubeItem(CacheJson content) {
		CacheActivity item = new CacheActivity();
		item.getVideo().setTitle(content.get("snippet").getString("title"));
		item.getVideo().setVideoSource("youtube");
		// Each get in this chain returns null when its key is absent, so a result missing snippet,
		// thumbnails or any of the three sizes throws NullPointerException here rather than
		// leaving a blank thumbnail.
		item.getVideo().setTumbnail_dafault(content.get("snippet").get("thumbnails").get("default").getString("url"));
		item.getVideo().setTumbnail_medium(content.get("snippet").get("thumbnails").get("medium").getString("url"));
		item.getVideo().setTumbnail_large(content.get("snippet").get("thumbnails").get("high").getString("url"));
		// A missing description yields null, which setDescription ignores, so the video keeps the
		// empty string.
		item.getVideo().setDescription(content.get("snippet").getString("description"));
		item.getVideo().setVideoId(content.get("id").getString("videoId"));
		item.getVideo().setChannel(content.get("snippet").getString("channelTitle"));
		item.getVideo().setChannelId(content.get("snippet").getString("channelId"));
		item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);
		return item;
	}
	
	public void setNextActivity(boolean nextActivity) {
		NextActivity = nextActivity;
	}

	public void setFeed(ParseObject feed) {
		Feed = feed;
	}

	public void setFeedOwner(ParseObject feedOwner) {
		FeedOwner = feedOwner;
	}

	public void setPidio(ParseObject pidio) {
		Pidio = pidio;
	}

	/**
	 * The user must not be null, because the username lookup below dereferences it. The current
	 * user gets the fixed color; anyone else gets the color stored for their object id, seeded
	 * with this item's random color on first sight. Example: the first item for user X stores its
	 * random color C, and a later item whose own random color is D ends up with C as well.
	 */
	public void setFromUser(ParseUser user) {
		fromUser = user;
		if(LibFunction.isCurrentUser(user)){
			color = 0xFF21092A;
		}else{
			if (!CachePublicTemp.CacheColor.containsKey(user.getObjectId())) {
				CachePublicTemp.CacheColor.put(user.getObjectId(), color);
			}
			color = CachePublicTemp.CacheColor.get(user.getObjectId());
		}
		// Only the first user object per username is kept; later ones never replace it.
		if(!CacheUser.tempUser.containsKey(user.getUsername())){
			CacheUser.tempUser.put(user.getUsername(), user);
		}
	}
	
	public void setFromUserOwner(ParseUser user) {
		// Unlike the other user setters, a null user is ignored and leaves both the owner field
		// and color unchanged.
		if(user!=null){
			fromUserOwner = user;
			if(LibFunction.isCurrentUser(user)){
				color = 0xFF21092A;
			}else{
				if (!CachePublicTemp.CacheColor.containsKey(user.getObjectId())) {
					CachePublicTemp.CacheColor.put(user.getObjectId(), color);
				}
				color = CachePublicTemp.CacheColor.get(user.getObjectId());
			}
			if(!CacheUser.tempUser.containsKey(fromUserOwner.getUsername())){
				CacheUser.tempUser.put(fromUserOwner.getUsername(), fromUserOwner);
			}
		}
	}

	public void setToUser(ParseUser user) {
		toUser = user;
		if(LibFunction.isCurrentUser(user)){
			color = 0xFF21092A;
		}else{
			if (!CachePublicTemp.CacheColor.containsKey(user.getObjectId())) {
				CachePublicTemp.CacheColor.put(user.getObjectId(), color);
			}
			color = CachePublicTemp.CacheColor.get(user.getObjectId());
		}
		if(!CacheUser.tempUser.containsKey(user.getUsername())){
			CacheUser.tempUser.put(user.getUsername(), user);
		}
	}
	
	/**
	 * Same color and registry steps as setFromUser; the user must not be null.
	 */
	public void setToUserOwner(ParseUser user) {
		toUserOwner = user;
		if(LibFunction.isCurrentUser(user)){
			color = 0xFF21092A;
		}else{
			if (!CachePublicTemp.CacheColor.containsKey(user.getObjectId())) {
				CachePublicTemp.CacheColor.put(user.getObjectId(), color);
			}
			color = CachePublicTemp.CacheColor.get(user.getObjectId());
		}
		if(!CacheUser.tempUser.containsKey(toUserOwner.getUsername())){
			CacheUser.tempUser.put(toUserOwner.getUsername(), toUserOwner);
		}
	}

	public void setDataType(String type) {
		DataType = type;
	}
	
	public void setDisplayType(int type) {
		DisplayType = type;
	}

	public void setFavoriteFeed(boolean favorite) {
		FavoriteFeed = favorite;
	}
	
	/**
	 * CacheVideo is an inner class, so a replacement built elsewhere needs an enclosing instance,
	 * as in activity.new CacheVideo().
	 */
	public void setVideo(CacheVideo video) {
		this.video = video;
	}
	
	public void setComment(CacheComment comment) {
		this.comment = comment;
	}
	
	public boolean getNextActivity() {
		return NextActivity;
	}
	
	public ParseObject getFeed() {
		return Feed;
	}

	public ParseObject getFeedOwner() {
		return FeedOwner;
	}

	public ParseObject getPidio() {
		return Pidio;
	}
	
	public ParseUser getFromUser() {
		return fromUser;
	}
	
	public ParseUser getFromUserOwner() {
		return fromUserOwner;
	}


	public ParseUser getToUser() {
		return toUser;
	}
	
	public ParseUser getToUserOwner() {
		return toUserOwner;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getDisplayType() {
		return DisplayType;
	}

	public String getDataType() {
		return DataType;
	}

	public boolean getFavoriteFeed() {
		return FavoriteFeed;
	}
	
	public CacheVideo getVideo() {
		return video;
	}
	
	public CacheComment getComment() {
		return comment;
	}

	/**
	 * Video details for the item. Every field starts as the empty string, so getters return that
	 * until a setter runs; only setDescription and setContent refuse null, and the other setters
	 * store null as given.
	 */
	public class CacheVideo {
		private String VideoId = "";
		private String VideoSource = "";
		private String Title = "";
		private String Description = "";
		private String Content = "";
		private String Channel = "";
		private String ChannelId = "";
		private String Tumbnail_dafault = "";
		private String Tumbnail_medium = "";
		private String Tumbnail_large = "";
		private String Duration = "";
		
		public void setVideoId(String videoId) {
			VideoId = videoId;
		}
		
		public void setVideoSource(String videoSource) {
			VideoSource = videoSource;
		}
		
		public void setTitle(String title) {
			Title = title;
		}
		
		public void setDescription(String description) {
			if(description!=null)Description = description;
		}
		
		public void setContent(String content) {
			if(content!=null)Content = content;
		}
		
		public void setTumbnail_dafault(String path) {
			Tumbnail_dafault = path;
		}
		
		public void setTumbnail_medium(String path) {
			Tumbnail_medium = path;
		}
		
		public void setTumbnail_large(String path) {
			Tumbnail_large = path;
		}
		
		public void setChannel(String title) {
			Channel = title;
		}
		
		public void setChannelId(String id) {
			ChannelId = id;
		}
		
		public void setDuration(String duration) {
			Duration = duration;
		}

		public String getVideoId() {
			return VideoId;
		}
		
		public String getVideoSource() {
			return VideoSource;
		}
		
		public String getTitle() {
			return Title;
		}
		
		public String getDescription() {
			return Description;
		}
		
		public String getContent() {
			return Content;
		}
		
		public String getTumbnail_dafault() {
			return Tumbnail_dafault;
		}
		
		public String getTumbnail_medium() {
			return Tumbnail_medium;
		}
		
		public String getTumbnail_large() {
			return Tumbnail_large;
		}
		
		public String getChannel() {
			return Channel;
		}
		
		public String getChannelId() {
			return ChannelId;
		}
				
		public String getDuration() {
			return Duration;
		}

	}

	/**
	 * Message text and its time string for a comment row; both start empty, and the setters store
	 * whatever is passed, null included.
	 */
	public class CacheComment {
		private String Message = "";
		private String DataTime = "";

		public void setMessage(String text) {
			Message = text;
		}

		public void setDataTime(String dataTime) {
			DataTime = dataTime;
		}

		public String getMessage() {
			return Message;
		}

		public String getDataTime() {
			return DataTime;
		}
	}

}
