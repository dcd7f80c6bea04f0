/*
 * Shows the signed-in user's activity feed in a swipe-to-refresh list that loads further pages as
 * it scrolls, and routes taps on thumbnails, usernames, mentions and links. Every load goes
 * through loadParse: a first-page load (next false) replaces the rows only on success, while a
 * next-page load appends to them. The adapter stays locked from the request until setLoaded, so
 * pull-to-refresh and load-more never start a second request while one is running. The items list
 * is shared with AdapterActivities, so each change to it is followed by a notify call. Each
 * fetched record is mapped into a CacheActivity that carries its users, the activity it points to,
 * and its video.
 */
package io.pid.android.Pidio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterActivities;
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

public class ActivitiesYouFragment extends BaseFragment {
    /**
     * Shared by reference with the adapter. A null entry is the load-more row at the end, and
     * entries with the loader display type are placeholder rows.
     */
    private ArrayList<CacheActivity> items = new ArrayList<>();
    private AdapterActivities adapter;
    private View fragment;
    private SwipeRefreshLayout vSwipeRefresh;
    /**
     * One instance serves every request; its NextItem field is set before each listing call.
     */
    private Pidio cpPidio = new Pidio();

    public ActivitiesYouFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_dashboard_activity_you, container, false);

            vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // isLoading is true while a request is running; a pull made during one
                            // only stops the spinner and does not queue a second request.
                            if (!adapter.isLoading) {
                                loadParse(false);
                            } else {
                                vSwipeRefresh.setRefreshing(false);
                            }
                        }
                    }
            );


            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            setupRecyclerView(rv);

        }
        return fragment;
    }

    @Override
    public void resetData() {
        // adapter is null until the view is built, so a reset before then does nothing. Otherwise
        // the list is emptied at once, and loadParse then shows placeholders because items is
        // empty.
        if (adapter != null) {
            items.clear();
            adapter.notifyDataSetChanged();
            loadParse(false);
        }
    }

    @Override
    public void setPageFocus() {
        scrollingToFirstItem();
    }


    @Override
    public boolean isPageHasScrolled() {
        // An empty list counts as not scrolled without reading the layout manager.
        if (!isPageHasData()) {
            return false;
        }
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        LinearLayoutManager ll = (LinearLayoutManager) (rv.getLayoutManager());
        int fvi = ll.findFirstVisibleItemPosition();
        // Position 0 means the top row is at least partly visible, which counts as not scrolled.
        if (fvi != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isPageHasData() {
        // Placeholder rows and the load-more null also count, so this is true while a load is
        // showing them.
        return items.size() != 0;
    }

    public void scrollingToFirstItem() {
        if (fragment != null) {
            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            LinearLayoutManager ll = (LinearLayoutManager) (rv.getLayoutManager());
            int fvi = ll.findFirstVisibleItemPosition();
            // At the top or empty, focusing reloads the first page: fvi 0 starts a refresh with
            // the spinner, while fvi 35 only scrolls back up.
            if ((fvi == 0) || (items.size() == 0)) {
                if (!adapter.isLoading) {
                    vSwipeRefresh.setRefreshing(true);
                    loadParse(false);
                }
            }
            // Jumping to row 20 first keeps the animation short: from row 35 the list jumps to 20
            // and then animates 20 rows rather than 35.
            if (fvi > 20) {
                rv.scrollToPosition(20);
            }
            rv.smoothScrollToPosition(0);
        }


    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter is given the recycler view and calls onLoadMore when the user scrolls near
        // the end.
        adapter = new AdapterActivities(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadParse(true);
            }
        });

        adapter.setOnPartItemClickListener(new AdapterActivities.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, int index, ArrayList<CacheActivity> value, View v) {
                switch (ev) {
                    // Any other code is ignored.
                    case TAP_ON_THUMBNAIL:
                        // video thumbnail clicked
                        Main.PlayList.setPlayList(value, index);
                        // With the floating player active, the tapped thumbnail plays there.
                        // Otherwise ManagePlayer opens with a shared-element transition from the
                        // thumbnail, and its result comes back under INTENT_REQUEST_PLAYER.
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> p1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), p1);
                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        } else {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                    // The profile is pushed onto the grandparent, which must be a
                    // BaseContainerFragment: this page's parent is the tab host, and the container
                    // is above that.
                    case TAP_ON_USERNAME:
                        // user clicked
                        ((BaseContainerFragment) getParentFragment().getParentFragment()).replaceFragment(Profile.instance(value.get(index).getFromUser(), v), true, (ImageView) v);
                        break;

                }
            }
        });
        adapter.setOnPartDescriptionClickListener(new AdapterActivities.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, String value) {

                switch (ev) {
                    // A mentioned username is looked up in CacheUser.tempUser first. On a miss, it
                    // is searched while a progress dialog shows, and the first match is cached
                    // under its username before its profile opens.
                    case TAP_DESC_MENTION:
                        // user profile link
                        if (CacheUser.tempUser.get(value) != null) {
                            ((BaseContainerFragment) getParentFragment().getParentFragment()).replaceFragment(Profile.instance(CacheUser.tempUser.get(value), null), true);
                        } else {
                            final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                            cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {
                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {
                                    // Dismissed first, so the dialog closes whether the search
                                    // succeeds, finds no one, or fails.
                                    prog.dismiss();
                                    if (err == null) {

                                        // Only the first result is used; an empty result shows a
                                        // short toast instead.
                                        if (result.size() > 0) {
                                            ParseUser child = (ParseUser) result.get(0);

                                            CacheUser.tempUser.put(child.getUsername(), child);
                                            ((BaseContainerFragment) getParentFragment().getParentFragment()).replaceFragment(Profile.instance(child, null), true);
                                        } else {
                                            String msg = "User not found";
                                            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    } else {
                                        //found an error
                                        String msg = err.getMessage();
                                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                                        toast.show();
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
                        }
                        break;
                    case TAP_DESC_URL:
                        // web link
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        // SINGLE_TOP reuses a WebPage that is already on top instead of stacking
                        // another one.
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);
                        break;
                }
            }
        });

        recyclerView.setAdapter(adapter);
        loadParse(false);
    }

    /**
     * Adds LOAD_LOADER_COUNT placeholder rows; a successful first-page load clears them along with
     * everything else.
     */
    private void loadLoaderList() {

        // placeholder rows shown while loading
        for (int i = 0; i < LibSetting.LOAD_LOADER_COUNT; i++) {
            CacheActivity item = new CacheActivity();
            item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO_LOADER);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadParse(final boolean next) {
        // Loads triggered by the user and by scrolling always show an indicator.
        loadParse(next, true);
    }

    private void loadParse(final boolean next, final boolean showindicator) {
        // Offline, no request is made and the adapter is not locked, so a later refresh or focus
        // can retry.
        if (!Connectivity.isConnected(getContext())) {
            if (vSwipeRefresh.isRefreshing()) {
                vSwipeRefresh.setRefreshing(false);
            }
        } else {

            cpPidio.NextItem = next;
            if (showindicator) {
                if (next) {
                    // Appends the load-more row; onFinished removes it whether the request
                    // succeeds or fails.
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                } else if (!vSwipeRefresh.isRefreshing()) {
                    // Posted to the view's queue so the spinner is set after pending layout, which
                    // covers the first load started from onCreateView.
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
                // Placeholders appear only when the list is empty. A next-page load has just added
                // its null row, so it never gets placeholders.
                if (items.size() == 0) {
                    loadLoaderList();
                }

            }
            // Paired with setLoaded at the end of onFinished, which runs on error as well, so the
            // lock is always released when the request reports back.
            adapter.lockUntilLoaded();
            cpPidio.listActivitiesMe(new OnPidioFinishListener() {
                @Override
                public void onFinished(List<ParseObject> result, ParseException err) {
                    // Drops the trailing load-more row. With 11 entries and null at index 10, the
                    // list shrinks to 10 and notifyItemRemoved(10) names the old last position.
                    if (items.size() > 0 && items.get(items.size() - 1) == null) {
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    }
                    if (vSwipeRefresh.isRefreshing()) {
                        vSwipeRefresh.setRefreshing(false);
                    }
                    if (err == null) {
                        if (!next) {
                            // Old rows and placeholders are cleared only on success; after an
                            // error they stay on screen.
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }

                        for (ParseObject feed : result) {

                            ParseObject pidio = feed.getParseObject("PidioId");
                            ParseUser fromUser = feed.getParseUser("fromUser");
                            ParseUser toUser = feed.getParseUser("toUser");
                            ParseObject feedOwner = feed.getParseObject("userActivityId");
                            CacheActivity item = new CacheActivity();
                            item.setDataType(feed.getString("type"));

                            // Records without a fromUser are skipped entirely and produce no row.
                            if (fromUser != null) {
                                item.setFromUser(fromUser);
                                if (toUser != null) {
                                    item.setToUser(toUser);
                                }
                                if (feedOwner != null) {
                                    item.setFeedOwner(feedOwner);
                                    if (feedOwner.getParseUser("fromUser") != null) {
                                        item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
                                    }
                                    if (feedOwner.getParseUser("toUser") != null) {
                                        item.setToUserOwner(feedOwner.getParseUser("toUser"));
                                    }

                                }
                                // A follow record with no target user is dropped. matches treats
                                // the type constant as a regular expression that must match the
                                // whole string.
                                if ((feed.getString("type").matches(Pidio.TYPE_FOLLOW)) && (toUser == null)) {
                                    continue;
                                }


                                if (feed.getString("type").matches(Pidio.TYPE_COMMENT)) {
                                    item.getComment().setMessage(feed.getString("content"));
                                }
                                // When the record has no video of its own, the video of the
                                // activity it points to is used.
                                if (pidio == null && feedOwner != null) {
                                    pidio = feedOwner.getParseObject("PidioId");
                                }

                                if (pidio != null) {
                                    item.setPidio(pidio);
                                    CacheActivity.CacheVideo video = item.getVideo();
                                    // Title and content come from the pointed-to activity when
                                    // there is one, otherwise from the record itself. A non-null
                                    // retitle wins over the video's own title: retitle "My pick"
                                    // shows "My pick" rather than the stored title.
                                    if (feedOwner != null) {
                                        item.setFeedOwner(feedOwner);
                                        if (feedOwner.getString("retitle") != null) {
                                            video.setTitle(feedOwner.getString("retitle"));
                                        } else {
                                            video.setTitle(pidio.getString("title"));
                                        }
                                        video.setContent(feedOwner.getString("content"));
                                    } else {
                                        if (feed.getString("retitle") != null) {
                                            video.setTitle(feed.getString("retitle"));
                                        } else {
                                            video.setTitle(pidio.getString("title"));
                                        }
                                        video.setContent(feed.getString("content"));
                                    }
                                    video.setChannel(pidio.getString("channelName"));
                                    video.setChannelId(pidio.getString("channelId"));
                                    video.setDescription(pidio.getString("descriptions"));
                                    video.setVideoId(pidio.getString("feedId"));
                                    video.setVideoSource(pidio.getString("feedSource"));

                                    video.setTumbnail_dafault(pidio.getString("tumbUrl"));
                                    video.setTumbnail_medium(pidio.getString("tumbUrlMedium"));
                                    video.setTumbnail_large(pidio.getString("tumbUrlHigh"));
                                    item.setVideo(video);
                                }
                                // Stores how long ago the record was created, as a relative label,
                                // to show with the row.
                                item.getComment().setDataTime(LibFunction.getDaysAgo(feed.getCreatedAt()));
                                items.add(item);

                            }
                        }

                        // The empty-page placeholder is only updated after a successful load;
                        // after an error it keeps its previous state.
                        if (items.size() == 0) {
                            fragment.findViewById(R.id.page_placeholder).setVisibility(View.VISIBLE);
                        } else {
                            fragment.findViewById(R.id.page_placeholder).setVisibility(View.GONE);
                        }

                        adapter.notifyDataSetChanged();
                    }
                    adapter.setLoaded();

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
        }
    }

}
