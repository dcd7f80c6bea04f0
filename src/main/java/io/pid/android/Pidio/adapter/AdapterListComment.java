/*
 * Feeds a vertical comment list from the caller's list of cached activities. A null entry is a
 * loading row, and any other entry is a comment. Each comment row shows the author's name and
 * username in bold over the HTML-escaped message, with links passed to the description listener,
 * plus a time label and an avatar. The avatar is either loaded by Glide or drawn as an initial
 * letter. Paging is hooked only when the list uses a LinearLayoutManager: reaching the top calls
 * the load-more listener and locks until the owner calls setLoaded.
 */
package io.pid.android.Pidio.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseUser;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.listener.OnClickDescriptionListener;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.util.ArrayList;

public class AdapterListComment extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private ArrayList<CacheActivity> mValues;
    private OnLoadMoreListener mOnLoadMoreListener;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private int visibleThreshold = 3;
    private int fistVisibleItem, lastVisibleItem, totalItemCount;
    public boolean isLoading;
    private OnPartDescriptionClickListener mOnPartDescriptionClickListener;

    public AdapterListComment(Context context, ArrayList<CacheActivity> cacheComments, RecyclerView recyclerView) {

        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        // Resource id of the theme's selectable background, applied to each comment row at inflate
        // time for touch feedback.
        mBackground = mTypedValue.resourceId;
        mValues = cacheComments;
        // With any other layout manager, no scroll listener is added and load-more is never
        // called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    // Only fistVisibleItem drives the check below. It is NO_POSITION (-1) when no
                    // row is visible, which also passes the <= 1 test.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    fistVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    // Older comments are loaded when the list is scrolled to its top
                    if (!isLoading && fistVisibleItem <= 1) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Without this lock, every scroll event while the top rows are visible
                        // would ask for another load.
                        lockUntilLoaded();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes the loading row, so binding never reads comment fields from a null
        // item.
        return mValues.get(position) != null ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_ITEM) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comment_1, parent, false);
            // The background is set once at inflate, and each comment row is then reused with it.
            v.setBackgroundResource(mBackground);
            vh = new PidioViewHolder(v);

        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videos_loader, parent, false);
            vh = new LoadingViewHolder(v);
        }
        return vh;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_root, int position) {

        if (holder_root instanceof PidioViewHolder) {
            PidioViewHolder holder = (PidioViewHolder) holder_root;

            final String line2, line1;

            // Every comment entry must have a fromUser, because the lines below read it without a
            // check.
            ParseUser user = mValues.get(position).getFromUser();

            // Every value goes through htmlText, so characters such as < and & in names or
            // messages show literally rather than as markup. Example: a message a<b is encoded to
            // a&lt;b and displays as a<b.
            line1 = "<b>" + htmlText(user.getString("fullName")) + "</b>  - @" + htmlText(user.getUsername()) + " <br/>";
            line2 = "<font color=\"#666666\">" + htmlText(mValues.get(position).getComment().getMessage()) + "</font>";

            // fromHtml turns the bold name line, the line break and the grey message into one
            // styled text.
            holder.tComment.setText(Html.fromHtml(line1 + line2));

            // A new listener is created on each bind. It maps clickify's link types to mention,
            // hashtag and URL taps.
            LibFunction.clickify(holder.tComment, new OnClickDescriptionListener() {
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
            });

            holder.tDataTime.setText(mValues.get(position).getComment().getDataTime());

            String avatar = null;
            // The avatar URL comes from the small profile picture, and it stays null when the user
            // has none.
            ParseFile fprofile = user.getParseFile("profilePictureSmall");
            if (fprofile != null) {
                avatar = fprofile.getUrl();
            }
            if (avatar == null) {
                // Without a profile picture, the avatar is the name's first letter on the item's
                // colour (the username's without a full name), and a load left from a recycled
                // row is cleared.
                String name = LibFunction.nameOrUsername(user.getString("fullName"), user.getUsername());
                Glide.clear(holder.iAvatar);
                // Both the drawable and the label take the first character, so name must be
                // non-empty. The drawable's colour comes from the item.
                ColorDrawable drawable = new CharacterDrawable(name.toUpperCase().charAt(0), mValues.get(position).getColor());
                holder.tAvatar.setText(name.toUpperCase().substring(0, 1));
                holder.iAvatar.setImageDrawable(drawable);
            } else {
                // The letter is cleared so a recycled row does not show an initial over the loaded
                // picture.
                holder.tAvatar.setText("");
                Glide.with(holder.iAvatar.getContext())
                        .load(avatar)
                        .fitCenter()
                        .crossFade()
                        .into(holder.iAvatar);
            }
        } else {
            LoadingViewHolder loaderViewHolder = (LoadingViewHolder) holder_root;
            // Unlike the grid, the loading row needs no span setting in a linear list.
            loaderViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * String.valueOf turns null into the text "null" before encoding. Example: Tom & Jo becomes
     * Tom &amp; Jo.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public void setOnPartDescriptionClickListener(OnPartDescriptionClickListener listener) {
        mOnPartDescriptionClickListener = listener;
    }

    /**
     * The owner must call this after each load, whatever its outcome, or reaching the top never
     * asks again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Public, so the owner can lock paging while it runs a load of its own.
     */
    public void lockUntilLoaded() {
        isLoading = true;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The text, time and avatar views are looked up once here, so each bind only sets values.
     */
    public static class PidioViewHolder extends RecyclerView.ViewHolder {

        private TextView tComment;
        private TextView tDataTime;
        private TextView tAvatar;
        private ImageView iAvatar;

        public PidioViewHolder(View view) {
            super(view);
            tComment = (TextView) view.findViewById(R.id.lb_comment);
            tDataTime = (TextView) view.findViewById(R.id.lb_datatime);

            iAvatar = (ImageView) view.findViewById(R.id.avatar);
            tAvatar = (TextView) view.findViewById(R.id.avatar_label);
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
     * Uses the same code values as the grid adapter's description listener, but it is a separate
     * type that callers implement on its own.
     */
    public interface OnPartDescriptionClickListener {
        int TAP_DESC_MENTION = 103;
        int TAP_DESC_HASTAG = 104;
        int TAP_DESC_URL = 105;

        void onClick(int part, String value);
    }
}
