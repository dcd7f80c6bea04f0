/*
 * Shows one user's profile inside a tab's page stack: a header drawn from the ParseUser's fields,
 * a follow button, a block state checked once, and a timeline of the user's shares loaded page by
 * page into items for AdapterTimeLine. onCreateView builds the view only the first time and keeps
 * it, so returning to this page shows what was already loaded. loadUser refetches the user and
 * redraws the header; loadParse loads the first page or the next one. isBlocked drives the options
 * menu, which is rebuilt when the block check or a block change finishes.
 */
package io.pid.android.Pidio.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterTimeLine;
import io.pid.android.Pidio.app.BaseActivity;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.WebPage;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.custome.FollowButtonLarge;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;
import io.pid.android.Pidio.listener.OnPidioStatusListener;
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Another user's profile: header with follow button, followers / following, block / report in
 * the menu, and the user's shares.
 */
public class Profile extends BaseFragment {

    /**
     * The inflated page, kept so later onCreateView calls return it unchanged; every findViewById
     * in this class looks up views through it.
     */
    private View fragment;
    /**
     * Kept per instance: profiles stack inside a tab (profile -> followers -> profile).
     */
    private ParseUser user;
    /**
     * The avatar tapped to open this page; the header avatar takes its place in the transition.
     */
    private View shared;

    private ImageView iAvatar, iBanner;
    private SwipeRefreshLayout vSwipeRefresh;

    /**
     * The content helper for this page; loadParse sets its NextItem flag before each timeline
     * query.
     */
    private Pidio cpPidio = new Pidio();
    private AdapterTimeLine adapter;
    /**
     * The list's rows, shared with the adapter: a null at the end is the bottom progress row of a
     * next-page load, TYPE_SHOW_PIDIO_LOADER rows are placeholders before the first answer, and
     * TYPE_SHOW_PIDIO rows are shares.
     */
    private ArrayList<CacheActivity> items = new ArrayList<CacheActivity>();

    /**
     * null until the block check answers.
     */
    private Boolean isBlocked = null;
    /**
     * The block query still running, or null once it has answered; onDestroy cancels it while it
     * is set.
     */
    private ParseQuery pQBlocked;

    /**
     * user must not be null, since almost every method reads it; shared may be null, as for a
     * mention, and then the avatar gets no transition name.
     */
    public static Profile instance(ParseUser user, View shared) {
        Profile profile = new Profile();
        profile.user = user;
        profile.shared = shared;
        return profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is kept across onCreateView calls, so coming back from a followers list keeps
        // the loaded timeline.
        if (null == fragment) {
            fragment = inflater.inflate(R.layout.fragment_profile_user, container, false);

            vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull during a load only stops the spinner. Otherwise the header and the
                    // first page are both reloaded with showindicator false, because the pull
                    // spinner already shows.
                    if (!adapter.isLoading) {
                        loadUser();
                        loadParse(false, false);
                    } else {
                        vSwipeRefresh.setRefreshing(false);
                    }
                }
            });

            iAvatar = (ImageView) fragment.findViewById(R.id.avatar);
            iBanner = (ImageView) fragment.findViewById(R.id.backdrop);

            // The container names the tapped avatar for the shared-element move; the header avatar
            // takes the same name so it is the target.
            if (shared != null) {
                ViewCompat.setTransitionName(iAvatar, ViewCompat.getTransitionName(shared));
            }

            fragment.findViewById(R.id.lb_follower).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseContainerFragment) getParentFragment()).replaceFragment(ProfileFollowers.instance(user), true);
                }
            });

            fragment.findViewById(R.id.lb_following).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseContainerFragment) getParentFragment()).replaceFragment(ProfileFollowing.instance(user), true);
                }
            });

            FollowButtonLarge bFollow = (FollowButtonLarge) fragment.findViewById(R.id.btnFollow);
            // One's own profile has no follow button and skips the block check, so isBlocked stays
            // null and the block item stays hidden.
            if (isMe()) {
                bFollow.setVisibility(View.GONE);
            } else {
                bFollow.setUser(user);
                checkBlocked();
            }

            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            setupRecyclerView(rv);

            // Draws at once if the user already has data, then fetches it to bring counters and
            // pictures up to date.
            showProfileInfo();
            loadUser();
        }

        // Runs on every onCreateView, because the activity's action bar has to be taken over again
        // each time this page comes back.
        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        LibFunction.setStatusTransparent(getActivity(), false);
        // Also loads the first page when the list is empty and the device is online.
        showhideConnectionError();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pQBlocked != null) pQBlocked.cancel();
    }

    @Override
    public void setPageFocus() {
        scrollingToFirstItem();
    }

    @Override
    public boolean isPageHasScrolled() {
        // An empty list counts as not scrolled.
        if (items.size() == 0) return false;
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        return ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() != 0;
    }

    @Override
    public void showhideConnectionError() {
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            // Loads only when nothing is shown yet, so coming back online fills an empty page
            // without dropping rows already there.
            if (items.size() == 0) {
                loadParse(false);
            }
        }
    }

    private boolean isMe() {
        return LibFunction.isCurrentUser(user);
    }

    /**
     * The user may come as a bare pointer (a link, a mention) or with old counters: fetch it and
     * show the header again.
     */
    private void loadUser() {
        // fetchInBackground refreshes this same ParseUser object, so showProfileInfo reads the new
        // values; isAdded keeps it from drawing on a page that has been removed.
        user.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && isAdded()) {
                    showProfileInfo();
                }
            }
        });
    }

    private void checkBlocked() {
        pQBlocked = Pidio.isUserBlocked(user, new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> result, ParseException e) {
                pQBlocked = null;
                // A non-empty result counts as blocked.
                isBlocked = result.size() > 0;
                // Rebuilding the menu calls onPrepareOptionsMenu again, which now shows the block
                // item with the right title.
                if (isAdded()) getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onUpdateRelation(List<ParseObject> users, ParseException e) {
            }

            @Override
            public void onEOF(int type) {
            }

            @Override
            public void onCanceled() {
            }
        });
    }

    private void showProfileInfo() {
        // A bare pointer has no fields yet; the header stays as it is until loadUser's fetch
        // finishes.
        if (!user.isDataAvailable()) return;

        String fullName = user.getString("fullName");
        ((TextView) fragment.findViewById(R.id.lb_title)).setText(fullName);
        ((TextView) fragment.findViewById(R.id.lb_subtitle)).setText("@" + user.getUsername());

        // Missing counters read as 0. For followers, counts above 1 take lb_follower and 0 or 1
        // take lb_follower_one; e.g. 1 gives the singular text, 2 the plural.
        Number followerCount = user.getNumber("followerCount") == null ? 0 : user.getNumber("followerCount");
        Number followingCount = user.getNumber("followingCount") == null ? 0 : user.getNumber("followingCount");
        ((TextView) fragment.findViewById(R.id.lb_following)).setText(getResources().getString(R.string.lb_following, followingCount));
        ((TextView) fragment.findViewById(R.id.lb_follower)).setText(getResources().getString(followerCount.intValue() > 1 ? R.string.lb_follower : R.string.lb_follower_one, followerCount));

        ParseFile fsampul = user.getParseFile("backgroundPicture");
        if (fsampul != null) {
            Glide.with(iBanner.getContext()).load(fsampul.getUrl()).centerCrop().crossFade().into(iBanner);
        } else {
            // Cleared, so a banner drawn before a refetch does not stay once the user has none.
            iBanner.setImageDrawable(null);
        }

        ParseFile fprofile = user.getParseFile("profilePictureMedium");
        if (fprofile != null) {
            Glide.with(iAvatar.getContext()).load(fprofile.getUrl()).fitCenter().crossFade().into(iAvatar);
            ((TextView) fragment.findViewById(R.id.avatar_label)).setText("");
        } else if (fullName != null && fullName.length() > 0) {
            // Without a picture the avatar shows the upper-case first letter of the full name on
            // an accent-coloured drawable; with no name either, the avatar is left as it is.
            ColorDrawable cd = new CharacterDrawable(fullName.toUpperCase().charAt(0), ContextCompat.getColor(iAvatar.getContext(), R.color.colorAccent));
            ((TextView) fragment.findViewById(R.id.avatar_label)).setText(fullName.toUpperCase().substring(0, 1));
            iAvatar.setImageDrawable(cd);
        }
    }

    private void scrollingToFirstItem() {
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        // From far down it jumps to row 4 first, so the smooth scroll to 0 is short; e.g. from row
        // 30 it jumps to 4 and then glides 4 rows.
        if (((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() > 4) {
            rv.scrollToPosition(4);
        }
        rv.smoothScrollToPosition(0);
        ((AppBarLayout) fragment.findViewById(R.id.appbar)).setExpanded(true, true);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter holds items itself, so each change to items below is followed by a notify
        // call.
        adapter = new AdapterTimeLine(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Next page: loadParse(true) appends rows and shows the bottom progress row.
                loadParse(true);
            }
        });

        adapter.setOnPartItemClickListener(new AdapterTimeLine.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, final int index, final ArrayList<CacheActivity> value, View v) {
                switch (ev) {
                    case TAP_ON_THUMBNAIL:
                        // The playlist is set before either player is started.
                        Main.PlayList.setPlayList(value, index);
                        // While the floating player is active the video goes to it, and
                        // ManagePlayer is not opened.
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), pair1);
                            // Started from the activity, so its result comes back to the
                            // activity's onActivityResult with INTENT_REQUEST_PLAYER.
                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        } else {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                    case TAP_ON_USERNAME:
                        // A reshare opens the original poster; otherwise the poster is this
                        // page's user.
                        if (value.get(index).getFromUserOwner() != null) {
                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                    Profile.instance(value.get(index).getFromUserOwner(), v),
                                    true, (ImageView) v);
                        }
                        break;
                    case TAP_ON_BTNMORE:
                        // Related, share, share-via and report are offered for every share; Delete
                        // is added below only for the poster or an admin.
                        BottomMenuDialog.setupMenu setup_menu = new BottomMenuDialog.setupMenu()
                                .add(1, "Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                                YoutubeRelated.instance(value.get(index)),
                                                true);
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
                                .add(4, "Report this", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
                                        builderSingle.setTitle("Why are you reporting this?");
                                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
                                        arrayAdapter.add("Not safe for children");
                                        arrayAdapter.add("This shouldn't be on Pidio");
                                        arrayAdapter.add("It's a spam");
                                        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // List positions 0, 1 and 2 map to nsfw,
                                                // inappropriate and spam; the thank-you toast shows
                                                // for any choice.
                                                switch (which) {
                                                    case 0:
                                                        cpPidio.reportActivity(value.get(index).getFeed(), "nsfw");
                                                        break;
                                                    case 1:
                                                        cpPidio.reportActivity(value.get(index).getFeed(), "inappropriate");
                                                        break;
                                                    case 2:
                                                        cpPidio.reportActivity(value.get(index).getFeed(), "spam");
                                                        break;
                                                }
                                                Toast.makeText(getContext(), "Thank for your report, we will check accordingly.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        builderSingle.show();
                                    }
                                })
                                .setTitle(value.get(index).getVideo().getTitle());

                        // Shown to the user who posted this share, or to any signed-in user whose
                        // isAdmin is true.
                        if (LibFunction.isCurrentUser(value.get(index).getFromUser()) || (ParseUser.getCurrentUser().getBoolean("isAdmin"))) {
                            setup_menu.add(5, "Delete", Color.RED, new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                @Override
                                public void onMenuClick() {
                                    // The row is removed at once, without waiting for the server.
                                    cpPidio.removeFeed(value.get(index).getFeed());
                                    // The deleted share leaves the list as well.
                                    value.remove(index);
                                    adapter.notifyItemRemoved(index);
                                }
                            });
                        }

                        BottomMenuDialog dialog = BottomMenuDialog.instance(setup_menu);
                        dialog.setTargetFragment(getCurrFragmet(), 0);
                        // Shown in this page's child manager with getCurrFragmet as target, while
                        // the comment dialog below goes to the activity's manager with the
                        // container as target.
                        dialog.show(getChildFragmentManager(), "dialog");
                        break;
                    case TAP_ON_BTNCOMMENT:
                        CommentDialog dialogFragmentComment = CommentDialog.instance(value.get(index));
                        dialogFragmentComment.setTargetFragment(getParentFragment(), 0);
                        dialogFragmentComment.show(getActivity().getSupportFragmentManager(), "dialog");
                        break;
                    case TAP_ON_BTNCHANNEL:
                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                YoutubeChannel.instance(value.get(index)),
                                true);
                        break;
                    case TAP_ON_BTNRESHARE:
                        ShareDialog.instance(value.get(index)).show(getActivity().getSupportFragmentManager(), "dialog");
                        break;
                }
            }
        });

        adapter.setOnPartDescriptionClickListener(new AdapterTimeLine.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, final String value) {
                switch (ev) {
                    case TAP_DESC_HASTAG:
                        ((BaseContainerFragment) getParentFragment()).replaceFragment(VideoHastag.instance(value), true);
                        break;
                    case TAP_DESC_MENTION:
                        // Users found through a mention are cached by username in
                        // CacheUser.tempUser, so a second tap on the same name opens the profile
                        // without a search.
                        if (CacheUser.tempUser.get(value) != null) {
                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                    Profile.instance(CacheUser.tempUser.get(value), null), true);
                        } else {
                            // Stays up until the search answers, on success or failure.
                            final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                            cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {
                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {
                                    prog.dismiss();
                                    if (err == null) {
                                        if (result.size() > 0) {
                                            // Only the first match is used.
                                            ParseUser user = (ParseUser) result.get(0);
                                            CacheUser.tempUser.put(user.getUsername(), user);
                                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                                    Profile.instance(user, null), true);
                                        } else
                                            Toast.makeText(getContext(), "User not found", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onUpdateRelation(List<ParseObject> contents, ParseException err) {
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
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        // SINGLE_TOP reuses a WebPage that is already on top instead of stacking
                        // another.
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);
                        break;
                }
            }
        });

        // The adapter plays inline videos through the app-wide player held in PidioApp.
        adapter.setPlayer(PidioApp.contentPlayer);

        adapter.setOnItemScrollListener(new AdapterTimeLine.OnPartItemScrollListener() {
            @Override
            public void onScroll(int index) {
                if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                    // Autoplay on scroll needs no floating player, a connection, and either Wi-Fi
                    // or the user's setting for mobile data; e.g. on mobile data with the setting
                    // off, nothing plays.
                    boolean autoplayoncellular = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, false);
                    if (autoplayoncellular || Connectivity.isConnectedWifi(getContext())) {
                        if (Connectivity.isConnected(getContext())) {
                            adapter.playVideo(index);
                        }
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void loadLoaderList() {
        // LOAD_LOADER_COUNT placeholder rows fill the list until the first answer clears it.
        for (int i = 0; i < LibSetting.LOAD_LOADER_COUNT; i++) {
            CacheActivity item = new CacheActivity();
            item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO_LOADER);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadParse(final boolean next) {
        // Loads with an indicator: the bottom row for a next page, the pull spinner for the first
        // page.
        loadParse(next, true);
    }

    private void loadParse(final boolean next, final boolean showindicator) {
        // Offline nothing is queried, and a running pull spinner is stopped so it does not spin
        // on.
        if (!Connectivity.isConnected(getContext())) {
            if (vSwipeRefresh.isRefreshing()) {
                vSwipeRefresh.setRefreshing(false);
            }
            return;
        }

        cpPidio.NextItem = next;

        if (showindicator) {
            if (next) {
                // The null row at the end marks a next-page load; onFinished removes it before
                // adding rows.
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            } else {
                if (!vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
            }
            // Placeholders are added only to an empty list on a first-page load, because a
            // next-page load has just added its null row.
            if (items.size() == 0)
                loadLoaderList();
        }

        // Paired with adapter.setLoaded at the end of onFinished, which also runs when the query
        // fails.
        adapter.lockUntilLoaded();

        cpPidio.userTimeLine(user, new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> result, ParseException err) {
                // The bottom progress row goes first; after removal the new size is its old index,
                // e.g. 11 rows with null at 10 leave 10 rows, so position 10 is notified.
                if (items.size() > 0 && items.get(items.size() - 1) == null) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                }
                if (vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.setRefreshing(false);
                }

                if (err == null) {
                    // A first-page load replaces everything, placeholders included; a next page
                    // appends.
                    if (!next) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    for (ParseObject feed : result) {
                        ParseObject pidio = feed.getParseObject("PidioId");
                        ParseUser fromUser = feed.getParseUser("fromUser");
                        ParseObject feedOwner = feed.getParseObject("userActivityId");
                        // Shares whose video or poster is missing, or whose video is flagged
                        // isBlocked or isRemovedFromYoutube, are left out, so a page can add fewer
                        // rows than the query returned.
                        if (pidio != null && fromUser != null) {
                            if (!pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube")) {
                                CacheActivity item = new CacheActivity();
                                item.setFeed(feed);
                                item.setPidio(pidio);
                                item.setDataType(feed.getString("type"));
                                item.setFromUser(fromUser);

                                CacheActivity.CacheVideo video = item.getVideo();
                                // A reshare takes its title and text from the original share.
                                if (feedOwner != null) {
                                    item.setFeedOwner(feedOwner);
                                    item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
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
                                // Channel, description, ids and thumbnails always come from the
                                // video object, for shares and reshares alike.
                                video.setChannel(pidio.getString("channelName"));
                                video.setChannelId(pidio.getString("channelId"));
                                video.setDescription(pidio.getString("descriptions"));
                                video.setVideoId(pidio.getString("feedId"));
                                video.setVideoSource(pidio.getString("feedSource"));
                                video.setTumbnail_dafault(pidio.getString("tumbUrl"));
                                video.setTumbnail_medium(pidio.getString("tumbUrlMedium"));
                                video.setTumbnail_large(pidio.getString("tumbUrlHigh"));
                                item.setVideo(video);

                                item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);
                                items.add(item);
                            }
                        }
                    }

                    // The empty-page text shows only when no share is left after filtering.
                    if (items.size() == 0) {
                        fragment.findViewById(R.id.page_placeholder).setVisibility(View.VISIBLE);
                    } else {
                        fragment.findViewById(R.id.page_placeholder).setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();
                }

                // Runs on success and failure alike, so the list can ask for more again.
                adapter.setLoaded();
            }

            @Override
            public void onUpdateRelation(List<ParseObject> contents, ParseException e) {
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onEOF(int counts) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile_user, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem block = menu.findItem(R.id.action_block);
        // When the menu has no block item, the menu is left as it is.
        if (block == null) return;
        // No block / report on one's own profile, and no block item until its state is known.
        block.setVisible(!isMe() && isBlocked != null);
        // While isBlocked is null the title reads Block, but the item is hidden then.
        block.setTitle(isBlocked != null && isBlocked ? R.string.lb_profile_unblock : R.string.lb_profile_block);
        menu.findItem(R.id.action_report).setVisible(!isMe());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes back one page in the tab's stack.
            case android.R.id.home:
                ((BaseContainerFragment) getParentFragment()).popFragment();
                return true;
            case R.id.action_block:
                // Only reached once isBlocked is known, because the item stays hidden while it is
                // null. Unblocking needs no confirmation; blocking asks first.
                if (isBlocked) {
                    setBlock(false);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getResources().getString(R.string.dg_profile_block, user.getString("fullName")))
                            .setPositiveButton(R.string.lb_profile_block, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setBlock(true);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
                return true;
            case R.id.action_report:
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
                builderSingle.setTitle("Why are you reporting this user?");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
                arrayAdapter.add("Not safe for children");
                arrayAdapter.add("This shouldn't be on Pidio");
                arrayAdapter.add("It's a spam");
                builderSingle.setNegativeButton("cancel", null);
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions 0, 1 and 2 map to nsfw, inappropriate and spam; the thank-you
                        // toast shows for any choice.
                        switch (which) {
                            case 0:
                                cpPidio.reportUser(user, "nsfw");
                                break;
                            case 1:
                                cpPidio.reportUser(user, "inappropriate");
                                break;
                            case 2:
                                cpPidio.reportUser(user, "spam");
                                break;
                        }
                        Toast.makeText(getContext(), "Thank for your report, we will check accordingly.", Toast.LENGTH_SHORT).show();
                    }
                });
                builderSingle.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the block or unblock. On success it sets isBlocked, unfollows on a block and rebuilds
     * the menu; on failure the state stays as it was and the error is shown.
     */
    private void setBlock(final boolean block) {
        final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
        Pidio.userBlock(user, block, new OnPidioStatusListener() {
            @Override
            public void onSuccess(ParseException e) {
                prog.dismiss();
                if (e == null) {
                    // The state changes only after the server accepted the change.
                    isBlocked = block;
                    // A blocked user is not followed any more.
                    if (block) ((FollowButtonLarge) fragment.findViewById(R.id.btnFollow)).unfollow();
                    Toast.makeText(getContext(), block ? R.string.lb_profile_blocked : R.string.lb_profile_unblocked, Toast.LENGTH_SHORT).show();
                    if (isAdded()) getActivity().supportInvalidateOptionsMenu();
                } else {
                    LibFunction.showMessage(e, getContext());
                }
            }
        });
    }
}
