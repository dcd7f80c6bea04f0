/*
 * Turns a list of CacheActivity entries into a RecyclerView feed with three kinds of row: activity
 * rows for likes, shares, views, comments and follows; shimmer placeholder rows; and a progress
 * row shown for a null entry. When the RecyclerView uses a LinearLayoutManager, the constructor
 * adds a scroll listener. It calls the load-more listener once the last visible row is within
 * visibleThreshold of the end, then locks paging until the caller calls setLoaded. getItemViewType
 * picks a layout, onCreateViewHolder inflates it and wires taps once, and onBindViewHolder builds
 * an HTML description and loads the thumbnail and avatar with Glide. Taps go to two listener
 * interfaces set through the setters, and the adapter keeps the caller's list by reference.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.parse.ParseFile;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.custome.FollowButton;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnClickDescriptionListener;
import io.pid.android.Pidio.listener.OnClickListener;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.util.ArrayList;

public class AdapterActivities extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * True from the moment a load-more request fires until setLoaded runs; while it is true,
     * scrolling sends no further requests.
     */
    public boolean isLoading;
    /**
     * Trigger distance in rows from the end. With 20 items, a last visible position of 15 gives 20
     * <= 20 and fires; a position of 14 gives 20 <= 19 and does not.
     */
    private int visibleThreshold = 5;
    /**
     * Both are refreshed on every scroll event and read only inside the scroll listener.
     */
    private int lastVisibleItem, totalItemCount;
    private Context context;
    /**
     * Held by reference, so outside changes show up here after the adapter is notified; a null
     * entry stands for the progress row.
     */
    private ArrayList<CacheActivity> mValues;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnPartItemClickListener mOnItemClickListener;
    private OnPartDescriptionClickListener mOnPartDescriptionClickListener;
    /**
     * Kept only so setLoaded can request a fresh layout.
     */
    private final RecyclerView recyclerView;


    public AdapterActivities(Context context,
                             final ArrayList<CacheActivity> videos,
                             RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.mValues = videos;


        // The layout manager must already be set when the adapter is built; otherwise
        // getLayoutManager is null, the instanceof test fails, and paging is never wired.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Both conditions are needed: the flag stops a burst of scroll events from
                    // each firing a request while one is already pending.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // The lock is taken even when no listener is set, so paging stays locked
                        // until setLoaded is called.
                        lockUntilLoaded();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Activity rows, including every non-loader display type, use the regular row layout.
        int viewType = LibSetting.TYPE_SHOW_PIDIO;

        // A null entry marks the load-more row and maps to TYPE_SHOW_LOADER, which binds the
        // progress-bar holder; every other display type falls back to TYPE_SHOW_PIDIO unless it is
        // a loader type.
        if (mValues.get(position) == null) {
            viewType = LibSetting.TYPE_SHOW_LOADER;

        } else
            switch (mValues.get(position).getDisplayType()) {
                case LibSetting.TYPE_SHOW_PIDIO_LOADER:
                case LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND:
                    // Both loader types are remapped by current orientation, so a portrait loader
                    // in landscape returns the _LAND one and the other way round; both inflate the
                    // same shimmer loader layout.
                    int orientation = context.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                        viewType = LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND;
                    else
                        viewType = LibSetting.TYPE_SHOW_PIDIO_LOADER;
                    break;
            }

        return viewType;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // TYPE_SHOW_PIDIO_LAND shares the regular row layout with TYPE_SHOW_PIDIO, although
        // getItemViewType never returns it. Any unlisted type leaves viewHolder null.
        switch (viewType) {
            case LibSetting.TYPE_SHOW_PIDIO:
            case LibSetting.TYPE_SHOW_PIDIO_LAND:
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_activities_1, parent, false);
                viewHolder = new PidioViewHolder(item);
                // Click handlers are attached once per created holder, not per bind, so they must
                // look up the row at tap time.
                setupClickableViews(item, (PidioViewHolder) viewHolder);
                break;
            case LibSetting.TYPE_SHOW_PIDIO_LOADER:
            case LibSetting.TYPE_SHOW_PIDIO_LOADER_LAND:
                viewHolder = new PidioViewLoaderHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_activities_1_loader, parent, false));
                break;
            case LibSetting.TYPE_SHOW_LOADER:
                viewHolder = new AdapterActivities.LoadingViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_videos_loader, parent, false));
                break;
        }
        return viewHolder;
    }


    private void setupClickableViews(final View view, final PidioViewHolder holder) {


        // Forwards the whole list and the avatar view, and leaves it to the listener to read the
        // entry at the position.
        holder.bUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onClick(
                            OnPartItemClickListener.TAP_ON_USERNAME,
                            holder.getAdapterPosition(),
                            mValues,
                            holder.iAvatar
                    );
            }
        });
        holder.bThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The position is read at tap time through getAdapterPosition because the holder
                // is reused across rows; the position bound earlier may be stale. It is NO_POSITION
                // while an update is pending, and such a tap is ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Only entries whose video source passes this check go to the listener; for any
                // other source a dialog is shown instead.
                if (LibFunction.isSupportedPidioSource(mValues.get(holder.getAdapterPosition()).getVideo().getVideoSource())) {
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onClick(
                                OnPartItemClickListener.TAP_ON_THUMBNAIL,
                                holder.getAdapterPosition(),
                                mValues,
                                holder.iThumbnail
                        );
                } else {
                    // The OK button has no listener, so it only dismisses; a non-cancelable dialog
                    // ignores back presses and taps outside it.
                    final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext())
                            .setMessage(v.getContext().getString(R.string.dg_pidio_unsupported))
                            .setPositiveButton(v.getContext().getString(R.string.dg_ok_button), null)
                            .setCancelable(false)
                            .create();

                    // The color is set in OnShowListener because AlertDialog creates its buttons
                    // only when shown, so getButton returns null before show.
                    dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface arg0) {
                            dgPidio.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorAccent));
                        }
                    });

                    dgPidio.show();
                }
            }
        });
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder any_holder, final int position) {
        if (any_holder instanceof PidioViewHolder) {


            final PidioViewHolder holder = (PidioViewHolder) any_holder;

            // The description is assembled as HTML markup and turned into styled text by
            // Html.fromHtml further down.
            StringBuilder strDesc = new StringBuilder();


            ParseUser fromUser = mValues.get(position).getFromUser();
            ParseUser toUser = mValues.get(position).getToUser();
            String fullNameFrom;

            // "You" appears when the row's user is the current user.
            if (LibFunction.isCurrentUser(fromUser))
                fullNameFrom = "You";
            else
                fullNameFrom = fromUser.getString("fullName");


            // For username "u1" with full name "Jo Doe" this appends <b class="u1">Jo Doe</b>
            // followed by a space.
            strDesc.append("<b class=\"" + fromUser.getUsername() + "\">" + fullNameFrom + "</b> ");

            // String.matches treats the constant as a regular expression that has to match the
            // whole data type.
            if (
                    mValues.get(position).getDataType().matches(Pidio.TYPE_LIKE) ||
                            mValues.get(position).getDataType().matches(Pidio.TYPE_SHARE)
                            || mValues.get(position).getDataType().matches(Pidio.TYPE_VIEW)
                    ) {
                strDesc.append(LibFunction.userActivities(mValues.get(position).getDataType(), fromUser) + " ");

                // The owner clause is added only when an owner is present. For a like by someone
                // else on the current user's video, the text reads: name, action, "a video you
                // shared:", then the bold title.
                if (mValues.get(position).getFromUserOwner() != null) {

                    // The owner's username is compared with the current user's username.
                    if (mValues.get(position).getFromUserOwner().getUsername().equals(ParseUser.getCurrentUser().getUsername())) {
                        strDesc.append("a video you shared: ");
                    } else {

                        strDesc.append("a video <b>@" + mValues.get(position).getFromUserOwner().getUsername() + "</b> shared: ");
                    }
                }
                strDesc.append("<b>" + mValues.get(position).getVideo().getTitle() + "</b> ");
            } else if (mValues.get(position).getDataType().matches(Pidio.TYPE_COMMENT)) {
                strDesc.append(LibFunction.userActivities(mValues.get(position).getDataType(), fromUser) + " ");
                if (mValues.get(position).getFromUserOwner() != null) {

                    if (mValues.get(position).getFromUserOwner().getUsername().equals(ParseUser.getCurrentUser().getUsername())) {
                        strDesc.append("a video you shared: ");
                    } else {

                        strDesc.append("a video <b>@" + mValues.get(position).getFromUserOwner().getUsername() + "</b> shared: ");
                    }
                }
                // Comment rows differ from the other video rows: the title is not bold and ends
                // with a colon, and the comment message follows in bold quotes.
                strDesc.append(mValues.get(position).getVideo().getTitle() + ": ");
                strDesc.append("<b>\"" + mValues.get(position).getComment().getMessage() + "\"</b>");

            } else if (mValues.get(position).getDataType().matches(Pidio.TYPE_FOLLOW)) {
                strDesc.append(LibFunction.userActivities(mValues.get(position).getDataType(), fromUser) + " ");
                String fullNameTo;

                // If the current user is the target, "You" is appended without bold and without a
                // trailing space; any other target becomes a bold "@username".
                if (toUser.getUsername().equals(ParseUser.getCurrentUser().getUsername()))
                    strDesc.append(fullNameTo = "You");
                else {
                    fullNameTo = "@" + toUser.getUsername();
                    strDesc.append("<b class=\"" + toUser.getUsername() + "\">" + fullNameTo + "</b> ");
                }


            }
            // Every row, follow rows included, ends with a grey timestamp read from the entry's
            // comment, so every entry needs a comment object.
            strDesc.append("<br/><font color=\"#999999\">" + mValues.get(position).getComment().getDataTime() + "</font>");

            holder.tDescription.setText(Html.fromHtml(strDesc.toString()));

            // First pass: mention, hashtag and URL spans in the description become clickable, and
            // each type goes to the description listener.
            LibFunction.clickify(holder.tDescription, new OnClickDescriptionListener() {
                @Override
                public void onClick(String str, int type) {

                    // Clickify's link types become the listener's TAP_DESC constants; any other
                    // type is ignored.
                    switch (type) {
                        case TYPE_MENTION:
                            // mention
                            if (mOnPartDescriptionClickListener != null) {
                                mOnPartDescriptionClickListener.onClick(
                                        OnPartDescriptionClickListener.TAP_DESC_MENTION,
                                        str
                                );
                            }

                            break;
                        case TYPE_TAG:
                            // hashtag
                            if (mOnPartDescriptionClickListener != null) {
                                mOnPartDescriptionClickListener.onClick(
                                        OnPartDescriptionClickListener.TAP_DESC_HASTAG,
                                        str
                                );
                            }
                            break;

                        case TYPE_URL:
                            // url
                            if (mOnPartDescriptionClickListener != null) {
                                mOnPartDescriptionClickListener.onClick(
                                        OnPartDescriptionClickListener.TAP_DESC_URL,
                                        str
                                );
                            }
                            break;
                    }
                }
            });
            // Second pass: the from-user's displayed name, "You" included, becomes clickable in
            // the accent color and fires the same username tap as the avatar button.
            LibFunction.clickify(holder.tDescription, fullNameFrom, new OnClickListener() {
                @Override
                public void onClick() {
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onClick(
                                OnPartItemClickListener.TAP_ON_USERNAME,
                                holder.getAdapterPosition(),
                                mValues,
                                holder.iAvatar
                        );
                }
            }, ContextCompat.getColor(holder.tDescription.getContext(), R.color.colorAccent));

            // Every video activity type, comment included, shows a thumbnail and hides the follow
            // button.
            if (
                    mValues.get(position).getDataType().matches(Pidio.TYPE_LIKE) ||
                            mValues.get(position).getDataType().matches(Pidio.TYPE_SHARE)
                            || mValues.get(position).getDataType().matches(Pidio.TYPE_VIEW)
                            || mValues.get(position).getDataType().matches(Pidio.TYPE_COMMENT)

                    ) {

                // The same local drawable serves as both placeholder and error image, so a failed
                // load looks the same as one still loading.
                Glide.with(holder.iThumbnail.getContext())
                        .load(mValues.get(position).getVideo().getTumbnail_medium())
                        .placeholder(R.drawable.localdefault)
                        .error(R.drawable.localdefault)
                        .fitCenter()
                        .crossFade()
                        .into(holder.iThumbnail);

                holder.bThumbnail.setVisibility(View.VISIBLE);
                holder.bFollow.setVisibility(View.GONE);

            } else if (mValues.get(position).getDataType().matches(Pidio.TYPE_FOLLOW)) {

                // Both buttons are hidden first, and then the follow button is shown for whichever
                // user is not the current one. If the current user follows u2, it targets u2; if
                // u3 follows the current user, it targets u3.
                holder.bThumbnail.setVisibility(View.GONE);
                holder.bFollow.setVisibility(View.GONE);

                if (!toUser.getUsername().equals(ParseUser.getCurrentUser().getUsername())) {
                    holder.bFollow.setVisibility(View.VISIBLE);
                    holder.bFollow.setUser(toUser);
                } else if (!fromUser.getUsername().equals(ParseUser.getCurrentUser().getUsername())) {
                    holder.bFollow.setVisibility(View.VISIBLE);
                    holder.bFollow.setUser(fromUser);
                }

            }


            // The avatar initial is the first character of fullName, or of the username without
            // one.
            String name = LibFunction.nameOrUsername(fromUser.getString("fullName"), fromUser.getUsername());
            // The name must be non-empty, because charAt(0) throws on an empty string; the
            // drawable's color comes from the entry.
            ColorDrawable drawable =
                    new CharacterDrawable(
                            name.toUpperCase().charAt(0),
                            mValues.get(position).getColor()
                    );

            // Uses only the small profile picture; without one, avatar stays null and the
            // initial-letter branch runs.
            ParseFile fprofile = fromUser.getParseFile("profilePictureSmall");
            String avatar = null;
            if (fprofile != null) avatar = fprofile.getUrl();

            // With no small profile picture, the initial letter and colored drawable are shown,
            // and a load left from a recycled row is cleared; otherwise the label is cleared so a
            // recycled initial does not overlap the loaded image.
            if (avatar == null) {

                Glide.clear(holder.iAvatar);
                holder.tAvatar.setText(name.toUpperCase().substring(0, 1));
                holder.iAvatar.setImageDrawable(drawable);

            } else {
                holder.tAvatar.setText("");

                Glide.with(holder.iAvatar.getContext())
                        .load(avatar)
                        .fitCenter()
                        .crossFade()
                        .into(holder.iAvatar);

            }

        } else if (any_holder instanceof PidioViewLoaderHolder) {
            PidioViewLoaderHolder holder = (PidioViewLoaderHolder) any_holder;
            // Applied on every bind: a 1000 ms cycle at half base alpha, restarted each time the
            // holder is bound.
            holder.container.setDuration(1000);
            holder.container.setBaseAlpha(0.5f);
            holder.container.startShimmerAnimation();

        } else {
            LoadingViewHolder loadingHolder = (AdapterActivities.LoadingViewHolder) any_holder;
            // The null entry at the end shows an indeterminate spinner while the next page loads.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * SETTERS
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        // Can be null, in which case scrolling still locks paging but nothing loads.
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setOnPartItemClickListener(OnPartItemClickListener mOnItemClickListener) {
        // Can be null; every click path checks for null before calling it.
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnPartDescriptionClickListener(OnPartDescriptionClickListener mOnPartDescriptionClickListener) {
        // Can be null; description taps are then dropped.
        this.mOnPartDescriptionClickListener = mOnPartDescriptionClickListener;
    }


    /**
     * Unlocks paging once a load has ended. A page asked for while the list lays out (a short list
     * probes for more from onScrolled) changes the list with no layout to follow, leaving rows
     * unbound (taps then give position -1): a layout is asked for here.
     */
    public void setLoaded() {
        // The flag is cleared before requesting the layout, so a scroll callback raised by that
        // layout can already ask for the next page.
        isLoading = false;
        recyclerView.requestLayout();
    }

    public void lockUntilLoaded() {
        // The scroll listener also calls this right after firing onLoadMore; the matching unlock
        // is setLoaded.
        this.isLoading = true;
    }


    @Override
    public int getItemCount() {
        // The count includes any null progress entry, because it is a real element of the list.
        return mValues.size();
    }

    /**
     * Holds the spinner row that is bound for a null entry.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Holds the shimmer container whose animation is configured and started in onBindViewHolder.
     */
    private static class PidioViewLoaderHolder extends RecyclerView.ViewHolder {
        private ShimmerFrameLayout container;

        public PidioViewLoaderHolder(View view) {
            super(view);
            container = (ShimmerFrameLayout) view.findViewById(R.id.item_layout_container);
        }
    }

    /**
     * Looks each child view up once at creation; the outer adapter reads the private fields
     * directly.
     */
    public static class PidioViewHolder extends RecyclerView.ViewHolder {
        private TextView tDescription;
        private ImageView iAvatar;
        private ImageView iThumbnail;
        private TextView tAvatar;
        private View bUserInfo;
        private View bThumbnail;
        private FollowButton bFollow;

        public PidioViewHolder(View view) {
            super(view);

            tDescription = (TextView) view.findViewById(R.id.item_description);
            iAvatar = (ImageView) view.findViewById(R.id.avatar);
            iThumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
            tAvatar = (TextView) view.findViewById(R.id.avatar_label);
            bUserInfo = view.findViewById(R.id.btnUserInfo);
            bThumbnail = view.findViewById(R.id.btnThumbnail);

            // The bound FollowButton gets its target through setUser on follow rows, and stays
            // hidden on every other row type.
            bFollow = (FollowButton) view.findViewById(R.id.btnFollow);

        }

        @Override
        public String toString() {
            return super.toString();
        }
    }


    /*
    Click listener
     */

    public interface OnPartItemClickListener {
        /**
         * The position is the adapter position at tap time and may be NO_POSITION if the row was
         * just removed.
         */
        int TAP_ON_THUMBNAIL = 100;
        /**
         * The values 100 and 101 differ from the description constants 103 to 105, so one handler
         * can tell all five tap kinds apart.
         */
        int TAP_ON_USERNAME = 101;

        void onClick(int type, int position, ArrayList<CacheActivity> videos, View view);
    }


    /*
     * Taps on mentions, hashtags and urls in the description
     */
    public interface OnPartDescriptionClickListener {
        /**
         * Sent by the first clickify pass, matching its mention, tag and URL types.
         */
        int TAP_DESC_MENTION = 103;
        int TAP_DESC_HASTAG = 104;
        int TAP_DESC_URL = 105;

        /**
         * strDesc is the tapped text passed back by clickify, such as the mention, hashtag or URL.
         */
        void onClick(int type, String strDesc);
    }

}
