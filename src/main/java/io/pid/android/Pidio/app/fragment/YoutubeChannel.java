/*
 * Shows one YouTube channel. instance() stores the channel id and display name from a feed item in
 * the fragment arguments. onCreateView sets up the toolbar, pull-to-refresh and a staggered grid,
 * and the grid setup starts the first load. searchItem serves both first pages and further pages
 * through one Youtube provider, whose NextItem flag tells it which to fetch; each first page also
 * reloads the header through infoChannel. The items list is shared with AdapterGrid, and a
 * trailing null entry marks a load-more footer. Grid taps open the player, open a bottom menu of
 * related and share actions, or scroll this page back to the top.
 */
package io.pid.android.Pidio.app.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.pid.android.Pidio.ContentProvider.Youtube;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterGrid;
import io.pid.android.Pidio.adapter.DecorationSpace;
import io.pid.android.Pidio.app.BaseActivity;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheJson;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnTaskFinishListener;

import java.util.ArrayList;

/**
 * A YouTube channel page: a header with the channel's title, picture and banner
 * (Youtube.infoChannel), then the channel's videos in a grid (Youtube.videoChannel).
 */
public class YoutubeChannel extends BaseFragment {

    /**
     * The adapter holds this same list object, so every change here is followed by a notify call
     * before it appears.
     */
    public ArrayList<CacheActivity> items = new ArrayList<>();

    private AdapterGrid adapter;
    private SwipeRefreshLayout vSwipeRefresh;
    private View fragment;

    /**
     * One provider per fragment, created in the constructor, so its sort and paging state carry
     * over between loads of this page.
     */
    private Youtube cpYoutube;

    public static YoutubeChannel instance(CacheActivity feed) {
        YoutubeChannel fragment = new YoutubeChannel();
        Bundle bundle = new Bundle();
        // Stored in the arguments so that both values survive fragment recreation. Every later
        // read goes through getArguments().
        bundle.putString("channelid", feed.getVideo().getChannelId());
        bundle.putString("title", feed.getVideo().getChannel());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the public no-argument constructor that the framework uses to recreate fragments, so
     * any setup here must not depend on parameters.
     */
    public YoutubeChannel() {
        cpYoutube = new Youtube();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count comes from a resource that can differ by configuration. It is changed on
        // the layout manager the adapter already scrolls with, so paging keeps working.
        ((StaggeredGridLayoutManager) ((RecyclerView) fragment.findViewById(R.id.ls_item)).getLayoutManager())
                .setSpanCount(getResources().getInteger(R.integer.item_staggedgrid_count));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the page, so a page first opened offline loads its content once
        // the connection is back.
        showhideConnectionError();
    }

    @Override
    public void showhideConnectionError() {
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);

            // An empty list means no page has been added yet. Reconnecting with items already
            // shown only hides the banner.
            if (items.size() == 0) {
                searchItem(false);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Records a screen view each time the view is built, including after a pop back to this
        // page.
        PidioApp.trackScreen(getResources().getString(R.string.ga_youtube_channel));

        fragment = inflater.inflate(R.layout.youtube_channel, container, false);

        // toolbar
        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The name from the arguments, or "" if absent, is shown until infoChannel replaces it
        // with the fetched channel title.
        actionBar.setTitle(getArguments().getString("title", ""));
        ((TextView) fragment.findViewById(R.id.lb_title)).setText(getArguments().getString("title", ""));


        // pull to refresh reloads the header and the list unless a load is already running
        vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
        vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is running starts nothing new. The spinner still stops,
                // because the running load's onFinished clears it.
                if (!adapter.isLoading) {
                    searchItem(false);
                }
            }
        });

        // newest videos of the channel first; set before setupRecyclerView triggers the first load
        cpYoutube.setActiveSort(Youtube.SORT_BY_DATE);

        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        // Must run after vSwipeRefresh is assigned and the sort is set, because the setup
        // immediately calls searchItem, which uses both.
        setupRecyclerView(rv);

        return fragment;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The same resource is read again in onConfigurationChanged, so the column count follows
        // the configuration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                .getInteger(R.integer.item_staggedgrid_count), StaggeredGridLayoutManager.VERTICAL));

        recyclerView.addItemDecoration(new DecorationSpace(8));
        adapter = new AdapterGrid(getActivity(), items, recyclerView);
        // Reaching the end of the grid asks for the next page, which adds the null footer entry
        // while it loads.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            public void onLoadMore() {
                searchItem(true);
            }
        });
        adapter.setOnPartItemClickListener(new AdapterGrid.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, int index, ArrayList<CacheActivity> value, View v) {
                switch (ev) {
                    case TAP_ON_BTNMORE:
                        // The entry is read with value.get(index) only when a menu row is clicked,
                        // so each action acts on the tapped video.
                        BottomMenuDialog.setupMenu config = new BottomMenuDialog.setupMenu()
                                .add(1, "Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ((BaseContainerFragment) getParentFragment()).replaceFragment(YoutubeRelated.instance(value.get(index)), true);

                                    }
                                })
                                .add(2, "Share to Timeline", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ShareDialog.instance(value.get(index)).show(getActivity().getSupportFragmentManager(), "dialog");
                                    }
                                })
                                .add(3, "Share via...", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        LibFunction.shareVideoVia(getContext(), value.get(index));
                                    }
                                })
                                .setTitle(value.get(index).getVideo().getTitle());

                        BottomMenuDialog dialog = BottomMenuDialog.instance(config);
                        dialog.setTargetFragment(getCurrFragmet(), 0);
                        dialog.show(getChildFragmentManager(), "dialog");
                        break;
                    case TAP_ON_THUMBNAIL:
                        // The play list is set before either player path, so both start from the
                        // tapped position: tapping index 3 starts at the fourth item of this list.
                        Main.PlayList.setPlayList(value, index);

                        // if the floating video is not active then play in normal mode
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);

                            // set transition
                            ViewCompat.setTransitionName(v, "imgTrans");
                            // The tapped thumbnail is the shared element of the transition into
                            // ManagePlayer. INTENT_REQUEST_PLAYER is the request code, and the
                            // result goes to the activity passed in.
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), pair1);

                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        } else {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                    case TAP_ON_BTNCHANNEL:
                        // every video here belongs to this channel: show the top of this page
                        setPageFocus();
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // call loader
        searchItem(false, true);
    }

    private void searchItem(final boolean next) {
        searchItem(next, true);
    }

    private void searchItem(final boolean next, boolean showindicator) {
        // The provider reads this flag to choose between the first page and the next one, so it is
        // set before the videoChannel request.
        cpYoutube.NextItem = next;

        // the header is (re)loaded with every first page
        if (!next) {
            infoChannel();
        }

        if (showindicator) {
            // A next-page load shows a footer entry, while a first-page load uses the
            // pull-to-refresh spinner instead.
            if (next) {
                // A null entry is the load-more footer placeholder; onFinished removes it.
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            } else {
                // A user pull has already turned the spinner on. The post puts the call on the
                // view's queue, so it also works during onCreateView, before the layout has run.
                if (!vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
            }
        }

        // Paired with setLoaded in onFinished, which runs after both success and error, so the
        // lock is released after every finished request.
        adapter.lockUntilLoaded();

        // call retrieve data function
        cpYoutube.videoChannel(getArguments().getString("channelid"), new OnTaskFinishListener() {
            @Override
            public void onFinished(ArrayList<CacheJson> json, String error) {
                // The null check matters because a load with showindicator false adds no footer,
                // and then the real last item must stay.
                if (items.size() > 0) {
                    // first remove the load more indicator
                    if (items.get(items.size() - 1) == null) {
                        items.remove(items.size() - 1);
                        // After removal, size equals the footer's old index: with 21 entries and
                        // the footer at 20, the list drops to 20 and position 20 is reported
                        // removed.
                        adapter.notifyItemRemoved(items.size());
                    }
                }

                if (vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.setRefreshing(false);
                }

                // On error nothing is added or cleared, so the list and its end flag stay as they
                // were.
                if (error == null) {
                    // A refresh clears the old list only when the new response has results; the
                    // new list pages on until its end.
                    if (!next && json.size() > 0) {
                        // A refresh that returns 20 videos resets the end flag, clears the list
                        // and adds the 20. A refresh that returns none keeps the old items. A
                        // next-page load only appends after the existing items.
                        adapter.setEOF(false);
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // add the newest data
                    for (CacheJson video : json) {
                        // Each raw JSON video is wrapped as a list entry that the grid adapter can
                        // draw.
                        items.add(CacheActivity.youtubeItem(video));
                    }

                    adapter.notifyDataSetChanged();
                }
                // Runs even when error is set, so a failed page still allows the next load-more or
                // pull-to-refresh.
                adapter.setLoaded();
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onEOF() {
                // Once set, the adapter stops asking for further pages. Only a successful refresh
                // with results clears it again.
                adapter.setEOF(true);
            }
        });
    }

    /**
     * Fills the header from the channels resource: snippet.title, snippet.thumbnails (picture) and
     * brandingSettings.image (banner).
     */
    private void infoChannel() {
        cpYoutube.infoChannel(getArguments().getString("channelid"), new OnTaskFinishListener() {
            @Override
            public void onFinished(ArrayList<CacheJson> json, String error) {
                // Only the first result is used. On error or an empty result, the header keeps the
                // argument title and the placeholder images.
                if (error == null && json.size() > 0) {
                    CacheJson channel = json.get(0);

                    // The toolbar view and the big header label both get the fetched title,
                    // replacing the name taken from the feed item.
                    String title = channel.get("snippet").getString("title");
                    ((Toolbar) fragment.findViewById(R.id.toolbar)).setTitle(title);
                    ((TextView) fragment.findViewById(R.id.lb_title)).setText(title);

                    ImageView iAvatar = (ImageView) fragment.findViewById(R.id.avatar);
                    // The same drawable serves as placeholder and error image, so a slow or failed
                    // load still shows a channel picture.
                    Glide.with(iAvatar.getContext())
                            .load(channel.get("snippet").get("thumbnails").get("medium").getString("url"))
                            .error(R.drawable.youtube_channel_picture)
                            .placeholder(R.drawable.youtube_channel_picture)
                            // CircleImageView draws only the first layer of a cross-fade
                            .dontAnimate()
                            .into(iAvatar);

                    ImageView iBanner = (ImageView) fragment.findViewById(R.id.backdrop);
                    // The banner is cropped to fill its view and fades in, unlike the avatar,
                    // which has no animation.
                    Glide.with(iBanner.getContext())
                            .load(channel.get("brandingSettings").get("image").getString("bannerMobileImageUrl"))
                            .error(R.drawable.youtube_channel_banner)
                            .placeholder(R.drawable.youtube_channel_banner)
                            .centerCrop()
                            .crossFade()
                            .into(iBanner);
                }
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onEOF() {
            }
        });
    }

    @Override
    public void setPageFocus() {
        // Also used by the channel button in the grid, since every video on this page belongs to
        // this channel.
        scrollingToFirstItem();
    }

    @Override
    public boolean isPageHasScrolled() {
        boolean isScroll;

        // An empty list always counts as not scrolled.
        if (items.size() == 0) {
            isScroll = false;
        } else {
            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            // The null argument makes the layout manager allocate one slot per span. Only the
            // first span's first visible position is compared with 0.
            isScroll = ((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0] != 0;
        }

        return isScroll;
    }

    public void scrollingToFirstItem() {
        // jump to first item
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        // From far down the list the view first jumps to position 10, which keeps the smooth
        // scroll short. At position 200 it jumps to 10 and then animates to 0; at position 8 it
        // animates directly.
        if (((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0] > 10) {
            rv.scrollToPosition(10);
        }
        rv.smoothScrollToPosition(0);

        // expand action bar (shows the channel header again)
        ((AppBarLayout) fragment.findViewById(R.id.appbar)).setExpanded(true, true);
    }


    /*
        ACTION BAR events
         */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow pops this page from the parent container rather than finishing the
            // activity.
            case android.R.id.home:
                ((BaseContainerFragment) getParentFragment()).popFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
