/*
 * Feeds a staggered-grid RecyclerView from the caller's list of cached activities. A null entry is
 * a full-width loading row, and any other entry is a video card. The constructor adds a scroll
 * listener that calls the load-more listener and then sets isLoading. The owner must call
 * setLoaded after each load so paging can fire again, and setEOF(true) stops it. Taps on a card's
 * parts and on links in its title go to the part and description listeners with fixed part codes,
 * and a thumbnail whose source is unsupported opens a dialog instead.
 */
package io.pid.android.Pidio.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.listener.OnClickDescriptionListener;
import io.pid.android.Pidio.listener.OnLoadMoreListener;

import java.util.ArrayList;

public class AdapterGrid extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Highest position that has played the entry animation. It starts at -1 so that position 0
     * animates on its first bind.
     */
    private int lastPosition = -1;
    /**
     * The caller's list is held by reference, so items the caller adds or removes show here once
     * it notifies the adapter.
     */
    private ArrayList<CacheActivity> mValues;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnPartItemClickListener mOnItemClickListener;
    private OnPartDescriptionClickListener mOnPartDescriptionClickListener;
    /**
     * getItemViewType picks between these two values only by whether the entry is null.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * This is true from a load request until setLoaded, and while true the scroll listener does
     * not ask again. It is public, so owners can also read or set it directly.
     */
    public boolean isLoading;
    private Pidio cpPidio = new Pidio();
    /**
     * While true, the scroll listener neither requests pages nor locks; setEOF changes it.
     */
    private boolean isEOF = false;

    public AdapterGrid(Context context, ArrayList<CacheActivity> items, RecyclerView recyclerView) {

        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);

        mValues = items;

        // The grid must already have a StaggeredGridLayoutManager: the cast throws otherwise, and
        // a null manager fails at the first scroll event.
        final StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = staggeredGridLayoutManager.getItemCount();
                // Passing null makes the manager allocate a new array with one entry per span.
                lastVisibleItem = staggeredGridLayoutManager.findLastVisibleItemPositions(null)[0];

                // Asks for more once the last visible item is within five of the end, until the
                // end is reached. With 40 items, that is when position 35 or later shows in the
                // first span.
                if (!isLoading && !isEOF && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // The adapter locks even when no listener is set. After that, only setLoaded
                    // reopens paging.
                    lockUntilLoaded();
                }
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // Mapping a null entry to the loading row means onBindViewHolder never reads video fields
        // from a null item.
        return mValues.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videos_item_2, parent, false);

            PidioViewHolder mHolder = new PidioViewHolder(v);

            // Click listeners are attached once per holder, not on each bind. They read
            // getAdapterPosition at tap time, so they still point at the right row after the
            // holder is recycled.
            setupClickablePidioViews(v, mHolder);

            vh = mHolder;
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videos_loader, parent, false);

            vh = new LoadingViewHolder(v);
        } else {
            // getItemViewType produces only the two types above, so this branch is not reached.
            vh = null;
        }
        return vh;
    }

    private void setupClickablePidioViews(View v, final PidioViewHolder holder) {

        holder.vUserShared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The shared-by row passes a null view, unlike the other parts.
                    mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_BTNSHARED,
                            holder.getAdapterPosition(), mValues, null);
                }
            }
        });

        holder.bChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The tapped channel button is passed as the view.
                    mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_BTNCHANNEL,
                            holder.getAdapterPosition(), mValues, v);
                }
            }
        });
        holder.bThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // getAdapterPosition is NO_POSITION (-1) while an update is pending; a tap in that
                // window is ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The item is read at tap time from the shared list. A supported source is passed
                // on with the thumbnail ImageView rather than the tapped button as its view.
                if (LibFunction.isSupportedPidioSource(mValues.get(holder.getAdapterPosition()).getVideo().getVideoSource())) {

                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_THUMBNAIL,
                                holder.getAdapterPosition(), mValues, holder.iThumbnail);
                    }

                } else {

                    // The dialog has a single OK button with no action and cannot be cancelled, so
                    // OK is the only way to close it.
                    final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext())
                            .setMessage(v.getContext().getString(R.string.dg_pidio_unsupported))
                            .setPositiveButton(v.getContext().getString(R.string.dg_ok_button), null)
                            .setCancelable(false)
                            .create();

                    // The dialog's buttons exist only once it is shown, so the accent colour is
                    // set in the show listener rather than right after create.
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
        holder.bMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The tapped more button is passed as the view, for example as an anchor for a
                    // menu.
                    mOnItemClickListener.onClick(OnPartItemClickListener.TAP_ON_BTNMORE,
                            holder.getAdapterPosition(), mValues, v);
                }
            }
        });
    }

    /**
     * One shared listener serves every row. It maps clickify's link types to mention, hashtag and
     * URL taps, and ignores any other type.
     */
    private OnClickDescriptionListener mDescriptionListener = new OnClickDescriptionListener() {

        @Override
        public void onClick(String value, int type) {
            switch (type) {
                case TYPE_MENTION:
                    if (mOnPartDescriptionClickListener != null) {
                        mOnPartDescriptionClickListener.onClick(OnPartDescriptionClickListener.TAP_DESC_MENTION, value);
                    }

                    break;
                case TYPE_TAG:
                    if (mOnPartDescriptionClickListener != null) {
                        mOnPartDescriptionClickListener.onClick(OnPartDescriptionClickListener.TAP_DESC_HASTAG, value);
                    }
                    break;
                case TYPE_URL:
                    if (mOnPartDescriptionClickListener != null) {
                        mOnPartDescriptionClickListener.onClick(OnPartDescriptionClickListener.TAP_DESC_URL, value);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_root, int position) {

        // The holder type was chosen from the item's nullness in onCreateViewHolder, so this check
        // matches getItemViewType.
        if (holder_root instanceof PidioViewHolder) {
            PidioViewHolder holder = (PidioViewHolder) holder_root;
            holder.tTitle.setText(mValues.get(position).getVideo().getTitle());
            holder.tChannel.setText(mValues.get(position).getVideo().getChannel());
            // This runs after setText, so clickify works on this row's title and not on text left
            // from a recycled row. One shared listener serves every row.
            LibFunction.clickify(holder.tTitle, mDescriptionListener);

            // Both branches set visibility, so a recycled holder never keeps another item's
            // shared-by row.
            if (mValues.get(position).getFromUser() != null) {
                holder.vUserShared.setVisibility(View.VISIBLE);
                holder.tUserShared.setText("by " + mValues.get(position).getFromUser().getString("fullName"));
            } else {
                holder.vUserShared.setVisibility(View.GONE);
            }

            // The default drawable shows while loading and on failure, replacing any image left
            // from a recycled row.
            Glide.with(holder.iThumbnail.getContext())
                    .load(mValues.get(position).getVideo().getTumbnail_medium())
                    .error(R.drawable.localdefault)
                    .placeholder(R.drawable.localdefault)
                    .fitCenter()
                    .crossFade()
                    .into(holder.iThumbnail);

            setAnimation(holder.container, position);

        } else {
            LoadingViewHolder loaderViewHolder = (LoadingViewHolder) holder_root;
            loaderViewHolder.progressBar.setIndeterminate(true);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) loaderViewHolder.itemView.getLayoutParams();
            // Full span stretches the loading row across every column instead of placing it in a
            // single span. The params are set back so the layout applies the change.
            layoutParams.setFullSpan(true);
            loaderViewHolder.itemView.setLayoutParams(layoutParams);
        }
    }

    private void setAnimation(View viewToAnimate, int position) {
        // Only rows past the furthest one animated so far slide in. Example: after positions 0 to
        // 9 bind, lastPosition is 9, so rebinding 4 while scrolling back plays nothing and binding
        // 10 animates and makes it 10.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.push_up_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    public void setOnPartItemClickListener(OnPartItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public void setOnPartDescriptionClickListener(OnPartDescriptionClickListener listener) {
        mOnPartDescriptionClickListener = listener;
    }

    /**
     * The owner must call this after every load, whatever its outcome. Otherwise the scroll
     * listener stays locked and no further pages are asked for.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Once the end is set, scrolling neither locks nor calls the load-more listener, until a load
     * from the first page clears it.
     */
    public void setEOF(boolean eof) {
        this.isEOF = eof;
    }

    /**
     * Public, so the owner can lock paging while it runs a load of its own.
     */
    public void lockUntilLoaded() {
        isLoading = true;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder_root) {

        if (holder_root instanceof PidioViewHolder) {
            PidioViewHolder holder = (PidioViewHolder) holder_root;
            // This stops a running push-up animation, so a recycled holder does not carry it into
            // its next bind.
            holder.container.clearAnimation();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes null loading entries, which appear as rows of their own.
        return mValues.size();
    }

    /**
     * All child views are looked up once here, so each bind only sets values.
     */
    public static class PidioViewHolder extends RecyclerView.ViewHolder {

        private TextView tTitle;
        private TextView tChannel;
        private TextView tUserShared;
        private ImageView iThumbnail;
        private View container;
        private View vUserShared;
        private View bThumbnail;
        private View bChannel;
        private View bMore;

        public PidioViewHolder(View view) {
            super(view);
            tTitle = (TextView) view.findViewById(R.id.item_title);
            iThumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
            tChannel = (TextView) view.findViewById(R.id.item_channel);

            bChannel = view.findViewById(R.id.btnChannel);
            bMore = view.findViewById(R.id.btnMore);

            // itemView is the same view passed to super, so this lookup matches the others.
            container = itemView.findViewById(R.id.item_layout_container);
            bThumbnail = view.findViewById(R.id.btnThumbnail);

            vUserShared = view.findViewById(R.id.item_view_user_shared);
            tUserShared = (TextView) view.findViewById(R.id.item_user_shared);
        }

        public String toString() {
            return super.toString();
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * part is one of the codes below. position is the adapter position at tap time, and it can be
     * NO_POSITION for the shared, channel and more taps, which do not check it. v is the tapped
     * button, the thumbnail image, or null for the shared-by row.
     */
    public interface OnPartItemClickListener {
        int TAP_ON_THUMBNAIL = 100;
        int TAP_ON_BTNCHANNEL = 203;
        int TAP_ON_BTNSHARED = 201;
        int TAP_ON_BTNMORE = 200;

        void onClick(int part, int position, ArrayList<CacheActivity> f, View v);
    }

    /**
     * Codes passed to the owner for mention, hashtag and URL taps in a card title.
     */
    public interface OnPartDescriptionClickListener {
        int TAP_DESC_MENTION = 103;
        int TAP_DESC_HASTAG = 104;
        int TAP_DESC_URL = 105;

        void onClick(int part, String value);
    }
}
