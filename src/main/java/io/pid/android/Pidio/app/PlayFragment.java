/*
 * Shows the accounts the current user follows, fetched from Parse through the Pidio provider, with
 * a fixed "Your Bookmarks" entry at the top. onCreateView builds the view once, sets the toolbar
 * and a blurred header, then setupRecyclerView creates the adapter and starts the first load.
 * loadParse handles both refresh, which replaces the list, and load-more, which appends to it; it
 * shares the items list with the adapter and uses a null entry as a loading row. A thumbnail tap
 * hands the tapped list to Main.PlayList and then opens either the player activity or the floating
 * player. A username tap opens a profile in the parent container fragment.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterListUser;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class PlayFragment extends BaseFragment {
    /**
     * Same list instance the adapter renders, so every change here must be followed by a notify
     * call; a trailing null entry stands for the loading row.
     */
    public ArrayList<CacheUser> items;
    private AdapterListUser adapter;
    /**
     * Cached root view: onCreateView returns it as-is on later calls, so toolbar, header, adapter
     * and first load are set up only once.
     */
    private View fragment;
    private ActionBar actionBar;
    /**
     * Its NextItem flag is set before each request to tell whether the following page or a fresh
     * list is wanted.
     */
    private Pidio cpPidio;
	public PlayFragment() {
        items = new ArrayList<>();
        cpPidio = new Pidio();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    private SwipeRefreshLayout vSwipeRefresh;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_dashboard_play, container, false);

            Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.dashboard_play));

            // Blur the header background once it has been loaded
            Glide.with(getContext())
                    .load(R.drawable.playtabbackground)
                    .asBitmap()
                    .into(new BitmapImageViewTarget((ImageView) fragment.findViewById(R.id.imgSource)) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            super.onResourceReady(bitmap, anim);
                            // Runs only after Glide has put the bitmap into imgSource, so the
                            // capture blurs the loaded image (radius 30, white tint at alpha 80)
                            // into imgBlur.
                            Blurry.with(getContext())
                                    .radius(30)
                                    .color(Color.argb(80, 255, 255, 255))
                                    .async()
                                    .capture(fragment.findViewById(R.id.imgSource))
                                    .into((ImageView) fragment.findViewById(R.id.imgBlur));
                        }
                    });

            vSwipeRefresh = (SwipeRefreshLayout)fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Skips the refresh while the adapter is locked by a load in flight;
                            // the indicator flag is false because the swipe already shows the
                            // spinner.
                            if (!adapter.isLoading) {
                                loadParse(false, false);
                            }
                        }
                    }
            );
            RecyclerView rv = (RecyclerView)fragment.findViewById(R.id.ls_item);
            // The adapter is created here, before any swipe can reach the refresh listener that
            // reads it.
            setupRecyclerView(rv);
        }
        return fragment;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter = new AdapterListUser(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps the indicator on, so a loading row is appended below the current
                // items.
                loadParse(true);
            }
        });
        adapter.setOnPartItemClickListener(new AdapterListUser.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, int index, ArrayList<CacheUser> value, View v) {
                switch (ev)
                {
                    case TAP_ON_USERNAME :
                        ((BaseContainerFragment)getParentFragment()).replaceFragment(Profile.instance(value.get(index).getUser(), v), true);
                        break;
                }
            }
        });

        adapter.setOnPartItemChildClickListener(new AdapterListUser.OnPartItemChildClickListener() {
            @Override
            public void onClick(int ev, int index, ArrayList<CacheActivity> value, View v) {
                switch (ev)
                {
                    case TAP_ON_THUMBNAIL :
                        // The playlist is set before either player is started, so the player reads
                        // the tapped list and position.
                        Main.PlayList.setPlayList(value, index);
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);
                            // The tapped thumbnail is named and paired under this name for the
                            // shared-element transition into the player.
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));

                            ActivityOptionsCompat options;
                            options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1);
                            // Started for a result through the activity, so the result goes to the
                            // activity, not to this fragment.
                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        }
                        else
                        {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView)v);

                        }
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // First load is a refresh with the swipe spinner shown.
        loadParse(false, true);
    }

    private void loadParse(boolean next) {
        loadParse(next, true);
    }

    private void loadParse(final boolean next, final boolean showindicator){
        // When offline, the spinner is stopped and nothing is locked or added, so a later call can
        // still load.
        if (!Connectivity.isConnected(getContext())){
            if (vSwipeRefresh.isRefreshing()) {
                vSwipeRefresh.setRefreshing(false);
            }
            return;
        }
        cpPidio.NextItem = next;
        if (showindicator) {
            // Load-more signals progress with a loading row; refresh uses the swipe spinner
            // instead.
            if (next) {
                // null item shows the loading row at the end of the list
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            } else {
                if (!vSwipeRefresh.isRefreshing()) {
                    // The spinner is turned on through post, so the change is queued on the view
                    // rather than made during the current call.
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
            }
        }

        // Blocks further load-more and refresh until setLoaded at the end of the callback.
        adapter.lockUntilLoaded();
        cpPidio.userFollowing(ParseUser.getCurrentUser(), new OnPidioFinishListener() {
            @Override
            public void onFinished( List<ParseObject> result, ParseException err) {

                // The loading row is removed whatever the outcome. After removal the old last
                // index equals the new size: with 6 entries and null at 5, removing leaves size 5
                // and notifies position 5.
                if (items.size() > 0 && items.get(items.size() - 1) == null) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                }
                if (vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.setRefreshing(false);
                }
                if (err == null) {
                    // A refresh resets end-of-list, empties the list and puts the bookmarks entry
                    // first, before the followed users.
                    if (!next) {
                        adapter.setEOF(false);
                        items.clear();
                        adapter.notifyDataSetChanged();

                        CacheUser item = new CacheUser();
                        item.setUserName("");
                        item.setFullName("Your Bookmarks");
                        item.setUser(ParseUser.getCurrentUser());
                        item.setDisplayType(LibSetting.TYPE_SHOW_USER2);

                        items.add(item);
                    }

                    for (ParseObject follow : result) {
                        ParseUser user = follow.getParseUser("toUser");
                        // Follow records with no target user or no fullName are left out.
                        if (user == null || user.getString("fullName") == null)
                             continue;
                        CacheUser item = new CacheUser();
                        item.setUserName(user.getString("username"));
                        item.setFullName(user.getString("fullName"));
                        item.setUser(user);
                        ParseFile fprofile = user.getParseFile("profilePictureSmall");
                        if (fprofile != null) {
                            item.setAvatar(fprofile.getUrl());
                        } else {
                            item.setAvatar(null);
                        }
                        item.setDisplayType(LibSetting.TYPE_SHOW_USER2);

                        items.add(item);

                    }
                    // On error this whole block is skipped and the list keeps its earlier
                    // contents, apart from the removed loading row.
                    adapter.notifyDataSetChanged();
                }
                // Unlocks on success and on error alike, so a failed load does not block later
                // loads.
                adapter.setLoaded();
            }

            @Override
            public void onUpdateRelation(List<ParseObject> contents, ParseException err) {

            }

            @Override
            public void onCanceled() {

            }

            @Override
            public void onEOF(int counts) {
                // Marks the end of the data so the adapter stops asking for more.
                adapter.setEOF(true);
            }
        });
    }

    @Override
    public void showhideConnectionError(){
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            // Reloads only when the list is empty, for example when the first load was skipped
            // while offline.
            if (items.size() == 0){
                loadParse(false);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each return to this page reapplies the status-bar setting and rechecks the connection.
        LibFunction.setStatusTransparent(getActivity(), false);
        showhideConnectionError();

    }

    @Override
    public void setPageFocus(){
        // Focusing the page scrolls the list back to the top.
        scrollingToFirstItem();
    }

    @Override
    public void resetData(){
        // Before onCreateView has run there is no adapter, so nothing is cleared or loaded.
        if (adapter != null){
            items.clear();
            adapter.notifyDataSetChanged();
            // Runs as a refresh, so the bookmarks entry is added back first.
            loadParse(false);
        }
    }

    private void scrollingToFirstItem(){
        ((AppBarLayout)fragment.findViewById(R.id.appbar)).setExpanded(true, true);

        RecyclerView rv = (RecyclerView)fragment.findViewById(R.id.ls_item);
        // jump close to the top first so the smooth scroll stays short
        if (((LinearLayoutManager)rv.getLayoutManager()).findFirstVisibleItemPosition() > 4){
            rv.scrollToPosition(4);
        }

        rv.smoothScrollToPosition(0);
        ((AppBarLayout)fragment.findViewById(R.id.appbar)).setExpanded(true);
    }

}
