/*
 * Displays a list of cached video activities in a RecyclerView and asks for more as the user nears
 * the end. A null entry in the shared list renders as a loading row, and any other entry as a
 * video card with title, channel and thumbnail. A scroll listener installed by the constructor
 * calls the load-more listener and then sets isLoading. The owner must call setLoaded after
 * appending a page, and setEOF(true) to stop further requests. Tapping a card whose source is
 * unsupported shows a dialog.
 */
package io.pid.android.Pidio.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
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

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.listener.OnLoadMoreListener;

import java.util.ArrayList;

public class AdapterListVideo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Guards against repeated load-more calls: lockUntilLoaded sets it and only setLoaded clears
     * it, so the owner must reset it after each page.
     */
    public boolean isLoading;
    private int mBackground;
    private ArrayList<CacheActivity> mValues;
    private int lastPosition = -1;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isEOF = false;
    /**
     * visibleThreshold is how close, in rows, the last visible row may get to the end of the list
     * before more is requested.
     */
    private int lastVisibleItem, totalItemCount, visibleThreshold = 5;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    @Override
    public int getItemViewType(int position) {
        // A null list entry marks the loading row, so callers append null while a page is being
        // fetched.
        return (mValues.get(position) == null) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public AdapterListVideo(Context ctx, ArrayList<CacheActivity> items, RecyclerView recycler) {
        // Resolves the theme's selectable item background and keeps its resource id in
        // mBackground.
        ctx.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;

        mValues = items;

        // The load-more listener is installed only when the RecyclerView already has a
        // LinearLayoutManager at construction time, so the layout manager must be set before this
        // adapter is created.
        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            recycler
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem =
                                    linearLayoutManager.findLastVisibleItemPosition();
                            // Fires when the last visible row is within visibleThreshold of the
                            // end. With 20 items and row 15 the last visible, 20 <= 15 + 5 holds
                            // and a load starts; with row 14 visible it does not.
                            if (!isLoading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (mOnLoadMoreListener != null && !isEOF) {
                                    mOnLoadMoreListener.onLoadMore();
                                }
                                // Locks even when no listener is set or EOF is reached, so no
                                // further check fires until setLoaded is called.
                                lockUntilLoaded();
                            }
                        }
                    });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View view;

        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_videos_item_3, parent, false);
            vh = new PidioViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_videos_loader, parent, false);
            vh = new LoadingViewHolder(view);
        }

        // Returns null for any view type other than the two defined here.
        return vh;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder any_holder, final int position) {
        if (any_holder instanceof PidioViewHolder) {
            final PidioViewHolder holder = (PidioViewHolder) any_holder;
            holder.tTitle.setText(mValues.get(position).getVideo().getTitle());
            holder.tChannel.setText(mValues.get(position).getVideo().getChannel());

            Glide.with(holder.iThumbnail.getContext()).load(mValues.get(position).getVideo().getTumbnail_medium()).placeholder(R.drawable.localdefault).error(R.drawable.localdefault).fitCenter().crossFade().into(holder.iThumbnail);

            // Each thumbnail gets a per-position transition name, such as 3_thumnail, so
            // shared-element transitions can tell the rows apart.
            ViewCompat.setTransitionName(holder.iThumbnail, position + "_thumnail");

            holder.bVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // only an unsupported source is handled here: tell the user
                    if (!LibFunction.isSupportedPidioSource(mValues.get(position).getVideo().getVideoSource())) {
                        final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext()).setMessage(v.getContext().getString(R.string.dg_pidio_unsupported)).setPositiveButton(v.getContext().getString(R.string.dg_ok_button), null).setCancelable(false).create();
                        // The positive button's colour is set in onShow because the dialog's
                        // buttons are only available through getButton once the dialog is shown.
                        dgPidio.setOnShowListener((new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                dgPidio.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorAccent));
                            }
                        }));
                        dgPidio.show();
                    }
                }
            });
        } else {
            ((LoadingViewHolder) any_holder).progressBar.setIndeterminate(true);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setLoaded() {
        isLoading = false;
    }

    public void setEOF(boolean is) {
        this.isEOF = is;
    }

    public void lockUntilLoaded() {
        isLoading = true;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the views of one video card; bVideo is the container that receives the tap.
     */
    private static class PidioViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private TextView tTitle;
        private ImageView iThumbnail;
        private TextView tChannel;
        private View bVideo;

        public PidioViewHolder(View view) {
            super(view);
            mView = view;
            tTitle = (TextView) view.findViewById(R.id.item_title);
            iThumbnail = (ImageView) view.findViewById(R.id.item_thumbnail);
            tChannel = (TextView) view.findViewById(R.id.item_channel);
            bVideo = view.findViewById(R.id.item_layout_container);
        }


        @Override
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


}
