/*
 * Hosts the app's five-tab shell with a draggable floating video player laid over it. onCreate
 * builds FragmentTabHost tabs whose tags (home, play, trending, activity, profile) are also the
 * fragment tags used to look up each tab's BaseContainerFragment for back navigation, page resets,
 * logout and forwarded activity results. The shared PidioApp.contentPlayer is created here if
 * absent and attached as a fragment. FloatingPlayer moves its view into the overlay, and onDestroy
 * releases it; the static PlayList holds the queue that playOnFloatingPlayer(ImageView) reads.
 * onResume sends users with no Parse user to Login and consumes the one-shot branch_action, while
 * onActivityResult routes login and player results.
 */
package io.pid.android.Pidio.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.ManagePlayer.ContentPlayer;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.animated.AnimateList;
import io.pid.android.Pidio.app.animated.PidioAnimate;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.YoutubeRelated;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.custome.FrameFloatingVideo;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnPidioStatusListener;

import java.util.ArrayList;

public class Main extends BaseActivity
{
    /**
     * Content-provider helper; in this class it is used only by logOut.
     */
    private Pidio cpPidio = new Pidio();
    private FragmentTabHost mTabHost;
    /**
     * Static, so the queue outlives any single Main instance; playOnFloatingPlayer(ImageView)
     * plays whichever item the cursor points at.
     */
    public static PlayList PlayList = new PlayList();
    /**
     * Ordered queue of CacheActivity items with a cursor. The next and previous index helpers only
     * compute a neighbour and never move the cursor, so a caller must pass their result to
     * setPlayIndex.
     */
    public static class PlayList
    {
        private ArrayList<CacheActivity> playlist = new ArrayList<>();
        private int playposition = 0;
        /**
         * Rebuilds the queue from vals and keeps only items with a video and a non-empty video id;
         * start is a position in vals, not in the filtered list. Example: vals [A, B without
         * video, C, D] with start 2 gives queue [A, C, D] with cursor 1 (C). With start 1 the
         * cursor lands on A, the last kept item at or before B. A start of 0 or past the end
         * leaves the cursor at 0.
         */
        public PlayList setPlayList(ArrayList<CacheActivity> vals,int start)
        {
            playposition =0;
            playlist.clear();
            int i =playposition;
            for(CacheActivity val:vals)
            {
                if(val!=null)
                   if(val.getVideo()!=null)
                       if(!val.getVideo().getVideoId().matches(""))
                          playlist.add(val);
                // i advances once per input entry, skipped ones included, and stops once start is
                // matched and zeroed; the cursor becomes the index of the last item added so far.
                if(start>0)
                {if(i==start){start=0;playposition = playlist.size()-1;}i++;}
            }
            return this;
        }
        public void add(CacheActivity item)
        {
            playlist.add(item);
        }
        public ArrayList<CacheActivity> getPlayList()
        {
            return playlist;
        }
        /**
         * Reads the cursor position directly, with no empty check; ArrayList.get throws
         * IndexOutOfBoundsException on an empty queue.
         */
        public CacheActivity getItem()
        {
            return playlist.get(getPlayCurrentIndex());
        }
        public CacheActivity getItem(int position)
        {
            // Returns null only for an empty queue; a non-empty queue with an out-of-range
            // position still throws from ArrayList.get.
            return size() == 0?null:playlist.get(position);
        }
        public int size(){return playlist.size();}
        public void setPlayIndex(int index)
        {
             playposition = index;
        }
        public int getPlayCurrentIndex()
        {
            return playposition;
        }
        public int getPlayNextIndex()
        {
            // Clamps at the last item: with size 3 and cursor 2 the result is 2, so "next" at the
            // end repeats the current item.
            return playposition==playlist.size()-1?playposition:playposition+1;
        }
        public int getPlayPrevIndex()
        {
            // Clamps at the first item, so "previous" at index 0 returns 0.
            return playposition==0?0:playposition-1;
        }

    }

    /**
     * One-shot deep-link action from the launching intent; onResume acts on it once and then
     * clears it to 0.
     */
    private int branch_action= 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);



        // The player lives on PidioApp so that initilizeFloatingPlayer, FloatingPlayer and
        // onDestroy share one instance; it must exist before initilizeFloatingPlayer runs below.
        if(PidioApp.contentPlayer == null)
        {
            PidioApp.contentPlayer = new ContentPlayer();
        }

        branch_action = getIntent().getIntExtra("branch_action",0);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
        // FragmentTabHost uses each tab's tag as its fragment tag, which is why the same strings
        // are passed to findFragmentByTag throughout this class. Home starts tinted white as the
        // selected tab.
        mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator(getTabIndicator(getBaseContext(), R.drawable.ic_home_white_24dp, true)), HomeContainerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("play").setIndicator(getTabIndicator(getBaseContext(), R.drawable.ic_play_white_24dp, false)), PlayContainerFragment.class, null);
        // The trending tab passes bigicon true, so its icon is drawn at 36dp with 6dp margins.
        mTabHost.addTab(mTabHost.newTabSpec("trending").setIndicator(getTabIndicator(getBaseContext(), R.drawable.ic_search_white_24dp, false,true)), DiscoverContainerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("activity").setIndicator(getTabIndicator(getBaseContext(), R.drawable.ic_notifications_white_24dp, false)), ActivitiesContainerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("profile").setIndicator(getTabIndicator(getBaseContext(), R.drawable.ic_person_white_24dp, false)),ProfileContainerFragment.class, null);
         // event listener for tabhost
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Every icon is first tinted grey (0xFF9E9E9E) and every background reset to
                // colorPrimary. Only the current tab gets white, so any earlier red trending
                // background is cleared.
                for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
                    int color = 0xFF9E9E9E;
                    if(i == mTabHost.getCurrentTab())
                        color = Color.WHITE;
                    ((ImageView) mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.imageView)) .setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    mTabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.background).setBackgroundColor(ContextCompat.getColor(getBaseContext(),R.color.colorPrimary));
                }
                // matches() tests the whole string as a regex; for this literal it behaves like
                // equals.
                if(tabId.matches("trending"))
                 mTabHost.getCurrentTabView().findViewById(R.id.background).setBackgroundColor(Color.RED);
                // selected

                PidioAnimate.with(AnimateList.BounceInTab).duration(500).playOn(mTabHost.getCurrentTabView().findViewById(R.id.imageView));
            }
        });
        // Custom click listeners take over tab clicks, so switching tabs is done here explicitly
        // via setCurrentTab. Each tab view stores its index as its tag.
        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            mTabHost.getTabWidget().getChildTabViewAt(i).setTag(i);
            mTabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (int) v.getTag();
                    if(id == mTabHost.getCurrentTab())
                    {
                        // A tap on the tab that is already selected asks its container to focus
                        // its page instead of switching.
                        BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
                        fg.setPageFocus();
                    }else {
                        mTabHost.setCurrentTab((int) v.getTag());
                        // The reset is posted so it runs after the tab switch has been processed;
                        // the new tab's container fragment may not be findable by tag until then.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
                                fg.setPageReset();
                            }
                        });
                    }
                }
            });
        }

        // first initilize onlly once
        initilizeFloatingPlayer();

        // change theme of status bar
        LibFunction.setStatusTransparent(this,false);
        // Unregistered in onDestroy; each connectivity broadcast reaches the current tab through
        // broadcastReceiver.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // get permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // All three permissions are requested together with request code 0 whenever any one is
            // missing; the result arrives in onRequestPermissionsResult under case 0.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},0);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                for (int result : grantResults) {
                }
            }
            break;
            default:
                break;
        }
    }


    @Override
    public void logOut()
    {

        // The dialog is dismissed in the callback whatever the outcome, so it never outlives the
        // logout call.
        final ProgressDialog prog =  ProgressDialog.show(this,"",getResources().getString(R.string.dg_please_wait),false);
        cpPidio.logoutPidio(new OnPidioStatusListener(){
            @Override
            public void onSuccess(ParseException err) {
                prog.dismiss();
                boolean LogoutSuccess = false;
                // An invalid session token also counts as logged out, since the server-side
                // session is gone either way.
                if (err == null) {
                    LogoutSuccess = true;
                } else if (err.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    LogoutSuccess = true;
                }
                if (LogoutSuccess) {
                    // Order matters: every tab container is flagged for reset, home is selected,
                    // the floating player is released and hidden, and only then is Login opened.
                    exitAllChild();
                    mTabHost.setCurrentTabByTag("home");
                    resetFloatingPlayer();
                    openLoginScreen();
                }
            }
        });

    }
    private void exitAllChild(){
        // findFragmentByTag returns null for any tab that was never opened, because
        // FragmentTabHost creates a tab's fragment only when it is first shown; those tabs are
        // skipped.
        BaseContainerFragment taghome = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("home");
        if(taghome!= null) taghome.setRequestReset();

        BaseContainerFragment tagplay = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("play");
        if(tagplay!= null) tagplay.setRequestReset();

        BaseContainerFragment tagtrending = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("trending");
        if(tagtrending!= null) tagtrending.setRequestReset();

        BaseContainerFragment tagactivity = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("activity");
        if(tagactivity!= null) tagactivity.setRequestReset();

        BaseContainerFragment tagprofile = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("profile");
        if(tagprofile!= null) tagprofile.setRequestReset();
    }
    @Override
    public void onBackPressed()
    {
        boolean isPopFragment = false;
        String currentTabTag = mTabHost.getCurrentTabTag();
        // Back first pops the current tab's own fragment stack; the cast assumes the current tab's
        // container exists, which holds because it is the tab on display.
        if (currentTabTag.equals("home"))
        {
            isPopFragment = ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag("home")).popFragment();
        }
        else if (currentTabTag.equals("play"))
        {
            isPopFragment = ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag("play")).popFragment();
        }
        else if (currentTabTag.equals("trending"))
        {
            isPopFragment = ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag("trending")).popFragment();
        }
        else if (currentTabTag.equals("activity"))
        {
            isPopFragment = ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag("activity")).popFragment();
        }
        else if (currentTabTag.equals("profile"))
        {
            isPopFragment = ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag("profile")).popFragment();
        }
        // Only when the current tab has nothing left to pop does back close the activity.
        if (!isPopFragment) {
            finish();
        }

    }
    @Override
    public void onResume()
    {
        super.onResume();

        // With no logged-in user this runs on every resume, so returning from a cancelled login is
        // handled in onActivityResult, which finishes Main.
        if(ParseUser.getCurrentUser()==null)
            openLoginScreen();
        else {
            if(ParseUser.getCurrentUser()!=null){
                // Links the device's Parse installation to the current user and saves it in the
                // background.
                ParseInstallation  Instalation = ParseInstallation.getCurrentInstallation();
                Instalation.put("user",ParseUser.getCurrentUser());
                Instalation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
                Instalation.saveInBackground();
            }
            // Dispatches the deep-link action after the login check, so it runs only for a
            // logged-in user.
            switch (branch_action)
            {
                case branch.RUN_PLAYER:
                   Intent intent = new Intent(this, ManagePlayer.class);
                    startActivityForResult(intent, LibSetting.INTENT_REQUEST_PLAYER);
                    break;
                case branch.RUN_PROFILE:
                    // Posted on the tab host so it runs once the tabs exist (after the first layout).
                    mTabHost.post(new Runnable() {
                        @Override
                        public void run() {
                            BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
                            if (fg != null) fg.replaceFragment(Profile.instance(branch.user,null), true);
                        }
                    });

                    break;
            }
            // Cleared unconditionally so later resumes, such as returning from the player, do not
            // repeat the action.
            branch_action = 0;

        }
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
       // Released and nulled here, so the next Main instance's onCreate builds a fresh player.
       PidioApp.contentPlayer.release();
       PidioApp.contentPlayer = null;
       unregisterReceiver(broadcastReceiver);
    }
    public void openLoginScreen()
    {
         Intent  intent = new Intent(getBaseContext(), Login.class);
         // SINGLE_TOP keeps a second launch from stacking another Login when one is already on
         // top.
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivityForResult(intent, LibSetting.INTENT_REQUEST_LOGIN);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == LibSetting.INTENT_REQUEST_LOGIN)
      {
          // Cancelling login closes the whole app screen; a successful login posts a reset of the
          // current tab so it reloads for the new user.
          if(resultCode ==RESULT_CANCELED){finish();}else{
              new Handler().post(new Runnable() {
                  @Override
                  public void run() {
                      BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
                      if (fg != null) fg.setPageReset();
                  }
              });
              }
      }
      else if(requestCode == LibSetting.INTENT_REQUEST_PLAYER)
      {
          // RESULT_OK from the player carries an action extra deciding how playback continues
          // here; any other result pauses the shared player.
          if(resultCode == RESULT_OK){

              // REQUEST_RELATED also opens related videos in the current tab; REQUEST_FLOATING only
              // restarts the floating player. Both read the shared ManagePlayer.cache.
              int action = data.getIntExtra("action",0);
              switch (action){
                  case ManagePlayer.REQUEST_RELATED:
                      // Both actions first move playback into the floating player from
                      // ManagePlayer.cache; REQUEST_RELATED then also pushes the related-videos
                      // page.
                      playOnFloatingPlayer(ManagePlayer.cache.info,ManagePlayer.cache.thumbnail);
                      mTabHost.post(new Runnable() {
                          @Override
                          public void run() {
                              BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
                              if (fg != null) fg.replaceFragment(YoutubeRelated.instance(ManagePlayer.cache.info), true);
                          }
                      });
                      break;
                  case ManagePlayer.REQUEST_FLOATING:
                      playOnFloatingPlayer(ManagePlayer.cache.info,ManagePlayer.cache.thumbnail);
                      break;
              }
          }else{
              // Null-checked because the player is nulled in onDestroy.
              if(PidioApp.contentPlayer!=null)PidioApp.contentPlayer.pause();
          }
      }
      else
      {
        // Request codes other than login and player are forwarded to the current tab's fragment.
        BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (fg != null) fg.onActivityResult(requestCode,resultCode,data);
      }
    }
    private View getTabIndicator(Context context,int icon, boolean selected){
        return  getTabIndicator(context,icon,selected,false);
    }
    private View getTabIndicator(Context context,int icon, boolean selected,boolean bigicon) {
        // Same grey and white values as the tab-change listener, so initial and later tints match.
        int color = 0xFF9E9E9E;
        if(selected)
            color = Color.WHITE;
        View view = LayoutInflater.from(context).inflate(R.layout.tabcustome, null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        iv.setImageResource(icon);
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Only the big-icon variant touches the layout params; the cast assumes the ImageView sits
        // in a RelativeLayout in tabcustome.
        if(bigicon){
            RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams)iv.getLayoutParams();
            int margin = LibFunction.dpToPx(6);
            lp.setMargins(margin,margin,margin,margin);

            lp.width = LibFunction.dpToPx(36);
            lp.height = LibFunction.dpToPx(36);
            iv.setLayoutParams(lp);
        }
        return view;
    }

    /*
    * OverlayPlayerView is the main view of the embedded player
    * lpcontainer is the layoutparams of the player container
    * orgX,orgY are the first touch position after the user presses down
    * maxOrgX,maxOrgY are the resting position of the floating player
    * */

    private FrameLayout OverlayPlayerView;
    private ImageView floatingthumbnail;
    private FrameFloatingVideo OverlayPlayerViewCointainer;
    private RelativeLayout.LayoutParams lpcontainer;
    /**
     * maxOrgX and maxOrgY are recomputed by resizeFloatingPlayer; orgX and orgY are written both
     * by the drag listener's onPrepare and by ACTION_DOWN in the touch listener.
     */
    private int orgX, orgY,maxOrgX,maxOrgY;



    /**
     * On each connectivity change the current tab's container decides whether to show or hide its
     * connection error; with no container found nothing happens.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
             BaseContainerFragment fg = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
             if(fg!=null)fg.showhideConnectionError();
        }
    };

    private void FloatingPlayer(CacheActivity info,ImageView thumbnail)
    {
        ContentPlayer.params params = new ContentPlayer.params();
        params.setThumbnail(info.getVideo().getTumbnail_medium());
        // Source strings other than youtube or facebook leave the params' source unset.
        if(info.getVideo().getVideoSource().matches("youtube"))
        params.setSource(ContentPlayer.SOURCE_YOUTUBE);
        if(info.getVideo().getVideoSource().matches("facebook"))
        params.setSource(ContentPlayer.SOURCE_FACEBOOK);
        // The optional thumbnail view is handed to the player only when a caller supplies one.
        if(thumbnail!=null)
        params.setImage(thumbnail);
        params.setVideoid(info.getVideo().getVideoId());
        params.setAutoplay(true);
        params.setOnVideoStatusListener(new ContentPlayer.params.OnVideoStatusListener() {
            @Override
            public void OnVideoLoaded() {
            }

            @Override
            public void OnVideoEnded() {

            }

            @Override
            public void OnVideoPaused() {

            }

            @Override
            public void OnVideoPlayed() {
                 // Resizes the player once playback actually starts; the other status and duration
                 // callbacks are left empty.
                 PidioApp.contentPlayer.resize();
            }

            @Override
            public void OnVideoBuffered() {

            }
        });
        params.setOnVideoDurationListener(new ContentPlayer.params.OnVideoDurationListener() {
            @Override
            public void OnGetVideoDuration(int current, int duration) {}

            @Override
            public void OnGetPercentage(float played, float buffered) {

            }

            @Override
            public void OnGetVideoQuality(String quality, String[] available) {
            }
        });
        // Glide uses the caller's thumbnail context when there is one, else this activity, and
        // loads the medium thumbnail into the overlay's own image, which also serves as the shared
        // element for playOnFullPlayer.
        Glide.with(thumbnail != null ? thumbnail.getContext() : this).load(info.getVideo().getTumbnail_medium()).fitCenter().crossFade().into(floatingthumbnail);
        OverlayPlayerViewCointainer.setVisibility(View.VISIBLE);
        PidioApp.contentPlayer.setup(params);
        View view = PidioApp.contentPlayer.getView();
        // A view can have only one parent, so the player view is detached from wherever it sat
        // before; addView would otherwise throw IllegalStateException.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // Index 0 puts the player beneath the overlay's other children, such as the full-screen
        // button.
        OverlayPlayerView.addView(PidioApp.contentPlayer.getView(), 0);
    }

    @Override
    public boolean isFloatingVideoActive()
    {
       // Visibility is the only state recording whether floating playback is showing;
       // resetFloatingPlayer and playOnFullPlayer set it to GONE.
       return OverlayPlayerViewCointainer.getVisibility() ==View.VISIBLE;
    }

    @Override
    public void playOnFloatingPlayer(CacheActivity info,ImageView thumbnail)
    {
        FloatingPlayer(info,thumbnail);
        // The top margin is first set to vertical centre, so resizeFloatingPlayer offsets the view
        // by (centre minus resting top) and animates it down into its resting corner.
        lpcontainer.topMargin = (getScreenSize().y - lpcontainer.height)/2;
        resizeFloatingPlayer();
    }
    @Override
    public void playOnFloatingPlayer(ImageView thumbnail)
    {
        // Unlike the two-argument form, this keeps the current position and size; it plays the
        // PlayList item at the cursor.
        FloatingPlayer(PlayList.getItem(),thumbnail);
    }
    private Point getScreenSize()
    {
        // getSize reports current-orientation dimensions, so x is the width in portrait and the
        // longer side in landscape.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Activity handles configuration changes itself here, so the floating player is re-sized
        // and re-anchored for the new orientation.
        resizeFloatingPlayer();
    }
    private void resizeFloatingPlayer()
    {
        int ResizeWidth  =0;
        // In landscape the screen height, the shorter side, is used, keeping the player sized off
        // the short edge in both orientations.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
            ResizeWidth = getScreenSize().y ;
        else
            ResizeWidth =  getScreenSize().x;
        // Integer arithmetic, left to right. For a 1080 px basis and a width_player_seper of 4,
        // width = 2160/4 = 540 and height = 1080*9/16 = 607, *2 = 1214, /4 = 303, a 16:9 box.
        int wVideo = ResizeWidth * 2 / getResources().getInteger(R.integer.width_player_seper);
        int hVideo = ResizeWidth * 9 / 16 * 2 / getResources().getInteger(R.integer.width_player_seper);

        final int offsetRight = LibFunction.dpToPx(8);
        final int offsetBottom = LibFunction.dpToPx(56);
        // Resting spot is the bottom-right corner, 8dp from the right edge and 56dp above the
        // bottom, leaving room for the tab bar.
        maxOrgX  = getScreenSize().x - wVideo - offsetRight;
        maxOrgY = getScreenSize().y - hVideo - offsetBottom;

        lpcontainer.width = wVideo;
        lpcontainer.height = hVideo;

        lpcontainer.leftMargin = maxOrgX;
        // The translation equals old top minus new top, so the view first appears where it was and
        // then animates over 1000 ms to its new resting top.
        OverlayPlayerViewCointainer.setTranslationY(lpcontainer.topMargin - maxOrgY);
        lpcontainer.topMargin = maxOrgY;
        OverlayPlayerViewCointainer.animate().setDuration(1000).translationY(0);
    }
    private void resetFloatingPlayer()
    {
        // Re-anchors the container to its resting size and corner before hiding it, so the next
        // show starts from a known layout.
        resizeFloatingPlayer();
        PidioApp.contentPlayer.release();
        View v = PidioApp.contentPlayer.getView();
        if(v.getParent()!=null) ((ViewGroup) v.getParent()).removeView(v);
        OverlayPlayerViewCointainer.setVisibility(View.GONE);
    }



    private void playOnFullPlayer(){
        // open the full player with a shared element transition


        Intent intent = new Intent(getBaseContext(), ManagePlayer.class);
        // The transition name must match the one the player screen uses for its shared element;
        // the result returns under INTENT_REQUEST_PLAYER.
        ViewCompat.setTransitionName(floatingthumbnail, "imgTrans");
        Pair<View, String> pair1 = Pair.create(floatingthumbnail, ViewCompat.getTransitionName(floatingthumbnail));
        ActivityCompat.startActivityForResult(Main.this, intent, LibSetting.INTENT_REQUEST_PLAYER, ActivityOptionsCompat.makeSceneTransitionAnimation(Main.this, pair1).toBundle());

        // The overlay is hidden while the full player is open; onActivityResult brings it back
        // with REQUEST_RELATED or REQUEST_FLOATING.
        OverlayPlayerViewCointainer.setVisibility(View.GONE);

    }

    private void initilizeFloatingPlayer()
    {
        // The player is added as a fragment tagged player only if it is not already attached.
        if(!PidioApp.contentPlayer.isAdded())
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(PidioApp.contentPlayer, "player");
            transaction.commit();
        }



        OverlayPlayerView =  (FrameLayout)  findViewById(R.id.videocontentoverlay);

        // The overlay fills its parent, the FrameFloatingVideo container, whose own layout params
        // set the floating box's size and position.
        OverlayPlayerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        OverlayPlayerView.setVisibility(View.VISIBLE);

        OverlayPlayerView.findViewById(R.id.btnFullScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOnFullPlayer();
            }
        });

        // The overlay's parent is cast to FrameFloatingVideo, so the layout must nest
        // videocontentoverlay directly inside that view.
        OverlayPlayerViewCointainer = (FrameFloatingVideo) OverlayPlayerView.getParent();
        OverlayPlayerViewCointainer.setVisibility(View.GONE);
        OverlayPlayerViewCointainer.setOnDragListener(new FrameFloatingVideo.OnDragListener() {

            @Override
            public void onPrepare(int x, int y) {
                orgX = x;
                orgY = y;
            }

            @Override
            public void onDragToLeft(int left) {
                // Horizontal drags only apply while left of the resting spot, so the player can be
                // pulled left but never past its corner to the right.
                if (left < maxOrgX) {
                    lpcontainer.leftMargin = left;
                    OverlayPlayerViewCointainer.setLayoutParams(lpcontainer);
                    // Opacity fades with distance from the left edge: with maxOrgX 500 and left
                    // 250, alpha is 0.5.
                    float ratio = (float) left / maxOrgX;
                    OverlayPlayerViewCointainer.setAlpha(LibFunction.clamp(ratio, 0.0f, 1.0f));
                }
            }

            @Override
            public void onDragToLeftFinish() {
                // Released before reaching two thirds of the way back (left margin under 333 for
                // maxOrgX 500), the player slides to the left edge and fades out over 100 ms;
                // otherwise it snaps back to its corner at full opacity.
                if (lpcontainer.leftMargin < maxOrgX * 2 / 3 ) {
                    // translationX of minus leftMargin puts the view's left edge at x 0 by the end
                    // of the animation.
                    OverlayPlayerViewCointainer.animate()
                            .setDuration(100)
                            .translationX(-lpcontainer.leftMargin)
                            .alpha(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    OverlayPlayerViewCointainer.setTranslationX(0);
                                    OverlayPlayerViewCointainer.setAlpha(1.0f);
                                    // Later animate() calls on this view must not reset the player again.
                                    OverlayPlayerViewCointainer.animate().setListener(null);
                                    resetFloatingPlayer();
                                }
                            });
                }
                else
                {
                    lpcontainer.leftMargin = maxOrgX;
                    OverlayPlayerViewCointainer.setAlpha(1.0f);
                    OverlayPlayerViewCointainer.setLayoutParams(lpcontainer);
                }

            }
        });
        // Always returns true, so the container consumes every touch and views beneath the
        // floating player get none.
        OverlayPlayerViewCointainer.setOnTouchListener(new View.OnTouchListener() {
            public int offsetX,offsetY;
            // Upper bound of vertical drags, 81dp from the top; reaching it is the gesture that
            // opens the full player on release.
            public int offsetTop = LibFunction.dpToPx(81);
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                    {
                        // getX and getY are local to the view, so rawY - orgY in ACTION_MOVE gives
                        // the screen position the view's top should move to.
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        // A new touch starts undragged, so a plain tap does not reuse the last drag.
                        offsetY = 0;
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;

                        // The offset is clamped to the range offsetTop to maxOrgY; the maxOrgY
                        // check runs second, so it wins if the two bounds cross.
                        if (offsetY < offsetTop) offsetY = offsetTop;
                        if (offsetY > maxOrgY)
                            offsetY = maxOrgY;

                        // Vertical moves apply only while the player rests at its right-hand
                        // margin, so a horizontal swipe in progress is not also dragged up and
                        // down.
                        if (lpcontainer.leftMargin == maxOrgX) {
                            lpcontainer.topMargin = offsetY;
                            lpcontainer.leftMargin = maxOrgX;
                            OverlayPlayerViewCointainer.setLayoutParams(lpcontainer);
                            OverlayPlayerViewCointainer.setAlpha(1.0f);
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    {

                        // Only a drag that hit the top clamp opens the full player on release; a
                        // drag that stops anywhere else just leaves the player there.
                        if(offsetY==offsetTop)
                        playOnFullPlayer();



                    }
                    break;
                }
                return true;
            }
        });


        // lpcontainer is taken only now, after the listeners are set up, but before any touch or
        // resize can use it.
        lpcontainer = (RelativeLayout.LayoutParams) OverlayPlayerViewCointainer.getLayoutParams();
        floatingthumbnail = (ImageView) OverlayPlayerViewCointainer.findViewById(R.id.floatingthumbnail);
        ViewGroup MainContainer  = (ViewGroup) OverlayPlayerViewCointainer.getParent();
        // Posted, so the first reset runs after onCreate returns, giving the overlay its resting
        // size and the hidden state once the view hierarchy is in place.
        MainContainer.post(new Runnable() {
            @Override
            public void run() {
                resetFloatingPlayer();
            }
        });
    }
}
