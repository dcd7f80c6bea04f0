/*
 * Shows a full-screen dialog that lists the comments on one feed entry or pidio and lets the user
 * post a new one. instance() puts the entry's title, channel and thumbnail into the arguments and
 * keeps the CacheActivity itself in a static field, which the load and send code read later.
 * onCreateView builds the view, and setupRecyclerView wires the adapter and starts the first
 * loadParse(false). Scrolling for more rows calls loadParse(true). Both loads use the feed owner
 * if set, then the feed, then the pidio. A sent comment is handed to cpPidio and also appended
 * locally without a reload. Tapping a mention or link in a comment navigates through the target
 * fragment and closes the dialog.
 */
package io.pid.android.Pidio.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterListComment;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.WebPage;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class CommentDialog extends DialogFragment {

    /**
     * Shared by every instance and overwritten by each instance() call. It is null when the
     * process was recreated, which onCreate and onCreateView check before building anything.
     */
    private static CacheActivity activity;

    private AdapterListComment adapter;
    private View fragment;
    private Pidio cpPidio = new Pidio();

    /**
     * Creating the dialog any other way leaves the static activity unset. Of the three arguments,
     * onCreateView reads only title and thumbnail.
     */
    public static CommentDialog instance(CacheActivity feed) {
        CommentDialog dialog = new CommentDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", feed.getVideo().getTitle());
        bundle.putString("channel", feed.getVideo().getChannel());
        bundle.putString("thumbnail", feed.getVideo().getTumbnail_medium());
        dialog.setArguments(bundle);
        activity = feed;
        return dialog;
    }

    /**
     * Rows shown by the adapter. Index 0 holds a null loading placeholder while loadParse runs.
     * Loaded comments are inserted at the front, and locally posted ones are appended at the end.
     */
    public ArrayList<CacheActivity> items = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is set, so it is done here rather
        // than after the view is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sizing happens in onStart, once the dialog window exists, so the dialog fills the
            // screen. The transparent background replaces the default dialog frame, so only the
            // layout, including its blurred backdrop, is drawn.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Sets the enter/exit animation style and lets the dialog draw under a translucent status
        // bar.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation();
    }

    /**
     * In landscape the status bar is hidden; in portrait it is kept. Either way the thumbnail
     * width is re-read afterwards.
     */
    public void checkOrientation() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // The dimension is read again from resources so that values qualified for the new
        // orientation take effect on the existing view.
        fragment.findViewById(R.id.item_thumbnail).getLayoutParams().width = (int)getResources().getDimension(R.dimen.thumbnail_dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restored after the app's process ended, the dialog has no video to comment on: it
        // closes, and builds no view.
        if (activity == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Pairs with the dismiss in onCreate: with no activity, no view is built and no load
        // starts.
        if (activity == null) return null;
        fragment = inflater.inflate(R.layout.comment_1, container, false);

        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        setupRecyclerView(rv);

        ((TextView) fragment.findViewById(R.id.item_title)).setText(getArguments().getString("title"));

        // Loads the thumbnail as a bitmap without the memory cache, using the same local drawable
        // for placeholder and error. The blur is only triggered from onResourceReady, so a failed
        // load leaves the backdrop unblurred.
        Glide.with(this)
                .load(getArguments().getString("thumbnail"))
                .asBitmap()

                .placeholder(R.drawable.localdefault)
                .error(R.drawable.localdefault)
                .fitCenter()

                .skipMemoryCache(true)

                .into(new BitmapImageViewTarget(((ImageView) fragment.findViewById(R.id.item_thumbnail))) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        super.onResourceReady(bitmap, anim);
                        // Runs after the bitmap is set on the thumbnail view, so the blur captures
                        // the real image and not the placeholder.
                        backgroudblur();
                    }
                });


        fragment.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeThis();
            }
        });

        ((ImageView)fragment.findViewById(R.id.btnSend)).setColorFilter(Color.GRAY);
        ((EditText)fragment.findViewById(R.id.edt_message)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only text that still has characters after trimming enables sending. For example,
                // "   " keeps the button disabled and grey, while " hi" enables it and turns it
                // the primary colour.
                fragment.findViewById(R.id.btnSend).setEnabled(s.toString().trim().length() > 0);

                if (s.toString().trim().length() > 0)
                    ((ImageView)fragment.findViewById(R.id.btnSend)).setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                else
                    ((ImageView)fragment.findViewById(R.id.btnSend)).setColorFilter(Color.GRAY);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts disabled because the watcher only reacts to later edits, and the field starts
        // empty.
        fragment.findViewById(R.id.btnSend).setEnabled(false);
        fragment.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CacheActivity item_activity = CommentDialog.activity;

                ParseObject feed = item_activity.getFeed();

                // Same target rule as loadParse: the feed owner, when present, replaces the feed.
                // Without any feed, the comment goes to the pidio.
                if(item_activity.getFeedOwner()!=null){
                    feed = item_activity.getFeedOwner();
                }

                if(feed!=null){
                    // The message is sent as typed, untrimmed; only the enable check trims it.
                    cpPidio.addCommentActivity(feed, ((EditText) fragment.findViewById(R.id.edt_message)).getText().toString());
                }else{
                    cpPidio.addCommentPidio(item_activity.getPidio(), ((EditText) fragment.findViewById(R.id.edt_message)).getText().toString());
                }

                // The row is built locally from the current user and the current time, so it shows
                // at once without waiting for a reload.
                CacheActivity item = new CacheActivity();
                item.setFromUser(ParseUser.getCurrentUser());
                item.setDataType("comment");
                item.getComment().setMessage(((EditText) fragment.findViewById(R.id.edt_message)).getText().toString());
                item.getComment().setDataTime(LibFunction.getDaysAgo(new Date()));
                item.setDisplayType(LibSetting.TYPE_SHOW_COMMENT);
                items.add(item);
                // Appended at the last index, then scrolled into view. The field is cleared
                // afterwards, which also disables the button through the watcher.
                adapter.notifyItemInserted(items.size() - 1);
                scrollingToLastItem();

                ((EditText) fragment.findViewById(R.id.edt_message)).setText("");

            }
        });



        return fragment;
    }

    /**
     * Clears whatever the backdrop showed, then has Blurry capture the thumbnail view
     * asynchronously. It uses radius 25, sampling 1 and a black overlay with alpha 66 of 255,
     * which is about 26% darkening.
     */
    private void backgroudblur(){

        fragment.findViewById(R.id.backdrop).invalidate();
        ((ImageView) fragment.findViewById(R.id.backdrop)).setImageBitmap(null);
        ((ImageView) fragment.findViewById(R.id.backdrop)).setImageResource(0);
        ((ImageView) fragment.findViewById(R.id.backdrop)).setImageResource(android.R.color.transparent);

        Blurry.with(getContext()).radius(25).sampling(1).color(Color.argb(66, 0, 0, 0)).async().capture(fragment.findViewById(R.id.item_thumbnail)).into((ImageView) fragment.findViewById(R.id.backdrop));
    }

    /**
     * Scrolls to the last index. This is where sent comments are appended and where the first load
     * ends.
     */
    public void scrollingToLastItem() {

        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        rv.scrollToPosition(items.size()-1);
    }

    /**
     * The adapter gets the same items field that loadParse and the send button change. The load
     * starts only at the end, because loadParse notifies the adapter.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter = new AdapterListComment(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A continuation load keeps the current rows and prepends the new ones.
                loadParse(true);
            }
        });

        adapter.setOnPartDescriptionClickListener(new AdapterListComment.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, final String value) {
                switch(ev){
                    // A mention opens a user profile; value is looked up as a username key in
                    // CacheUser.tempUser.
                    case TAP_DESC_MENTION:
                        // A mention whose user is already cached opens at once. Otherwise the
                        // username is looked up on the server first.
                        if(CacheUser.tempUser.get(value)!=null){
                            // Navigation needs a BaseContainerFragment target. Without one, the
                            // tap does nothing and the dialog stays open.
                            BaseContainerFragment basefr = ((BaseContainerFragment)getTargetFragment());
                            if(basefr!=null){
                                basefr.replaceFragment(Profile.instance(CacheUser.tempUser.get(value), null), true);
                                // Reports RESULT_OK to the target, with the host activity's
                                // intent, before the dialog is dismissed.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                                closeThis();
                            }
                        }else {

                            // Shown while the username lookup runs, and closed in the callback.
                            final ProgressDialog progress = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                            cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {

                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {

                                    // Dismissed before any branch, so the progress dialog goes
                                    // away on success, on an empty result and on an error.
                                    progress.dismiss();

                                    if (err == null) {
                                        if (result.size() > 0) {

                                            // Only the first match is used. It is cached under its
                                            // returned username, so a later tap on that same name
                                            // skips the server lookup.
                                            ParseUser user = (ParseUser) result.get(0);
                                            CacheUser.tempUser.put(user.getUsername(), user);

                                            BaseContainerFragment basefr = ((BaseContainerFragment)getTargetFragment());
                                            if(basefr!=null){
                                                basefr.replaceFragment(Profile.instance(CacheUser.tempUser.get(user.getUsername()), null), true);
                                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                                                closeThis();
                                            }

                                        } else {
                                            // An empty result only shows a toast, and the dialog
                                            // stays open.
                                            Toast.makeText(getContext(), "User not found", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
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
                    // A link opens value as a URL in WebPage.
                    case TAP_DESC_URL:

                        // Opens the link in WebPage with a fixed title; SINGLE_TOP reuses a
                        // WebPage already on top.
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);

                        // With a target, the result is reported before closing. The dialog is then
                        // closed whether or not a target exists.
                        BaseContainerFragment basefr = ((BaseContainerFragment)getTargetFragment());
                        if(basefr!=null){
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                            closeThis();
                        }

                        closeThis();

                        break;
                }
            }
        });

        recyclerView.setAdapter(adapter);
        // Starts the first full load once the adapter is attached.
        loadParse(false);
    }

    private void closeThis(){
        dismiss();
    }

    /**
     * next false replaces all rows, and next true prepends a further page. The mode reaches
     * cpPidio through NextItem, which is set before either list call starts.
     */
    private void loadParse(final boolean next) {
        cpPidio.NextItem = next;

        // placeholder row at the top shows the loading indicator
        items.add(0, null);
        adapter.notifyItemInserted(0);
        // The adapter stays locked until setLoaded in the callback, which runs on success and on
        // error alike.
        adapter.lockUntilLoaded();

        // Same target rule as sending. The feed owner wins over the feed, and the pidio is used
        // only when neither is set.
        ParseObject feed = activity.getFeed();
        ParseObject pidio = activity.getPidio();

        if(activity.getFeedOwner()!=null){
            feed = activity.getFeedOwner();
        }

        OnPidioFinishListener Listener = new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> result, ParseException err) {
                // Removes the placeholder added at index 0 above, before any other change to the
                // list.
                items.remove(0);
                adapter.notifyItemRemoved(0);

                if (err == null) {

                    // A full load drops every row, including locally appended comments, before the
                    // server's list is added.
                    if (next == false) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // Each comment is inserted at index 0, so the result order is reversed. For
                    // example, result [c1, c2, c3] gives [c3, c2, c1, …existing rows].
                    for (ParseObject comment : result) {

                        ParseUser fromUser = comment.getParseUser("fromUser");

                        CacheActivity item = new CacheActivity();
                        item.setFromUser(fromUser);
                        item.setDataType(comment.getString("type"));
                        item.getComment().setMessage(comment.getString("content"));
                        item.getComment().setDataTime(LibFunction.getDaysAgo(comment.getCreatedAt()));
                        item.setDisplayType(LibSetting.TYPE_SHOW_COMMENT);
                        items.add(0, item);
                    }
                    // One full refresh after the loop, rather than one notification per inserted
                    // row.
                    adapter.notifyDataSetChanged();

                    // Only the first load jumps to the bottom; a continuation load leaves the
                    // scroll position alone.
                    if (next == false) {
                        scrollingToLastItem();
                    }
                }

                // Unlocks the adapter even after an error, so scrolling can request another page.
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
        };

        // A feed, or the feed owner that replaced it, lists feed comments; otherwise the pidio's
        // comments are listed.
        if(feed!=null){
            cpPidio.listFeedComment(feed, Listener);
        }else{
            cpPidio.listPidioComment(pidio, Listener);
        }

    }

    /**
     * Home is consumed without any action here; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            case android.R.id.home:
                consume=true;
                break;
            default:
                consume=super.onOptionsItemSelected(item);
        }
        return consume;
    }
}
