/*
 * Shows one video at a time inside this fragment's layout. It builds a YouTube or Facebook player
 * from a params object, and covers the player surface with a thumbnail and a progress spinner
 * until the player reports that the video has loaded. Callers fill a params and pass it to setup,
 * which rebuilds the player through initPlayer only when the url or video id differs from the
 * previous one. After that they drive the player with play, pause, seek and release. setup wraps
 * every player callback so the fragment can update its own thumbnail and spinner before it
 * forwards the event to the caller's listeners. onCreateView must have run before setup, because
 * initPlayer uses the views it finds.
 */
package io.pid.android.Pidio.app.ManagePlayer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import io.pid.android.Pidio.R;

public class ContentPlayer extends Fragment
{
  /**
   * Values for params.setSource: initPlayer builds a YoutubePlayer for 1 and a FacebookPlayer for
   * 2.
   */
  public static final int SOURCE_YOUTUBE  = 1;
  public static final int SOURCE_FACEBOOK = 2;
  
  /**
   * Only the loaded callback sets this to true, and initPlayer clears it; play reads it to decide
   * whether the spinner is still needed.
   */
  private boolean       isReady = false;
  private BasePlayer    player  = null;
  private View          fragment;
  /**
   * The ids passed to the last setup call. They start empty, so the first non-empty url or id
   * counts as a change.
   */
  private String        currVideoId = "";
  private String        currUrl = "";
  private ImageView     thumbnail;
  private ProgressBar   progress;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // The view is inflated only once, so later calls return the same view and keep the existing
    // thumbnail and spinner references.
    if(fragment == null)
    {
      fragment = inflater.inflate(R.layout.main_player, container, false);
      thumbnail = (ImageView)fragment.findViewById(R.id.thumb);
      progress  = (ProgressBar)fragment.findViewById(R.id.progressBar);
    }
    return fragment;
  }
  
  /**
   * Releases any current player and builds a new one for param. It shows the thumbnail and
   * spinner, loads the thumbnail image, creates the player by source and passes it the id, url and
   * autoplay. It then attaches the player to the surface frame. isReady is cleared first so that
   * play shows the spinner until the new video loads.
   */
  private void initPlayer(final params param)
  {
    isReady = false;
    release();
    thumbnail.setVisibility(View.VISIBLE);
    progress.setVisibility(View.VISIBLE);
    if(param.isShowImage() == false)
      thumbnail.setVisibility(View.GONE);
    
    // Glide shows the placeholder while the thumbnail url loads and the error image if the load
    // fails.
    if(param.getImage() == null && param.getDrawable() == null)
    {
      Glide.
        with(thumbnail.getContext()).
        load(param.getThumbnail()).
        error(R.drawable.localdefault).
        placeholder(R.drawable.localdefault).
        fitCenter().
        into(thumbnail);
    } else {
      Drawable fallback = param.getDrawable();
      // An ImageView's current drawable takes precedence over the plain Drawable; if that
      // ImageView holds no drawable, fallback becomes null.
      if(param.getImage() != null) fallback = param.getImage().getDrawable();
      
      Glide.
        with(thumbnail.getContext()).
        load(param.getThumbnail()).
        error(fallback).
        placeholder(fallback).
        fitCenter().
        into(thumbnail);
    }
    
    switch(param.getSource())
    {
      case SOURCE_YOUTUBE:  player = new YoutubePlayer();  break;
      case SOURCE_FACEBOOK: player = new FacebookPlayer(); break;
    }
    
    player.setVideoId(param.getVideoid());
    player.setVideoUrl(param.getUrl());
    player.setAutoplay(param.getAutoPlay());
    
    // The spinner stays only when autoplay will start the video; otherwise it is hidden until play
    // shows it again.
    if(param.getAutoPlay() == false)
      progress.setVisibility(View.GONE);
    else
      progress.setVisibility(View.VISIBLE);
    
    player.getView((FrameLayout)fragment.findViewById(R.id.surface));
  }
  
  /**
   * Applies param and returns this so calls can be chained. Nothing happens when the url or video
   * id is null. Listeners are wrapped again on every call, and the ids are stored last.
   */
  public ContentPlayer setup(final params param)
  {
    if(param.getUrl() != null && param.getVideoid() != null)
    {
      final params.OnVideoStatusListener status_listener = param.getOnVideoStatusListener();
      final params.OnVideoDurationListener duration_listener = param.getOnVideoDurationListener();
      
      // Empty values never count as changes. With currUrl "a" and currVideoId "x", url "a" with id
      // "y" rebuilds the player, but url "a" with id "" or "x" keeps it.
      if((param.getUrl().matches("") == false && param.getUrl().equals(currUrl) == false)
        || (param.getVideoid().matches("") == false && param.getVideoid().equals(currVideoId) == false))
      {
        initPlayer(param);
      }
      else
      {
        // When the same video is set again after release there is no player left, so one is built
        // here.
        if(player == null)
          initPlayer(param);
        
        if(param.getAutoPlay() == false)
        {
          thumbnail.setVisibility(View.VISIBLE);
          player.stop();
        } else {
          // With autoplay on, the existing player is left running and the caller only receives a
          // played event.
          if(status_listener != null) status_listener.OnVideoPlayed();
        }
      }
      
      // These wrappers are attached after any rebuild, so the current player's events pass through
      // them. Each wrapper updates the thumbnail or spinner first and then forwards the event to
      // the caller's listener if one was set.
      player.setOnVideoLoadedListener(new BasePlayer.OnVideoLoadedListener()
      {@Override public void OnVideoLoaded()
      {
        // Marking the player ready stops play from showing the spinner again.
        isReady = true;
        thumbnail.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if(status_listener != null) status_listener.OnVideoLoaded();
      }});
      
      player.setOnVideoEndedListener(new BasePlayer.OnVideoEndedListener()
      {@Override public void OnVideoEnded()
      {
        // Showing the thumbnail again covers the finished player.
        thumbnail.setVisibility(View.VISIBLE);
        if(status_listener != null) status_listener.OnVideoEnded();
      }});
      
      player.setOnVideoPlayedListener(new BasePlayer.OnVideoPlayedListener()
      {@Override public void OnVideoPlayed()
      {
  			if(status_listener != null) status_listener.OnVideoPlayed();
      }});

      player.setOnVideoBufferedListener(new BasePlayer.OnVideoBufferedListener()
      {@Override public void OnVideoBuffered()
      {
        progress.setVisibility(View.VISIBLE);
        if(status_listener != null) status_listener.OnVideoBuffered();
      }});
      
      // Duration, percentage and quality events are forwarded unchanged, and dropped when no
      // duration listener was given.
      player.setOnVideoDurationListener(new BasePlayer.OnVideoDurationListener() 
      {@Override public void OnGetVideoDuration(int current, int duration) 
      {
        if(duration_listener != null) duration_listener.OnGetVideoDuration(current, duration);
      } @Override public void OnGetPercentage(float played, float buffered) 
      {
        if(duration_listener != null) duration_listener.OnGetPercentage(played, buffered);
      } @Override public void OnGetVideoQuality(String current, String[] available)
      {
        if(duration_listener != null) duration_listener.OnGetVideoQuality(current, available);
      }});

      // The ids are stored only after the checks above, so the comparison always sees the previous
      // video.
      currVideoId = param.getVideoid();
      currUrl = param.getUrl();
    }
    return this;
  }
  
  public void play() 
  {
    if(player != null)
    {
      player.play();
      // The spinner shows until the loaded callback sets isReady.
      if(isReady == false)
        progress.setVisibility(View.VISIBLE);
    }
  }
  
  public void pause() 
  {
    if(player != null)
    {
      player.pause();
      progress.setVisibility(View.GONE);
    }
    
  }
  
  public void resize() 
  {
    player.resize();
  }
  
  /**
   * Clears the reference, so play, pause and seek do nothing and getDuration returns 0 until setup
   * builds a new player. A second call has no further effect.
   */
  public void release() 
  {
    if(player != null)
    {
      player.release();
      player = null;
    }
  }
  
  public void seek(final int time)
  {
    if(player != null)
    {
      player.seek(time);
    }
  }
  
  public int getDuration()
  {
    return (player == null)? 0: player.getDuration();
  }
  
  /*
   * Objeto params utilizado para los parametros y los Listener
  */
  public static final class params
  {    
    /**
     * ContentPlayer forwards the loaded, played, ended and buffered events to these methods.
     */
    public interface OnVideoStatusListener 
    {
      void OnVideoLoaded();
      void OnVideoPlayed();
      void OnVideoPaused();
      void OnVideoEnded();
      void OnVideoBuffered();
    }
    
    /**
     * Receives time, percentage and quality updates passed through unchanged from the player.
     */
    public interface OnVideoDurationListener
    {
      void OnGetVideoDuration(int seconds_played, int seconds_total);
      void OnGetPercentage(float percent_played, float percent_buffered);
      void OnGetVideoQuality(String quality_current, String[] quality_available);
    }
    
    private String        thumbnail = null;   //  Esta Url la puede setear el usuario para el Thumbnail, por defecto usara drawable
    private ImageView     image     = null;   //  Imageview cuyo drawable se usa si no carga la Url Thumbnail
    private Drawable      drawable  = null;   //  Si no se especifica el image se usa el drawable y sino se especifica uno, se usa el localdefault
    /**
     * An empty url and id count as no change in setup, so a params with neither set never rebuilds
     * an existing player.
     */
    private int           source    = SOURCE_YOUTUBE;
    private String        url       = "";
    private String        videoid   = "";
    private Boolean       autoplay  = false;
    
    private OnVideoStatusListener     status;
    private OnVideoDurationListener   duration;
    
    /**
     * When false, the thumbnail is hidden at start, but the ended callback still shows it again.
     */
    private boolean                   showimage = true;
    
    public void setThumbnail(final String url)                      { thumbnail = url;  }
    public void setSource(final int iSource)                        { source = iSource; }
    public void setUrl(final String link)                           { url = link;       }
    public void setVideoid(final String VideoID)                    { videoid = VideoID;  }
    public void setImage(final ImageView img)                       { image = img;      }
    public void setDrawable(final Drawable dw)                      { drawable = dw;    }
    public void setAutoplay(final boolean play)                     { autoplay = play;  }
    public void setOnVideoStatusListener(OnVideoStatusListener l)   { status = l;       }
    public void setOnVideoDurationListener(OnVideoDurationListener l) { duration = l;    }
    public void showImage(final boolean value)                      { showimage = value;}
    
    public String getThumbnail()                          { return thumbnail;   }
    public int getSource()                                { return source;      }
    public String getUrl()                                { return url;         }
    public String getVideoid()                            { return videoid;     }
    public ImageView getImage()                           { return image;       }
    public Drawable getDrawable()                         { return drawable;    }
    public boolean getAutoPlay()                          { return autoplay;    }
    public OnVideoStatusListener getOnVideoStatusListener() { return status;     }
    public OnVideoDurationListener getOnVideoDurationListener() { return duration; }
    public boolean isShowImage()                          { return showimage; }
    
  }
  
}
