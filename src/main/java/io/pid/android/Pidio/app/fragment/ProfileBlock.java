/*
 * Lists the users blocked by one user, with pull-to-refresh and paging. Other user lists can reuse
 * it by overriding title, load, userKey and addHint. instance() keeps the user in a static field
 * that load() reads. setupRecyclerView starts the first load, and showhideConnectionError may
 * request another while the list is still empty. loadParse checks connectivity and shows either a
 * trailing null row (paging) or the swipe spinner (full reload). It then locks the adapter, and in
 * the callback removes the indicator, rebuilds or extends the rows, and unlocks.
 */
package io.pid.android.Pidio.app.fragment;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterListUser;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileBlock extends BaseFragment {

    private View fragment;
    /**
     * Shared by all instances and replaced by each instance() call; load() reads it when a request
     * starts.
     */
    private static ParseUser user;
    protected Pidio cpPidio = new Pidio();

    /**
     * Sets no arguments, so the user is held only in the static field.
     */
    public static ProfileBlock instance(ParseUser user) {
        ProfileBlock profileFragment = new ProfileBlock();
        ProfileBlock.user = user;
        return profileFragment;
    }

    public ArrayList<CacheUser> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private ActionBar actionBar;
    private AdapterListUser adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fragment = inflater.inflate(R.layout.profile_search, container, false);

        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The fragment's toolbar becomes the activity's support action bar, with an up arrow and
        // the title from the title() hook.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title());

        vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
        vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a load is running. No extra indicator is requested because the
                // swipe gesture already shows the spinner.
                if (!adapter.isLoading) {
                    loadParse(false, false);
                }
            }
        });

        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        setupRecyclerView(rv);

        return fragment;
    }

    private SwipeRefreshLayout vSwipeRefresh;

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter = new AdapterListUser(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging adds a null row at the end as its loading indicator.
                loadParse(true);
            }
        });

        adapter.setOnPartItemClickListener(new AdapterListUser.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, int index, ArrayList<CacheUser> items, View v) {
                switch(ev){
                    // Opens the tapped user's profile in the parent container, which must be a
                    // BaseContainerFragment.
                    case TAP_ON_USERNAME:
                        ((BaseContainerFragment)getParentFragment()).replaceFragment(Profile.instance(items.get(index).getUser(), v), true);
                        break;
                }
            }
        });

        recyclerView.setAdapter(adapter);
        loadParse(false);

        // Shows or hides the offline label. When connected and the list is still empty, it also
        // requests a load.
        showhideConnectionError();
    }

    @Override
    public void setPageFocus() {
        // Focusing the page returns the list to the top and expands the app bar.
        scrollingToFirstItem();
    }

    @Override
    public boolean isPageHasScrolled() {
        // An empty list counts as not scrolled. Otherwise it is scrolled whenever the first
        // visible position is not 0.
        if (items.size() == 0) return false;
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        int firstPos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        if (firstPos != 0) return true;
        return false;
    }

    @Override
    public void showhideConnectionError() {
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            if (items.size() == 0) {
                loadParse(false);
            }
        }
    }

    private void scrollingToFirstItem() {

        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        int firstPos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();

        // jump close to the top first so the smooth scroll stays short
        if (firstPos > 4) {
            rv.scrollToPosition(4);
        }

        rv.smoothScrollToPosition(0);
        AppBarLayout appbar = ((AppBarLayout) fragment.findViewById(R.id.appbar));
        appbar.setExpanded(true);
    }

    /**
     * Loads triggered by paging, setup and reconnection show an indicator; only pull-to-refresh
     * passes false.
     */
    private void loadParse(final boolean next) {
        loadParse(next, true);
    }

    private void loadParse(final boolean next, boolean showindicator) {

        // When offline, it stops the spinner and returns before locking the adapter or adding a
        // placeholder, so nothing is left to undo.
        if (!Connectivity.isConnected(getContext())) {
            if (vSwipeRefresh.isRefreshing())
                vSwipeRefresh.setRefreshing(false);
            return;
        }

        cpPidio.NextItem = next;

        if (showindicator) {

            // Paging appends a null indicator row. A full reload shows the swipe spinner instead,
            // posted so it is set after the view has been laid out.
            if (next) {
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            } else {
                if (!vSwipeRefresh.isRefreshing())
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
            }
        }

        // Paired with setLoaded in onFinished, which runs after both success and error.
        adapter.lockUntilLoaded();
        load(new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> result, ParseException err) {

                // Removes the trailing indicator only if one is there. For example, with 11 rows
                // and null at index 10, the removal leaves 10 rows and notifies position 10, the
                // old last index.
                if (items.size() > 0 && items.get(items.size() - 1) == null) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                }

                if (vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.setRefreshing(false);
                }

                if (err == null) {

                    // After a full reload, the first row is always the unblock hint label,
                    // followed by the blocked users.
                    if (next == false) {
                        // A full reload starts over, so the end-of-list flag set by onEOF is
                        // cleared and the hint row goes first.
                        adapter.setEOF(false);
                        items.clear();
                        adapter.notifyDataSetChanged();
                        addHint();
                    }

                    for (ParseObject object : result) {

                        // userKey() picks the column holding the listed user. Rows whose user is
                        // missing or has no fullName are skipped.
                        ParseUser user = object.getParseUser(userKey());

                        if (user != null && user.getString("fullName")!=null) {

                            CacheUser item = new CacheUser();
                            item.setUserName(user.getString("username"));
                            item.setFullName(user.getString("fullName"));
                            item.setUser(user);
                            item.setDisplayType(LibSetting.TYPE_SHOW_USER3);
                            // Uses the small profile picture's URL, or a null avatar when the user
                            // has none.
                            ParseFile fprofile = user.getParseFile("profilePictureSmall");
                            if (fprofile != null) {
                                item.setAvatar(fprofile.getUrl());
                            } else {
                                item.setAvatar(null);
                            }
                            items.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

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
                // Marks the adapter as having reached the end of the list; a full reload clears
                // this again.
                adapter.setEOF(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            // Up navigation pops this fragment from the parent container.
            case android.R.id.home:
                ((BaseContainerFragment)getParentFragment()).popFragment();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * The hooks below are what a list of other users (ProfileFollowers, ProfileFollowing) changes.
     */
    protected String title() {
        // Shown as the action bar title.
        return "Blocked User(s)";
    }

    protected void load(OnPidioFinishListener listener) {
        // Requests the rows for the user stored by instance().
        cpPidio.userBlocked(user, listener);
    }

    /** The key of a row that holds the user to list. */
    protected String userKey() {
        return "toUser";
    }

    /**
     * Text row put above the users after every full reload.
     */
    protected void addHint() {
        CacheUser item_label = new CacheUser();
        item_label.getText().setTitle("Visit user profile to unblock");
        item_label.setDisplayType(LibSetting.TYPE_SHOW_TEXT);
        items.add(item_label);
    }
}
