/*
 * Shows the signed-in Parse user's own profile: a collapsing header with name, username, follower
 * counts, avatar and banner, above a paged timeline of the videos that user has shared.
 * onCreateView builds the view once, keeps it in a field, and wires the swipe refresh, the header
 * scroll animations, the picture menus and the list. setupRecyclerView creates the adapter and
 * starts the first load. loadParse fills the items list that the adapter shares, using a trailing
 * null row as the paging footer and skeleton rows for an empty first load, and it locks the
 * adapter until the provider answers. A picture change goes from camera or gallery to a crop
 * screen and then back to showProfileInfo, which redraws the header.
 */
package io.pid.android.Pidio.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.AccessToken;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterTimeLine;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.ProfileEditGroup.CropPicture;
import io.pid.android.Pidio.app.fragment.BottomMenuDialog;
import io.pid.android.Pidio.app.fragment.CommentDialog;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.ProfileEdit;
import io.pid.android.Pidio.app.fragment.ProfileFollowers;
import io.pid.android.Pidio.app.fragment.ProfileFollowing;
import io.pid.android.Pidio.app.fragment.Setting;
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
import io.pid.android.Pidio.utils.CharacterDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * Overrides the BaseFragment hooks resetData, setPageFocus and showhideConnectionError. Every
 * navigation casts the parent fragment to BaseContainerFragment, so this fragment has to be hosted
 * inside one.
 */
public class ProfileFragment extends BaseFragment {
    /**
     * Request codes for the picture flow. Each gallery or camera code leads to the crop screen,
     * and the crop code leads to a header redraw. The profile and cover codes differ only in the
     * "request" extra they select for CropPicture.
     */
    private static final int INTENT_REQUEST_CROPIMAGE = 16100;
    private static final int REQUEST_FOTO_PROFILE = 16101;
    private static final int REQUEST_ALBUM_PROFILE = 16103;
    private static final int REQUEST_ALBUM_COVER = 16104;
    private static final int REQUEST_FOTO_COVER = 16105;
    /**
     * One fixed file, tmp.jpg in the public Pictures directory, serves both camera flows. The
     * camera writes to it through a FileProvider Uri built from this path, and the crop screen
     * later reads it through this file Uri. Each capture overwrites the previous one, whether it
     * was for the avatar or the cover.
     */
    private static final Uri outputFileUriTmp = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tmp.jpg"));

    /**
     * Root view, inflated once and reused when the view is recreated. Because of this, listeners,
     * the adapter and the first load are set up only on the first onCreateView.
     */
    private View fragment;
    private ImageView iAvatar, iBanner;
    private View mBlurringView;
    private ImageView mBlurringView_backdrop;
    /**
     * The app bar's layout params. showProfileInfo changes their height to size the header to the
     * screen and the orientation.
     */
    private CoordinatorLayout.LayoutParams lpAppbar;
    private View vAvatar;

    private SwipeRefreshLayout vSwipeRefresh;

    /**
     * A single provider instance runs the timeline, report, delete and user-search queries. Its
     * NextItem flag is set before each timeline load to choose between a fresh load and the next
     * page.
     */
    private Pidio cpPidio = new Pidio();
    private AdapterTimeLine adapter;
    /**
     * Backing list handed to the adapter. Every change to it here is followed by a notify call.
     * Besides real entries it may hold skeleton loader rows and one trailing null that serves as
     * the paging footer.
     */
    private ArrayList<CacheActivity> items = new ArrayList<CacheActivity>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is built and wired only on the first call. Later calls reuse the stored view
        // and only refresh the header at the end.
        if (null == fragment) {
            fragment = inflater.inflate(R.layout.fragment_dashboard_profile, container, false);
            Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

            // Assigned before setupRecyclerView runs, because that method ends with loadParse,
            // which reads and sets the refresh state.
            vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);
            vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // While a load is in flight the pull is dropped and the spinner is stopped at
                    // once, so a pull never starts a second timeline request on top of a running
                    // one.
                    if (!adapter.isLoading) {
                        ParseUser.getCurrentUser().fetchIfNeededInBackground();
                        showProfileInfo();
                        loadParse(false);
                    } else {
                        vSwipeRefresh.setRefreshing(false);
                    }
                }
            });

            fragment.findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppBarLayout) fragment.findViewById(R.id.appbar)).setExpanded(true, false);
                    scrollingToFirstItem();
                }
            });

            RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
            // Sets up the layout manager and listeners, creates the adapter over items and
            // requests the first page.
            setupRecyclerView(rv);

            final AppBarLayout appbar = (AppBarLayout) fragment.findViewById(R.id.appbar);
            lpAppbar = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
            iAvatar = (ImageView) fragment.findViewById(R.id.avatar);
            iBanner = (ImageView) fragment.findViewById(R.id.backdrop);

            vAvatar = fragment.findViewById(R.id.avatar_view);
            // The tag holds the avatar's shown state (1 shown, 0 hidden) so the scale animation
            // runs only when the state changes, not on every offset callback. Starting at 0 means
            // the first callback, at offset 0, animates the avatar in.
            vAvatar.setTag(0);

            // Loads the static background into imgSource. Once the bitmap is ready, Blurry
            // captures that view and writes a blurred copy, tinted with translucent white, into
            // imgBlur. The blur runs asynchronously with radius 30 and sampling 3.
            Glide.with(getContext()).load(R.drawable.playtabbackground).asBitmap().into(
                    new BitmapImageViewTarget((ImageView) fragment.findViewById(R.id.imgSource)) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            super.onResourceReady(bitmap, anim);
                            Blurry.with(getContext())
                                    .radius(30)
                                    .sampling(3)
                                    .color(Color.argb(80, 255, 255, 255))
                                    .async()
                                    .capture(fragment.findViewById(R.id.imgSource))
                                    .into((ImageView) fragment.findViewById(R.id.imgBlur));
                        }
                    });


            // The backdrop receives a blurred copy of the banner in showProfileInfo. The offset
            // listener below fades it in as the header collapses.
            mBlurringView = fragment.findViewById(R.id.blurring_view);
            mBlurringView_backdrop = (ImageView) fragment.findViewById(R.id.blurring_backdrop);
            final View vProfileMenu = fragment.findViewById(R.id.menubarview);
            final View vProfileTitle = fragment.findViewById(R.id.view_title);
            // Same shown-state tag scheme as the avatar, used here for the bottom menu bar.
            vProfileMenu.setTag(0);

            appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    //How far the app bar has collapsed; at 1.0f the blurred backdrop is fully shown
                    float ratio_hide_to_show = -verticalOffset / (float) (appBarLayout.getHeight() / 2);
                    mBlurringView_backdrop.setAlpha(LibFunction.clamp(ratio_hide_to_show, 0.0f, 1.0f));

                    // Using an eighth of the height as the unit makes the avatar hide early. For a
                    // 1080 px bar the divisor is 135, so a collapse of 135 px or more clamps
                    // ratio2 to 1 and hides the avatar. The backdrop needs 540 px of collapse to
                    // reach full alpha.
                    float ratio2 = -verticalOffset / (float) (appBarLayout.getHeight() / 8);
                    if (LibFunction.clamp(ratio2, 0.0f, 1.0f) == 1.0f) {
                        if ((int) vAvatar.getTag() == 1) {
                            vAvatar.setTag(0);
                            vAvatar.animate().scaleX(0.5f).scaleY(0.5f).alpha(0.f);
                        }
                    } else {
                        if ((int) vAvatar.getTag() == 0) {
                            vAvatar.setTag(1);
                            vAvatar.animate().scaleX(1.f).scaleY(1.f).alpha(1.f);
                        }
                    }

                    // Animate the basic views:
                    if (LibFunction.clamp(ratio_hide_to_show, 0.0f, 1.0f) == 1.0f) {
                        // Once the backdrop is fully opaque, at half the bar's height collapsed or
                        // more, the menu bar slides down by its own height and fades out, and the
                        // title and blurring view are removed from layout. Scrolling back below
                        // that point reverses all of this once.
                        if ((int) vProfileMenu.getTag() == 1) {
                            vProfileMenu.setTag(0);
                            vProfileMenu.animate().translationY(vProfileMenu.getHeight()).alpha(0.f);
                            vProfileTitle.setVisibility(View.GONE);
                            mBlurringView.setVisibility(View.GONE);
                        }
                    } else {
                        if ((int) vProfileMenu.getTag() == 0) {
                            vProfileMenu.setTag(1);
                            vProfileMenu.animate().translationY(0f).alpha(1.f);
                            vProfileTitle.setVisibility(View.VISIBLE);
                            mBlurringView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Opens the current user's followers list through the parent container.
            fragment.findViewById(R.id.btnFollower).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseContainerFragment) getParentFragment()).replaceFragment(
                            ProfileFollowers.instance(ParseUser.getCurrentUser()),
                            true
                    );
                }
            });

            fragment.findViewById(R.id.btnFollowing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseContainerFragment) getParentFragment()).replaceFragment(
                            ProfileFollowing.instance(ParseUser.getCurrentUser()),
                            true
                    );
                }
            });
            //Update Profil
            fragment.findViewById(R.id.btnEditUser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseContainerFragment) getParentFragment()).replaceFragment(new ProfileEdit(), true);
                }
            });


            // image click
            fragment.findViewById(R.id.avatar_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entries 1 to 3 are always listed. Each one starts a separate way of
                    // replacing the avatar.
                    BottomMenuDialog.setupMenu setup = new BottomMenuDialog.setupMenu()
                            .add(1, "Change from camera", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                @Override
                                public void onMenuClick() {
                                    // The camera option needs both camera and storage-write
                                    // permission. If either is missing, only the permission
                                    // request is made, with code 0. The camera does not open until
                                    // the option is tapped again with both permissions granted.
                                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                    } else {
                                        Intent cameraPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera writes its picture into the shared temp file
                                        // through a content Uri from the app's FileProvider
                                        // authority. The REQUEST_FOTO_PROFILE result then hands
                                        // that same file to the crop screen.
                                        cameraPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "io.pid.android.Pidio.fileprovider", new File(outputFileUriTmp.getPath())));
                                        getActivity().startActivityForResult(cameraPickerIntent, REQUEST_FOTO_PROFILE);
                                    }
                                }
                            })
                            .add(2, "Change from image Library", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                @Override
                                public void onMenuClick() {
                                    // The gallery option needs only storage-write permission and
                                    // follows the same request-then-tap-again pattern. The pick
                                    // returns the image Uri in the result intent.
                                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                    } else {

                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                        photoPickerIntent.setType("image/*");
                                        getActivity().startActivityForResult(photoPickerIntent, REQUEST_ALBUM_PROFILE);
                                    }
                                }
                            })
                            .add(3, "Use Facebook Image", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                @Override
                                public void onMenuClick() {
                                    // As Login does for a new Facebook user: the linked account's
                                    // Facebook picture is stored as the avatar and shown here.
                                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()) && AccessToken.getCurrentAccessToken() != null) {
                                        // If the account is not linked or there is no access
                                        // token, this option does nothing. The Graph picture URL
                                        // asks for a 300 by 300 square, and "profile" is passed as
                                        // the downloader's second argument. When a bitmap comes
                                        // back, the letter label is cleared and the bitmap is
                                        // shown. A null result leaves the avatar as it was.
                                        new Login.ImageDownloaderFb() {
                                            @Override
                                            protected void onPostExecute(Bitmap result) {
                                                if (result != null) {
                                                    ((TextView) fragment.findViewById(R.id.avatar_label)).setText("");
                                                    iAvatar.setImageBitmap(result);
                                                }
                                            }
                                        }.execute("https://graph.facebook.com/" + AccessToken.getCurrentAccessToken().getUserId() + "/picture?type=square&width=300&height=300", "profile");
                                    }
                                }
                            })
                            .setTitle("Change Profile Picture:");

                    // The same bottom-sheet pattern is used for every menu in this class: build a
                    // setupMenu, wrap it in a BottomMenuDialog, set this fragment as target and
                    // show it on the child fragment manager.
                    BottomMenuDialog dialog = BottomMenuDialog.instance(setup);
                    dialog.setTargetFragment(getCurrFragmet(), 0);
                    dialog.show(getChildFragmentManager(), "dialog");
                }
            });

            fragment.findViewById(R.id.btnChangeBackground).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BottomMenuDialog.setupMenu setup = new BottomMenuDialog.setupMenu();
                    // The background field is read from the local user object. It decides whether
                    // Delete is offered.
                    ParseFile fsampul = ParseUser.getCurrentUser().getParseFile("backgroundPicture");
                    // Delete is listed only when a background picture exists. The camera and
                    // library entries keep ids 2 and 3 either way.
                    if (fsampul != null) {
                        setup.add(1, "Delete", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                            @Override
                            public void onMenuClick() {
                                // Removing the field changes the local user object immediately.
                                // The showProfileInfo call just after it already sees no
                                // background and clears the banner, while the save runs in the
                                // background.
                                ParseUser.getCurrentUser().remove("backgroundPicture");
                                ParseUser.getCurrentUser().saveInBackground();
                                showProfileInfo();
                            }
                        });
                    }

                    setup.add(2, "Change from camera", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                        @Override
                        public void onMenuClick() {

                            // Same permission rules as the avatar's camera option. The only
                            // difference is REQUEST_FOTO_COVER, which makes the crop screen
                            // receive "cover".
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            } else {
                                Intent cameraPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "io.pid.android.Pidio.fileprovider", new File(outputFileUriTmp.getPath())));
                                getActivity().startActivityForResult(cameraPickerIntent, REQUEST_FOTO_COVER);
                            }
                        }
                    });

                    setup.add(3, "Change from Image Library", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                        @Override
                        public void onMenuClick() {

                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            } else {

                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                photoPickerIntent.setType("image/*");
                                // The cover gallery pick uses REQUEST_ALBUM_COVER, so the crop
                                // screen receives "cover" for it.
                                getActivity().startActivityForResult(photoPickerIntent, REQUEST_ALBUM_COVER);
                            }
                        }
                    });

                    setup.setTitle("Change Background Picture:");

                    BottomMenuDialog dialog = BottomMenuDialog.instance(setup);
                    dialog.setTargetFragment(getCurrFragmet(), 0);
                    dialog.show(getChildFragmentManager(), "dialog");
                }
            });

        }

        // Runs on every view creation, including reuse of the cached view, so the header text and
        // pictures follow the current user.
        showProfileInfo();
        return fragment;
    }

    @Override
    public void resetData() {
        // The adapter is null until onCreateView has run. After that, the list is emptied and a
        // fresh first page is requested, and skeleton rows appear because the list is empty.
        if (adapter != null) {
            items.clear();
            adapter.notifyDataSetChanged();
            showProfileInfo();
            loadParse(false);
        }
    }

    @Override
    public void setPageFocus() {
        // Focus on this page acts like a tap on the toolbar: the list scrolls to the top, and a
        // reload starts if it is already there.
        scrollingToFirstItem();
    }

    @Override
    public void showhideConnectionError() {
        // The banner follows connectivity on each call. When the device is online and the list is
        // empty, the first page is requested, which also recovers a first load that was skipped
        // while offline.
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            //if there's no data
            if (items.size() == 0) {
                loadParse(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the header height for the new orientation. The adapter refresh makes the rows
        // lay out again.
        showProfileInfo();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking connectivity here means changes made while the screen was away show or hide the
        // banner and retry an empty list.
        LibFunction.setStatusTransparent(getActivity(), true);

        //to handle network connectivity changes
        showhideConnectionError();
    }

    private void showProfileInfo() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Sets the header height: half the screen height in landscape and the screen width in
        // portrait, which gives a square header. On a 1080×1920 portrait screen the bar is 1080
        // px; on a 1920×1080 landscape screen it is 540 px.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lpAppbar.height = size.y / 2;
        } else {
            lpAppbar.height = size.x;
        }

        if (ParseUser.getCurrentUser() != null) {
            // The fetch runs in the background and is not awaited. The lines below read values
            // already held on the local user object, so freshly fetched values appear only on a
            // later call.
            ParseUser.getCurrentUser().fetchInBackground();

            ((TextView) fragment.findViewById(R.id.lb_title)).setText(ParseUser.getCurrentUser().getString("fullName"));
            ((TextView) fragment.findViewById(R.id.lb_title_2)).setText(ParseUser.getCurrentUser().getString("fullName"));
            ((TextView) fragment.findViewById(R.id.lb_subtitle)).setText("@" + ParseUser.getCurrentUser().getString("username"));
            ((TextView) fragment.findViewById(R.id.lb_subtitle_2)).setText("@" + ParseUser.getCurrentUser().getString("username"));

            // A missing count field is shown as 0.
            Number followerCount = ParseUser.getCurrentUser().getNumber("followerCount") == null ? 0 : ParseUser.getCurrentUser().getNumber("followerCount");
            Number followingCount = ParseUser.getCurrentUser().getNumber("followingCount") == null ? 0 : ParseUser.getCurrentUser().getNumber("followingCount");
            ((TextView) fragment.findViewById(R.id.lb_following)).setText(getResources().getString(R.string.lb_following, followingCount));
            ((TextView) fragment.findViewById(R.id.lb_follower)).setText(getResources().getString(followerCount.intValue() > 1 ? R.string.lb_follower : R.string.lb_follower_one, followerCount));

            ParseFile fsampul = ParseUser.getCurrentUser().getParseFile("backgroundPicture");
            if (fsampul != null) {
                // The banner image also feeds the collapsed backdrop. After Glide sets the bitmap,
                // Blurry blurs the banner view into mBlurringView_backdrop, whose alpha the offset
                // listener controls.
                Glide.with(iBanner.getContext())
                        .load(fsampul.getUrl())
                        .asBitmap()
                        .fitCenter()
                        .into(new BitmapImageViewTarget(iBanner) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                super.onResourceReady(bitmap, anim);
                                Blurry.with(getContext())
                                        .radius(20)
                                        .color(Color.argb(60, 255, 255, 255))
                                        .async()
                                        .capture(iBanner)
                                        .into(mBlurringView_backdrop);
                            }
                        });
            } else {
                iBanner.setImageDrawable(null);
            }

            // The medium-size picture is used for the large header avatar.
            ParseFile fprofile = ParseUser.getCurrentUser().getParseFile("profilePictureMedium");

            // When a picture exists, the letter label is cleared so only the loaded image shows.
            if (fprofile != null) {
                Glide.with(iAvatar.getContext())
                        .load(fprofile.getUrl())
                        .fitCenter()
                        .crossFade()
                        .into(iAvatar);
                ((TextView) fragment.findViewById(R.id.avatar_label)).setText("");
            } else {
                // With no profile picture, a coloured drawable plus the first letter of the name
                // (of the username without one) stands in for the avatar.
                String name = LibFunction.nameOrUsername(ParseUser.getCurrentUser().getString("fullName"), ParseUser.getCurrentUser().getUsername());
                // The drawable uses the primary colour. The visible letter comes from the label
                // set next: the uppercased first character of the name picked by nameOrUsername,
                // so "ana" shows "A".
                ColorDrawable cd = new CharacterDrawable("A".charAt(0), ContextCompat.getColor(iAvatar.getContext(), R.color.colorPrimary));
                ((TextView) fragment.findViewById(R.id.avatar_label)).setText(name.toUpperCase().substring(0, 1));
                iAvatar.setImageDrawable(cd);
            }
        }
    }

    /**
     * Used by the toolbar tap and by setPageFocus.
     */
    public void scrollingToFirstItem() {
        RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
        // If the list is already at the top, a scroll-to-top request becomes a network reload with
        // the spinner shown, unless a load is already running.
        if (((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
            //force to reload from network
            if (!adapter.isLoading) {
                vSwipeRefresh.setRefreshing(true);
                loadParse(false);
            }
        }

        // From far down, the list first jumps to row 4 so the smooth scroll animates only a few
        // rows. From row 40, for example, it jumps to 4 and then glides to 0. The header is then
        // expanded with animation.
        if (((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() > 4) {
            rv.scrollToPosition(4);
        }
        rv.smoothScrollToPosition(0);
        ((AppBarLayout) fragment.findViewById(R.id.appbar)).setExpanded(true, true);

    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter receives the items list itself, so the edits loadParse makes to items are
        // exactly what the list shows.
        adapter = new AdapterTimeLine(getActivity(), items, recyclerView);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Reaching the end of the list asks for the next page. loadParse(true) adds a
                // footer row and sets NextItem before querying.
                loadParse(true);
            }
        });

        // Each tap on part of a row arrives with an event code, the row index and the list the row
        // belongs to. The switch maps each code to one screen or dialog.
        adapter.setOnPartItemClickListener(new AdapterTimeLine.OnPartItemClickListener() {
            @Override
            public void onClick(int ev, final int index, final ArrayList<CacheActivity> value, View v) {
                switch (ev) {
                    case TAP_ON_THUMBNAIL:
                        // The tapped list and position become the playlist. Without a floating
                        // player, the player screen opens with a shared-element transition on the
                        // thumbnail under the name "imgTrans". With a floating player active, the
                        // video plays there instead.
                        Main.PlayList.setPlayList(value, index);
                        if (! ((BaseActivity) getActivity()).isFloatingVideoActive()) {
                            Intent intent = new Intent(getContext(), ManagePlayer.class);
                            ViewCompat.setTransitionName(v, "imgTrans");
                            Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), pair1);
                            ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
                        }else{
                            ((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
                        }
                        break;
                    case TAP_ON_USERNAME:
                        // For a reshared entry the owner of the original share is opened;
                        // otherwise the user who posted this entry is opened.
                        if (value.get(index).getFromUserOwner() != null) {
                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                    Profile.instance(value.get(index).getFromUserOwner(), v),
                                    true, (ImageView) v);
                        } else {
                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                    Profile.instance(value.get(index).getFromUser(), v),
                                    true, (ImageView) v);
                        }
                        break;
                    case TAP_ON_BTNMORE:
                        BottomMenuDialog.setupMenu setup_menu = new BottomMenuDialog.setupMenu()
                                .add(1, "Related videos", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                                YoutubeRelated.instance(value.get(index)),
                                                true);
                                    }
                                })

                                .add(2, "Share to Timeline", new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                    @Override
                                    public void onMenuClick() {
                                        ShareDialog.instance(value.get(index)).show(getActivity().getSupportFragmentManager(), "dialog");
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
                                                // The list position picks the reason sent: 0 sends
                                                // "nsfw", 1 sends "inappropriate" and 2 sends
                                                // "spam". The thank-you toast appears for any of the
                                                // three choices.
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
                                                Toast.makeText(getContext(), "Thank for your report, we will check accordingly.", Toast.LENGTH_SHORT).show();

                                            }
                                        });
                                        builderSingle.show();
                                    }

                                })

                                .setTitle(value.get(index).getVideo().getTitle());

                        // Delete is offered only when the item's fromUser is the current user,
                        // or when the current user is an admin.
                        if (LibFunction.isCurrentUser(value.get(index).getFromUser()) || (ParseUser.getCurrentUser().getBoolean("isAdmin"))) {
                            // Shown in red as entry 5. It asks the provider to remove the feed,
                            // then drops the row at index and notifies the adapter of that
                            // position.
                            setup_menu.add(5, "Delete", Color.RED, new BottomMenuDialog.setupMenu.onMenuClickListener() {
                                @Override
                                public void onMenuClick() {
                                    cpPidio.removeFeed(value.get(index).getFeed());
                                    // The deleted share leaves the list as well.
                                    value.remove(index);
                                    adapter.notifyItemRemoved(index);
                                }

                            });
                        }

                        // All entries, with or without Delete, go into one bottom sheet titled
                        // with the video's title.
                        BottomMenuDialog dialog = BottomMenuDialog.instance(setup_menu);
                        dialog.setTargetFragment(getCurrFragmet(), 0);
                        dialog.show(getChildFragmentManager(), "dialog");

                        break;
                    // Opens the profile of the entry's fromUser.
                    case TAP_ON_BTNSHARED:
                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                Profile.instance(value.get(index).getFromUser(), v),
                                true);
                        break;
                    case TAP_ON_BTNCOMMENT:
                        // The comment dialog targets the parent fragment and is shown on the
                        // activity's fragment manager, not the child manager.
                        CommentDialog dialogFragmentComment = CommentDialog.instance(value.get(index));
                        dialogFragmentComment.setTargetFragment(getParentFragment(), 0);
                        dialogFragmentComment.show(getActivity().getSupportFragmentManager(), "dialog");
                        break;
                    case TAP_ON_BTNCHANNEL:
                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                YoutubeChannel.instance(value.get(index)),
                                true);
                        break;
                    case TAP_ON_BTNRESHARE:
                        ShareDialog dialogFragment = ShareDialog.instance(value.get(index));
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                        break;
                }
            }
        });

        // Taps inside the description text arrive as a tag, a mention or a URL, each carrying its
        // text value.
        adapter.setOnPartDescriptionClickListener(new AdapterTimeLine.OnPartDescriptionClickListener() {
            @Override
            public void onClick(int ev, final String value) {
                switch (ev) {
                    case TAP_DESC_HASTAG:
                        ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                VideoHastag.instance(value),
                                true);
                        break;
                    case TAP_DESC_MENTION:
                        // A mention is looked up first in CacheUser.tempUser by username. A hit
                        // opens that profile without a query.
                        if (CacheUser.tempUser.get(value) != null) {
                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                    Profile.instance(CacheUser.tempUser.get(value), null),
                                    true);
                        } else {
                            // On a cache miss, a non-cancelable progress dialog covers the search.
                            // The first match is cached under its username, so the next tap on the
                            // same mention needs no query. An empty result shows "User not found",
                            // and an error shows its message.
                            final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                            cpPidio.searchUserByUsername(value, new OnPidioFinishListener() {

                                @Override
                                public void onFinished(List<ParseObject> result, ParseException err) {
                                    prog.dismiss();
                                    if (err == null) {
                                        if (result.size() > 0) {

                                            ParseUser user = (ParseUser) result.get(0);
                                            CacheUser.tempUser.put(user.getUsername(), user);

                                            ((BaseContainerFragment) getParentFragment()).replaceFragment(
                                                    Profile.instance(user, null),
                                                    true);
                                        } else
                                            Toast.makeText(getContext(), "User not found", Toast.LENGTH_SHORT).show();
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
                        }

                        break;
                    case TAP_DESC_URL:
                        // URLs open in the in-app WebPage screen titled "Pidio". The single-top
                        // flag reuses that screen if it is already on top.
                        Intent webIntent = new Intent(getContext(), WebPage.class);
                        webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        webIntent.putExtra("title", "Pidio");
                        webIntent.putExtra("url", value);
                        getActivity().startActivity(webIntent);
                        break;
                }
            }
        });

        // The adapter shares the app-wide content player, which playVideo below drives.
        adapter.setPlayer(PidioApp.contentPlayer);

        adapter.setOnItemScrollListener(new AdapterTimeLine.OnPartItemScrollListener() {
            @Override
            public void onScroll(int index) {
                // Autoplay for the row that scrolled into place runs only when no floating player
                // is active. It needs Wi-Fi unless the cellular autoplay preference, which
                // defaults to false, is on, and it needs a live connection either way.
                if (! ((BaseActivity) getActivity()).isFloatingVideoActive()) {
                    boolean autoplayoncellular = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, false);
                    if (autoplayoncellular || Connectivity.isConnectedWifi(getContext())) {
                        if (Connectivity.isConnected(getContext())) {
                            adapter.playVideo(index);
                        }
                    }
                }
            }
        });

        // The adapter is attached before the first load, so notify calls from loadParse reach the
        // list.
        recyclerView.setAdapter(adapter);

        // First page request. Because items is empty, skeleton rows and the refresh spinner appear
        // until the provider answers.
        loadParse(false);
    }

    private void loadLoaderList() {
        // The number of skeleton rows comes from LibSetting.LOAD_LOADER_COUNT.
        for (int i = 0; i < LibSetting.LOAD_LOADER_COUNT; i++) {
            CacheActivity item = new CacheActivity();
            // Skeleton placeholder rows. They are cleared when a full load succeeds.
            item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO_LOADER);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadParse(final boolean next) {
        // This overload always shows a loading indicator: a footer row for paging, or the spinner
        // plus skeletons for a fresh load.
        loadParse(next, true);
    }

    private void loadParse(final boolean next, final boolean showindicator) {
        //to handle network connectivity changes
        if (!Connectivity.isConnected(getContext())) {
            if (vSwipeRefresh.isRefreshing()) {
                vSwipeRefresh.setRefreshing(false);
            }
            return;
        }

        // Tells the provider whether to continue after the last page (true) or start again from
        // the first (false).
        cpPidio.NextItem = next;

        if (showindicator) {
            if (next) {
                // A null row marks the paging footer. onFinished removes it whenever it is the
                // last row, on success or error.
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            } else {
                if (!vSwipeRefresh.isRefreshing()) {
                    // Posted to the view's message queue rather than set directly, so the spinner
                    // shows even when this is called during view setup.
                    vSwipeRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            vSwipeRefresh.setRefreshing(true);
                        }
                    });
                }
            }
            // Only an empty first load gets skeleton rows. A paging call never reaches this with
            // zero items, because the footer was just added.
            if (items.size() == 0)
                loadLoaderList();
        }

        // Locks the adapter against further load-more triggers. setLoaded at the end of onFinished
        // releases it after both success and error.
        adapter.lockUntilLoaded();

        cpPidio.profileTimeLine(new OnPidioFinishListener() {
            @Override
            public void onFinished(List<ParseObject> result, ParseException err) {
                // After removal, the footer's old index equals the new size. With 11 rows and the
                // footer at index 10, removal leaves 10 rows and position 10 is notified.
                if (items.size() > 0 && items.get(items.size() - 1) == null) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                }
                if (vSwipeRefresh.isRefreshing()) {
                    vSwipeRefresh.setRefreshing(false);
                }

                // On error, the rows already shown are kept, including skeletons from a first
                // load, and the placeholder page is left as it was.
                if (err == null) {
                    // A fresh load replaces everything, skeletons included. A next page only
                    // appends.
                    if (!next) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Each result is a feed entry. Its video, its poster and, for a reshare, the
                    // original share are read from pointer fields.
                    for (ParseObject feed : result) {
                        ParseObject pidio = feed.getParseObject("PidioId");
                        ParseUser fromUser = feed.getParseUser("fromUser");
                        ParseObject feedOwner = feed.getParseObject("userActivityId");
                        // Entries missing their video or their posting user are skipped. So are
                        // videos flagged as blocked or removed from YouTube.
                        if (pidio != null && fromUser != null) {
                            if (!pidio.getBoolean("isBlocked") && !pidio.getBoolean("isRemovedFromYoutube")) {
                                CacheActivity item = new CacheActivity();
                                item.setFeed(feed);
                                item.setPidio(pidio);
                                item.setDataType(feed.getString("type"));
                                item.setFromUser(fromUser);

                                CacheActivity.CacheVideo video = item.getVideo();
                                // For a reshare (userActivityId set), the original share supplies
                                // the owner, the title (its retitle, or else the video's title)
                                // and the content text. A direct share uses its own retitle and
                                // content.
                                if (feedOwner != null) {
                                    item.setFeedOwner(feedOwner);
                                    item.setFromUserOwner(feedOwner.getParseUser("fromUser"));
                                    if (feedOwner.getString("retitle") != null) {
                                        video.setTitle(feedOwner.getString("retitle"));
                                    } else {
                                        video.setTitle(pidio.getString("title"));
                                    }
                                    video.setContent(feedOwner.getString("content"));
                                } else {
                                    // feedOwner is null in this branch, so the item's feed owner
                                    // is set to null.
                                    item.setFeedOwner(feedOwner);
                                    if (feed.getString("retitle") != null) {
                                        video.setTitle(feed.getString("retitle"));
                                    } else {
                                        video.setTitle(pidio.getString("title"));
                                    }
                                    video.setContent(feed.getString("content"));
                                }
                                // The remaining video fields come straight from the Pidio object:
                                // channel name and id, description, video id and source, and three
                                // thumbnail sizes.
                                video.setChannel(pidio.getString("channelName"));
                                video.setChannelId(pidio.getString("channelId"));
                                video.setDescription(pidio.getString("descriptions"));
                                video.setVideoId(pidio.getString("feedId"));
                                video.setVideoSource(pidio.getString("feedSource"));
                                video.setTumbnail_dafault(pidio.getString("tumbUrl"));
                                video.setTumbnail_medium(pidio.getString("tumbUrlMedium"));
                                video.setTumbnail_large(pidio.getString("tumbUrlHigh"));
                                item.setVideo(video);

                                // Marks the row as a real entry, as opposed to a skeleton loader
                                // row.
                                item.setDisplayType(LibSetting.TYPE_SHOW_PIDIO);
                                items.add(item);
                            }
                        }

                    }

                    //show place holder
                    if (items.size() == 0) {
                        fragment.findViewById(R.id.page_placeholder).setVisibility(View.VISIBLE);
                    } else {
                        fragment.findViewById(R.id.page_placeholder).setVisibility(View.GONE);
                    }

                    adapter.notifyDataSetChanged();
                }

                // Runs after both success and error, so the adapter's load-more lock never stays
                // set after a reply.
                adapter.setLoaded();
            }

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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared main menu. The two items handled below are acted on here.
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_profile:
                ((BaseContainerFragment) getParentFragment()).replaceFragment(new Setting(), true);
                break;

            case R.id.action_promote:
                // Builds a CacheUser from the current user's username, full name and small picture
                // URL (null when there is none) and passes it to the share helper.
                ParseUser userobj = ParseUser.getCurrentUser();

                CacheUser user = new CacheUser();
                user.setUserName(userobj.getString("username"));
                user.setFullName(userobj.getString("fullName"));
                user.setUser(userobj);
                ParseFile fprofile = userobj.getParseFile("profilePictureSmall");
                if (fprofile != null)
                    user.setAvatar(fprofile.getUrl());
                else
                    user.setAvatar(null);

                LibFunction.shareUserVia(getContext(), user);
                break;

            default:
                // Any other item goes to the default handling, whose return value is passed back.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful gallery pick forwards the picked image Uri to CropPicture, with "profile"
        // or "cover" chosen by request code. A cancelled pick does nothing.
        if (requestCode == REQUEST_ALBUM_PROFILE || requestCode == REQUEST_ALBUM_COVER) {
            if (getActivity().RESULT_OK == resultCode) {
                final Intent iCrop = new Intent(getContext(), CropPicture.class);
                iCrop.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                iCrop.setData(data.getData());
                if (requestCode == REQUEST_ALBUM_PROFILE) {
                    iCrop.putExtra("request", "profile");
                } else {
                    iCrop.putExtra("request", "cover");
                }
                getActivity().startActivityForResult(iCrop, INTENT_REQUEST_CROPIMAGE);
            }
        }

        if (requestCode == REQUEST_FOTO_PROFILE || requestCode == REQUEST_FOTO_COVER) {
            if (getActivity().RESULT_OK == resultCode) {
                Intent iCrop = new Intent(getContext(), CropPicture.class);
                iCrop.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The crop reads the temp file the camera wrote through its FileProvider Uri. The
                // result intent is not used for the image.
                iCrop.setData(outputFileUriTmp);
                if (requestCode == REQUEST_FOTO_PROFILE) {
                    iCrop.putExtra("request", "profile");
                } else {
                    iCrop.putExtra("request", "cover");
                }
                getActivity().startActivityForResult(iCrop, INTENT_REQUEST_CROPIMAGE);
            }
        }

        if (requestCode == INTENT_REQUEST_CROPIMAGE) {
            if (getActivity().RESULT_OK == resultCode) {
                // A successful crop redraws the header so the new picture shows. The background
                // fetch in showProfileInfo brings in the saved fields for later calls.
                showProfileInfo();
            }
        }
    }
}
