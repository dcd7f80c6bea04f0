/*
 * Fills a RecyclerView timeline from a list of CacheActivity items, where each row is a video
 * card, a shimmer placeholder card, a native ad row or a loading row, as chosen by getItemViewType
 * and built by onCreateViewHolder. Taps on a video card go to an OnPartItemClickListener with a
 * tap code, the position and the whole list, and taps on links in descriptions go to an
 * OnPartDescriptionClickListener. A scroll listener set up in the constructor asks for more items
 * near the end of the list and reports the first fully visible row. The host passes such rows to
 * playVideo, which marks them in itemWillPlayed and rebinds them so that onBindViewHolder moves
 * the single shared ContentPlayer view into that card. Removal takes two calls to remove(): the
 * first shows an undo panel and the second deletes the row, with the state kept in
 * itemWillRemoved. A player must be set with setPlayer before a marked card is bound or a play
 * button is tapped, because both of those code paths use it.
 */
package io.pid.android.Pidio.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.ManagePlayer.ContentPlayer;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CachePublicTemp;
import io.pid.android.Pidio.custome.BookmarkButton;
import io.pid.android.Pidio.custome.LoveButton;
import io.pid.android.Pidio.custome.PlayPauseButton;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnClickDescriptionListener;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdapterTimeLine extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Declare
    private ContentPlayer player;
    /**
     * Used only by getItemViewType, to read the current screen orientation.
     */
    private Context context;

    // Manage position of view
    private RecyclerView recyclerView;
    /**
     * Highest position that setAnimation has animated so far. It starts at -1 so that position 0
     * still animates.
     */
    private int lastPosition = -1;
    /**
     * Last first-fully-visible position passed to the scroll listener, so each change is reported
     * once. -1 means none has been reported yet.
     */
    private int oldPosition = -1;
    /**
     * How close the last visible row may get to the end of the list before load-more fires. For
     * example, with 20 rows it fires once lastVisibleItem reaches 15, because 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    /**
     * Both values are refreshed on every scroll event by the listener installed in the
     * constructor.
     */
    private int lastVisibleItem, totalItemCount;

    // Manage Listener
    public boolean isLoading;
    /**
     * Each of these listeners may be null, and every use checks for null first, so an unset
     * listener just drops the event.
     */
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnPartItemClickListener mOnItemClickListener;
    private OnPartDescriptionClickListener mOnPartDescriptionClickListener;
    private OnPartItemScrollListener mOnItemScrollListener;

    // Support Data
    private Pidio cpPidio = new Pidio();
    /**
     * The caller's list, held by reference. remove() deletes from it and click listeners receive
     * it, and a null entry stands for the loading row.
     */
    private ArrayList<CacheActivity> mValues;
    /**
     * Maps a position to true, meaning the card shows its undo panel, or to false, meaning the
     * next bind restores the card with a slide-in and then drops the entry. A position with no
     * entry shows normally.
     */
    private Map<Integer,Boolean> itemWillRemoved = new HashMap<>();
    /**
     * Positions whose next bind should attach the shared player. The bind removes the entry once
     * the player is set up.
     */
    private Map<Integer,Boolean> itemWillPlayed = new HashMap<>();
    /**
     * One flag for the whole timeline. It sets each card's initial play/pause state and the
     * player's autoplay at bind, and in playVideo it decides whether ad rows are skipped. A
     * thumbnail tap or a pause turns it off, and a play tap turns it back on.
     */
    private boolean isVideoAutoPlay = true;

    // facebook AD
    private AdChoicesView adChoicesView;

    /**
     * The scroll listener is installed only when the RecyclerView already has a
     * LinearLayoutManager. With any other layout manager, or none, load-more and scroll positions
     * are never reported.
     */
    public AdapterTimeLine(final Context context, final ArrayList<CacheActivity> items, RecyclerView recyclerView) {
        this.context = context;
        this.mValues = items;
        this.recyclerView = recyclerView;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // isLoading is not set here. Repeated onLoadMore calls while the list stays
                    // near its end are prevented only once the host calls lockUntilLoaded, and
                    // setLoaded allows them again. The list must also hold more than
                    // LibSetting.LOAD_LOADER_COUNT entries.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)
                            && mOnLoadMoreListener != null && mValues.size() > LibSetting.LOAD_LOADER_COUNT) {
                        mOnLoadMoreListener.onLoadMore();
                    }

                    // Manage scrolling position
                    int firstItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    // findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on
                    // screen, for example mid-way through a card taller than the viewport, and
                    // such events are skipped. oldPosition is updated even when no scroll listener
                    // is set.
                    if (oldPosition != firstItem && firstItem > -1) {
                        if (mOnItemScrollListener != null) mOnItemScrollListener.onScroll(firstItem);
                        oldPosition = firstItem;
                    }

                }

            });
        }
    }

    /**
     * Maps a display type to a view type. A null entry becomes TYPE_SHOW_LOADER, the loading row.
     * The video, video loader and ad types come in pairs, and the _LAND one of each pair is picked
     * in landscape. onCreateViewHolder must handle every value returned here.
     */
    @Override
    public int getItemViewType(int position) {
        // Any display type not listed in the switch is returned unchanged as the view type.
        int itemType = 0;

        // the CardType may depend on the device orientation
        if (mValues.get(position) == null) {
            itemType = LibSetting.TYPE_SHOW_LOADER;
        } else {
            switch (mValues.get(position).getDisplayType()) {
                case LibSetting.TYPE_SHOW_PIDIO:
                case LibSetting.TYPE_SHOW_PIDIO_LAND:
                    // Only the current orientation matters, not which variant is stored. An item
                    // saved as TYPE_SHOW_PIDIO_LAND still gets TYPE_SHOW_PIDIO after the device
                    // turns to portrait.
                    itemType = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? LibSetting.TYPE_SHOW_PIDIO_LAND : LibSetting.TYPE_SHOW_PIDIO;
                    break;
                case LibSetting.TYPE_SHOW_PIDIO_LOADER:
                case LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND:
                    itemType = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND : LibSetting.TYPE_SHOW_PIDIO_LOADER;
                    break;
                case LibSetting.TYPE_SHOW_ADS:
                case LibSetting.TYPE_SHOW_ADS_LAND:
                    itemType = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? LibSetting.TYPE_SHOW_ADS_LAND : LibSetting.TYPE_SHOW_ADS;
                    break;
                default:
                    itemType = mValues.get(position).getDisplayType();
            }
        }

        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Stays null for a view type not listed below.
        RecyclerView.ViewHolder vh = null;

        // Both members of each portrait/landscape pair inflate the same layout. Because they are
        // separate view types, RecyclerView keeps their recycled holders in separate pools.
        switch (viewType) {
            case LibSetting.TYPE_SHOW_PIDIO:
            case LibSetting.TYPE_SHOW_PIDIO_LAND:
                final View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.adapter_videos_item_1, parent, false);
                vh = new PidioViewHolder(view);
                // Click listeners are attached once, when the holder is created, not on every
                // bind. They read holder.getAdapterPosition() at click time, so they follow
                // whatever item the holder is showing.
                setupClickablePidioViews(view, (PidioViewHolder) vh);
                break;
            case LibSetting.TYPE_SHOW_PIDIO_LOADER:
            case LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND:
                vh =  new PidioViewLoaderHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_videos_item_1_loader, parent, false));
                break;
            case LibSetting.TYPE_SHOW_ADS:
            case LibSetting.TYPE_SHOW_ADS_LAND:
                vh =  new AdsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_videos_space, parent, false));
                break;
            case LibSetting.TYPE_SHOW_LOADER:
                vh =  new LoadingViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_videos_loader, parent, false));
                break;
        }

        return vh;
    }

    /**
     * Wires every tappable part of a video card. Most of them only forward a tap code to
     * mOnItemClickListener. Undo and play/pause change adapter state directly.
     */
    private void setupClickablePidioViews(View view, final PidioViewHolder holder) {

        // Set on-click action lister
        holder.bThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The item under the thumbnail must have a video. Unsupported sources get a
                // dialog, and the click listener is not called. A tap while an update is pending
                // (no adapter position yet) is ignored.
                if(holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The item at this position must have a non-null video for getVideoSource to be
                // read.
                if(LibFunction.isSupportedPidioSource(mValues.get(holder.getAdapterPosition()).
                        getVideo().getVideoSource())){
                    // Call to go to the Content Page
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_THUMBNAIL,
                                holder.getAdapterPosition(), mValues, holder.iThumbnail);
                        // Opening the content page turns autoplay off for the whole timeline and
                        // puts this card's button in its pause state. This happens only when a
                        // click listener is set.
                        isVideoAutoPlay = false;
                        holder.bPlayPause.setPause();
                    }
                } else {
                    // Support pidio source only
                    final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext())
                            .setMessage(v.getContext().getString(R.string.dg_pidio_unsupported))
                            .setPositiveButton(v.getContext().getString(R.string.dg_ok_button), null)
                            .setCancelable(false).create();
                    // The positive button is looked up in the show callback, because AlertDialog
                    // creates its buttons only when the dialog is shown.
                    dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = dgPidio.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorAccent));
                        }
                    });
                    dgPidio.show();
                }
            }
        });
        // Each forwarder passes a different fourth argument: the channel button itself here, the
        // avatar for the header, null for the shared strip, and the tapped view for comment,
        // reshare and more. The position passed is getAdapterPosition() as it is, which is
        // RecyclerView.NO_POSITION (-1) while an update is pending.
        holder.bChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null){
                    mOnItemClickListener
                            .onClick(OnPartItemClickListener.TAP_ON_BTNCHANNEL, holder.getAdapterPosition(), mValues, v);
                }
            }
        });
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    mOnItemClickListener
                            .onClick(OnPartItemClickListener.TAP_ON_USERNAME, holder.getAdapterPosition(), mValues, holder.iAvatar);
                }
            }
        });
        holder.shared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    mOnItemClickListener
                            .onClick(OnPartItemClickListener.TAP_ON_BTNSHARED, holder.getAdapterPosition(), mValues, null);
                }
            }
        });
        holder.bComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_BTNCOMMENT, holder
                            .getAdapterPosition(), mValues, v);
                }
            }
        });
        holder.bRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_BTNRESHARE, holder
                            .getAdapterPosition(), mValues, v);
                }
            }
        });
        holder.bMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_BTNMORE, holder
                            .getAdapterPosition(), mValues, v);
                }
            }
        });
        holder.bUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark is set to false rather than dropped. This makes the next bind take the
                // restore branch, which plays the slide-in and then removes the entry.
                itemWillRemoved.remove(holder.getAdapterPosition());
                itemWillRemoved.put(holder.getAdapterPosition(), false);
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        holder.bPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the play state, autoplay is turned back on and playback starts; otherwise
                // autoplay is turned off and the player pauses. The button toggles afterwards in
                // both cases.
                if(holder.bPlayPause.isPlay()){
                    isVideoAutoPlay=true;

                    // Avoid add view to multiple parent (reuse)
                    ViewGroup videoparent = (ViewGroup) player.getView().getParent();
                    if (videoparent == null)
                        ((ViewGroup) holder.vPlayer)
                                .addView(player.getView(), 0);
                    player.play();

                } else {

                    isVideoAutoPlay=false;
                    player.pause();

                }
                holder.bPlayPause.toggle();

            }
        });
    }

    /**
     * Video cards are filled from the item's feed, user and video, then take the undo or restore
     * state from itemWillRemoved and the player from itemWillPlayed. Placeholder cards start their
     * shimmer, ad rows load or reuse an ad, and every other holder is treated as the loading row.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder any_holder, final int position) {
        if (any_holder instanceof PidioViewHolder) {

            ParseUser user = null;
            ParseObject feed = null;

            // At first these hold the item's own feed and its author. For a reshare they are
            // swapped further down.
            feed = mValues.get(position).getFeed();
            user = mValues.get(position).getFromUser();

            final PidioViewHolder holder = (PidioViewHolder) any_holder;
            holder.tTitle.setText(mValues.get(position).getVideo().getTitle());
            holder.tChannel.setText(mValues.get(position).getVideo().getChannel());
            holder.tDescription.setText(mValues.get(position).getVideo().getContent());
            // The verb comes from the item's data type, and the time is the age of the item's own
            // feed, not of the original post.
            holder.tPidioType.setText(LibFunction.pastTense(mValues.get(position).getDataType())
                    + " " + LibFunction.getDaysAgoShort(feed.getCreatedAt()));

            holder.tDescriptionShared.setVisibility(View.GONE);
            // For a reshare, the strip shows the resharer's name and comment from the outer feed.
            // feed and user then switch to the original post and its author, so the counts, names,
            // avatar, like and bookmark below all describe the original.
            if (mValues.get(position).getFeedOwner() != null) {
                holder.tUserShared.setText("by " + user.getString("fullName"));
                holder.tDescriptionShared.setText(feed.getString("content"));

                // matches("") is true only for an empty string, so the reshare comment appears
                // only when it has text.
                if(!feed.getString("content").matches("")){
                    holder.tDescriptionShared.setVisibility(View.VISIBLE);
                }

                feed = mValues.get(position).getFeedOwner();
                user = mValues.get(position).getFromUserOwner();
            }

            // A missing counter on the feed is shown as 0, and likewise for the three counts
            // below.
            Number viewsCount = feed.getNumber("viewsCount") == null ?
                    0 : feed.getNumber("viewsCount");

            Number likeCount = feed.getNumber("likeCount") == null ?
                    0 : feed.getNumber("likeCount");

            final Number commentCount = feed.getNumber("commentCount") == null ?
                    0 : feed.getNumber("commentCount");

            Number reShareCount = feed.getNumber("reShareCount") == null ?
                    0 : feed.getNumber("reShareCount");

            // Mentions, tags and links in the description, the reshare comment and the title
            // become tappable spans reported through mDescriptionListener.
            LibFunction.clickify(holder.tDescription, mDescriptionListener);
            LibFunction.clickify(holder.tDescriptionShared, mDescriptionListener);
            LibFunction.clickify(holder.tTitle, mDescriptionListener);

            holder.tUsername.setText("@"+user.getString("username"));
            holder.tFullname.setText(user.getString("fullName"));
            holder.tViewCount.setText(viewsCount.toString());
            holder.tLikeCount.setText(likeCount.toString());
            holder.tRepeatCount.setText(reShareCount.toString());
            // Only counts above 1 use the plural string. For example, 0 and 1 both use
            // lb_commentcount_one, while 2 uses lb_commentcount.
            if(((Integer) commentCount).intValue() > 1) {
                holder.tCommentCount.setText(holder.tRepeatCount.getResources().getString(R.string.lb_commentcount, commentCount.toString()));
            } else {
                holder.tCommentCount.setText(holder.tRepeatCount.getResources().getString(R.string.lb_commentcount_one, commentCount.toString()));
            }

            // A recycled card starts in whatever play state the shared autoplay flag holds now,
            // not the state it had before.
            if (isVideoAutoPlay){
                holder.bPlayPause.setPlay();
            } else {
                holder.bPlayPause.setPause();
            }
            // Like and bookmark are bound after the reshare swap, so for a reshare they act on the
            // original post.
            holder.bLike.setFeed(feed);
            holder.bBookmark.setFeed(feed);

            // Set on-screen image object
            Glide.with(holder.iThumbnail.getContext())
                    .load(mValues.get(position).getVideo().getTumbnail_medium())
                    .placeholder(R.drawable.localdefault)
                    .error(R.drawable.localdefault)
                    .fitCenter()
                    .crossFade()
                    .into(holder.iThumbnail);

            // With no profile picture, the avatar becomes a coloured disc showing the first letter
            // of fullName, or of the username without one, and a load left from a recycled card
            // is cleared.
            ParseFile fprofile;
            // The small profile picture of the shown user, which for a reshare is the original
            // author.
            fprofile = user.getParseFile("profilePictureSmall");
            if(fprofile!=null){
                // The letter label is emptied so that it does not show over the loaded photo.
                holder.tAvatar.setText("");
                Glide.with(holder.iAvatar.getContext())
                        .load(fprofile.getUrl())
                        .fitCenter()
                        .crossFade()
                        .into(holder.iAvatar);
            } else {
                try {
                    // Any exception in this block, such as from charAt(0) on an empty name, is
                    // caught, and the avatar is left in whatever state had been reached by then.
                    String name = LibFunction.nameOrUsername(user.getString("fullName"), user.getUsername());
                    Glide.clear(holder.iAvatar);
                    ColorDrawable drawable = new CharacterDrawable(
                            name.toUpperCase().charAt(0),
                            mValues.get(position).getColor());

                    holder.tAvatar.setText(name.toUpperCase().substring(0,1));
                    holder.iAvatar.setImageDrawable(drawable);
                } catch(Exception e) {
                    // nothingToDo
                }
            }

            holder.tDescription.setVisibility(View.VISIBLE);
            // The description row is hidden only when the video's content is an empty string.
            if(mValues.get(position).getVideo().getContent().matches("")){
                holder.tDescription.setVisibility(View.GONE);
            }

            // set repost-mode.
            holder.shared.setVisibility(View.VISIBLE);
            // The reshare strip appears only when the item has a feed owner.
            if (mValues.get(position).getFeedOwner() == null) {
                holder.shared.setVisibility(View.GONE);
            }

            // Restore view
            // check if item will removed or recover
            if (itemWillRemoved.containsKey(position)) {
                // true: the card is hidden but keeps its space, and the undo panel covers it until
                // remove() is called again or the mark is cleared.
                if (itemWillRemoved.get(position).booleanValue()) {
                    holder.vItem.setVisibility(View.INVISIBLE);
                    holder.vUndo.setVisibility(View.VISIBLE);
                }
                else {
                    holder.vItem.setVisibility(View.VISIBLE);
                    holder.vUndo.setVisibility(View.INVISIBLE);
                    // Dropping the false entry means the slide-in runs only once, and later binds
                    // take the plain branch.
                    itemWillRemoved.remove(position);
                    // Animation to recover
                    holder.vItem.setTranslationX(-holder.vItem.getMeasuredWidth());
                    holder.vItem.animate().translationX(0);
                }
            } else {
                holder.vItem.setVisibility(View.VISIBLE);
                holder.vUndo.setVisibility(View.INVISIBLE);
            }

            // Prepare for video player
            // check if player has queue checked
            // Set by playVideo. The player setup is posted to the thumbnail so that
            // iThumbnail.getHeight() is measured before it is used as the player height.
            if(itemWillPlayed.containsKey(position)) {
                // The runnable uses the position captured at bind time, not getAdapterPosition(),
                // when it reads mValues.
                holder.iThumbnail.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty duration is stored in the item as "..." and shown until the
                        // player reports the real length.
                        if(mValues.get(position).getVideo().getDuration().matches("")){
                            mValues.get(position).getVideo().setDuration("...");
                        }

                        final TextView txDuration = (TextView) holder.vPlayer.findViewById(R.id.item_player_duration);
                        txDuration.setText(mValues.get(position).getVideo().getDuration());
                        final CacheActivity item = mValues.get(position);

                        ViewGroup.LayoutParams lp = holder.vPlayer.getLayoutParams();
                        // The player area takes the thumbnail's measured height, so the video
                        // covers the thumbnail exactly.
                        lp.height = holder.iThumbnail.getHeight();

                        ContentPlayer.params p = new ContentPlayer.params();
                        p.setThumbnail(mValues.get(position).getVideo().getTumbnail_medium());
                        p.setImage(holder.iThumbnail);
                        // The source is set to SOURCE_YOUTUBE whatever the item's video source is.
                        p.setSource(ContentPlayer.SOURCE_YOUTUBE);
                        p.setVideoid(mValues.get(position).getVideo().getVideoId());
                        p.setAutoplay(isVideoAutoPlay);
                        p.setOnVideoStatusListener(new ContentPlayer.params.OnVideoStatusListener(){
                            @Override
                            public void OnVideoLoaded() {

                            }

                            @Override
                            public void OnVideoEnded() {
                                if (position < mValues.size()) {
                                    // When a video ends the list scrolls one row down. The scroll
                                    // listener then reports the new first visible row.
                                    recyclerView.smoothScrollToPosition(position + 1);
                                }
                            }

                            @Override
                            public void OnVideoPlayed() {

                            }

                            @Override
                            public void OnVideoPaused() {

                            }

                            @Override
                            public void OnVideoBuffered() {

                            }
                        });
                        p.setOnVideoDurationListener(new ContentPlayer.params.OnVideoDurationListener(){

                            @Override
                            public void OnGetVideoDuration(int currentTime, int duration) {
                                // Shows the remaining time. For example, duration 300 and
                                // currentTime 120 give 180 seconds, passed to scondToTimeString.
                                // The full length is stored in the playing item, even after rows
                                // above it were removed, so a later bind shows it.
                                txDuration.setText(LibFunction.scondToTimeString(duration-currentTime));
                                item.getVideo().setDuration(LibFunction.scondToTimeString(duration));
                            }

                            @Override
                            public void OnGetVideoQuality(String currentQuality, String[] availableQuality) {

                            }

                            @Override
                            public void OnGetPercentage(float currentPercent, float bufferPercent) {

                            }
                        });

                        // The mark is removed only when the posted runnable runs. A rebind before
                        // then posts a second setup for the same position.
                        itemWillPlayed.remove(position);
                        ViewGroup parent = (ViewGroup) player.getView().getParent();

                        // Detach the player from its previous parent before reusing it.
                        if ( parent != null) {
                            parent.removeView(player.getView());
                            // Every card's player container comes from the same layout id,
                            // R.id.item_player. So whenever the player is moved out of a card's
                            // container, that container is hidden, and this card's container is
                            // shown again below.
                            if (parent.getId() == holder.vPlayer.getId())
                                parent.setVisibility(View.GONE);
                        }
                        ((ViewGroup) holder.vPlayer)
                              .addView(player.getView(), 0);

                        holder.vPlayer.setVisibility(View.VISIBLE);
                        // Setup runs last, after the player view sits inside this card's
                        // container.
                        player.setup(p);
                    }
                });

            }

        } else if (any_holder instanceof PidioViewLoaderHolder) {
            PidioViewLoaderHolder holder = (PidioViewLoaderHolder) any_holder;
            // The shimmer sweeps once per 1000 ms over content drawn at half opacity.
            holder.container.setDuration(1000);
            holder.container.setBaseAlpha(0.5f);
            holder.container.startShimmerAnimation();
        } else if (any_holder instanceof AdsViewHolder) {
            final AdsViewHolder holder = (AdsViewHolder) any_holder;
            showNativeAd(holder, position);
        } else {
            final LoadingViewHolder holder = (LoadingViewHolder) any_holder;
            // Any holder that is not one of the three checked above is cast to LoadingViewHolder.
            holder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Plays push_up_in only for a position beyond the highest one animated so far, so scrolling
     * back up does not replay it. For example, after positions 0 to 7 have animated, binding 5
     * again does nothing.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.push_up_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setOnPartItemClickListener(OnPartItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemScrollListener(OnPartItemScrollListener listener) {
        this.mOnItemScrollListener = listener;
    }

    public void setOnPartDescriptionClickListener(OnPartDescriptionClickListener mOnPartDescriptionClickListener) {
        this.mOnPartDescriptionClickListener = mOnPartDescriptionClickListener;
    }

    /**
     * Allows onLoadMore to fire again from the scroll listener.
     */
    public void setLoaded() { isLoading = false; }

    /**
     * Blocks onLoadMore until setLoaded is called.
     */
    public void lockUntilLoaded(){ isLoading = true; }

    /**
     * When an item goes off screen, its card animation is cleared.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder any_holder) {
        // Clears any animation on the card view, so an animation does not carry over when the
        // holder is reused.
        if(any_holder instanceof PidioViewHolder) {
            PidioViewHolder holder = (PidioViewHolder) any_holder;
            holder.container.clearAnimation();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes null loading entries, placeholders and ad rows, not only video cards.
        return mValues.size();
    }

    /**
     * ViewHolder hold the view of the cards.
     */
    private static class PidioViewHolder extends RecyclerView.ViewHolder {
        /**
         * The same view as itemView, the whole inflated card.
         */
        public final View mView;

        // It will load data.
        private TextView tTitle;
        private TextView tDescription;
        private TextView tViewCount;
        private ImageView iThumbnail;
        private TextView tChannel;
        private TextView tUsername;
        private TextView tFullname;
        private TextView tPidioType;
        private TextView tLikeCount;
        private TextView tRepeatCount;
        private TextView tCommentCount;
        private TextView tUserShared;
        private TextView tDescriptionShared;
        private CircleImageView iAvatar;
        private TextView tAvatar;
        private LoveButton bLike;
        private BookmarkButton bBookmark;

        // It will handle the click/tap action.
        private View bThumbnail;
        private View bChannel;
        private View bMore;
        private View bUndo;
        private View bRepeat;
        private View bComment;
        private View header;
        private View shared;
        private PlayPauseButton bPlayPause;

        // Manage states of view
        private View vItem;
        private View vUndo;
        /**
         * Container that the shared player view is added to, at index 0.
         */
        private View vPlayer;

        /**
         * Card view whose animation onViewDetachedFromWindow clears.
         */
        private View container;

        public PidioViewHolder(View view) {
            super(view);
            mView = view;

            // find the elements
            tTitle = (TextView) view.findViewById(R.id.item_title);
            tDescription = (TextView) view.findViewById(R.id.item_description);
            tViewCount = (TextView) view.findViewById(R.id.item_viewcount);
            iThumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
            tChannel = (TextView) view.findViewById(R.id.item_channel);
            tUsername = (TextView) view.findViewById(R.id.lb_username);
            tFullname = (TextView) view.findViewById(R.id.lb_owner);
            tPidioType = (TextView) view.findViewById(R.id.lb_type);
            tLikeCount = (TextView) view.findViewById(R.id.lb_count_like);
            tRepeatCount = (TextView) view.findViewById(R.id.lb_count_repeat);
            tCommentCount = (TextView) view.findViewById(R.id.lb_count_comment);
            tUserShared = (TextView) view.findViewById(R.id.item_user_shared);
            tDescriptionShared = (TextView) view.findViewById(R.id.item_description_shared);
            iAvatar = (CircleImageView) view.findViewById(R.id.avatar);
            tAvatar = (TextView) view.findViewById(R.id.avatar_label);
            bThumbnail = view.findViewById(R.id.btnThumbnail);
            bLike = (LoveButton) view.findViewById(R.id.btnLike);
            bBookmark = (BookmarkButton) view.findViewById(R.id.btnBookmark);
            bChannel = view.findViewById(R.id.btnChannel);
            bMore = view.findViewById(R.id.btnMore);
            bRepeat = view.findViewById(R.id.btnRepeat);
            bComment = view.findViewById(R.id.btnComment);
            bUndo = view.findViewById(R.id.btnUndo);
            header = view.findViewById(R.id.item_header);
            shared = view.findViewById(R.id.item_view_user_shared);
            container = itemView.findViewById(R.id.card);
            bPlayPause = (PlayPauseButton) itemView.findViewById(R.id.play_pause);
            vItem = itemView.findViewById(R.id.view_item);
            vUndo = itemView.findViewById(R.id.view_undo);
            vPlayer = itemView.findViewById(R.id.item_player);

            // Like and bookmark are tinted once, when the holder is created.
            bLike.setColor(ContextCompat.getColor(view.getContext(),R.color.colorCardControl));
            bBookmark.setColor(ContextCompat.getColor(view.getContext(),R.color.colorCardControl));
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Placeholder card whose thumbnail keeps a 16:9 shape.
     */
    private static class PidioViewLoaderHolder extends RecyclerView.ViewHolder {

        private ShimmerFrameLayout container;
        private View thumbnail;

        public PidioViewLoaderHolder(View itemView) {
            super(itemView);
            container = (ShimmerFrameLayout) itemView.findViewById(R.id.item_layout_container);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            // The width is known only after layout, hence the post. For example, a width of 1080
            // gives a height of 9720 / 16 = 607 in integer division.
            thumbnail.post(new Runnable() {
                @Override
                public void run() {
                    int mWidth = thumbnail.getWidth();
                    thumbnail.getLayoutParams().height = (mWidth*9)/16;
                }
            });
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    private static class AdsViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout nativeAdContainer;

        public AdsViewHolder(View itemView) {
            super(itemView);
            // The row's root view itself is the ad container, so the root of adapter_videos_space
            // must be a LinearLayout.
            nativeAdContainer = (LinearLayout) itemView;
        }
    }


    // Marks an item for removal, or removes it when it is already marked
    public void remove(int position) {
        // A second call for a marked position sends the item's feed to Pidio.addFeedDismiss and
        // deletes the row from the list and the view. A first call only marks it, and the rebind
        // shows the undo panel.
        if (itemWillRemoved.containsKey(position)) {
            itemWillRemoved.remove(position);
            Pidio.addFeedDismiss(mValues.get(position).getFeed());
            mValues.remove(position);
            notifyItemRemoved(position);
        } else {
            itemWillRemoved.put(position, true);
            notifyItemChanged(position);
        }
    }

    // Clear pending action "undo".
    public void clearUndoAll(int position) {
        // Every marked position other than the given one is set to false, so its next bind
        // restores the card with the slide-in. The given position keeps its mark.
        for (Map.Entry<Integer, Boolean> entry : itemWillRemoved.entrySet()) {
            if (entry.getKey() != position){
                entry.setValue(false);
                notifyItemChanged(entry.getKey());
            }
        }
    }

    /**
     * True for display types TYPE_SHOW_ADS, TYPE_SHOW_PIDIO_LOADER and TYPE_SHOW_PIDIO_LOADER_LAND
     * only. TYPE_SHOW_ADS_LAND is not included, even though getItemViewType treats it as the
     * landscape form of TYPE_SHOW_ADS.
     */
    public boolean lockItemPosition(int position){
        return (mValues.get(position).getDisplayType() == LibSetting.TYPE_SHOW_ADS) ? true
                : (mValues.get(position).getDisplayType() == LibSetting.TYPE_SHOW_PIDIO_LOADER) ? true
                : (mValues.get(position).getDisplayType() == LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND);
    }

    /**
     * Shared by all cards. It must be set before any bind that attaches the player and before any
     * play/pause tap.
     */
    public void setPlayer(ContentPlayer p){
        player = p;
    }

    /**
     * Acts on video rows and ad rows only. Null entries, placeholders and other types are ignored.
     */
    public void playVideo(int position){

        if ( mValues.get(position) != null) {
            switch (mValues.get(position).getDisplayType()) {
                case LibSetting.TYPE_SHOW_PIDIO:
                case LibSetting.TYPE_SHOW_PIDIO_LAND:
                    // The actual player setup happens in onBindViewHolder, triggered by this
                    // rebind.
                    itemWillPlayed.put(position, true);
                    notifyItemChanged(position);
                    break;
                case LibSetting.TYPE_SHOW_ADS:
                case LibSetting.TYPE_SHOW_ADS_LAND:
                    // Ad rows are skipped by scrolling to the next row, but only while autoplay is
                    // on.
                    if (position < mValues.size() && isVideoAutoPlay){
                        recyclerView.smoothScrollToPosition(position + 1);
                    }
                    break;
            }
        }
    }

    /**
     * interface for callback listener
     */
    public interface OnPartItemClickListener {
        /**
         * These values are what the listener receives as its type argument.
         */
        public static final int  TAP_ON_THUMBNAIL   = 100;
        public static final int  TAP_ON_USERNAME    = 101;
        public static final int  TAP_ON_BTNMORE     = 200;
        public static final int  TAP_ON_BTNSHARED   = 201;
        public static final int  TAP_ON_BTNCOMMENT  = 202;
        public static final int  TAP_ON_BTNCHANNEL  = 203;
        public static final int  TAP_ON_BTNRESHARE  = 204;
        /**
         * mValues is the adapter's own list, so changes the listener makes to it affect what is
         * shown.
         */
        void onClick(int type, int position, ArrayList<CacheActivity> mValues, View view);
    }

    public interface OnPartDescriptionClickListener {
        /**
         * Codes passed as the type argument when a mention, tag or link span in a description is
         * tapped.
         */
        public static final int  TAP_DESC_MENTION = 103;
        public static final int  TAP_DESC_HASTAG = 104;
        public static final int  TAP_DESC_URL = 105;
        void onClick(int type, String text);
    }

    public interface OnPartItemScrollListener {
        void onScroll(int newPosition);
    }

    // Setup the clickify spans for Description
    private OnClickDescriptionListener mDescriptionListener = new OnClickDescriptionListener() {
        // Turns the span type from clickify into the matching TAP_DESC code. Types not listed are
        // dropped.
        @Override
        public void onClick(String text, int type) {
            switch (type) {
                case TYPE_MENTION:
                    if (mOnPartDescriptionClickListener != null)
                        mOnPartDescriptionClickListener.onClick(OnPartDescriptionClickListener.TAP_DESC_MENTION, text);
                    break;
                case TYPE_TAG:
                    if (mOnPartDescriptionClickListener != null)
                        mOnPartDescriptionClickListener.onClick(OnPartDescriptionClickListener.TAP_DESC_HASTAG, text);
                    break;
                case TYPE_URL:
                    if (mOnPartDescriptionClickListener != null)
                        mOnPartDescriptionClickListener.onClick(OnPartDescriptionClickListener.TAP_DESC_URL, text);
                    break;
                default:
            }
        }
    };

    /**
     * Fills an ad row with a native ad. An ad view cached in CachePublicTemp.adsView under "ads"
     * plus the position, for example "ads7", is reused when possible.
     */
    private void showNativeAd(final AdsViewHolder holder, final int position) {
        final LinearLayout nativeAdContainer = holder.nativeAdContainer;

        // Reuse the cached ad view.
        if(CachePublicTemp.adsView.containsKey("ads"+position)){
            View cacheView = CachePublicTemp.adsView.get("ads"+position);
            // The cached view is reused only when it already sits in this holder's container. In
            // that case it is removed and added back, and no new ad is requested.
            if (nativeAdContainer == cacheView.getParent()) {
                ((ViewGroup) cacheView.getParent()).removeAllViews();
                nativeAdContainer.addView(cacheView);
                return;
            }
        }

        // Each uncached bind requests its own ad, so two slots loading at once each get theirs.
        final NativeAd nativeAd = new NativeAd(nativeAdContainer.getContext(), "YOUR_FACEBOOK_PLACEMENT_ID");

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i(LibSetting.TAG_PIDIO, "Ads error:"+adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Callbacks for any ad other than the one requested here are ignored.
                if (ad != nativeAd) {
                    return;
                }
                // Inflate Native Ad into Container
                nativeAdContainer.removeAllViews();
                final LinearLayout adView = (LinearLayout) LayoutInflater.from(nativeAdContainer.getContext()).inflate(R.layout.adapter_ads_item_1, nativeAdContainer, false);
                nativeAdContainer.addView(adView);
                // Only the first ad view loaded for a position is cached. Later loads for the same
                // position are shown but do not replace the cached view.
                if (!CachePublicTemp.adsView.containsKey("ads"+position))
                    CachePublicTemp.adsView.put("ads"+position, adView);

                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdCallToAction = (TextView) adView.findViewById(R.id.native_ad_call_to_action);
                ImageView nativeAdCover = (ImageView) adView.findViewById(R.id.native_ad_cover);


                // Set the Text.
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdBody.setText(nativeAd.getAdBody());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Download and display the cover image.
                NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                NativeAd.downloadAndDisplayImage(adCoverImage, nativeAdCover);

                // Register the ad view as clickable
                nativeAd.registerViewForInteraction(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        // Loading is asynchronous, and the container changes only in onAdLoaded.
        nativeAd.loadAd();

    }
}
