/*
 * A RecyclerView adapter that shows a paged list of mixed rows built from CacheUser items: user
 * rows with a horizontal strip of that user's videos, title rows with a strip, plain user rows,
 * invite-button rows, text labels, and a loading row marked by a null entry. A scroll listener
 * added in the constructor calls the load-more listener as the end nears and then locks paging
 * until the owner calls setLoaded; setEOF stops it. Each strip row gets a nested AdapterVideo that
 * shares one list with the cacheActivity map. That list is first filled with placeholders and then
 * refilled asynchronously from a Pidio timeline or bookmarks query. Taps are passed on through the
 * two listener interfaces with the position and the backing list.
 */
package io.pid.android.Pidio.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.custome.FollowButton;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterListUser extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Scratch value for resolving the theme attribute; it is read only once, in the constructor.
     */
    private final TypedValue mTypedValue = new TypedValue();

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnPartItemClickListener mOnItemClickListener;
    private OnPartItemChildClickListener mOnItemChildClickListener;

    /**
     * Resource id of the theme's selectableItemBackground, set on the three user row types so they
     * show touch feedback; loader, button and text rows keep their layout background.
     */
    private int mBackground;
    /**
     * The owner's list, held by reference, so every read here sees the owner's later changes; the
     * owner must still call the notify methods itself after changing it.
     */
    private ArrayList<CacheUser> mValues;
    /**
     * Child adapter per row item, weakly keyed so an entry can be dropped once the CacheUser is no
     * longer held elsewhere, for example after the owner replaces its list.
     */
    private Map<CacheUser, AdapterVideo> videoadapter = new WeakHashMap<>();
    /**
     * Video list per row item; the same ArrayList instance is handed to that row's AdapterVideo,
     * so the load callbacks fill the child adapter by changing this list in place.
     */
    private Map<CacheUser, ArrayList<CacheActivity>> cacheActivity = new WeakHashMap<>();
    /**
     * Public and shared with the scroll listener: true from a load-more request until setLoaded,
     * and while true no further request is sent.
     */
    public boolean isLoading;
    private boolean isEOF = false;
    /**
     * Kept only so setLoaded can ask this view for a new layout.
     */
    private final RecyclerView recyclerView;
    /**
     * How many items from the end the last visible item may be before the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Refreshed on every scroll callback and used only by the near-end check.
     */
    private int lastVisibleItem, totalItemCount;

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list stands for the loading row (TYPE_SHOW_LOADER); every other row
        // uses the type its CacheUser reports.
        return (null == mValues.get(position) ? LibSetting.TYPE_SHOW_LOADER : mValues.get(position).getDisplayType());
    }

    /**
     * The layout manager must be set on recyclerView before this constructor runs: without a
     * LinearLayoutManager (or a subclass) no scroll listener is added and paging never fires.
     */
    public AdapterListUser(Context context, ArrayList<CacheUser> items,RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;

        mValues = items;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // With an empty list, findLastVisibleItemPosition gives -1, so 0 <= -1
                            // + 5 holds and the first callback already requests a page.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Fires once when the last visible item comes within visibleThreshold
                            // (5) of the end, e.g. 20 items and item 15 visible. isLoading then
                            // stays true until the owner calls setLoaded, so scrolling further
                            // does not request the same page again. Past the end, nothing is asked.
                            if (!isLoading && !isEOF
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // The lock below is set even when no listener is registered, so
                                // setLoaded is still needed before a later near-end scroll can
                                // fire.
                                if (mOnLoadMoreListener != null) {
                                    mOnLoadMoreListener.onLoadMore();
                                }
                                lockUntilLoaded();
                            }
                        }
                    });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the loader, button, user and text types have a holder; any other display type makes
        // this return null.
        RecyclerView.ViewHolder h = null;
        // TYPE_SHOW_USER: a user header plus a horizontal video strip.
        if (viewType == LibSetting.TYPE_SHOW_USER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_user_1, parent, false);
            view.setBackgroundResource(mBackground);
            h = new UserVideosViewHolder(view);
            setupClickableViews(view, h);
        } else if (viewType == LibSetting.TYPE_SHOW_USER2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_user_2, parent, false);
            view.setBackgroundResource(mBackground);
            h = new VideosViewHolder(view);
            setupClickableViews(view, h);
        } else if (viewType == LibSetting.TYPE_SHOW_USER3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_user_1, parent, false);
            view.setBackgroundResource(mBackground);
            h = new UserViewHolder(view);
            setupClickableViews(view, h);
        } else if (viewType == LibSetting.TYPE_SHOW_LOADER) {
            //loading
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_videos_loader, parent, false);
            // Loader, button and text holders get no row-level click wiring here; the button is
            // wired at bind time instead.
            h = new LoadingViewHolder(view);

        } else if (viewType == LibSetting.TYPE_SHOW_BUTTON) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_button, parent, false);
            h = new ButtonViewHolder(view);

        } else if (viewType == LibSetting.TYPE_SHOW_TEXT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_label, parent, false);
            h = new TextViewHolder(view);

        }

        return h;
    }

    /**
     * Click handlers are attached once, when the holder is created, not on each bind. They read
     * getAdapterPosition() at tap time, so a recycled or moved row reports the position it holds
     * now. The whole list is passed so the listener can look up the item itself.
     */
    private void setupClickableViews(final View view, final RecyclerView.ViewHolder h) {
        if (h instanceof UserVideosViewHolder) {
            final UserVideosViewHolder holder = (UserVideosViewHolder) h;
            // The avatar ImageView goes to the listener as the view argument along with the
            // username tap.
            holder.bUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    if (null != mOnItemClickListener) {
                        mOnItemClickListener.onClick(
                                OnPartItemClickListener.TAP_ON_USERNAME,
                                holder.getAdapterPosition(), mValues, holder.iAvatar);
                    }
                }
            });
        } else if (h instanceof VideosViewHolder) {
            // This layout has no avatar, so the listener receives null as its view.
            final VideosViewHolder holder = (VideosViewHolder) h;
            holder.bUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    if (null != mOnItemClickListener) {
                        mOnItemClickListener.onClick(
                                OnPartItemClickListener.TAP_ON_USERNAME,
                                holder.getAdapterPosition(), mValues, null);
                    }
                }
            });
        } else if (h instanceof UserViewHolder) {
            final UserViewHolder holder = (UserViewHolder) h;
            holder.bUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    if (null != mOnItemClickListener) {
                        mOnItemClickListener.onClick(
                                OnPartItemClickListener.TAP_ON_USERNAME,
                                holder.getAdapterPosition(), mValues, holder.iAvatar);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder any_holder, final int position) {
        // Dispatch is by holder class, which onCreateViewHolder chose from the view type, so each
        // branch matches one row type.
        if (any_holder instanceof UserVideosViewHolder) {
            final UserVideosViewHolder holder = (UserVideosViewHolder) any_holder;

            holder.tUsername.setText("@" + mValues.get(position).getUserName());
            holder.tFullname.setText(mValues.get(position).getFullName());

            // Every rebind recomputes the avatar, because the holder may have shown another user
            // before it was recycled.
            if (mValues.get(position).getAvatar() == null) {
                // Without an avatar URL, a colored drawable with the first letter of the
                // upper-cased username is shown (this needs a non-empty username), and a load left
                // from a recycled row is cleared.
                ColorDrawable d = new CharacterDrawable(mValues.get(position).getUserName().toUpperCase().charAt(0), mValues.get(position).getColor());
                if (mValues.get(position).getFullName() != null) {
                    // The label shows the upper-cased first character of what nameOrUsername
                    // returns for the two names. With a null full name the label text is not
                    // changed.
                    holder.tAvatar.setText(LibFunction.nameOrUsername(mValues.get(position).getFullName(), mValues.get(position).getUserName())
                            .toUpperCase().substring(0, 1));
                }
                Glide.clear(holder.iAvatar);
                holder.iAvatar.setImageDrawable(d);
            } else {
                // With a remote avatar the letter label is emptied so it does not sit over the
                // image, and Glide fits and cross-fades the image into the view.
                holder.tAvatar.setText("");
                Glide.with(holder.iAvatar.getContext()).load(mValues.get(position).getAvatar()).fitCenter().crossFade().into(holder.iAvatar);
            }

            // The follow button is hidden on the current user's own row.
            if (LibFunction.isCurrentUser(mValues.get(position).getUser())) {
                holder.bFollow.setVisibility(View.GONE);
            } else {
                holder.bFollow.setVisibility(View.VISIBLE);
                // The follow button is given the row's user on every bind, so a recycled button
                // follows the right account.
                holder.bFollow.setUser(mValues.get(position).getUser());
            }

            // false selects the user's timeline, not bookmarks.
            displayVideo(position, holder, false);
        } else if (any_holder instanceof VideosViewHolder) {
            final VideosViewHolder holder = (VideosViewHolder) any_holder;
            // The title is the full name, plus " @" and the username when the username is not
            // empty: full name "Ana" and username "ana" give "Ana @ana". matches("") is true only
            // for an empty string.
            String fullname = mValues.get(position).getFullName();
            if (!mValues.get(position).getUserName().matches("")) {
                fullname += " @" + mValues.get(position).getUserName();
            }
            holder.tTitle.setText(fullname);

            // Only the first TYPE_SHOW_USER2 row loads bookmarks; later rows of that type load the
            // user's timeline.
            if (position > 0) {
                displayVideo(position, holder, false);
            } else {
                displayVideo(position, holder, true);
            }

        } else if (any_holder instanceof UserViewHolder) {
            // Same header binding as the first branch, but displayVideo is never called, so this
            // row type starts no video query.
            final UserViewHolder holder = (UserViewHolder) any_holder;

            holder.tUsername.setText("@" + mValues.get(position).getUserName());
            holder.tFullname.setText(mValues.get(position).getFullName());

            if (mValues.get(position).getAvatar() == null) {
                ColorDrawable d = new CharacterDrawable(mValues.get(position).getUserName().toUpperCase().charAt(0), mValues.get(position).getColor());
                if (mValues.get(position).getFullName() != null) {
                    holder.tAvatar.setText(LibFunction.nameOrUsername(mValues.get(position).getFullName(), mValues.get(position).getUserName())
                            .toUpperCase().substring(0, 1));
                }
                Glide.clear(holder.iAvatar);
                holder.iAvatar.setImageDrawable(d);
            } else {
                holder.tAvatar.setText("");
                Glide.with(holder.iAvatar.getContext()).load(mValues.get(position).getAvatar()).fitCenter().crossFade().into(holder.iAvatar);
            }

            if (LibFunction.isCurrentUser(mValues.get(position).getUser())) {
                holder.bFollow.setVisibility(View.GONE);
            } else {
                holder.bFollow.setVisibility(View.VISIBLE);
                holder.bFollow.setUser(mValues.get(position).getUser());
            }
        } else if (any_holder instanceof ButtonViewHolder) {
            final ButtonViewHolder holder = (ButtonViewHolder) any_holder;
            // Button rows read their data from getButton() on the item, not from the user fields.
            holder.tTitle.setText(mValues.get(position).getButton().getTitle());

            // A new listener replaces the one left from an earlier bind of this recycled view; it
            // keeps the position captured at bind time.
            holder.bButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button type is read at click time from the bound position; only
                    // BTN_INVITE_USER (share the application) has an action.
                    int type = mValues.get(position).getButton().getType();
                    switch (type) {
                        case CacheUser.CacheButton.BTN_INVITE_USER:
                            LibFunction.shareApplication(v.getContext());
                            break;
                    }
                }
            });
        } else if (any_holder instanceof TextViewHolder) {
            final TextViewHolder holder = (TextViewHolder) any_holder;
            holder.tTitle.setText(mValues.get(position).getText().getTitle());
        } else {
            // Only LoadingViewHolder can reach here, since onCreateViewHolder creates no other
            // holder class.
            final LoadingViewHolder holder = (LoadingViewHolder) any_holder;
            holder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Binds a row's video strip. On the first bind for an item it creates the shared list and the
     * child adapter and starts the async load; after that it attaches the cached adapter and shows
     * or hides the strip by list size. any_holder must be a UserVideosViewHolder or a
     * VideosViewHolder, since the else branch casts without a check.
     */
    private void displayVideo(final int position, RecyclerView.ViewHolder any_holder, boolean isBookmark){

        // Child adapters and their lists are cached per row item, so a row is loaded from the
        // server only the first time it is bound; rebinding a recycled view reuses the cached
        // list. A reload brings new row items, which load their users' videos again.
        final CacheUser row = mValues.get(position);
        if (!videoadapter.containsKey(row)) {
            cacheActivity.put(row, new ArrayList<CacheActivity>());
            videoadapter.put(row, new AdapterVideo(cacheActivity.get(row)));

            //Set Fake data for first display
            for (int i = 0; i < 10; i++) {
                CacheActivity v = new CacheActivity();
                // An empty title is the marker both the child binder and the thumbnail tap handler
                // check.
                v.getVideo().setTitle("");
                cacheActivity.get(row).add(v);
            }

            if (isBookmark) {
                // The load gets the position as it is now. Its callback uses that number for
                // notifyItemChanged but the captured item for the list.
                loadBookmarksPosition(position);
            } else {
                // The map entry and its placeholder rows are created before the load starts, so
                // the async callback can always find cacheActivity and videoadapter entries for
                // this row.
                loadVideoPosition(position);
            }
        }

        if (any_holder instanceof UserVideosViewHolder) {
            UserVideosViewHolder holder = (UserVideosViewHolder) any_holder;
            holder.videolist.setAdapter(videoadapter.get(row));

            // The list is empty only after a load has finished with no usable entries. The
            // callback then calls notifyItemChanged so this check runs again and hides the strip.
            if (cacheActivity.get(row).size() == 0) {
                holder.videolist.setVisibility(View.GONE);
            } else {
                holder.videolist.setVisibility(View.VISIBLE);
            }
        } else {
            VideosViewHolder holder = (VideosViewHolder) any_holder;
            holder.videolist.setAdapter(videoadapter.get(row));

            if (cacheActivity.get(row).size() == 0) {
                holder.videolist.setVisibility(View.GONE);
            } else {
                holder.videolist.setVisibility(View.VISIBLE);
            }
        }

        // Refreshes the child even when its adapter was reused, since the callback may have
        // changed the shared list while no view showed it.
        videoadapter.get(row).notifyDataSetChanged();
    }

    /**
     * Queries the bookmarks of the row's user. On success it replaces the placeholders in that
     * row's shared list with one CacheActivity per usable result.
     */
    private void loadBookmarksPosition(final int position) {
        final CacheUser row = mValues.get(position);
        Pidio p = new Pidio();
        // A fresh Pidio per request. Only onFinished does anything, so an error (e not null), a
        // cancel or EOF leaves the ten placeholders in the strip.
        p.userTimeLineBookmarks(mValues.get(position).getUser(), new OnPidioFinishListener() {
            @Override
            public void onUpdateRelation(List<ParseObject> contents, ParseException e) {

            }

            @Override
            public void onFinished(List<ParseObject> result, ParseException e) {
                if (e == null) {
                    // The placeholders are cleared and the child is told at once, before the new
                    // items are added below.
                    cacheActivity.get(row).clear();
                    videoadapter.get(row).notifyDataSetChanged();

                    for (ParseObject feed : result) {
                        // PidioId is the video record and fromUser its sender. userActivityId,
                        // when set, names another activity whose title, text and owner are used in
                        // place of this entry's.
                        ParseObject pidio = feed.getParseObject("PidioId");
                        ParseUser fromUser = feed.getParseUser("fromUser");
                        ParseObject feedOwner = feed.getParseObject("userActivityId");

                        // Entries without a video or a sender are skipped, and so are videos
                        // flagged isBlocked or isRemovedFromYoutube. Parse's getBoolean gives
                        // false for a missing key, so videos without the flags are kept.
                        if ((null != pidio && null != fromUser)
                                && (!pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube"))) {

                            CacheActivity item = new CacheActivity();
                            item.setFeed(feed);
                            item.setPidio(pidio);
                            item.setDataType(feed.getString("type"));
                            item.setFromUser(fromUser);

                            // When a linked activity exists but has no fromUser, the entry is
                            // dropped before any video fields are filled.
                            if (null != feedOwner) {
                                item.setFeedOwner(feedOwner);
                                item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
                                if (null == item.getFromUserOwner()) {
                                    continue;
                                }
                            }

                            CacheActivity.CacheVideo video = item.getVideo();

                            // A retitle on the linked activity wins over the video's own title,
                            // and the content comes from the same activity. For example, retitle
                            // "My pick" gives that title; with no retitle the video's title is
                            // used.
                            if (null != feedOwner) {
                                if (null != feedOwner.getString("retitle")) {
                                    video.setTitle(feedOwner.getString("retitle"));
                                } else {
                                    video.setTitle(pidio.getString("title"));
                                }
                                video.setContent(feedOwner.getString("content"));
                            } else {
                                // In this branch feedOwner is null, so the item's owner is set to
                                // null.
                                item.setFeedOwner(feedOwner);

                                if (null != feed.getString("retitle")) {
                                    video.setTitle(feed.getString("retitle"));
                                } else {
                                    video.setTitle(pidio.getString("title"));
                                }
                                video.setContent(feed.getString("content"));
                            }

                            // Channel, id, source and thumbnail fields always come from the video
                            // record, whichever activity gave the title. Parse's getString gives
                            // null for a missing key.
                            video.setChannel(pidio.getString("channelName"));
                            video.setChannelId(pidio.getString("channelId"));
                            video.setDescription(pidio.getString("descriptions"));

                            video.setVideoId(pidio.getString("feedId"));
                            video.setVideoSource(pidio.getString("feedSource"));

                            video.setTumbnail_dafault(pidio.getString("tumbUrl"));
                            video.setTumbnail_medium(pidio.getString("tumbUrlMedium"));
                            video.setTumbnail_large(pidio.getString("tumbUrlHigh"));

                            item.setVideo(video);

                            // Adding to the shared list is all the child adapter needs; the notify
                            // after the loop redraws it.
                            cacheActivity.get(row).add(item);
                        }
                    }

                    if (cacheActivity.get(row).size() == 0) {
                        //Hide adapter, because there are no data to display
                        notifyItemChanged(position);
                    }

                    // Draws the parsed items, or an empty strip when the list is empty.
                    videoadapter.get(row).notifyDataSetChanged();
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

    /**
     * Same flow as loadBookmarksPosition, but it queries the user's timeline; the parsing and
     * filtering are written out in both methods, so a change to one must be made in the other as
     * well.
     */
    private void loadVideoPosition(final int position) {
        final CacheUser row = mValues.get(position);
        Pidio p = new Pidio();
        p.userTimeLine(mValues.get(position).getUser(), new OnPidioFinishListener() {
            @Override
            public void onUpdateRelation(List<ParseObject> contents, ParseException e) {

            }

            @Override
            public void onFinished(List<ParseObject> result, ParseException e) {
                if (e == null) {
                    // The placeholders are dropped before the results are parsed, as in the
                    // bookmarks load.
                    cacheActivity.get(row).clear();
                    videoadapter.get(row).notifyDataSetChanged();

                    for (ParseObject feed : result) {
                        ParseObject pidio = feed.getParseObject("PidioId");
                        ParseUser fromUser = feed.getParseUser("fromUser");
                        ParseObject feedOwner = feed.getParseObject("userActivityId");

                        // Same filter as for bookmarks: a video and a sender are required, and
                        // blocked or removed videos are left out.
                        if ((null != pidio && null != fromUser)
                                && (!pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube"))) {

                            CacheActivity item = new CacheActivity();
                            item.setFeed(feed);
                            item.setPidio(pidio);
                            item.setDataType(feed.getString("type"));
                            item.setFromUser(fromUser);

                            if (null != feedOwner) {
                                item.setFeedOwner(feedOwner);
                                item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
                                if (null == item.getFromUserOwner()) {
                                    continue;
                                }
                            }

                            CacheActivity.CacheVideo video = item.getVideo();

                            // The title and content come from the linked activity when there is
                            // one, otherwise from this entry, with the video's title used when no
                            // retitle is set.
                            if (null != feedOwner) {
                                if (null != feedOwner.getString("retitle")) {
                                    video.setTitle(feedOwner.getString("retitle"));
                                } else {
                                    video.setTitle(pidio.getString("title"));
                                }
                                video.setContent(feedOwner.getString("content"));
                            } else {
                                item.setFeedOwner(feedOwner);

                                if (null != feed.getString("retitle")) {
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

                            cacheActivity.get(row).add(item);
                        }
                    }

                    // An empty result rebinds the row through the outer adapter, and displayVideo
                    // then hides the strip.
                    if (cacheActivity.get(row).size() == 0) {
                        //Hide adapter, because there are no data to display
                        notifyItemChanged(position);
                    }

                    videoadapter.get(row).notifyDataSetChanged();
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

    /**
     * Called from the scroll listener when the end nears. If it is not set, a near-end scroll
     * still locks paging and loads nothing.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * Receives TAP_ON_USERNAME from the user areas of the three user row types, with the tapped
     * position and the whole row list.
     */
    public void setOnPartItemClickListener(OnPartItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Receives TAP_ON_THUMBNAIL from every strip, with the position inside that strip and that
     * row's video list, not the outer list.
     */
    public void setOnPartItemChildClickListener(OnPartItemChildClickListener listener) {
        this.mOnItemChildClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The count includes the null loading entry when the owner has added one.
        return mValues.size();
    }

    /**
     * Holder for TYPE_SHOW_USER: a header and a horizontal strip. Its layout manager is set here
     * once, before displayVideo attaches an adapter.
     */
    public static class UserVideosViewHolder extends RecyclerView.ViewHolder {
        private TextView tUsername;
        private TextView tFullname;
        private ImageView iAvatar;
        private TextView tAvatar;
        private View bUserInfo;
        private FollowButton bFollow;
        private RecyclerView videolist;

        public UserVideosViewHolder(View view) {
            super(view);
            tUsername = (TextView) view.findViewById(R.id.lb_username);
            tFullname = (TextView) view.findViewById(R.id.lb_owner);
            iAvatar = (ImageView) view.findViewById(R.id.avatar);
            tAvatar = (TextView) view.findViewById(R.id.avatar_label);
            bUserInfo = view.findViewById(R.id.btnUserInfo);
            bFollow = (FollowButton) view.findViewById(R.id.btnFollow);
            videolist = (RecyclerView) view.findViewById(R.id.videolist);
            videolist.setLayoutManager(new LinearLayoutManager(videolist.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Holder for TYPE_SHOW_USER2: a title line and a horizontal strip. The title view is the
     * lb_owner view of its layout.
     */
    public static class VideosViewHolder extends RecyclerView.ViewHolder {
        private TextView tTitle;
        private View bUserInfo;
        private RecyclerView videolist;

        public VideosViewHolder(View view) {
            super(view);
            tTitle = (TextView) view.findViewById(R.id.lb_owner);
            bUserInfo = view.findViewById(R.id.btnUserInfo);
            videolist = (RecyclerView) view.findViewById(R.id.videolist);
            videolist.setLayoutManager(new LinearLayoutManager(videolist.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Holder for TYPE_SHOW_USER3. It finds the same views as UserVideosViewHolder, but its strip
     * gets no layout manager or adapter.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        private TextView tUsername;
        private TextView tFullname;
        private ImageView iAvatar;
        private TextView tAvatar;
        private View bUserInfo;
        private FollowButton bFollow;
        private RecyclerView videolist;

        public UserViewHolder(View view) {
            super(view);
            tUsername = (TextView) view.findViewById(R.id.lb_username);
            tFullname = (TextView) view.findViewById(R.id.lb_owner);
            iAvatar = (ImageView) view.findViewById(R.id.avatar);
            tAvatar = (TextView) view.findViewById(R.id.avatar_label);
            bUserInfo = view.findViewById(R.id.btnUserInfo);
            bFollow = (FollowButton) view.findViewById(R.id.btnFollow);
            videolist = (RecyclerView) view.findViewById(R.id.videolist);
            // GONE removes the strip from the layout, so this row takes only the header's height.
            videolist.setVisibility(View.GONE);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Holder for the null loading entry; its spinner is set to indeterminate on each bind.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView tTitle;

        public TextViewHolder(View view) {
            super(view);
            tTitle = (TextView) view.findViewById(R.id.lb_title);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Holder for button rows: the title label and the tappable view whose click action is chosen
     * by the button type.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        private TextView tTitle;
        private View bButton;

        public ButtonViewHolder(View view) {
            super(view);
            tTitle = (TextView) view.findViewById(R.id.lb_title);
            bButton = view.findViewById(R.id.btnButton);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Inner, not static, so its tap handler reads the outer mOnItemChildClickListener. Its own
     * mValues hides the outer field and is the list stored for its row in cacheActivity.
     */
    private class AdapterVideo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<CacheActivity> mValues;
        /**
         * Grey background per position, kept so that a rebind of the same slot shows the same
         * colour. It is keyed by position, not by item, so the colours stay when the placeholders
         * are replaced.
         */
        private Map<Integer, Integer> color = new HashMap<>();

        public AdapterVideo(ArrayList<CacheActivity> items) {
            mValues = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Every strip item uses one layout, so a single view type is returned.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_user_1_video, parent, false);

            final ViewHolder holder = new ViewHolder(view);

            // The tap handler is wired once per holder and reads the position at tap time.
            setupClickableViews(holder);
            return holder;
        }

        private void setupClickableViews(final ViewHolder holder) {
            holder.btnThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mOnItemChildClickListener) {
                        // Placeholder items have an empty title, so taps on them are ignored until
                        // real data arrives, and so are taps while an update is pending.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (!mValues.get(holder.getAdapterPosition()).getVideo().getTitle().matches("")) { //Not a placeholder item, so there is a video
                            mOnItemChildClickListener.onClick(
                                    OnPartItemChildClickListener.TAP_ON_THUMBNAIL,
                                    holder.getAdapterPosition(), mValues, holder.iThumbnail);
                        }
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder any_holder, final int position) {
            final ViewHolder holder = (ViewHolder) any_holder;

            // An empty title marks a placeholder from displayVideo.
            String title = mValues.get(position).getVideo().getTitle();
            holder.tTitle.setText(title);

            if (title.matches("")) { //Is Empty, Let's hide this whole view
                // INVISIBLE, not GONE, keeps the item's width, so the strip does not collapse
                // while it waits for results.
                holder.item.setVisibility(View.INVISIBLE);
            } else {
                holder.item.setVisibility(View.VISIBLE);
                // The medium thumbnail is loaded, with localdefault shown while it loads and if it
                // fails.
                Glide.with(holder.iThumbnail.getContext())
                        .load(mValues.get(position).getVideo().getTumbnail_medium())
                        .placeholder(R.drawable.localdefault).error(R.drawable.localdefault).fitCenter().crossFade()
                        .into(holder.iThumbnail);
            }

            // Pick a grey that differs from the previous item's
            if (!color.containsKey(position)) {
                // Traced: if position 3 holds grey G and the first draw for 4 is G, the loop draws
                // again until it gets a different value. Only position - 1 is compared, and only
                // when it already has an entry: binding 5 before 4 checks nothing. The == unboxes
                // the Integer, so the values are compared, not the objects.
                int incolor = LibFunction.getGreyRandomColor();
                if (color.containsKey(position - 1)) {
                    while (color.get(position - 1) == incolor) {
                        incolor = LibFunction.getGreyRandomColor();
                    }
                }
                color.put(position, incolor);
            }
            // The cached colour is applied on every bind, so a recycled holder never keeps the
            // previous slot's colour.
            holder.container.setBackgroundColor(color.get(position));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the views of one strip item. item is the part hidden for placeholders; container
         * takes the grey background.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tTitle;
            private ImageView iThumbnail;
            private View container;
            private View item;
            private View btnThumbnail;

            public ViewHolder(View view) {
                super(view);
                iThumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                tTitle = (TextView) view.findViewById(R.id.lb_title);
                container = view.findViewById(R.id.view_container);
                item = view.findViewById(R.id.view_item);
                btnThumbnail = view.findViewById(R.id.btnThumbnail);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }

    /**
     * Action codes here are separate from OnPartItemClickListener's: TAP_ON_THUMBNAIL is 101 here,
     * which is the value of TAP_ON_USERNAME there, so a listener must be told which interface a
     * code came from.
     */
    public interface OnPartItemChildClickListener {
        int TAP_ON_THUMBNAIL = 101;

        /**
         * position indexes items, the video list of the tapped strip, and view is the thumbnail
         * ImageView.
         */
        void onClick(int action, int position, ArrayList<CacheActivity> items, View view);
    }

    public interface OnPartItemClickListener {
        int TAP_ON_USERNAME = 101;
        int TAP_ON_THUMBNAIL = 102;

        /**
         * view is the avatar ImageView for the two user row types that have one, and null for
         * TYPE_SHOW_USER2 rows.
         */
        void onClick(int action, int position, ArrayList<CacheUser> items, View view);
    }

    /**
     * Unlocks paging once a load has ended. A page asked for while the list lays out (a short list
     * probes for more from onScrolled) changes the list with no layout to follow, leaving rows
     * unbound (taps then give position -1): a layout is asked for here.
     */
    public void setLoaded() {
        isLoading = false;
        recyclerView.requestLayout();
    }

    /**
     * Once the end is set, scrolling no longer asks for more, until a load from the first page
     * clears it.
     */
    public void setEOF(boolean eof) {
        // Only the near-end check reads this flag; setting it does not reset isLoading.
        this.isEOF = eof;
    }

    /**
     * Sets the same flag the scroll listener sets, so the owner can block near-end requests while
     * it runs a load of its own; setLoaded releases it.
     */
    public void lockUntilLoaded() {
        isLoading = true;
    }

}
