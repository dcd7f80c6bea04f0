/*
 * Shows a full-screen dialog that lets the signed-in user share a video with a message. instance()
 * puts the video's title, channel and thumbnail URL into the arguments and keeps the CacheActivity
 * in a static field, which the share button reads later. onCreateView shows the title, loads the
 * thumbnail with Glide and, once the bitmap arrives, blurs it into the backdrop. For an account
 * with isAdmin set, a spinner lists the current user and then suggested users, and the share is
 * recorded for the chosen user; other accounts share as themselves. Both the close button and the
 * back key ask for confirmation before dismissing.
 */
package io.pid.android.Pidio.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.listener.OnPidioFinishListener;
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class ShareDialog extends DialogFragment  {

    private Pidio cpPidio=new Pidio();
    Spinner SpinnerUser;
    private SpinnerUserAdapter adapter_user;
    /**
     * Static, so every ShareDialog instance shares it; each instance() call replaces it, including
     * for a dialog that is still open.
     */
    private static CacheActivity activity;
    /**
     * The adapter is built on this same list object, so clearing or adding here and then calling
     * notifyDataSetChanged updates the spinner.
     */
    private ArrayList<CacheUser> user_item = new ArrayList<>();

    /**
     * Use this instead of the constructor: onCreateView reads the title and thumbnail from these
     * arguments, and the share click reads the static field set here.
     */
    public static ShareDialog instance(CacheActivity feed) {
        ShareDialog dialog = new ShareDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", feed.getVideo().getTitle());
        bundle.putString("channel", feed.getVideo().getChannel());
        bundle.putString("thumbnail", feed.getVideo().getTumbnail_medium());
        dialog.setArguments(bundle);
        // A plain YouTube video gets the Pidio object the player builds for it.
        if (feed.getPidio() == null) feed.setPidio(ManagePlayer.youtubePidio(feed));
        activity = feed;
        return dialog;
    }
    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Replaces the default dialog size with the whole screen, and the transparent
            // background lets the layout's own backdrop show at the edges.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if( getDialog() != null ) {
            // Draws behind a translucent status bar so the blurred backdrop reaches the top of the
            // screen.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation();
    }
    /**
     * Landscape hides the status bar and portrait forces it back. It reads the fragment field, so
     * it can run only after onCreateView has inflated the layout.
     */
    public void checkOrientation(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // The width is read from resources again so that a value defined per configuration applies
        // after rotation; the float from getDimension is truncated by the cast.
        fragment.findViewById(R.id.item_thumbnail).getLayoutParams().width=(int) getResources().getDimension(R.dimen.thumbnail_dialog);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the app's process ended, the dialog has no video to share: it closes.
        if (activity == null) dismiss();
    }
    private View fragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Held in a field because the listeners, checkOrientation and backgroudblur look up views
        // through it.
        fragment = inflater.inflate(R.layout.share_1, container, false);
        ((TextView)fragment.findViewById(R.id.item_title)).setText(getArguments().getString("title"));
        // The placeholder and error drawable are the same image; skipMemoryCache(true) makes every
        // dialog decode the bitmap again rather than reuse one held in memory.
        Glide.with(this).load(getArguments().getString("thumbnail")).asBitmap().placeholder(R.drawable.localdefault)
                .error(R.drawable.localdefault).fitCenter().skipMemoryCache(true).into(new BitmapImageViewTarget((ImageView) fragment.findViewById(R.id.item_thumbnail))  {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                super.onResourceReady(bitmap, anim);
                // The blur runs only once the bitmap is in the view, because Blurry captures what
                // the thumbnail view currently shows. A failed load never reaches here, so the
                // backdrop stays unblurred.
                backgroudblur();
            }
        });
        (fragment.findViewById(R.id.btnClose)).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeThis();
            }
        });
        (fragment.findViewById(R.id.btnShare)).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the cached video has no Pidio object, the click does nothing and the dialog
                // stays open.
                CacheActivity cache=activity;
                ParseObject pidio=cache.getPidio();
                if(pidio!=null){
                    // The share's parent is the feed, or the feed owner whenever one is set.
                    ParseObject parent=cache.getFeed();
                    if(cache.getFeedOwner()!=null)parent=cache.getFeedOwner();
                    if(ParseUser.getCurrentUser().getBoolean("isAdmin")){
                        // The current user is always added to the list first, before the async
                        // load, so the spinner has a selection to read here.
                        CacheUser o= (CacheUser) SpinnerUser.getSelectedItem();
                        cpPidio.addSharedVideoFromUser(pidio,cache.getVideo().getTitle(), ((EditText)fragment.findViewById(R.id.edt_message)).getText().toString(),o.getUser(),parent);
                    }else{
                        cpPidio.addSharedVideo(pidio,cache.getVideo().getTitle(), ((EditText)fragment.findViewById(R.id.edt_message)).getText().toString(),parent);
                    }
                    dismiss();
                }
            }
        });
        // isAdmin is read here and again on click. SpinnerUser and adapter_user are created only
        // in this branch, and the click reads the spinner only when the flag is true.
        if(ParseUser.getCurrentUser().getBoolean("isAdmin")) {
            adapter_user = new SpinnerUserAdapter(getActivity(), R.layout.view_spinner_item_2,user_item);
            SpinnerUser = (Spinner) fragment.findViewById(R.id.spn_user);
            SpinnerUser.setAdapter(adapter_user);
            loadPidioUserAdmin();
            fragment.findViewById(R.id.spn_user).setVisibility(View.VISIBLE);
        }else{
            fragment.findViewById(R.id.spn_user).setVisibility(View.GONE);
        }
        checkOrientation();
        return fragment;
    }
    /**
     * The backdrop's old image is cleared before the new blur goes in. Radius 25 with sampling 1
     * blurs at full size without downscaling, and argb(66, 0, 0, 0) lays black at about 26%
     * opacity over the result. async() keeps the work off the UI thread.
     */
    private void backgroudblur(){
        fragment.findViewById(R.id.backdrop).invalidate();
        ((ImageView) fragment.findViewById(R.id.backdrop)).setImageBitmap(null);
        ((ImageView) fragment.findViewById(R.id.backdrop)).setImageResource(0);
        ((ImageView) fragment.findViewById(R.id.backdrop)).setImageResource(android.R.color.transparent);
        Blurry.with(getContext()).radius(25)
                .sampling(1).color(Color.argb(66, 0, 0, 0)).async()
                .capture(fragment.findViewById(R.id.item_thumbnail)).into((ImageView) fragment.findViewById(R.id.backdrop));
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onBackPressed is overridden so that the back key goes through the same confirmation as
        // the close button.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                closeThis();
            }
        };
        // A window feature has to be requested before content is set, so it is done here while the
        // dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * "Discard" dismisses this fragment and "Cancel" closes only the alert. setCancelable(false)
     * means back or an outside touch cannot close the alert without a choice.
     */
    private void closeThis(){
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setMessage("Discard changes?")
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false)
                .create().show();
    }

    /**
     * The closed spinner and its dropdown rows use the same layout and the same binding.
     */
    public class SpinnerUserAdapter extends ArrayAdapter<CacheUser> {
        private ArrayList<CacheUser> mValues;
        public SpinnerUserAdapter(Context context, int textViewResourceId, ArrayList<CacheUser> items) {
            super(context, textViewResourceId, items);
            mValues=items;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView,ViewGroup parent) {
            // convertView is ignored, so each call inflates a new row and builds a new holder for
            // it.
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_spinner_item_2, parent, false);
            ShareDialog.SpinnerUserAdapter.PidioViewHolder holder = new ShareDialog.SpinnerUserAdapter.PidioViewHolder(view);
            holder.tUsername.setText(mValues.get(position).getUserName());
            holder.tFullname.setText(mValues.get(position).getFullName());
            if(mValues.get(position).getAvatar()==null){
                // With no avatar URL, a letter tile is drawn from the first character of the
                // username, and the label shows the first letter of the full name, or of the
                // username without one. An empty username would throw here.
                ColorDrawable drawable = new CharacterDrawable(mValues.get(position).getUserName().toUpperCase().charAt(0), mValues.get(position).getColor());
                holder.tAvatar.setText(LibFunction.nameOrUsername(mValues.get(position).getFullName(), mValues.get(position).getUserName())
                        .toUpperCase().substring(0,1));
                holder.iAvatar.setImageDrawable(drawable);
            }else{
                holder.tAvatar.setText("");
                Glide.with(holder.iAvatar.getContext()).load(mValues.get(position).getAvatar()).fitCenter().crossFade().into(holder.iAvatar);
            }
            return view;
        }
        /**
         * Extends RecyclerView.ViewHolder here only to group the view lookups for a row; it is not
         * stored on the view.
         */
        public class PidioViewHolder extends RecyclerView.ViewHolder {
            private TextView tUsername,tAvatar,tFullname;
            private ImageView iAvatar;

            public PidioViewHolder(View view) {
                super(view);
                tUsername = (TextView) view.findViewById(R.id.lb_username);
                tFullname = (TextView) view.findViewById(R.id.lb_owner);
                iAvatar= (ImageView) view.findViewById(R.id.avatar);
                tAvatar= (TextView) view.findViewById(R.id.avatar_label);
            }
            @Override
            public String toString() {
                return super.toString();
            }
        }
    }
    /**
     * Call this only after adapter_user exists. It resets the list to the current user, whose
     * username gets an "@" prefix; suggested users are appended later without it. A null avatar
     * makes the adapter draw a letter tile, and a non-null one is loaded as a URL.
     */
    private void loadPidioUserAdmin() {
        user_item.clear();
        CacheUser item=new CacheUser();
        item.setUserName("@"+ParseUser.getCurrentUser().getString("username"));
        item.setFullName(ParseUser.getCurrentUser().getString("fullName"));
        item.setUser(ParseUser.getCurrentUser());
        ParseFile fprofile= ParseUser.getCurrentUser().getParseFile("profilePictureSmall");
        if(fprofile!=null){
            item.setAvatar(fprofile.getUrl());
        }else{
            item.setAvatar(null);
        }
        user_item.add(item);

        adapter_user.notifyDataSetChanged();
        cpPidio.suggestedUser(new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> contents, ParseException e) {
                // On an error nothing is added, so the list keeps only the current user. Entries
                // with no "user" pointer are skipped.
                if (e==null){
                    CacheUser item;
                    for (ParseObject next : contents) {
                        ParseUser user=next.getParseUser("user");
                        if(user!=null){
                            item=new CacheUser();
                            item.setUserName(user.getString("username"));
                            item.setFullName(user.getString("fullName"));
                            item.setUser(user);
                            ParseFile fprofile= user.getParseFile("profilePictureSmall");
                            if(fprofile!=null){
                                item.setAvatar(fprofile.getUrl());
                            }else{
                                item.setAvatar(null);
                            }
                            user_item.add(item);
                        }
                    }
                    adapter_user.notifyDataSetChanged();
                }
            }
            // Only onFinished is used; the other callbacks have no effect here.
            @Override
            public void onUpdateRelation(List<ParseObject> contents, ParseException e) {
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
