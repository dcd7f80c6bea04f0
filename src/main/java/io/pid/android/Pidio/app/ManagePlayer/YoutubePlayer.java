/*
 * Plays a YouTube video inside a WebView by loading a bundled HTML page and driving it with
 * javascript: calls. The page reports back through a JavaScript interface named pidio. Those
 * callbacks arrive on a WebView background thread, so jsInterface only posts a message code, and
 * the Handler runs the matching step or listener on the thread that created the player. Startup
 * follows a fixed order: getView loads the page, page-ready triggers loadVideo, and player-ready
 * starts playback when autoplay is set. Later messages report loading, playback, end, buffering
 * and progress information.
 */
package io.pid.android.Pidio.app.ManagePlayer;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class YoutubePlayer extends BasePlayer
{
  /**
   * Message codes posted by jsInterface and handled by handler, one for each page event.
   */
  private static final int HANDLER_PAGE_READY     = 1;
  private static final int HANDLER_PLAYER_READY   = 2;
  private static final int HANDLER_VIDEO_LOADED   = 3;
  private static final int HANDLER_VIDEO_PLAYED   = 4;
  private static final int HANDLER_VIDEO_PAUSED   = 5;
  private static final int HANDLER_VIDEO_ENDED    = 6;
  private static final int HANDLER_VIDEO_BUFFERED = 7;
  private static final int HANDLER_VIDEO_INFO     = 8;
  
  private WebView               web;
  private String                videoId;
  /**
   * The last duration the page reported, or 0 until the first info event arrives.
   */
  private int                   currDuration = 0;
  private View                  parentView;
  /**
   * The latest progress snapshot; each info event replaces it, and the handler reads it when it
   * processes HANDLER_VIDEO_INFO.
   */
  private infoVideo             mInfoVideo;
  
  @Override
  public void setVideoId(final String videoId) 
  {
    super.setVideoId(videoId);
    // The inherited url receives the id as text, so a null id becomes the string "null".
    url = videoId + "";
    this.videoId = videoId;
  }
  
  /**
   * Replaces any existing WebView with a new one that fills fl, enables JavaScript, exposes
   * jsInterface to the page as pidio and loads the bundled player page. The video itself loads
   * only after the page reports that it is ready.
   */
  @Override
  public void getView(FrameLayout fl)
  {
    // Drops any previous WebView so only one is attached.
    release();
    web = new WebView(fl.getContext());
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new  jsInterface(), "pidio");
    
    // Touches are swallowed so the embedded player can't be controlled directly
    final View.OnTouchListener lo = new View.OnTouchListener() 
    {@Override public boolean onTouch(View v, MotionEvent event) 
    {
      return true;
    }};
    
    web.setVerticalScrollBarEnabled(false);
    web.setHorizontalScrollBarEnabled(false);
    web.setOnTouchListener(lo);
    web.setClickable(false);
    
    final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT);
    web.setLayoutParams(lp);
    fl.addView(web);
    web.loadUrl("file:///android_res/raw/youtubeiframe.html");
    parentView = fl;
  }
  
  @Override
  public void release() 
  {
    // The base release runs first and then the WebView is torn down. web is null afterwards, so
    // the later javascript commands are skipped.
    super.release();
    if(web != null)
    {
      web.clearHistory();
      web.clearCache(true);
      // Loading a blank page stops the playing video; the view then leaves its frame and is destroyed.
      web.loadUrl("about:blank");
      if(web.getParent() != null) ((ViewGroup)web.getParent()).removeView(web);
      web.destroy();
      web = null;  
    }
  }
  
  @Override
  public void play() 
  {
    super.play();
    // If web is null, for example after release, only the base call runs.
    if(web != null) web.loadUrl("javascript:playVideo();");
  }
  
  @Override
  public void pause() 
  {
    super.pause();
    if(web != null) web.loadUrl("javascript:pauseVideo();");
  }
  
  @Override
  public void stop() 
  {
    super.stop();
    if(web != null) web.loadUrl("javascript:stopVideo();");
  }
  
  @Override
  public void resize() 
  {
    super.resize();
    if(web != null) web.loadUrl("javascript:fullsize();");
  }
  
  @Override
  public void seek(final int time)
  {
    super.seek(time);
    // For example, seek(45) loads javascript:seekToVideo(45,true);.
    if(web != null) web.loadUrl("javascript:seekToVideo(" + time + ",true);");
  }
  
  @Override
  public int getDuration()
  {
    // Returns 0 until the page has sent an info event.
    return currDuration;
  }
  
  /**
   * Methods that the page's JavaScript calls; each one only posts a message, so the listener calls
   * happen on the handler's thread.
   */
  private class jsInterface
  {
    @JavascriptInterface public void onPageReady() 
    {
      handler.sendEmptyMessage(HANDLER_PAGE_READY);
    }
    
    @JavascriptInterface public void onPlayerReady() 
    {
      handler.sendEmptyMessage(HANDLER_PLAYER_READY);
    }
    
    @JavascriptInterface public void onVideoLoaded() 
    {
      handler.sendEmptyMessage(HANDLER_VIDEO_LOADED);
    }
    
    @JavascriptInterface public void onVideoPlayed() 
    {
      handler.sendEmptyMessage(HANDLER_VIDEO_PLAYED);
    }
    
    @JavascriptInterface public void onVideoPaused() 
    {
      handler.sendEmptyMessage(HANDLER_VIDEO_PAUSED);
    }
    
    @JavascriptInterface public void onVideoEnded() 
    {
      handler.sendEmptyMessage(HANDLER_VIDEO_ENDED);
    }
    
    @JavascriptInterface public void onVideoBuffered() 
    {
      handler.sendEmptyMessage(HANDLER_VIDEO_BUFFERED);
    }
    
    /**
     * Receives a progress snapshot: duration, current time, buffered percentage, and the current
     * and available qualities. currDuration is updated here directly, before the handler runs.
     */
    @JavascriptInterface
    public void playerInfo(int duration, int current, final float percentage_buffered, 
                            String quality, String[] arrquality) 
    {
      currDuration = duration;
      // Percent of the video played, e.g. 30 of 120 seconds gives 25. When duration is 0 this
      // gives NaN or infinity, so the handler skips the duration and percentage callbacks then.
      final float percentage_played = ((float)current / (float)duration) * 100;
      mInfoVideo = new infoVideo()
          .setCurrent(current)
          .setDuration(duration)
          .setPercentageBuffer(percentage_buffered)
          .setPercentagePlayed(percentage_played)
          .setQuality(quality)
          .setQualityAvailable(arrquality);
      handler.sendEmptyMessage(HANDLER_VIDEO_INFO);
    }
  }
  
  /**
   * Holds one progress snapshot; its setters return this so playerInfo can build it in a single
   * chain.
   */
  private class infoVideo
  {
    int       duration = 0;
    int       current = 0;
    float     percentage_buffered = 0f;
    float     percentage_played = 0f;
    String    quality;
    String[]  arrquality;
    
    public infoVideo setDuration(final int duration)               { this.duration = duration; return this; } 
    public infoVideo setCurrent(final int current)                 { this.current = current; return this; } 
    public infoVideo setPercentageBuffer(final float percent)      { percentage_buffered = percent; return this; } 
    public infoVideo setPercentagePlayed(final float percent)      { percentage_played = percent; return this; } 
    public infoVideo setQuality(final String quality)              { this.quality = quality; return this; } 
    public infoVideo setQualityAvailable(final String[] quality)   { arrquality = quality; return this; } 
    
    public int getDuration()          { return duration; } 
    public int getCurrent()           { return current; } 
    public float getPercentageBuffer()   { return percentage_buffered; } 
    public float getPercentagePlayed()   { return percentage_played; }
    public String getQuality()        { return quality; }
    public String[] getQualityAvailable() { return arrquality; }

  }
  
  /**
   * Built with the default constructor, so messages run on the looper of the thread that
   * constructed this player.
   */
  Handler handler = new Handler()
  {@Override public void handleMessage(Message msg) 
  {
  	switch(msg.what)
  	{
      // Page-ready is the point at which the video id can be passed into the page.
      case HANDLER_PAGE_READY:   loadVideo();                               break;
      // autoplay is the inherited flag that ContentPlayer sets from its params.
      case HANDLER_PLAYER_READY: if(autoplay) play();                       break;
      case HANDLER_VIDEO_LOADED: 
        if(mOnVideoLoadedListener != null) mOnVideoLoadedListener.OnVideoLoaded(); break;
      case HANDLER_VIDEO_PLAYED: 
        if(mOnVideoPlayedListener != null) mOnVideoPlayedListener.OnVideoPlayed(); break;
      // Pause events arrive here but are not forwarded to any listener.
      case HANDLER_VIDEO_PAUSED:
        break;
  	  case HANDLER_VIDEO_ENDED:  
  	    if(mOnVideoEndedListener != null) mOnVideoEndedListener.OnVideoEnded(); break;
  	  case HANDLER_VIDEO_BUFFERED: 
    		if(mOnVideoBufferedListener != null) 
    		  mOnVideoBufferedListener.OnVideoBuffered(); 
    		break;
  	  case HANDLER_VIDEO_INFO:
  	    if(mOnVideoDurationListener != null)
  	    { 
  	      if(mInfoVideo.getDuration() != 0)
  	        mOnVideoDurationListener.OnGetVideoDuration(mInfoVideo.getCurrent(), mInfoVideo.getDuration());
  	      
  	      // Percentages are reported only after some buffering has been seen, and once the
  	      // duration is known, since the played percentage is NaN before that.
  	      if(mInfoVideo.getPercentageBuffer() != 0.0f && mInfoVideo.getDuration() != 0)
  	        mOnVideoDurationListener.OnGetPercentage(mInfoVideo.getPercentagePlayed(), mInfoVideo.getPercentageBuffer());
  	      
  	      // Quality is forwarded on every info event, even while the duration is still 0.
  	      mOnVideoDurationListener.OnGetVideoQuality(mInfoVideo.getQuality(), mInfoVideo.getQualityAvailable());
  	    }
  	    break;
  	}
  }};
    
  /**
   * Passes the id to the page's loadVideo function. For example, an id of ab'c is sent as
   * loadVideo('ab\'c'), and a null id is sent as the text 'null'.
   */
  private void loadVideo() 
  {
    // Escape the id so it stays inside the JavaScript string literal
    final String safeId = (videoId == null) ? "null" : videoId.replace("\\", "\\\\").replace("'", "\\'");
    if(web != null) web.loadUrl("javascript:loadVideo('" + safeId + "');");
  }
}
