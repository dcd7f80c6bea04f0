/*
 * Gives every player one surface: a video id or URL, an autoplay flag and five listener slots. Its
 * playback methods do nothing and getDuration returns 0, so a subclass overrides what its backend
 * supports and calls the listeners from its own events. Callers can then drive any player through
 * this type. Each slot holds one listener, and a later setter call replaces the earlier one.
 */
package io.pid.android.Pidio.app.ManagePlayer;

import android.widget.FrameLayout;

/**
 * Common state and listeners of a player; subclasses drive the real playback and call the
 * listeners.
 */
public class BasePlayer
{
  /**
   * Stored only by setVideoUrl; setVideoId stores nothing here, so a subclass that works from ids
   * keeps the id itself.
   */
  protected String                    url;
  /**
   * false until setAutoplay is called.
   */
  protected boolean                   autoplay = false;

  /**
   * Each listener field is null until its setter is called, so a subclass must check it before
   * calling it.
   */
  protected OnVideoLoadedListener     mOnVideoLoadedListener;
  protected OnVideoEndedListener      mOnVideoEndedListener;
  protected OnVideoPlayedListener     mOnVideoPlayedListener;
  protected OnVideoBufferedListener   mOnVideoBufferedListener;
  protected OnVideoDurationListener   mOnVideoDurationListener;

  public void setVideoId(final String videoId) {}
  public void setVideoUrl(final String url) { this.url = url; }
  public void setAutoplay(final boolean autoplay) { this.autoplay = autoplay; }
  public void getView(FrameLayout fl) {}
  public void stop() {}
  public void play() {}
  public void pause() {}
  public void resize() {}
  public void release() {}
  public void seek(final int time) {}
  /**
   * 0 unless a subclass overrides it.
   */
  public int getDuration() { return 0; }

  public void setOnVideoLoadedListener(OnVideoLoadedListener l)     { mOnVideoLoadedListener = l; }
  public void setOnVideoEndedListener(OnVideoEndedListener l)       { mOnVideoEndedListener = l; }
  public void setOnVideoPlayedListener(OnVideoPlayedListener l)     { mOnVideoPlayedListener = l; }
  public void setOnVideoBufferedListener(OnVideoBufferedListener l) { mOnVideoBufferedListener = l; }
  public void setOnVideoDurationListener(OnVideoDurationListener l) { mOnVideoDurationListener = l; }

  public interface OnVideoLoadedListener   { void OnVideoLoaded(); }
  public interface OnVideoEndedListener    { void OnVideoEnded(); }
  public interface OnVideoPlayedListener   { void OnVideoPlayed(); }
  public interface OnVideoBufferedListener { void OnVideoBuffered(); }
  /**
   * One listener receives three kinds of report: position and length, played and buffered shares,
   * and the current quality with those available.
   */
  public interface OnVideoDurationListener
  {
    void OnGetVideoDuration(int current, int duration);
    void OnGetPercentage(float played, float buffered);
    void OnGetVideoQuality(String current, String[] available);
  }
}
