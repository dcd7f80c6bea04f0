/*
 * Shows video search results for one hashtag in a staggered grid, with pull-to-refresh, paging on
 * scroll and tap actions on each card. instance() stores the tag in the arguments, and query()
 * turns it into the words sent to the Youtube provider. onCreateView builds the view once and
 * wires the toolbar, swipe refresh and RecyclerView, and setupRecyclerView starts the first
 * search. Every search goes through searchItem, which locks the adapter, fills or extends the
 * shared items list in the callback, then releases the lock. Taps on cards and descriptions open
 * the player, menus, channels, profiles, other hashtags or web pages through the parent container.
 */
package io.pid.android.Pidio.app.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.ContentProvider.Youtube;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterGrid;
import io.pid.android.Pidio.adapter.DecorationSpace;
import io.pid.android.Pidio.app.BaseActivity;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.WebPage;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheJson;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;
import io.pid.android.Pidio.listener.OnTaskFinishListener;

import java.util.ArrayList;
import java.util.List;

public class VideoHastag extends BaseFragment{

    /**
     * Root view kept across onCreateView calls, so the view is built only once and the loaded list
     * and scroll position come back with it.
     */
    private View fragment;
    private AdapterGrid adapter;
    /**
     * Backing list handed to AdapterGrid; this fragment adds and removes entries and then notifies
     * the adapter, and a trailing null marks the load-more row.
     */
    public ArrayList<CacheActivity> items = new ArrayList<>();
    private ActionBar actionBar;
    /**
     * Keeps paging state between calls, such as the NextItem flag and the active sort.
     */
    private Youtube cpYoutube = new Youtube();
    /**
     * Used only to look up a mentioned user by username.
     */
    private Pidio cpPidio = new Pidio();
    private SwipeRefreshLayout vSwipeRefresh;

    /**
     * Stores the tag under the "hastag" key that query() reads back.
     */
    public static VideoHastag instance(String hastag){
        VideoHastag fragment = new VideoHastag();
        Bundle bundle = new Bundle();
        bundle.putString("hastag",hastag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the toolbar's home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Skipped when the fragment comes back with its view already built, so the toolbar,
        // listeners and adapter are not set up twice.
        if(fragment == null) {
            fragment = inflater.inflate(R.layout.youtube_search, container, false);

            Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            actionBar=((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title shows the words searched, run through UpperFirstWord.
            actionBar.setTitle(LibFunction.UpperFirstWord(query()));

            vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull is ignored while a search is already running, so two first-page
                    // searches never overlap.
                    if(!adapter.isLoading) {
                        searchItem(false);
                    }
                }
            });

            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            setupRecyclerView(rv);
            cpYoutube.setActiveSort(Youtube.SORT_BY_RELEVANCE);
        }

        // Runs on every onCreateView, including when the cached view is reused.
        LibFunction.setStatusTransparent(getActivity(),false);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so a list that stayed empty while offline starts loading once
        // the connection returns.
        showhideConnectionError();
    }

    @Override
    public void setPageFocus() {
        scrollingToFirstItem();
    }

    @Override
    public boolean isPageHasScrolled() {
        // An empty list counts as not scrolled, so the layout manager is never queried.
        if(items.size() == 0){
            return false;
        }else{
            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rv.getLayoutManager();
            int[] firstVisibleItem = layoutManager.findFirstVisibleItemPositions(null);
            // Only the first span's top position is checked; for example, positions [4, 5] report
            // true, while [0, 1] report false.
            return (firstVisibleItem[0] != 0);
        }
    }

    @Override
    public void showhideConnectionError() {
        if (Connectivity.isConnected(getContext()) == false) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            if(items.size() == 0){
                searchItem(false);
            }
        }
    }

    public void scrollingToFirstItem(){
        final RecyclerView listGridVideo = (RecyclerView) fragment.findViewById(R.id.ls_item);
        listGridVideo.smoothScrollToPosition(0);
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rv.getLayoutManager();
        int[] firstVisibleItem = layoutManager.findFirstVisibleItemPositions(null);
        // A long smooth scroll is shortened: from position 250 the list jumps to 10 at once and
        // then animates only the last ten rows up to 0.
        if(firstVisibleItem[0] > 10){
            listGridVideo.scrollToPosition(10);
        }
        listGridVideo.smoothScrollToPosition(0);

        ((AppBarLayout) fragment.findViewById(R.id.appbar)).setExpanded(true, true);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The number of columns comes from a resource integer, so it can differ between
        // configurations.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getResources().getInteger(R.integer.item_staggedgrid_count),
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new DecorationSpace(8));
        adapter = new AdapterGrid(getActivity(), items, recyclerView);
        // Paging: reaching the end of the grid asks the provider for the next page.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                searchItem(true);
            }
        });
        adapter.setOnPartItemClickListener(new AdapterGrid.OnPartItemClickListener() {
            @Override
            public void onClick(int eventType,int position, ArrayList<CacheActivity> values, View view) {
                switch (eventType){
                    case TAP_ON_THUMBNAIL:
                        // The whole list and the tapped index are stored as the playlist before
                        // either player is started.
                        Main.PlayList.setPlayList(values, position);

                        // When the floating player is active, the video plays there and no new
                        // activity opens.
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);

                            // Shared-element name that pairs the tapped thumbnail with the
                            // player's opening transition.
                            ViewCompat.setTransitionName(view, "imgTrans");
                            Pair<View, String> pair = Pair.create(view, ViewCompat.getTransitionName(view));
                            ActivityOptionsCompat options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(getActivity(), pair);

                            // Started from the activity, so the result for INTENT_REQUEST_PLAYER
                            // is delivered to the activity and not to this fragment.
                            ActivityCompat.startActivityForResult(getActivity(), intent,
                                    LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        }else{
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) view);
                        }
                        break;
                    case TAP_ON_BTNMORE:
                        // The fourth entry, "Report this", is added without a click listener here.
                        BottomMenuDialog dialog = BottomMenuDialog.instance(new BottomMenuDialog.setupMenu()
                                .add(1,"Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ((BaseContainerFragment) getParentFragment())
                                                .replaceFragment(YoutubeRelated.instance(values.get(position)), true);
                                    }
                                })
                                .add(2,"Share to Timeline", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ShareDialog.instance(values.get(position)).show(getActivity().getSupportFragmentManager(), "dialog");
                                    }
                                })
                                .add(3,"Share via...", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        LibFunction.shareVideoVia(getContext(), values.get(position));
                                    }
                                })
                                .add(4,"Report this"));

                        // The dialog is given getCurrFragmet() as its target fragment, with
                        // request code 0.
                        dialog.setTargetFragment(getCurrFragmet(), 0);
                        dialog.show(getChildFragmentManager(),"dialog");
                        break;
                    case TAP_ON_BTNCHANNEL:
                        ((BaseContainerFragment) getParentFragment())
                                .replaceFragment(YoutubeChannel.instance(values.get(position)),true);
                        break;
                }
            }
        });
        adapter.setOnPartDescriptionClickListener(new AdapterGrid.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int eventType, String value) {
                switch (eventType) {
                    // A tapped hashtag opens another instance of this fragment for that tag in the
                    // parent container.
                    case TAP_DESC_HASTAG:
                        ((BaseContainerFragment) getParentFragment())
                                .replaceFragment(VideoHastag.instance(value), true);
                        break;
                    // Looked up by the mentioned username; a cached user opens the profile at
                    // once, with no network call.
                    case TAP_DESC_MENTION:
                        //use cached user if available
                        if (CacheUser.tempUser.get(value) != null) {
                            ((BaseContainerFragment) getParentFragment())
                                    .replaceFragment(Profile.instance(CacheUser.tempUser.get(value), null), true);
                            break;
                        }

                        // The wait dialog blocks the screen until the lookup returns, and it is
                        // dismissed first in every outcome.
                        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "",
                                getResources().getString(R.string.dg_please_wait), false);
                        cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {
                            @Override
                            public void onFinished(List<ParseObject> result, ParseException err) {
                                progressDialog.dismiss();
                                if (err == null) {
                                    if (result.size() > 0) {
                                        // Only the first match is used, and it is cached under its
                                        // username so later taps on that mention skip the lookup.
                                        ParseUser user = (ParseUser) result.get(0);
                                        CacheUser.tempUser.put(user.getUsername(), user);
                                        ((BaseContainerFragment) getParentFragment())
                                                .replaceFragment(Profile.instance(user, null), true);
                                    } else
                                        Toast.makeText(getContext(), "User not found", Toast.LENGTH_SHORT).show();
                                } else {
                                    // A failed lookup shows the error message; an empty result
                                    // shows "User not found".
                                    Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onUpdateRelation(List<ParseObject> result, ParseException err) {

                            }

                            @Override
                            public void onCanceled() {

                            }

                            @Override
                            public void onEOF(int counts) {

                            }
                        });
                        break;
                    case TAP_DESC_URL:
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        // SINGLE_TOP reuses a WebPage already at the top of the task instead of
                        // stacking another one.
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // First load, run as soon as the adapter is attached.
        searchItem(false);
    }

    private void searchItem(boolean next){
        // Shows the loading indicator by default.
        searchItem(next, true);
    }

    private void searchItem(final boolean next, boolean showindicator) {

        // While offline, only a running refresh spinner is stopped; no search starts and the
        // adapter is not locked.
        if (!Connectivity.isConnected(getContext())) {
            if (vSwipeRefresh.isRefreshing()) {
                vSwipeRefresh.setRefreshing(false);
            }
        } else {
            // Tells the provider whether to fetch the following page or start again from the
            // first.
            cpYoutube.NextItem = next;

            if (showindicator) {
                if (next) {
                    // Appends a null placeholder as the loading row at the end; the callback
                    // removes it before adding results.
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                } else if (!vSwipeRefresh.isRefreshing()) {
                    // Posted to the view rather than set directly, so the spinner is switched on
                    // from the view's message queue.
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
            }

            adapter.lockUntilLoaded(); //stop onLoadMore listener while loading data
            cpYoutube.searchVideo(query(), new OnTaskFinishListener() {
                @Override
                public void onFinished(ArrayList<CacheJson> contents, String error) {
                    // Removes the placeholder only if the last entry is null. With 21 entries and
                    // a null at index 20, the removal leaves 20, so
                    // notifyItemRemoved(items.size()) reports the old index 20.
                    if (items.size() > 0) {
                        if (items.get(items.size() - 1) == null) {
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        }
                    }

                    // Stops the spinner whatever the outcome, so a failed refresh does not leave
                    // it spinning.
                    if (vSwipeRefresh.isRefreshing()) {
                        vSwipeRefresh.setRefreshing(false);
                    }

                    // On error the list is left as it was; only the placeholder and spinner are
                    // cleared.
                    if (error == null) {
                        // A fresh search replaces the list only when it returned something. An
                        // empty or failed refresh keeps the old rows on screen instead of blanking
                        // them. A list shown from its first page again pages on until its end.
                        if (!next && contents.size() > 0) {
                            adapter.setEOF(false);
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }

                        // For a next page the results are appended after the existing rows; an
                        // empty page appends nothing.
                        for (CacheJson content : contents) {
                            items.add(CacheActivity.youtubeItem(content));
                        }

                        adapter.notifyDataSetChanged();
                    }

                    // Runs on success and on error, releasing the lock taken by lockUntilLoaded so
                    // paging and refresh can fire again.
                    adapter.setLoaded();
                }

                @Override
                public void onCanceled() {

                }

                @Override
                public void onEOF() {
                    // Marks the adapter as having reached the last page; only a fresh first-page
                    // search with results clears the mark.
                    adapter.setEOF(true);
                }
            });
        }
    }

    /**
     * The words searched: the tag with a leading "#". YoutubeSearch searches the plain words.
     */
    protected String query() {
        // For example, a stored tag of "music" gives "#music".
        return "#" + getArguments().getString("hastag", "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                ((BaseContainerFragment) getParentFragment()).popFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
