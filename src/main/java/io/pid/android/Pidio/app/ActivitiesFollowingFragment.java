/*
 * Shows the activity feed of followed users and lets the user open profiles, play videos and
 * follow links from it. onCreateView inflates the layout once, and setupRecyclerView wires an
 * AdapterActivities over the shared items list and starts the first load. loadParse drives each
 * feed fetch. It shows a refresh spinner or a null footer row, locks the adapter and asks the
 * Pidio provider for the first or next page. In onFinished it turns each returned ParseObject into
 * a CacheActivity before unlocking. Swipe-to-refresh, scrolling near the end, resetData and
 * scrollingToFirstItem all lead into loadParse.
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
import android.util.Log;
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

public class ActivitiesFollowingFragment extends BaseFragment {

    private SwipeRefreshLayout vSwipeRefresh;
    private View fragment;
    /**
     * Backing list shared with the adapter. Besides real items it can hold loader placeholders
     * from loadLoaderList and a trailing null that marks the load-more footer.
     */
    @SuppressWarnings({"Duplicates", "SameParameterValue"})
    private ArrayList<CacheActivity> items = new ArrayList<>();
    private AdapterActivities adapter;
    /**
     * Provider used for both the feed query and the username lookup; its NextItem flag is set
     * before each feed request.
     */
    @SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
    private Pidio cpPidio = new Pidio();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated and wired only once and then reused, so coming back to this
        // fragment keeps the list instead of reloading it.
        if (this.fragment == null) {
            this.fragment = inflater.inflate(
                    R.layout.fragment_dashboard_activity_following,
                    container, false);

            this.vSwipeRefresh = this.fragment.findViewById(R.id.swipe_refresh);
            this.vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh started while a page is still loading is dropped and its spinner
                    // stopped, so it does not start a second request.
                    if (!adapter.isLoading) {
                        loadParse(false);
                    } else {
                        vSwipeRefresh.setRefreshing(false);
                    }
                }
            });

            RecyclerView rv = this.fragment.findViewById(R.id.ls_item);
            setupRecyclerView(rv);
        }

        return fragment;
    }


    @Override
    public void resetData() {
        // Does nothing before the view exists, because adapter is only created in
        // setupRecyclerView. Otherwise the list is emptied at once and the first page is fetched
        // again.
        if (this.adapter != null) {
            this.items.clear();
            this.adapter.notifyDataSetChanged();
            this.loadParse(false);
        }
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public void setPageFocus() {
        scrollingToFirstItem();
    }

    @Override
    public boolean isPageHasScrolled() {
        // An empty list counts as not scrolled, and the layout manager is not consulted.
        if (!isPageHasData()) {
            return false;
        }

        RecyclerView rv = this.fragment.findViewById(R.id.ls_item);

        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

        // True whenever the first visible row is not row 0, for example 5 after the user has
        // scrolled down.
        return pastVisiblesItems != 0;
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public boolean isPageHasData() {
        return items.size() != 0;
    }

    @SuppressWarnings("SameParameterValue")
    public void scrollingToFirstItem() {
        // Skipped until the view has been created; once it has, setupRecyclerView has also set
        // adapter.
        if (this.fragment == null) return;

        RecyclerView rv = this.fragment.findViewById(R.id.ls_item);
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

        // When already at the top or with nothing loaded, a focus tap reloads the first page,
        // unless a load is already running.
        if ((pastVisiblesItems == 0 || items.size() == 0) && !adapter.isLoading) {
            this.vSwipeRefresh.setRefreshing(true);
            this.loadParse(false);
        }

        // From far down the list, such as row 150, the view first jumps to row 20, so the smooth
        // scroll to the top only has to cover 20 rows.
        if (pastVisiblesItems > 20) {
            rv.scrollToPosition(20);
        }
        rv.smoothScrollToPosition(0);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {

        // The layout manager is set before the adapter is built; isPageHasScrolled and
        // scrollingToFirstItem later cast it back to LinearLayoutManager.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        this.adapter = new AdapterActivities(getActivity(), this.items, recyclerView);
        // Scrolling near the end asks for the next page, which is appended to the current items.
        this.adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadParse(true);
            }
        });

        this.adapter.setOnPartItemClickListener(new AdapterActivities.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, final int index, ArrayList<CacheActivity> value, final View v) {
                switch (ev) {
                    // open the profile of the activity's author
                    case TAP_ON_USERNAME:
                        ((BaseContainerFragment) ActivitiesFollowingFragment.this.getParentFragment().getParentFragment()).replaceFragment(Profile.instance(value.get(index).getFromUser(), v), true, (ImageView) v);
                        break;
                    // play the selected video
                    case TAP_ON_THUMBNAIL:
                        // The whole current list and the tapped index become the play list before
                        // either player is used.
                        Main.PlayList.setPlayList(value, index);
                        // With no floating player active, ManagePlayer is started for a result,
                        // with the tapped thumbnail as a shared element named imgTrans. Otherwise
                        // the floating player plays from that view.
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            final Intent intent = new Intent(ActivitiesFollowingFragment.this.getContext(), ManagePlayer.class);

                            ViewCompat.setTransitionName(v, "imgTrans");
                            @SuppressWarnings("unchecked") Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));

                            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ActivitiesFollowingFragment.this.getActivity(), pair1);
                            ActivityCompat.startActivityForResult(ActivitiesFollowingFragment.this.getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        } else {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                }
            }
        });

        this.adapter.setOnPartDescriptionClickListener(new AdapterActivities.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, final String value) {
                switch (ev) {
                    // a user name in the description: open that user's profile
                    case TAP_DESC_MENTION:
                        // User names already looked up are cached in CacheUser.tempUser, so a
                        // known mention opens the profile at once. Otherwise a blocking progress
                        // dialog is shown while the provider searches by user name. Profiles are
                        // pushed on the container fragment two levels up.
                        if (CacheUser.tempUser.get(value) != null) {
                            ((BaseContainerFragment) ActivitiesFollowingFragment.this.getParentFragment().getParentFragment())
                                    .replaceFragment(Profile.instance(CacheUser.tempUser.get(value), null), true);
                        } else {
                            final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                            ActivitiesFollowingFragment.this.cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {
                                @Override
                                public void onUpdateRelation(List<ParseObject> results, ParseException err) {
                                }

                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {
                                    prog.dismiss();
                                    if (err == null) {
                                        // The first match is cached under its user name, so a
                                        // later tap on the same mention skips the search. No
                                        // match, or an error, is reported in a toast.
                                        if (result.size() > 0) {
                                            ParseUser user = (ParseUser) result.get(0);
                                            CacheUser.tempUser.put(user.getUsername(), user);
                                            ((BaseContainerFragment) ActivitiesFollowingFragment.this.getParentFragment().getParentFragment()).replaceFragment(Profile.instance(user, null), true);
                                        } else {
                                            Toast.makeText(getContext(), "User not found", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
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
                    // a link in the description: open it in the web page screen
                    case TAP_DESC_URL:
                        // WebPage gets a fixed title and the tapped link; SINGLE_TOP reuses that
                        // screen if it is already on top.
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);
                        break;
                }
            }
        });

        recyclerView.setAdapter(this.adapter);

        // The first page is requested as soon as the adapter is attached.
        this.loadParse(false);
    }

    /**
     * Fills the list with LOAD_LOADER_COUNT placeholder items (TYPE_SHOW_PIDIO_LOADER), shown
     * while the first page loads. A refresh clears them on success.
     */
    private void loadLoaderList() {
        for (int i = 0; i < LibSetting.LOAD_LOADER_COUNT; i++) {
            CacheActivity item = new CacheActivity();
            item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO_LOADER);
            items.add(item);
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Shorthand that always shows a loading indicator.
     */
    private void loadParse(boolean next) {
        loadParse(next, true);
    }

    private void loadParse(final boolean next, boolean showindicator) {
        // When offline, nothing is fetched and the adapter is not locked; only a running refresh
        // spinner is stopped.
        if (!Connectivity.isConnected(getContext())) {
            if (this.vSwipeRefresh.isRefreshing())
                this.vSwipeRefresh.setRefreshing(false);
            return;
        }

        // Tells the provider whether to continue from the previous page or start over.
        cpPidio.NextItem = next;

        if (showindicator) {
            if (next) {
                // A null entry appended at the end acts as the load-more footer; onFinished
                // removes it when the request ends.
                this.items.add(null);
                this.adapter.notifyItemInserted(this.items.size() - 1);
            } else {
                if (!this.vSwipeRefresh.isRefreshing()) {
                    final SwipeRefreshLayout srl = this.vSwipeRefresh;
                    // The spinner is switched on through post, after the view's pending work,
                    // rather than directly.
                    this.vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            srl.setRefreshing(true);
                        }
                    });
                }
            }

            // With an empty list the loader placeholders fill the screen. This only happens on a
            // first load, since a next load has just added the footer.
            if (this.items.size() == 0) {
                this.loadLoaderList();
            }

        }

        // The adapter is locked before the request so scrolling and swipe refresh do not start
        // another. setLoaded at the end of onFinished unlocks it whether or not the query failed.
        this.adapter.lockUntilLoaded();
        this.cpPidio.listActivitiesFollowing(new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> results, ParseException e) {
                // Only a trailing null is treated as the footer. notifyItemRemoved is given the
                // new size, which is the footer's old index: 11 entries become 10 and index 10 is
                // removed.
                if (ActivitiesFollowingFragment.this.items.size() > 0 && ActivitiesFollowingFragment.this.items.get(ActivitiesFollowingFragment.this.items.size() - 1) == null) {
                    ActivitiesFollowingFragment.this.items.remove(ActivitiesFollowingFragment.this.items.size() - 1);
                    ActivitiesFollowingFragment.this.adapter.notifyItemRemoved(ActivitiesFollowingFragment.this.items.size());
                }

                if (ActivitiesFollowingFragment.this.vSwipeRefresh.isRefreshing())
                    ActivitiesFollowingFragment.this.vSwipeRefresh.setRefreshing(false);

                if (e == null) {
                    // A first-page load replaces everything, the loader placeholders included,
                    // while a next-page load appends. On error nothing is cleared, so the current
                    // rows stay.
                    if (!next) {
                        ActivitiesFollowingFragment.this.items.clear();
                        ActivitiesFollowingFragment.this.adapter.notifyDataSetChanged();
                    }

                    for (ParseObject feed : results) {
                        ParseObject pidio = feed.getParseObject("PidioId");
                        ParseUser fromUser = feed.getParseUser("fromUser");
                        ParseUser toUser = feed.getParseUser("toUser");
                        ParseObject feedOwner = feed.getParseObject("userActivityId");

                        CacheActivity item = new CacheActivity();
                        item.setDataType(feed.getString("type"));

                        // Feeds without fromUser are skipped completely, as are follow activities
                        // without toUser further down.
                        if (fromUser != null) {
                            item.setFromUser(fromUser);
                            if (toUser != null) item.setToUser(toUser);

                            // userActivityId points to another activity. Its users, video, title
                            // and content are used in place of this feed's own where present.
                            if (feedOwner != null) {
                                item.setFeedOwner(feedOwner);

                                if (feedOwner.getParseUser("fromUser") != null) {
                                    item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
                                    Log.i("userowner", "own-" + feedOwner.getParseUser("fromUser").getUsername());
                                } else {
                                    Log.i("userowner", "feed-" + feed.getParseUser("fromUser").getUsername());
                                }

                                if (feedOwner.getParseUser("toUser") != null)
                                    item.setToUserOwner(feedOwner.getParseUser("toUser"));
                            }

                            // matches is a whole-string regular-expression test against the type
                            // constant. A follow entry with no target user is dropped even though
                            // its owner fields were already set.
                            if (feed.getString("type").matches(Pidio.TYPE_FOLLOW) && toUser == null) {
                                continue;
                            }

                            if (feed.getString("type").matches(Pidio.TYPE_COMMENT)) {
                                item.getComment().setMessage(feed.getString("content"));
                            }

                            // An activity with no video of its own falls back to the video of the
                            // activity it refers to.
                            if (pidio == null && feedOwner != null)
                                pidio = feedOwner.getParseObject("PidioId");
                            if (pidio != null) {
                                item.setPidio(pidio);

                                CacheActivity.CacheVideo video = item.getVideo();

                                if (feedOwner != null) {
                                    item.setFeedOwner(feedOwner);

                                    // A retitle overrides the video's own title. It is taken from
                                    // the referenced activity when there is one, and from this
                                    // feed otherwise.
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

                                // Channel, ids, source and the three thumbnail sizes always come
                                // from the video object itself.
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

                            // The entry's age, computed by LibFunction.getDaysAgo from the feed's
                            // creation time, is stored on the comment part of every kept item.
                            item.getComment().setDataTime(LibFunction.getDaysAgo(feed.getCreatedAt()));

                            ActivitiesFollowingFragment.this.items.add(item);
                        }

                    }

                    // The empty-page placeholder shows when a successful load leaves no items, and
                    // hides otherwise.
                    if (items.size() == 0) {
                        ActivitiesFollowingFragment.this.fragment.findViewById(R.id.page_placeholder).setVisibility(View.VISIBLE);
                    } else {
                        ActivitiesFollowingFragment.this.fragment.findViewById(R.id.page_placeholder).setVisibility(View.GONE);
                    }

                    ActivitiesFollowingFragment.this.adapter.notifyDataSetChanged();
                }

                // Runs for success and failure alike, so an error does not leave the list locked.
                ActivitiesFollowingFragment.this.adapter.setLoaded();
            }

            @Override
            public void onUpdateRelation(List<ParseObject> results, ParseException e) {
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
