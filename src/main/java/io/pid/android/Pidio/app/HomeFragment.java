/*
 * Shows the public timeline in a RecyclerView through AdapterTimeLine, which shares the items list
 * with this fragment by reference. Every load goes through loadParse, which is reached from first
 * setup, pull-to-refresh, a repeat tap on the page while already at the top, the adapter's
 * load-more callback, and regaining connectivity with an empty list. Its next flag chooses between
 * appending a page and replacing the list. Each request is bracketed by adapter.lockUntilLoaded
 * and adapter.setLoaded, and several entry points check adapter.isLoading first. Taps reported by
 * the adapter open the player, dialogs, or fragments pushed onto the parent BaseContainerFragment.
 */
package io.pid.android.Pidio.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterTimeLine;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.BottomMenuDialog;
import io.pid.android.Pidio.app.fragment.CommentDialog;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.ShareDialog;
import io.pid.android.Pidio.app.fragment.VideoHastag;
import io.pid.android.Pidio.app.fragment.YoutubeChannel;
import io.pid.android.Pidio.app.fragment.YoutubeRelated;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CachePublicTemp;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;
import io.pid.android.Pidio.utils.ContextMenuManager;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

    /**
     * Cached root view. onCreateView inflates and wires it only while it is null, so the recycler
     * setup, adapter and listeners are built once per fragment instance and then reused.
     */
    private android.view.View fragment;
    /**
     * Same list object the adapter renders, so every change here must be followed by a notify
     * call. It holds content rows, loader placeholder rows, ad rows, and at most one trailing null
     * that stands for the load-more footer.
     */
    private ArrayList<CacheActivity> items = new ArrayList<CacheActivity>();
    /**
     * Content provider used for timeline requests, reports, deletion and user search; its NextItem
     * field is set before each timeline request.
     */
    private Pidio cpPidio = new Pidio();
    private AdapterTimeLine adapter;
    private SwipeRefreshLayout vSwipeRefresh;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only redraws the existing rows for the new configuration; no data is reloaded.
        adapter.notifyDataSetChanged();
    }

    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup parent, android.os.Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // The layout is inflated and wired on the first call only; later calls return the same
        // root view.
        if (fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_dashboard_home, parent, false);
            RecyclerView v = fragment.findViewById(R.id.ls_item);

            vSwipeRefresh = fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh gesture during a running request starts nothing new; the running
                    // request's callback turns the spinner off.
                    if (!adapter.isLoading)
                        loadParse(false);
                }
            });
            setupRecyclerView(v);
        }
        return fragment;
    }

    /**
     * Clears the list at once so the old rows disappear, then reloads the first page. Before the
     * view is set up the adapter is null and nothing happens.
     */
    public void resetData() {
        if (adapter != null) {
            items.clear();
            adapter.notifyDataSetChanged();
            // The list is empty at this point, so loadParse also fills it with loader placeholder
            // rows.
            loadParse(false);

        }
    }

    @Override
    public void setPageFocus() {

        // Focusing the page scrolls back to the top; if the list is already there,
        // scrollingToFirstItem turns the focus into a refresh.
        scrollingToFirstItem();
    }

    @Override
    public void showhideConnectionError() {
        // Offline shows the banner and loads nothing. Online hides it and loads only when the list
        // is empty, which covers a start without connection followed by reconnecting.
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            if (items.size() == 0) {
                loadParse(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LibFunction.setStatusTransparent(getActivity(), false);

        // Running the check on every resume lets the banner and an empty list recover after the
        // user returns to the screen.
        showhideConnectionError();
    }

    private void scrollingToFirstItem() {

        AppBarLayout appBarLayout = (AppBarLayout) fragment.findViewById(R.id.appbar);
        // Expands the app bar with animation so the header is visible along with the first row.
        appBarLayout.setExpanded(true, true);
        RecyclerView v = fragment.findViewById(R.id.ls_item);
        // Already at the top: the tap acts as a refresh, unless a request is already running.
        if (((LinearLayoutManager) v.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
            if (!adapter.isLoading)
                loadParse(false);
        }
        // Far down the list, the view first jumps to row 4 so the smooth scroll only animates a
        // few rows; from row 30, for example, it jumps to 4 and then glides to 0.
        if (((LinearLayoutManager) v.getLayoutManager()).findFirstVisibleItemPosition() > 4) {
            v.scrollToPosition(4);
        }
        v.smoothScrollToPosition(0);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Wires the layout manager, scroll forwarding, adapter callbacks, gap painting and swipe
        // handling, then starts the first load. It runs once, from the first onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                ContextMenuManager.getInstance().onScrolled(recyclerView, dx, dy);
            }
        });

        // The adapter receives the same items list and the recycler view, so rows added or removed
        // here are what it displays.
        adapter = new AdapterTimeLine(getActivity(), items, recyclerView);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more appends: next is true, which adds the trailing null footer row while
                // the page loads.
                loadParse(true);
            }
        });

        adapter.setOnPartItemClickListener(new AdapterTimeLine.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, final int index, final ArrayList<CacheActivity> value, android.view.View v) {
                switch (ev) {
                    case TAP_ON_THUMBNAIL: {
                        // The playlist is set to the whole list and the tapped index before either
                        // player path starts.
                        Main.PlayList.setPlayList(value, index);
                        // Without an active floating player, ManagePlayer opens with a
                        // shared-element transition from the tapped thumbnail, and its result
                        // returns to the activity under INTENT_REQUEST_PLAYER. Otherwise the
                        // thumbnail view goes to the floating player.
                        if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent i = new Intent(getContext(), ManagePlayer.class);
                            // The transition name is set on the tapped view right before the pair
                            // is built, so the pair is keyed by that name.
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1);
                            ActivityCompat.startActivityForResult(getActivity(), i, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        } else {
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                    }
                    case TAP_ON_USERNAME: {
                        if (value.get(index).getFromUserOwner() != null)
                            ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(Profile.instance(value.get(index).getFromUserOwner(), v), true, (ImageView) v);
                        else
                            ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(Profile.instance(value.get(index).getFromUser(), v), true, (ImageView) v);
                        break;
                    }
                    case TAP_ON_BTNSHARED: {
                        ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(Profile.instance(value.get(index).getFromUser(), v), true);
                        break;
                    }
                    case TAP_ON_BTNCOMMENT: {
                        CommentDialog comment = CommentDialog.instance(value.get(index));
                        // The parent container is the target fragment, so the comment dialog
                        // reports back there and not to this fragment.
                        comment.setTargetFragment(HomeFragment.this.getParentFragment(), 0);
                        comment.show(getActivity().getSupportFragmentManager(), "dialog");
                        break;
                    }
                    case TAP_ON_BTNMORE: {
                        // Menu entries 1 to 4 are always present and entry 5 is added below only
                        // when allowed; the menu title is the video's title.
                        BottomMenuDialog.setupMenu menu = new BottomMenuDialog.setupMenu()
                                .add(1, "Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(YoutubeRelated.instance(value.get(index)), true);

                                    }
                                })
                                .add(2, "Share to Timeline", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ShareDialog share = ShareDialog.instance(value.get(index));
                                        share.show(getActivity().getSupportFragmentManager(), "dialog");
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
                                        // The three reasons are added in the order that the switch
                                        // below maps by position: 0 to "nsfw", 1 to
                                        // "inappropriate", 2 to "spam".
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
                                                // The thank-you toast appears for any reason picked,
                                                // right after reportActivity is called, without
                                                // waiting for any outcome.
                                                Toast.makeText(getContext(), "Thank for your report, we will check accordingly.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        builderSingle.show();

                                    }
                                })

                                .setTitle(value.get(index).getVideo().getTitle());

                        // Delete is offered only to the post's author or to an admin. The author
                        // check compares the user ids.
                        if (LibFunction.isCurrentUser(value.get(index).getFromUser()) || ParseUser.getCurrentUser().getBoolean("isAdmin"))
                            menu.add(5, "Delete", Color.RED, new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                @Override
                                public void onMenuClick() {
                                    // The server call and the local removal happen back to back;
                                    // the row disappears without waiting for removeFeed to finish.
                                    cpPidio.removeFeed(value.get(index).getFeed());
                                    // The deleted share leaves the list as well.
                                    value.remove(index);
                                    adapter.notifyItemRemoved(index);
                                }
                            });
                        BottomMenuDialog dialog = BottomMenuDialog.instance(menu);

                        // This dialog targets the fragment from getCurrFragmet and is shown on the
                        // child fragment manager, while the comment and share dialogs use the
                        // activity's manager.
                        dialog.setTargetFragment(HomeFragment.this.getCurrFragmet(), 0);
                        dialog.show(getChildFragmentManager(), "dialog");
                        break;
                    }
                    case TAP_ON_BTNCHANNEL: {

                        ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(YoutubeChannel.instance(value.get(index)), true);
                        break;
                    }
                    case TAP_ON_BTNRESHARE: {

                        ShareDialog share = ShareDialog.instance(value.get(index));
                        share.show(getActivity().getSupportFragmentManager(), "dialog");
                        break;
                    }
                }
            }
        });

        // Handles taps inside a description; value is the tapped text: a hashtag, a mention or a
        // URL.
        adapter.setOnPartDescriptionClickListener(new AdapterTimeLine.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, String value) {
                switch (ev) {
                    case TAP_DESC_HASTAG: {
                        ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(VideoHastag.instance(value), true);
                        break;
                    }
                    case TAP_DESC_MENTION: {
                        // CacheUser.tempUser is keyed by username. On a miss the user is looked up
                        // behind a blocking progress dialog; on a hit the profile opens straight
                        // away.
                        if (CacheUser.tempUser.get(value) == null) {
                            final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                            cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {
                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {
                                    // The progress dialog is dismissed first, so it closes on
                                    // success, on no match and on error alike.
                                    prog.dismiss();
                                    if (err == null) {

                                        // Only the first match is used; an empty result shows
                                        // "User not found".
                                        if (result.size() > 0) {
                                            ParseUser user = (ParseUser) result.get(0);
                                            // The user is cached under the username the server
                                            // returned, so a later tap on that name skips the
                                            // search.
                                            CacheUser.tempUser.put(user.getUsername(), user);
                                            ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(Profile.instance(user, null), true);
                                        } else {
                                            Toast.makeText(getContext(), "User not found", Toast.LENGTH_SHORT).show();
                                        }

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
                        } else
                            ((BaseContainerFragment) HomeFragment.this.getParentFragment()).replaceFragment(Profile.instance(CacheUser.tempUser.get(value), null), true);
                        break;
                    }
                    case TAP_DESC_URL: {
                        // URLs open in the in-app WebPage screen with a fixed title; SINGLE_TOP
                        // reuses that screen when it is already on top.
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);

                        break;
                    }
                }
            }
        });

        // Every timeline row plays through the app-wide PidioApp.contentPlayer.
        adapter.setPlayer(PidioApp.contentPlayer);

        adapter.setOnItemScrollListener(new AdapterTimeLine.OnPartItemScrollListener() {


            @Override
            public void onScroll(final int lastVisible) {
                // Autoplay on scroll needs three things: no active floating player, Wi-Fi or the
                // cellular-autoplay preference, and a live connection. With the preference at its
                // default false on mobile data, nothing plays.
                if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
                    boolean autoplayoncellular = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, false);
                    if (autoplayoncellular || Connectivity.isConnectedWifi(getContext())) {
                        if (Connectivity.isConnected(getContext())) {
                            adapter.playVideo(lastVisible);


                        }
                    }
                }
            }
        });

        // Paints a grey band over the gap that opens while rows shift during item animations,
        // covering the empty strip between moving rows.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable background = new ColorDrawable(0xFF666666);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                View lastViewComingDown = null;
                View firstViewComingUp = null;

                // this is meant to cover the space where views gets shifted, to paint a background (default is white) in that space

                int left = 0;
                int right = parent.getWidth();

                int top = 0;
                int bottom = 0;

                // Only while the item animator runs; at rest nothing extra is drawn.
                if (parent.getItemAnimator().isRunning()) {

                    int childCount = parent.getLayoutManager().getChildCount();
                    // The loop keeps the last child shifted upward (negative translation) and the
                    // first child shifted downward (positive translation).
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // When neither kind of row is found, top and bottom stay 0 and the band has no
                    // height.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });

        // Rows can only be swiped left; the drag flags are 0, so reordering is off.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable background = new ColorDrawable(0xFF666666);

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false keeps rows in place, since dragging is never enabled.
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int position = viewHolder.getAdapterPosition();
                AdapterTimeLine myAdapter = (AdapterTimeLine) recyclerView.getAdapter();
                // A locked row reports no swipe directions and cannot be swiped. Any other row
                // first has the adapter's undo state cleared for its position, then gets the
                // default left swipe.
                if (myAdapter.lockItemPosition(position)) {
                    return 0;
                } else {
                    myAdapter.clearUndoAll(position);
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                final int swipedPosition = viewHolder.getAdapterPosition();
                // Removal of the swiped row is left entirely to the adapter.
                HomeFragment.this.adapter.remove(swipedPosition);

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {


                View itemView = viewHolder.itemView;

                // Rows that already left the adapter (NO_POSITION) draw neither the band nor the
                // default translation.
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {

                    // dX is negative for a left swipe, so the band fills the uncovered strip at
                    // the right edge. With right 1080 and dX -300, it spans 780 to 1080.
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        // First load of the first page, with placeholder rows while the list is empty.
        loadParse(false);
    }

    public void onDialogClick(int menuid) {
    }

    /**
     * Appends LOAD_LOADER_COUNT placeholder rows and refreshes the whole list; loadParse calls it
     * only when the list is empty.
     */
    private void loadLoaderList() {

        for (int i = 0; i < LibSetting.LOAD_LOADER_COUNT; i++) {
            CacheActivity item = new CacheActivity();
            item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO_LOADER);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The short form always shows a loading indicator.
     */
    private void loadParse(boolean next) {
        loadParse(next, true);
    }

    private void loadParse(final boolean next, boolean showindicator) {
        // Offline, no request is made and the adapter lock is not taken; only a running refresh
        // spinner is stopped.
        if (!Connectivity.isConnected(getContext())) {
            if (vSwipeRefresh.isRefreshing()) vSwipeRefresh.setRefreshing(false);
        } else {
            // Tells the provider whether this request is a further page or the first page, before
            // publicTimeLine is called.
            cpPidio.NextItem = next;
            if (showindicator) {
                if (next) {

                    // The null entry is the load-more footer; the callback removes it before any
                    // rows are added.
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                } else {
                    // The adapter's undo state is cleared before a full reload; getSwipeDirs makes
                    // the same call with a row position.
                    adapter.clearUndoAll(-1);
                    if (!vSwipeRefresh.isRefreshing())
                        vSwipeRefresh.post(new Runnable() {
                            @Override
                            public void run() {
                                vSwipeRefresh.setRefreshing(true);
                            }
                        });
                }
                // On a cold start the list is filled with LOAD_LOADER_COUNT placeholder rows
                // (TYPE_SHOW_PIDIO_LOADER); they stay until a successful first page clears the list.
                if (items.size() == 0)
                    loadLoaderList();

            }
            // The lock is taken before the request and released by setLoaded at the end of
            // onFinished, on both the success and the error path.
            this.adapter.lockUntilLoaded();
            cpPidio.publicTimeLine(new OnPidioFinishListener() {
                @Override
                public void onFinished(List<ParseObject> result, ParseException err) {
                    // Drops the trailing null footer if present. After the removal, items.size()
                    // equals the footer's old index, which is what notifyItemRemoved needs.
                    if (items.size() > 0)
                        if (items.get(items.size() - 1) == null) {
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        }

                    if (vSwipeRefresh.isRefreshing()) vSwipeRefresh.setRefreshing(false);

                    if (err == null) {
                        // A first-page load clears everything, including loader placeholders and
                        // earlier ad rows, and empties the cached ad views.
                        if (!next) {
                            items.clear();
                            adapter.notifyDataSetChanged();
                            CachePublicTemp.adsView.clear();
                        }
                        for (ParseObject s : result) {
                            ParseObject pidio = s.getParseObject("PidioId");
                            ParseUser fromUser = s.getParseUser("fromUser");
                            ParseObject feedOwner = s.getParseObject("userActivityId");
                            // An activity is skipped when PidioId or fromUser is missing, or when
                            // the video is marked blocked or removed from YouTube.
                            if (pidio != null && fromUser != null) {
                                if (!pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube")) {
                                    CacheActivity item = new CacheActivity();
                                    item.setFeed(s);
                                    item.setPidio(pidio);
                                    item.setDataType(s.getString("type"));
                                    item.setFromUser(fromUser);
                                    CacheActivity.CacheVideo video = item.getVideo();
                                    // For a reshared post the title and content come from the
                                    // original activity in userActivityId, and fromUserOwner
                                    // records its author; TAP_ON_USERNAME opens that owner's profile
                                    // instead of the resharer's.
                                    if (feedOwner != null) {
                                        item.setFeedOwner(feedOwner);
                                        item.setFromUserOwner(feedOwner.getParseUser("fromUser"));

                                        // A non-null retitle overrides the video's own title; the
                                        // same rule applies below to the activity itself.
                                        if (feedOwner.getString("retitle") != null)
                                            video.setTitle(feedOwner.getString("retitle"));
                                        else
                                            video.setTitle(pidio.getString("title"));

                                        video.setContent(feedOwner.getString("content"));
                                    } else {

                                        if (s.getString("retitle") != null)
                                            video.setTitle(s.getString("retitle"));
                                        else
                                            video.setTitle(pidio.getString("title"));
                                        video.setContent(s.getString("content"));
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
                                    item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);
                                    items.add(item);
                                    // An ad row (TYPE_SHOW_ADS) is inserted whenever the total
                                    // list size, ad rows included, reaches a multiple of
                                    // LOAD_ADS_EVERYROW. For example, with a value of 5 the fifth
                                    // entry added is followed by an ad, which makes the size 6,
                                    // and the next ad comes once the size reaches 10. Because this
                                    // counts the whole list, spacing carries on correctly across
                                    // appended pages.
                                    if (items.size() % LibSetting.LOAD_ADS_EVERYROW == 0) {
                                        CacheActivity ads = new CacheActivity();
                                        ads.setDisplayType(LibSetting.TYPE_SHOW_ADS);
                                        items.add(ads);
                                    }
                                }
                            }
                        }
                        // On an append the size includes earlier rows, so the empty placeholder
                        // shows only when the whole list is empty after filtering.
                        if (items.size() == 0) {
                            fragment.findViewById(R.id.page_placeholder).setVisibility(View.VISIBLE);
                        } else {
                            fragment.findViewById(R.id.page_placeholder).setVisibility(View.GONE);
                        }


                        adapter.notifyDataSetChanged();
                    } else {
                        // On error the list is left as it is, including any loader placeholders
                        // from a cold start; the code is logged and passed to errorMessage.
                        Log.i(LibSetting.TAG_PIDIO, err.getCode() + " : " + err.getMessage());
                        cpPidio.errorMessage(err.getCode());
                    }
                    // Releases the adapter lock so refresh, load-more and top-tap reloads can run
                    // again.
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

                }
            });
        }
    }

}
