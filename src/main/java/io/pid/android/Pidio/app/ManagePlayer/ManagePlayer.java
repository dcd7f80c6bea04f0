/*
 * Runs a full-screen video player where horizontal swipes move between the items of the shared
 * Main.PlayList and vertical swipes move between one item and its YouTube related videos.
 * ManagePlayer builds one fHorizontal page per playlist entry. Each fHorizontal inflates a
 * vertical pager whose first page is that entry and which grows as related videos arrive, and it
 * stores its own playlist in the static mapplaylist under its horizontal index. Each fVertical
 * page then reads its CacheActivity from mapplaylist by (iHorz, iVert), so a horizontal page must
 * store its playlist before its vertical pages build their views. A single shared
 * PidioApp.contentPlayer view is moved by play() into whichever page should play, and minimize or
 * "Related videos" leave the item in the static cache class and return an action code through
 * setResult.
 */
package io.pid.android.Pidio.app.ManagePlayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.ContentProvider.Youtube;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.fragment.BottomMenuDialog;
import io.pid.android.Pidio.app.fragment.CommentDialog;
import io.pid.android.Pidio.app.fragment.ShareDialog;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheJson;
import io.pid.android.Pidio.custome.BookmarkButton;
import io.pid.android.Pidio.custome.LoveButton;
import io.pid.android.Pidio.custome.PlayPauseButton;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.listener.OnTaskFinishListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

/**
 * Hosts the horizontal pager; the nested static fragments reach that pager and the per-item
 * playlists through the static fields below rather than through an activity reference.
 */
public class ManagePlayer extends FragmentActivity {


    /**
     * Value of the "action" extra returned with RESULT_OK when the minimize button finishes the
     * activity; the chosen item and its thumbnail view are left in cache before finishing.
     */
    public static final int REQUEST_FLOATING = 1;
    public static final int REQUEST_PROFILE = 2;
    /**
     * Value of the "action" extra returned with RESULT_OK by the "Related videos" menu entry,
     * again with the item left in cache.
     */
    public static final int REQUEST_RELATED = 2;
    /**
     * Static so fVertical.onResume can compare its own iHorz with the page currently shown; each
     * onCreate overwrites it with the newest activity's pager.
     */
    public static ViewPager viewPagerHorizontal;

    /**
     * Maps a horizontal index to that page's vertical playlist: element 0 is the Main.PlayList
     * item itself, and related videos follow once loaded. Written by fHorizontal, read by
     * fVertical.onCreateView.
     */
    public static Map<Integer, Main.PlayList> mapplaylist = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide navigationbar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.manageplayer);



        viewPagerHorizontal = (ViewPager) findViewById(R.id.horizontalpager);
        viewPagerHorizontal.setVisibility(View.VISIBLE);
        // Shows the current item's medium thumbnail at activity level, with the local default
        // image while loading or on error.
        final ImageView Thumbnail = (ImageView) findViewById(R.id.thumbnail);

        Glide.with(Thumbnail.getContext())
                .load(Main.PlayList.getItem().getVideo().getTumbnail_medium())
                .placeholder(R.drawable.localdefault)
                .error(R.drawable.localdefault)
                .fitCenter()
                .crossFade()
                .into(Thumbnail);

        // Cleared because the map is static and would otherwise still hold playlists from an
        // earlier ManagePlayer under the same indexes.
        mapplaylist.clear();
        // One fHorizontal per playlist entry with indexes 0 to size-1; an empty playlist gives an
        // adapter with no pages.
        final Adapter adapter = new Adapter(getSupportFragmentManager());
        for (int idx = 0; idx < Main.PlayList.size(); idx++) {
            adapter.addFragment(fHorizontal.instance(idx));
        }
        viewPagerHorizontal.setAdapter(adapter);

        viewPagerHorizontal.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((fHorizontal) adapter.getItem(position)).requestPlay();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Starts on the playlist's current index; for a page that is already current when it
        // resumes, fVertical.onResume starts playback by checking this pager's current item.
        viewPagerHorizontal.setCurrentItem(Main.PlayList.getPlayCurrentIndex());
    }

    /** A Pidio object for a plain YouTube video, not yet in our parse db. */
    public static ParseObject youtubePidio(CacheActivity info) {
        // Built only in memory from the cached video's fields; nothing here saves it.
        final ParseObject pidio = new ParseObject("Pidio");

        //=============== Youtube ===============
        pidio.put("channelName", info.getVideo().getChannel());
        pidio.put("tumbUrlMedium", info.getVideo().getTumbnail_medium());
        pidio.put("descriptions", info.getVideo().getDescription());
        pidio.put("title", info.getVideo().getTitle());
        pidio.put("feedId", info.getVideo().getVideoId());
        // The source is fixed to "youtube", and both flags start false because the object
        // describes a video taken straight from the YouTube results.
        pidio.put("feedSource", "youtube");
        pidio.put("tumbUrl", info.getVideo().getTumbnail_dafault());
        pidio.put("tumbUrlHigh", info.getVideo().getTumbnail_large());
        pidio.put("channelId", info.getVideo().getChannelId());
        pidio.put("isBlocked", false);
        pidio.put("isRemovedFromYoutube", false);
        return pidio;
    }

    public Point getScreenSize() {
        // Reads the display size on each call, so after a rotation x is the new width;
        // fVertical.resizePlayer derives the player's width and height from x.
        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * One horizontal page: owns a vertical pager whose pages are fVertical instances for this
     * page's horizontal index.
     */
    public static class fHorizontal extends Fragment {

        /**
         * Kept after the first inflate so a recreated view reuses the same pager and adapter
         * instead of adding the item again and repeating the related-videos request.
         */
        ViewPager viewPagerVertical;
        Adapter adapter;
        /**
         * This page's playlist; index 0 is the horizontal item and related videos follow in
         * arrival order. The same object is the one put in mapplaylist.
         */
        Main.PlayList verticalPlaylist = new Main.PlayList();
        Youtube cpYoutube = new Youtube();

        public fHorizontal() {
        }

        /**
         * The horizontal index travels in the arguments Bundle and is read back in onCreateView as
         * "index".
         */
        public static fHorizontal instance(int index) {
            fHorizontal f = new fHorizontal();
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The whole setup runs once per fragment instance; later calls only return the cached
            // pager.
            if (viewPagerVertical == null) {
                viewPagerVertical = (ViewPager) inflater.inflate(R.layout.view_verticalviewpager, container, false);
                //Load
                int pos = getArguments().getInt("index");
                // Copies the item at this horizontal index from the shared playlist so vertical
                // index 0 matches it.
                verticalPlaylist.add(Main.PlayList.getItem(pos));

                // Must be stored before the vertical adapter's first page builds its view, since
                // fVertical looks its playlist up here by iHorz.
                mapplaylist.put(pos, verticalPlaylist);

                adapter = new Adapter(getChildFragmentManager());
                // Vertical page (pos, 0) plays the horizontal item itself.
                adapter.addFragment(fVertical.instance(pos, 0));
                viewPagerVertical.setAdapter(adapter);
                viewPagerVertical.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        ((fVertical) adapter.getItem(position)).play();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                // Requests related videos for this item's video id; results are appended
                // asynchronously by loadRelatedVideoYoutube.
                loadRelatedVideoYoutube(Main.PlayList.getItem(getArguments().getInt("index")).getVideo().getVideoId(), pos);
            }
            return viewPagerVertical;
        }

        /**
         * Appends each result to verticalPlaylist and adds a matching fVertical page, with i
         * counting from 1 so each page's vertical index equals its item's position in
         * verticalPlaylist. Example: three results make the playlist size 4, with pages (pos,0)
         * through (pos,3).
         */
        private void loadRelatedVideoYoutube(String VideoId, final int pos) {
            cpYoutube.relatedVideo(VideoId, new OnTaskFinishListener() {
                @Override
                public void onFinished(ArrayList<CacheJson> contents, String err) {
                    // On an error nothing is added and the vertical pager keeps only the item
                    // itself.
                    if (err == null) {
                        int i = 0;
                        for (CacheJson content : contents) {
                            // Adding the item before its page keeps the rule fVertical relies on:
                            // any iVert it receives is already a valid index in the playlist.
                            verticalPlaylist.add(CacheActivity.youtubeItem(content));

                            i++;
                            adapter.addFragment(fVertical.instance(pos, i));

                        }
                        // Notified once after all pages are added, so the pager reads the new
                        // count in one step.
                        adapter.notifyDataSetChanged();

                        //change playlist
                        mapplaylist.remove(pos);
                        // The same object is put back, so the map keeps pointing at
                        // verticalPlaylist, now holding the related items.
                        mapplaylist.put(pos, verticalPlaylist);
                    }
                }

                @Override
                public void onEOF() {
                }

                @Override
                public void onCanceled() {
                }
            });
        }

        /**
         * Does nothing if this page never built its view; otherwise it plays the vertical page
         * last shown, so returning to a horizontal page resumes at the same vertical position.
         */
        public void requestPlay() {
            if (viewPagerVertical != null)
                ((fVertical) adapter.getItem(viewPagerVertical.getCurrentItem())).play();
        }
    }

    /**
     * One video page: shows the item's thumbnail, a blurred background, social controls and a seek
     * bar, and play() hands the shared player to this page.
     */
    public static class fVertical extends Fragment {

        private ImageView PlayerBackground;
        private ImageView Thumbnail;
        private ProgressBar Progress;
        private ViewGroup PlayerControlParent;
        private ViewGroup PlayerControlParentLand;
        private ViewGroup PlayerContainer;
        private ViewGroup PlayerControlTop;
        private ViewGroup PlayerControlBottom;

        /**
         * True while the user drags the seek bar; percentage updates from the player are ignored
         * then so the thumb does not jump under the finger.
         */
        private boolean seekBarHold = false;
        private SeekBar seek;
        private CacheActivity info;
        /**
         * Cached so the setup in onCreateView runs once per fragment instance.
         */
        private View view;


        public fVertical() {
        }

        /**
         * iHorz selects the playlist in mapplaylist and iVert the item within it.
         */
        public static fVertical instance(int iHorz, int iVert) {
            fVertical f = new fVertical();
            Bundle args = new Bundle();
            args.putInt("iHorz", iHorz);
            args.putInt("iVert", iVert);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Autoplays only when this page's horizontal page is the one shown and this is
            // vertical page 0; other vertical pages are started by the vertical pager's
            // onPageSelected.
            if (viewPagerHorizontal.getCurrentItem() == getArguments().getInt("iHorz"))
                if (getArguments().getInt("iVert") == 0)
                    play();

            Progress.setVisibility(View.GONE);

            // Sets the status bar through LibFunction with black as the color.
            LibFunction.setStatusTransparent(getActivity(), Color.BLACK);

        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (view == null) {
                view = inflater.inflate(R.layout.manageplayer_player, container, false);

                PlayerBackground = (ImageView) view.findViewById(R.id.PlayerBackground);
                Thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                Progress = (ProgressBar) view.findViewById(R.id.progressBar);
                PlayerControlParent = (ViewGroup) view.findViewById(R.id.PlayerControlParent);
                PlayerControlParentLand = (ViewGroup) view.findViewById(R.id.PlayerControlParentLand);
                PlayerContainer = (ViewGroup) view.findViewById(R.id.player);
                PlayerControlTop = (ViewGroup) view.findViewById(R.id.PlayerControlTop);
                PlayerControlBottom = (ViewGroup) view.findViewById(R.id.PlayerControlBottom);


                // Requires that fHorizontal has already stored the playlist for iHorz and that
                // iVert is within its size; otherwise pl or the item lookup fails.
                Main.PlayList pl = mapplaylist.get(getArguments().getInt("iHorz"));
                info = pl.getItem(getArguments().getInt("iVert"));

                // Loaded as a bitmap into a custom target so the blur starts only after Thumbnail
                // really shows the image, since blurring captures Thumbnail's content.
                Glide.with(Thumbnail.getContext())
                        .load(info.getVideo().getTumbnail_medium())
                        .asBitmap()
                        .into(new BitmapImageViewTarget(Thumbnail) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                super.onResourceReady(bitmap, anim);
                                blurring();
                            }
                        });

                //Check is this a parse-video or youtube-video?
                ParseObject feed = info.getFeed();
                ParseUser user = info.getFromUser();

                // For liked or reposted content the header and buttons describe the original feed,
                // and the original owner replaces user only when present.
                if (info.getFeedOwner() != null) {
                    //Like/Repost content
                    feed = info.getFeedOwner();
                    if (info.getFromUserOwner() != null)
                        user = info.getFromUserOwner();
                }

                // When either feed or user is missing the item is treated as a plain YouTube
                // video: header hidden, Post shown instead of Reshare, and no bookmark or like
                // wiring.
                if (feed == null || user == null) {

                    //Not a parse video
                    PlayerControlTop.findViewById(R.id.item_ctrl_header).setVisibility(View.GONE);
                    PlayerControlBottom.findViewById(R.id.btnPost).setVisibility(View.VISIBLE);
                    PlayerControlBottom.findViewById(R.id.btnReshare).setVisibility(View.GONE);

                    //check if this video is in our parse db?
                    //if not then build a Pidio object for this youtube video
                    if (info.getPidio() == null) {
                        //not a parse
                        final ParseObject pidio = youtubePidio(info);

                        // info was read from pl.getItem with the same index; setting both keeps
                        // the playlist entry carrying the pidio whether or not getItem returns the
                        // same object.
                        info.setPidio(pidio);
                        pl.getItem(getArguments().getInt("iVert")).setPidio(pidio);

                    }


                } else {

                    ((TextView) PlayerControlTop.findViewById(R.id.lb_username)).setText("@" + user.getUsername());
                    ((TextView) PlayerControlTop.findViewById(R.id.lb_dateago)).setText(LibFunction.getDaysAgoShort(feed.getCreatedAt()));

                    // Stays null when the user has no small profile picture; then the avatar label
                    // keeps its text and no image is loaded.
                    String avatar = null;
                    ParseFile fprofile = user.getParseFile("profilePictureSmall");
                    if (fprofile != null)
                        avatar = fprofile.getUrl();

                    if (avatar != null) {
                        ((TextView) PlayerControlTop.findViewById(R.id.avatar_label)).setText("");
                        Glide.with(getContext())
                                .load(avatar)
                                .fitCenter()
                                .crossFade()
                                .into((ImageView) PlayerControlTop.findViewById(R.id.avatar));
                    }
                    PlayerControlTop.findViewById(R.id.item_ctrl_header).setVisibility(View.VISIBLE);
                    PlayerControlBottom.findViewById(R.id.btnPost).setVisibility(View.GONE);
                    PlayerControlBottom.findViewById(R.id.btnReshare).setVisibility(View.VISIBLE);

                    //BookmarkButton bookmark
                    BookmarkButton btnBookmark = (BookmarkButton) PlayerControlTop.findViewById(R.id.btnBookmark);
                    btnBookmark.setColor(Color.WHITE);
                    btnBookmark.setFeed(feed);

                    //LoveButton like
                    LoveButton btnLike = (LoveButton) PlayerControlBottom.findViewById(R.id.btnLike);
                    btnLike.setColor(Color.WHITE);
                    btnLike.setFeed(feed);
                }


                ((TextView) PlayerControlBottom.findViewById(R.id.lb_title)).setText(info.getVideo().getTitle());
                seek = (SeekBar) PlayerControlBottom.findViewById(R.id.Video_Seek);
                // A maximum of 100 makes the bar a percentage; onProgressChanged and
                // OnGetPercentage both work on this 0 to 100 scale.
                seek.setMax(100);
                seek.setProgress(0);

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seekBarHold = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Only user moves reach here, so setProgress calls from
                            // OnGetPercentage never cause a seek. Example: duration 240 and
                            // progress 25 give 240*25/100 = 60; multiplying first keeps integer
                            // division from losing the fraction.
                            int curTime = PidioApp.contentPlayer.getDuration() * progress / 100;
                            PidioApp.contentPlayer.seek(curTime);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekBarHold = false;
                    }
                });

                PlayerControlParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the player area toggles both bars; showing them also restarts
                        // the auto-hide countdown.
                        if (PlayerControlTop.getVisibility() == View.INVISIBLE) {
                            showControl();
                        } else {
                            hideControl();
                        }
                    }
                });

                final PlayPauseButton btnPlaypause = (PlayPauseButton) PlayerControlBottom.findViewById(R.id.play_pause);
                btnPlaypause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PidioApp.contentPlayer != null) {
                            // The button's current state picks the action before toggle() flips
                            // it; nothing happens while there is no shared player.
                            if (btnPlaypause.isPlay()) {
                                PidioApp.contentPlayer.play();
                            } else {
                                PidioApp.contentPlayer.pause();
                            }
                            btnPlaypause.toggle();
                        }
                    }
                });


                View btnComment = PlayerControlBottom.findViewById(R.id.btnComment);
                btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CommentDialog.instance(info).show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                });


                View btnClose = PlayerControlTop.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Detaches the shared player view from this activity's layout before
                        // finishing, then returns RESULT_CANCELED with an empty intent.
                        ViewGroup parent = (ViewGroup) PidioApp.contentPlayer.getView().getParent();
                        if (parent != null) {
                            parent.removeView(PidioApp.contentPlayer.getView());
                        }

                        Intent output = new Intent();
                        getActivity().setResult(RESULT_CANCELED, output);
                        getActivity().supportFinishAfterTransition();

                    }
                });

                View btnMiminize = PlayerControlTop.findViewById(R.id.btnMinimize);
                btnMiminize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the item and its thumbnail view in the static cache before
                        // finishing so the caller can read them when the result arrives.
                        cache.setCacheActivity(info, Thumbnail);
                        Intent output = new Intent();
                        output.putExtra("action", REQUEST_FLOATING);
                        getActivity().setResult(RESULT_OK, output);
                        getActivity().finish();

                    }
                });

                View btnReshare = PlayerControlBottom.findViewById(R.id.btnReshare);
                btnReshare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDialog.instance(info).show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                });

                View btnPost = PlayerControlBottom.findViewById(R.id.btnPost);
                btnPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareDialog.instance(info).show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                });


                View btnMore = PlayerControlBottom.findViewById(R.id.btnMore);
                btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Menu entries 1 to 4, each running its own listener when chosen.
                        BottomMenuDialog.setupMenu menu = new BottomMenuDialog.setupMenu()
                                .add(1, "Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        // Same hand-off as minimize, but with the REQUEST_RELATED
                                        // action code.
                                        cache.setCacheActivity(info, Thumbnail);
                                        Intent output = new Intent();
                                        output.putExtra("action", REQUEST_RELATED);
                                        getActivity().setResult(RESULT_OK, output);
                                        getActivity().finish();
                                    }
                                })

                                .add(2, "Share to Timeline", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ShareDialog.instance(info).show(getActivity().getSupportFragmentManager(), "dialog");
                                    }
                                })
                                .add(3, "Share via...", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        LibFunction.shareVideoVia(getContext(),info);
                                    }
                                })
                                .add(4, "Report this", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        new AlertDialog.Builder(getContext()).setTitle("Why are you reporting this?").setNegativeButton("cancel", null)
                                                .setItems(new String[]{"Not safe for children", "This shouldn't be on Pidio", "It's a spam"}, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // which indexes the code array in the same order as
                                                        // the labels: 0 gives "nsfw", 1 "inappropriate", 2
                                                        // "spam". The report targets info.getFeed(), not the
                                                        // owner feed chosen for the header.
                                                        new Pidio().reportActivity(info.getFeed(), new String[]{"nsfw", "inappropriate", "spam"}[which]);
                                                        Toast.makeText(getContext(), "Thank for your report, we will check accordingly.", Toast.LENGTH_SHORT).show();
                                                    }
                                                }).show();
                                    }
                                })
                                ;
                        BottomMenuDialog dialog = BottomMenuDialog.instance(menu);
                        // Targets the parent fragment, which is the fHorizontal page hosting this
                        // vertical page.
                        dialog.setTargetFragment(getParentFragment(), 0);
                        dialog.show(getChildFragmentManager(), "dialog");

                    }

                });


                // Size first, then orientation: checkOrientation places the bars in the right
                // container and shows them, which starts the hide timer.
                resizePlayer();
                checkOrientation();
            }

            return view;
        }

        /**
         * Cancelling before starting restarts the countdown, so each tap or orientation change
         * gives the bars a full 10 seconds.
         */
        private void showControl() {
            PlayerControlTop.setVisibility(View.VISIBLE);
            PlayerControlBottom.setVisibility(View.VISIBLE);
            timeOutShoControl.cancel();
            timeOutShoControl.start();
        }

        /**
         * Counts 10000 ms with 1000 ms ticks; only onFinish acts, hiding both bars.
         */
        private CountDownTimer timeOutShoControl = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hideControl();
            }
        };

        /**
         * INVISIBLE rather than GONE keeps the layout in place and is the state the tap handler
         * checks for.
         */
        private void hideControl() {
            PlayerControlTop.setVisibility(View.INVISIBLE);
            PlayerControlBottom.setVisibility(View.INVISIBLE);
        }

        /**
         * Sizes the player to full screen width at 16:9. Example: width 1080 gives height
         * 1080*9/16 = 9720/16 = 607 after integer division; in landscape, width 1920 gives 1080.
         */
        private void resizePlayer() {
            //Re-Sized the player
            ViewGroup.LayoutParams lp = PlayerContainer.getLayoutParams();
            lp.width = ((ManagePlayer) getActivity()).getScreenSize().x;
            lp.height = ((ManagePlayer) getActivity()).getScreenSize().x * 9 / 16;
            PlayerContainer.setLayoutParams(lp);
        }


        /**
         * Blurs the loaded thumbnail with radius 25 and sampling 1, overlays black at alpha 66 of
         * 255, and writes the result into PlayerBackground off the main thread.
         */
        private void blurring() {
            Blurry.with(getContext())
                    .radius(25)
                    .sampling(1)
                    .color(Color.argb(66, 0, 0, 0))
                    .async()
                    .capture(Thumbnail)
                    .into(PlayerBackground);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Controls are moved first, then the player is resized using the new screen width.
            checkOrientation();
            resizePlayer();
        }

        public void checkOrientation() {
            // Both bars are detached from their current parent first, because addView throws if a
            // child already has a parent.
            if (PlayerControlTop.getParent() != null) {
                ((ViewGroup) PlayerControlTop.getParent()).removeView(PlayerControlTop);
            }
            if (PlayerControlBottom.getParent() != null) {
                ((ViewGroup) PlayerControlBottom.getParent()).removeView(PlayerControlBottom);
            }

            // Landscape is full screen with the bars in the landscape container; portrait leaves
            // full screen and inserts the top bar as the first child of PlayerControlParent.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                PlayerControlParentLand.addView(PlayerControlTop);
                PlayerControlParentLand.addView(PlayerControlBottom);

            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                PlayerControlParent.addView(PlayerControlTop, 0);
                PlayerControlParent.addView(PlayerControlBottom);
            }
            showControl();
        }

        /**
         * Records a view, moves the shared player view into this page, builds the params with
         * listeners and starts playback; the view is attached before setup is called.
         */
        public void play() {
            // For a YouTube-only item the pidio here is the one built in onCreateView.
            new Pidio().addViewedPidio(info.getPidio(), info.getFeed());

            //remove player view from current parent
            View v = PidioApp.contentPlayer.getView();
            // A view can have only one parent, and the shared player may still be attached to
            // another page's container.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            Progress.setVisibility(View.VISIBLE);
            // Both bars restart at zero for the new video.
            seek.setProgress(0);
            seek.setSecondaryProgress(0);

            ContentPlayer.params params = new ContentPlayer.params();
            params.setThumbnail(info.getVideo().getTumbnail_medium());
            params.setImage(Thumbnail);
            // matches needs the whole string to be exactly "youtube" or "facebook"; any other
            // source leaves the params' source unset.
            if (info.getVideo().getVideoSource().matches("youtube"))
                params.setSource(ContentPlayer.SOURCE_YOUTUBE);
            if (info.getVideo().getVideoSource().matches("facebook"))
                params.setSource(ContentPlayer.SOURCE_FACEBOOK);
            params.setVideoid(info.getVideo().getVideoId());
            params.setAutoplay(true);

            //set listener
            params.setOnVideoStatusListener(new ContentPlayer.params.OnVideoStatusListener() {
                @Override
                public void OnVideoLoaded() {
                    Progress.setVisibility(View.GONE);
                }

                @Override
                public void OnVideoPlayed() {
                    // When playback starts, the thumbnail moves to index 0, drawn behind the
                    // player view; when it ends it moves to the last index, drawn on top.
                    PlayerContainer.removeView(Thumbnail);
                    PlayerContainer.addView(Thumbnail, 0);
                    PidioApp.contentPlayer.resize();
                    Progress.setVisibility(View.GONE);
                }

                @Override
                public void OnVideoPaused() {

                }

                @Override
                public void OnVideoEnded() {
                    PlayerContainer.removeView(Thumbnail);
                    PlayerContainer.addView(Thumbnail);
                }

                @Override
                public void OnVideoBuffered() {

                }
            });

            params.setOnVideoDurationListener(new ContentPlayer.params.OnVideoDurationListener() {
                @Override
                public void OnGetVideoDuration(int current, int duration) {
                    // Both values go through the same formatter for the total and elapsed labels.
                    String strDuration = LibFunction.scondToTimeString(duration);
                    String strCurrent = LibFunction.scondToTimeString(current);
                    ((TextView) PlayerControlBottom.findViewById(R.id.lb_duration_all)).setText(strDuration);
                    ((TextView) PlayerControlBottom.findViewById(R.id.lb_duration_progress)).setText(strCurrent);
                }

                @Override
                public void OnGetPercentage(float played, float buffered) {
                    // Each percentage update also resizes the player; played and buffered are cast
                    // to int on the bar's 0 to 100 scale.
                    PidioApp.contentPlayer.resize();
                    if (!seekBarHold) {
                        seek.setProgress((int) played);
                        seek.setSecondaryProgress((int) buffered);
                    }
                }

                @Override
                public void OnGetVideoQuality(String quality, String[] available) {

                }
            });

            //add video view to parent
            PlayerContainer.addView(v, 0);
            // setup runs after the view is attached to this page's container.
            PidioApp.contentPlayer.setup(params);
        }
    }

    /**
     * Holds fragments created up front; getItem returns the stored instance, which lets the page
     * listeners cast and call methods on pages already shown.
     */
    private static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles.
            return "";
        }
    }

    /**
     * Static hand-off that keeps the last item and its thumbnail view given when the player
     * finishes with RESULT_OK; each call overwrites both.
     */
    public static class cache{
        public static CacheActivity info;
        public static ImageView thumbnail;
        public static void setCacheActivity(CacheActivity info,ImageView thumbnail){
            cache.info = info;
            cache.thumbnail = thumbnail;
        }
    }
}
