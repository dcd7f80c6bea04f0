/*
 * Shows YouTube videos related to one video in a staggered grid, loading more as the user scrolls
 * and reloading on pull to refresh, on return of a connection or on a menu choice. The video id
 * and title come as arguments from instance(). onCreateView builds the view, and setupRecyclerView
 * wires the adapter and starts the first load. Every load goes through searchItem, which shows a
 * spinner or a trailing null placeholder, locks the adapter, and in the Youtube provider's
 * callback replaces or extends the items list the adapter displays. Taps on a card open a bottom
 * menu, the player or the channel page.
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

public class YoutubeRelated extends BaseFragment {

    /**
     * The same list object is handed to AdapterGrid as its data, so every change here must be
     * followed by an adapter notify call. A null entry at the end is the load-more placeholder
     * shown while the next page loads.
     */
    public ArrayList<CacheActivity> items = new ArrayList<>();

    private AdapterGrid adapter;
    private SwipeRefreshLayout vSwipeRefresh;
    /**
     * Root view inflated in onCreateView. The grid, banner and app bar are all looked up through
     * it, so no method that uses it may run before onCreateView.
     */
    private View fragment;

    /**
     * Created once per fragment in the constructor; searchItem sets its NextItem flag before each
     * request.
     */
    private Youtube cpYoutube;

    /**
     * Builds a fragment for the video in feed. onCreateView reads "title" for the toolbar, and
     * searchItem reads "videoid" for every request.
     */
    public static YoutubeRelated instance(CacheActivity feed) {
        YoutubeRelated fragment = new YoutubeRelated();
        Bundle bundle = new Bundle();
        bundle.putString("videoid", feed.getVideo().getVideoId());
        bundle.putString("title", feed.getVideo().getTitle());
        fragment.setArguments(bundle);
        return fragment;
    }

    public YoutubeRelated() {
        cpYoutube = new Youtube();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive the toolbar's home and menu item
        // taps.
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count follows the new configuration's resource value.
        initGridLayout();

    }

    @Override
    public void onResume() {
        super.onResume();
        showhideConnectionError();

        // The span count comes from a resource that can differ by configuration, so it is set
        // again on resume once content exists.
        if (items.size() > 0) {
            initGridLayout();
        }

    }

    /**
     * A grid already built keeps its layout manager, which the adapter pages with, and with it
     * the scroll position.
     */
    private void initGridLayout() {
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        if (rv.getLayoutManager() != null)
            ((StaggeredGridLayoutManager) rv.getLayoutManager()).setSpanCount(getResources().getInteger(R.integer.item_staggedgrid_count));
        else rv.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                        .getInteger(R.integer.item_staggedgrid_count), StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    public void showhideConnectionError() {
        // Offline, only the banner is shown. Online, the banner is hidden and, if nothing has
        // loaded yet, a fresh load starts, so a list opened offline fills in when this runs again
        // with a connection, as on resume.
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);

            if (items.size() == 0) {
                searchItem(false);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        PidioApp.trackScreen(getResources().getString(R.string.ga_youtube_related));

        // Must be assigned before setupRecyclerView, since initGridLayout finds the grid through
        // this view.
        fragment = inflater.inflate(R.layout.youtube_related, container, false);

        // toolbar
        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // The fragment's own toolbar has just become the activity's action bar, so this returns
        // it; the title falls back to "" when no title argument was passed.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getArguments().getString("title", ""));


        // pull to refresh reloads the list unless a load is already running
        vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
        vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load starts no new request; the spinner the pull showed
                // is turned off by the running load's onFinished, which stops any active refresh.
                if (!adapter.isLoading) {
                    searchItem(false);
                }
            }
        });

        // The sort is set before setupRecyclerView sends the first request.
        cpYoutube.setActiveSort(Youtube.SORT_BY_RELEVANCE);

        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        setupRecyclerView(rv);

        return fragment;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The layout manager is set before the adapter is built around this RecyclerView.
        initGridLayout();

        recyclerView.addItemDecoration(new DecorationSpace(8));
        adapter = new AdapterGrid(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            public void onLoadMore() {
                // Reaching the end of the grid requests the next page, shown as an appended
                // placeholder rather than the swipe spinner.
                searchItem(true);
            }
        });
        adapter.setOnPartItemClickListener(new AdapterGrid.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, int index, ArrayList<CacheActivity> value, View v) {
                switch (ev) {
                    case TAP_ON_BTNMORE:
                        // Every menu entry acts on value.get(index), the list and position the
                        // adapter passed with the tap. "Related videos" opens another instance of
                        // this fragment for the tapped video inside the parent container.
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
                        // The whole tapped list and position become the play queue before either
                        // player starts.
                        Main.PlayList.setPlayList(value, index);

                        // if the floating video is not active then play in normal mode
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            // With no floating player active, the player activity opens with the
                            // tapped view as a shared element named "imgTrans", and its result
                            // comes back under LibSetting.INTENT_REQUEST_PLAYER. Otherwise the
                            // floating player takes the tap, which requires the tapped view to be
                            // an ImageView.
                            Intent intent = new Intent(getContext(), ManagePlayer.class);

                            // set transition
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), pair1);

                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        } else {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                    case TAP_ON_BTNCHANNEL:
                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                YoutubeChannel.instance(value.get(index)), true);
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
        // Tells the provider whether this request continues the current list or starts over.
        cpYoutube.NextItem = next;

        if (showindicator) {
            if (next) {
                // For a next page, the null placeholder becomes the last item; onFinished removes
                // it again before adding results.
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            } else {
                if (!vSwipeRefresh.isRefreshing()) {
                    // Setting the spinner is posted to the view's queue instead of being done in
                    // this call, which can run from onCreateView before the layout exists.
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
            }
        }

        // The lock is released by setLoaded at the end of onFinished.
        adapter.lockUntilLoaded();

        // call retrieve data function
        cpYoutube.relatedVideo(getArguments().getString("videoid"), new OnTaskFinishListener() {
            @Override
            public void onFinished(ArrayList<CacheJson> json, String nextLists) {
                if (items.size() > 0) {
                    // first remove the load more indicator
                    if (items.get(items.size() - 1) == null) {
                        // Example: with 20 videos and the placeholder at index 20, removal leaves
                        // size 20, so notifyItemRemoved(20) reports the old placeholder position.
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    }
                }

                if (vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.setRefreshing(false);
                }

                // Results are applied only when nextLists is null; otherwise nothing is added, but
                // the adapter is still unlocked below.
                if (nextLists == null) {
                    // A refresh clears the old list only when the new response has results, so an
                    // empty reply keeps the current items on screen. The new list pages on until
                    // its end.
                    if (!next && json.size() > 0) {
                        adapter.setEOF(false);
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // add the newest data
                    for (CacheJson video : json) {
                        // Each result is wrapped by CacheActivity.youtubeItem and appended, so a
                        // next page lands after the existing items and a refresh fills the list
                        // just cleared.
                        items.add(CacheActivity.youtubeItem(video));
                    }

                    adapter.notifyDataSetChanged();
                }
                adapter.setLoaded();
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onEOF() {
                // Marks the end of results; a later refresh that returns results resets it with
                // setEOF(false).
                adapter.setEOF(true);
            }
        });
    }

    /**
     * Focusing the page returns the grid to the top and expands the app bar.
     */
    @Override
    public void setPageFocus() {
        scrollingToFirstItem();
    }

    @Override
    public boolean isPageHasScrolled() {
        boolean isScroll;

        // An empty list counts as not scrolled and skips the layout manager lookup.
        if (items.size() == 0) {
            isScroll = false;
        } else {
            // get the first item
            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);

            // findFirstVisibleItemPositions returns one position per span. Only the first span's
            // entry is checked, so the page counts as scrolled when that span's first visible item
            // is not position 0.
            isScroll = ((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0] != 0;
        }


        return isScroll;
    }

    public void scrollingToFirstItem() {
        ((RecyclerView) fragment.findViewById(R.id.ls_item)).smoothScrollToPosition(0);

        // jump to first item
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        // From far down, the grid first jumps to position 10, so the smooth scroll animates
        // through at most about ten items. For example, at position 300 it jumps to 10 and then
        // glides to 0.
        if (((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0] > 10) {
            rv.scrollToPosition(10);
        }
        rv.smoothScrollToPosition(0);

        // expand action bar
        ((AppBarLayout) fragment.findViewById(R.id.appbar)).setExpanded(true, true);
    }


    /*
        ACTION BAR events
         */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((BaseContainerFragment) getParentFragment()).popFragment();
                // Home pops this fragment from the parent container, then still hands the item to
                // the default handling.
                return super.onOptionsItemSelected(item);
            default:
                // Any other menu item is marked checked and reloads the list from the start with
                // the refresh spinner; the provider's sort is not changed here.
                item.setChecked(true);
                searchItem(false, true);
                return true;
        }
    }
}
