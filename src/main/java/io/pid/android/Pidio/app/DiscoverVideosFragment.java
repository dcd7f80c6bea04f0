/*
 * Shows the discover feed as a paged, staggered grid of shared videos and sends taps on each part
 * of a card to the player, a bottom menu, profiles, channels, hashtags or web pages. A single
 * items list is handed to AdapterGrid, and loadParse fills it from cpPidio.listDiscover. A
 * first-page load replaces the list when results arrive, while a load-more appends to it behind a
 * placeholder row. The adapter's lockUntilLoaded and setLoaded calls bracket each request, and the
 * pull-to-refresh listener reads the adapter's isLoading flag so it does not start a second load
 * while one is running. Navigation goes through the grandparent fragment, which the code casts to
 * BaseContainerFragment.
 */
package io.pid.android.Pidio.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterGrid;
import io.pid.android.Pidio.adapter.DecorationSpace;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.BottomMenuDialog;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.ShareDialog;
import io.pid.android.Pidio.app.fragment.VideoHastag;
import io.pid.android.Pidio.app.fragment.YoutubeChannel;
import io.pid.android.Pidio.app.fragment.YoutubeRelated;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The root view is inflated once and kept, so the adapter, listeners and loaded items survive
 * later onCreateView calls instead of being rebuilt and fetched again.
 */
public class DiscoverVideosFragment extends BaseFragment {
    private AdapterGrid adapter;
    private SwipeRefreshLayout vSwipeRefresh;
    /**
     * The same list object is given to AdapterGrid, and this fragment changes it before notifying
     * the adapter. A null entry at the end is the load-more placeholder row, which loadParse adds
     * and then removes when the results arrive.
     */
    private ArrayList<CacheActivity> items = new ArrayList<>();
    /**
     * One provider instance serves listing, reporting, deleting and user search. Its NextItem
     * field is set from the next argument before each listDiscover call.
     */
    private Pidio cpPidio = new Pidio();
    /**
     * Stays null until the first onCreateView. The methods that find the list view through it
     * depend on that call having run.
     */
    private View fragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resource values can change with the new configuration, so the span count is read again.
        initGridLayout();
    }
    @Override
    public void onResume() {
        super.onResume();

        // The column count is only set again when there is content. An empty list keeps the one
        // set up in onCreateView.
        if(items.size()>0){
            initGridLayout();
        }
    }

    /**
     * The column count comes from a resource, so it can differ by configuration. It is set again
     * on rotation and on resume so the grid picks up the current value, on the layout manager the
     * adapter pages with, which also keeps the scroll position.
     */
    private void initGridLayout(){
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        if (rv.getLayoutManager() != null)
            ((StaggeredGridLayoutManager) rv.getLayoutManager()).setSpanCount(getResources().getInteger(R.integer.item_staggedgrid_count));
        else rv.setLayoutManager(
                new StaggeredGridLayoutManager(getResources().getInteger(R.integer.item_staggedgrid_count), StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returning the cached view on later calls skips a second inflate and a second loadParse,
        // which setupRecyclerView would otherwise start.
        if(fragment==null)
        {
            fragment= inflater.inflate(R.layout.fragment_dashboard_discover_videos, container, false);
            vSwipeRefresh=(SwipeRefreshLayout)fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull only starts a fresh first-page load when no request is in flight.
                    // Otherwise the spinner is switched off and the running request carries on.
                    if(!adapter.isLoading)
                        loadParse(false);
                    else
                        vSwipeRefresh.setRefreshing(false);
                }
            });

            RecyclerView rv= (RecyclerView) fragment.findViewById(R.id.ls_item);
            setupRecyclerView(rv);
        }
        return fragment;
    }

    @Override
    public void resetData() {
     // A null adapter means the view has not been set up yet, so there is nothing to clear or
     // reload. When it exists, the grid is emptied at once and then reloaded with the spinner
     // shown.
     if(adapter!=null){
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
        // findFirstVisibleItemPositions returns one position per span, and only the first span's
        // position is compared with 0, so the page counts as scrolled once the first column's top
        // item is past position 0.
        if(!isPageHasData())
            return false;

        RecyclerView rv= (RecyclerView)fragment.findViewById(R.id.ls_item);
        return (((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0]!=0);
    }

    @Override
    public boolean isPageHasData() {
        return items.size()==0?false:true;
    }

    /**
     * A tap while the grid is scrolled down only scrolls it back up. A tap when it is already at
     * the top, or empty, also reloads the first page, but only if no load is running. These checks
     * use the position from before any scrolling takes place.
     */
    public void scrollingToFirstItem(){
        if(fragment!=null){
            RecyclerView rv= (RecyclerView)fragment.findViewById(R.id.ls_item);
            if((((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0]==0||items.size()==0)
                    && !adapter.isLoading){
                // The spinner is switched on here, and loadParse is called with showindicator
                // false so it does not post a second setRefreshing.
                vSwipeRefresh.setRefreshing(true);
                loadParse(false,false);
            }
            // A far jump is cut short before animating. For example, a first visible position of
            // 250 jumps straight to 10, and the smooth scroll then only covers positions 10 down
            // to 0.
            if(((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0]>10)
                rv.scrollToPosition(10);

            rv.smoothScrollToPosition(0);
        }

    }
    private void setupRecyclerView(RecyclerView recyclerView) {
        // The layout manager must exist before the adapter is attached. On later calls,
        // initGridLayout only updates its span count.
        initGridLayout();
        recyclerView.addItemDecoration(new DecorationSpace(8));
        adapter=new AdapterGrid(getActivity(),items,recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A load-more request always appends the next page, with the placeholder row shown
                // at the end of the grid.
                loadParse(true);
            }
        });

        adapter.setOnPartItemClickListener(new AdapterGrid.OnPartItemClickListener() {
            @Override
            public void onClick(final int ev, final int index, final ArrayList<CacheActivity> value, View v) {

                switch (ev){
                    case TAP_ON_THUMBNAIL:
                        // play the video, either in the full player or the floating one
                        Main.PlayList.setPlayList(value,index);

                        // When the floating player is active, the tapped thumbnail is handed to it
                        // and no new screen opens. Otherwise ManagePlayer starts with a
                        // shared-element transition. Because it is started on the activity, the
                        // LibSetting.INTENT_REQUEST_PLAYER result goes to the activity, not to
                        // this fragment.
                        if(!((BaseActivity)getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1);
                            // The shared element carries the thumbnail into the player transition.
                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        }
                        else ((BaseActivity)getActivity()).playOnFloatingPlayer((ImageView) v);
                        break;

                    case TAP_ON_BTNMORE:
                        // Entries 1 to 4 are always offered, entry 5 is added below only for some
                        // users, and the video title becomes the menu title.
                        BottomMenuDialog.setupMenu menu=new BottomMenuDialog.setupMenu().add(1,"Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                            @Override
                            public void onMenuClick() {
                                ((BaseContainerFragment)getParentFragment().getParentFragment())
                                        .replaceFragment(YoutubeRelated.instance(value.get(index)),true);
                            }
                        }).add(2,"Share to Timeline", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                            @Override
                            public void onMenuClick() {
                                ShareDialog.instance(value.get(index)).show(getActivity().getSupportFragmentManager(), "dialog");
                            }
                        }).add(3, "Share via...", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                            @Override
                            public void onMenuClick() {
                               LibFunction.shareVideoVia(getContext(),value.get(index));
                            }
                        }).add(4, "Report this", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                            @Override
                            public void onMenuClick() {
                                final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
                                builderSingle.setTitle("Why are you reporting this?");
                                // The order of these add calls sets the index that the click
                                // listener below receives as which.
                                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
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
                                        // which follows the adapter's order: 0 reports as nsfw, 1
                                        // as inappropriate, and 2 as spam. The thank-you toast
                                        // appears after any of them.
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
                                        Toast.makeText(getContext(),"Thank for your report, we will check accordingly.",Toast.LENGTH_SHORT).show();
                                    }
                                });
                                builderSingle.show();
                            }
                        }).setTitle(value.get(index).getVideo().getTitle());

                        // Delete is offered to the sender of the item or to an admin user.
                        if(LibFunction.isCurrentUser(value.get(index).getFromUser())|| ParseUser.getCurrentUser().getBoolean("isAdmin"))
                            menu.add(5, "Delete", Color.RED, new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                        @Override
                                        public void onMenuClick() {
                                            //delete here
                                            cpPidio.removeFeed(value.get(index).getFeed());
                                            // The deleted share leaves the list as well.
                                            value.remove(index);
                                            // The item is removed from the adapter's list at the
                                            // index captured when the menu was built, and the
                                            // adapter is told about that same position.
                                            adapter.notifyItemRemoved(index);
                                        }});

                        BottomMenuDialog dialog=BottomMenuDialog.instance(menu);
                        dialog.setTargetFragment(getCurrFragmet(),0);
                        dialog.show(getChildFragmentManager(),"dialog");
                        break;

                    case TAP_ON_BTNSHARED:
                        ((BaseContainerFragment)getParentFragment().getParentFragment())
                                .replaceFragment(Profile.instance(value.get(index).getFromUser(),v), true);

                        break;
                    case TAP_ON_BTNCHANNEL:
                        ((BaseContainerFragment)getParentFragment().getParentFragment())
                                .replaceFragment(YoutubeChannel.instance(value.get(index)),true);
                        break;
                }

            }
        });

        adapter.setOnPartDescriptionClickListener(new AdapterGrid.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, final String value) {

                switch (ev){
                    case TAP_DESC_MENTION:
                        // open a mentioned user's profile, looking the user up if not cached
                        if(CacheUser.tempUser.get(value)!=null){
                            ((BaseContainerFragment)getParentFragment().getParentFragment())
                                    .replaceFragment(Profile.instance(CacheUser.tempUser.get(value), null),true);
                        } else{
                            // The progress dialog is dismissed first in onFinished, so it closes
                            // whether the lookup succeeds, fails or finds nobody.
                            final ProgressDialog prog= ProgressDialog.show(getContext(),"",getResources().getString(R.string.dg_please_wait),false);
                            cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {
                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {
                                    prog.dismiss();
                                    if(err==null)
                                    {
                                        if(result.size()>0){
                                            // Only the first match is used. It is cached under its
                                            // own username, so later taps on a mention with
                                            // exactly that text skip the search.
                                            ParseUser user=(ParseUser)result.get(0);
                                            CacheUser.tempUser.put(user.getUsername(), user);
                                            ((BaseContainerFragment)getParentFragment().getParentFragment())
                                                    .replaceFragment(Profile.instance(user, null), true);
                                        }
                                        else Toast.makeText(getContext(),"User not found",Toast.LENGTH_SHORT).show();
                                    }
                                    else Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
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

                    case TAP_DESC_HASTAG:
                        ((BaseContainerFragment)getParentFragment().getParentFragment())
                                .replaceFragment(VideoHastag.instance((value)), true);
                        break;
                    case TAP_DESC_URL:
                        // FLAG_ACTIVITY_SINGLE_TOP lets an existing WebPage at the top of the
                        // stack be reused rather than stacked again.
                        Intent webIntent = new Intent(getContext(), WebPage.class);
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

    private void loadParse(final boolean next){
        // Callers that do not choose otherwise get a visible indicator: the placeholder row for a
        // next page, or the refresh spinner for a first page.
        loadParse(next,true);
    }

    private void loadParse(final boolean next,boolean showindicator){

        // With no connection there is no request and the adapter is not locked, and only a running
        // spinner is stopped. A load-more started offline leaves no placeholder, because the
        // placeholder is only added in the connected branch.
        if(!Connectivity.isConnected(getContext())){
            if(vSwipeRefresh.isRefreshing())
                vSwipeRefresh.setRefreshing(false);
        }
        else{
            cpPidio.NextItem = next;
            if(showindicator){
                if(next){
                    // For example, with 20 items the null placeholder goes to index 20 and the
                    // adapter is told about position 20.
                    items.add(null);
                    adapter.notifyItemInserted(items.size()-1);
                }
                else {
                    if (!vSwipeRefresh.isRefreshing()) {
                        // Posted to the view's message queue, so setRefreshing(true) runs later on
                        // the UI thread instead of inside this call.
                        vSwipeRefresh.post(new Runnable() {
                                               @Override
                                               public void run() {
                                                   vSwipeRefresh.setRefreshing(true);
                                               }
                                           }
                        );
                    }
                }
            }
            // The adapter stays locked until setLoaded in onFinished, which runs on both success
            // and error.
            adapter.lockUntilLoaded();
            cpPidio.listDiscover(new OnPidioFinishListener() {
                @Override
                public void onFinished(List<ParseObject> result, ParseException err) {
                    // The placeholder is removed before the result is looked at, whatever its
                    // outcome. With 21 entries and null at index 20, the remove leaves a size of
                    // 20, so notifyItemRemoved(items.size()) names position 20.
                    if (items.size() > 0 && items.get(items.size() - 1) == null) {
                        items.remove(items.size() - 1);
                        adapter.notifyItemRemoved(items.size());
                    }
                    if (vSwipeRefresh.isRefreshing()) vSwipeRefresh.setRefreshing(false);
                    // On error, the items already shown are kept and only the placeholder and
                    // spinner are cleared.
                    if (err == null) {
                        // A first-page load clears the old items only once results arrive, so the
                        // grid stays filled during a pull-to-refresh. resetData empties it
                        // beforehand on its own.
                        if (!next) items.clear();
                        if (items.size() > 0 && items.get(items.size() - 1) == null) {
                            items.remove(items.size() - 1);
                            adapter.notifyItemRemoved(items.size());
                        }
                        if (vSwipeRefresh.isRefreshing()) vSwipeRefresh.setRefreshing(false);
                        for (ParseObject feed : result) {
                            ParseObject pidio = feed.getParseObject("PidioId");
                            ParseUser u = feed.getParseUser("fromUser");
                            ParseObject feedOwner = feed.getParseObject("userActivityId");
                            // Feeds with no linked video or no sender are skipped, as are videos
                            // flagged isBlocked or isRemovedFromYoutube, so a page can add fewer
                            // items than the result holds.
                            if (pidio == null || u == null || pidio.getBoolean("isBlocked") || pidio.getBoolean("isRemovedFromYoutube"))
                                continue;


                            CacheActivity item = new CacheActivity();
                            item.setFeed(feed);
                            item.setPidio(pidio);
                            item.setDataType(feed.getString("type"));
                            item.setFromUser(u);
                            CacheActivity.CacheVideo video = item.getVideo();
                            // When the feed points to another activity through userActivityId, the
                            // title override and content come from that activity, and its sender
                            // is stored as the owner. Otherwise they come from the feed itself. In
                            // both cases a null retitle falls back to the video's own title, so a
                            // missing retitle shows the title from pidio.
                            if (feedOwner!=null) {
                                item.setFeedOwner(feedOwner);
                                item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
                                if (feedOwner.getString("retitle") != null) video.setTitle(feedOwner.getString("retitle"));
                                else video.setTitle(pidio.getString("title"));
                                video.setContent(feedOwner.getString("content"));
                                
                            }
                            else{
                                if (feed.getString("retitle") != null) video.setTitle(feed.getString("retitle"));
                                else video.setTitle(pidio.getString("title"));
                                video.setContent(feed.getString("content"));
                                
                            }

                            // The channel, description, ids, source and the three thumbnail sizes
                            // always come from the linked video object, whichever branch set the
                            // title.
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
                        // The adapter is notified once, after the whole page has been appended or
                        // the list replaced.
                        adapter.notifyDataSetChanged();
                    }
                    // setLoaded runs on both the success and the error path, so another refresh or
                    // load-more can start afterwards.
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
