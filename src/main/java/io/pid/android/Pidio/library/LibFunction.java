/*
 * Gathers stateless helpers the screens call directly: pixel and status-bar setup, tappable
 * mentions, tags and addresses in text, relative-time and duration text, activity verbs, share
 * intents, alert dialogs, bitmap download and JPEG encoding, input checks and random colours. The
 * only shared state is the compiled patterns, the grey palette and one Random instance.
 */
package io.pid.android.Pidio.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.ContentProvider.Youtube;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.listener.OnClickDescriptionListener;
import io.pid.android.Pidio.listener.OnClickListener;
import io.pid.android.Pidio.utils.ClickSpan;

/**
 * Static helpers shared by the screens.
 */
public class LibFunction {

    private static final Pattern PATTERN_MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
    private static final Pattern PATTERN_TAG = Pattern.compile("#([A-Za-z0-9_]+)");
    private static final Pattern PATTERN_URL = Pattern.compile("(https?://|www\\.)[^\\s<>\"]+");

    private static final int[] GREYS = {0xFFE0E0E0, 0xFFD6D6D6, 0xFFCCCCCC, 0xFFBDBDBD, 0xFFEEEEEE};
    private static final Random random = new Random();

    /**
     * Uses the system display density, so 16 dp at density 2.0 gives 32 px, and 3 dp at 1.5 gives
     * 4.5, rounded to 5.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * clamp(5, 0, 1) gives 1; if min exceeds max, min wins.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Lets the content draw under a transparent status bar, or gives the bar back its own colour.
     */
    public static void setStatusTransparent(Activity activity, boolean transparent) {
        // Status-bar colour calls need Lollipop, so older devices are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        View decor = activity.getWindow().getDecorView();
        if (transparent) {
            // LAYOUT_FULLSCREEN lets content extend behind the status bar, and LAYOUT_STABLE keeps
            // the reported insets fixed while bars change.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }

    public static void setStatusTransparent(Activity activity, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // Clears any layout flags set by the other overload before applying the given colour.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Makes every @mention (type 1, the bare username), #tag (type 2, without '#') and address
     * (type 3, the whole address) in the text tappable. Spans already on the text stay.
     */
    public static void clickify(TextView view, final OnClickDescriptionListener listener) {
        SpannableString text = new SpannableString(view.getText());
        int color = ContextCompat.getColor(view.getContext(), R.color.colorAccent);
        // Example: "hi @bob_1 #fun" makes a tap on "@bob_1" call onClick("bob_1", TYPE_MENTION)
        // and a tap on "#fun" call onClick("fun", TYPE_TAG).
        addLinks(text, PATTERN_MENTION, OnClickDescriptionListener.TYPE_MENTION, listener, color);
        addLinks(text, PATTERN_TAG, OnClickDescriptionListener.TYPE_TAG, listener, color);
        addLinks(text, PATTERN_URL, OnClickDescriptionListener.TYPE_URL, listener, color);
        view.setText(text);
        // Without LinkMovementMethod the spans would be drawn but taps would not reach them.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void addLinks(SpannableString text, Pattern pattern, final int type,
                                 final OnClickDescriptionListener listener, int color) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            // Group 1 drops the '@' or '#'; an address has no group, so the whole match is passed.
            final String value = type == OnClickDescriptionListener.TYPE_URL ? m.group() : m.group(1);
            text.setSpan(new ClickSpan(new OnClickListener() {
                @Override
                public void onClick() {
                    // The listener is checked at tap time, so a null listener still colours the
                    // links but taps do nothing.
                    if (listener != null) listener.onClick(value, type);
                }
            }, color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Makes the first occurrence of literal tappable; spans already on the text stay.
     */
    public static void clickify(TextView view, String literal, OnClickListener listener, int color) {
        SpannableString text = new SpannableString(view.getText());
        int start = text.toString().indexOf(literal);
        // When the literal is absent the view keeps its text and movement method as they were.
        if (start < 0) return;
        text.setSpan(new ClickSpan(listener, color, true), start, start + literal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void clickify(TextView view, String literal, OnClickListener listener) {
        clickify(view, literal, listener, ContextCompat.getColor(view.getContext(), R.color.colorAccent));
    }

    public static boolean isSupportedPidioSource(String source) {
        if (source == null) return false;
        // Exact, case-sensitive comparison against each supported source in turn; null is never
        // supported.
        for (String supported : LibSetting.PIDIO_SOURCE_SUPPORT) {
            if (supported.equals(source)) return true;
        }
        return false;
    }

    /**
     * Whether user is the signed-in user, by object id (a user read from a query is another
     * instance); nobody is while signed out.
     */
    public static boolean isCurrentUser(ParseUser user) {
        return ParseUser.getCurrentUser() != null
                && ParseUser.getCurrentUser().getObjectId().equals(user.getObjectId());
    }

    /**
     * The name an avatar letter is taken from: the full name, or the username without one.
     */
    public static String nameOrUsername(String fullName, String username) {
        // An empty full name counts as missing, so ("", "bob") gives "bob".
        return fullName == null || fullName.isEmpty() ? username : fullName;
    }

    /**
     * Sends the handler an empty message at once, then every 1000 ms, until the returned timer is
     * cancelled.
     */
    public static Timer startPolling(final Handler handler) {
        Timer timer = new Timer();
        // The task runs on the Timer's own thread; the message is handled on the handler's looper
        // thread, and the timer keeps firing until the caller cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 0, 1000);
        return timer;
    }

    /**
     * The verb that follows a user's name in an activity row.
     */
    public static String userActivities(String type, ParseUser fromUser) {
        // Follow, comment and share get wording that reads before the object; a share reads
        // "reshared" here because this check comes before pastTense's "shared".
        if (Pidio.TYPE_FOLLOW.equals(type)) return "started following";
        if (Pidio.TYPE_COMMENT.equals(type)) return "commented on";
        if (Pidio.TYPE_SHARE.equals(type)) return "reshared";
        return pastTense(type);
    }

    public static String pastTense(String type) {
        if (Pidio.TYPE_SHARE.equals(type)) return "shared";
        if (Pidio.TYPE_LIKE.equals(type)) return "liked";
        if (Pidio.TYPE_FOLLOW.equals(type)) return "followed";
        if (Pidio.TYPE_COMMENT.equals(type)) return "commented";
        if (Pidio.TYPE_VIEW.equals(type)) return "viewed";
        if (Pidio.TYPE_BOOKMARK.equals(type)) return "bookmarked";
        // An unknown type is shown as it is, and null as an empty string.
        return type == null ? "" : type;
    }

    public static String getDaysAgo(Date date) {
        long seconds = secondsSince(date);
        // Example: 10 days is 864000 s, below 30 days, so 864000 / 604800 = 1 gives "1 week ago";
        // 364 days gives "12 months ago".
        if (seconds < 60) return "just now";
        if (seconds < 3600) return plural(seconds / 60, "minute") + " ago";
        if (seconds < 86400) return plural(seconds / 3600, "hour") + " ago";
        if (seconds < 7 * 86400) return plural(seconds / 86400, "day") + " ago";
        if (seconds < 30 * 86400) return plural(seconds / (7 * 86400), "week") + " ago";
        if (seconds < 365 * 86400) return plural(seconds / (30 * 86400), "month") + " ago";
        return plural(seconds / (365 * 86400), "year") + " ago";
    }

    public static String getDaysAgoShort(Date date) {
        long seconds = secondsSince(date);
        if (seconds < 60) return "now";
        if (seconds < 3600) return (seconds / 60) + "m";
        if (seconds < 86400) return (seconds / 3600) + "h";
        if (seconds < 7 * 86400) return (seconds / 86400) + "d";
        // Unlike the long form there is no month step: 40 days gives 3456000 / 604800 = "5w", and
        // 200 days gives "28w".
        if (seconds < 365 * 86400) return (seconds / (7 * 86400)) + "w";
        return (seconds / (365 * 86400)) + "y";
    }

    private static long secondsSince(Date date) {
        // A null date counts as zero seconds, and a future date is clamped to zero, so both read
        // as "just now" or "now".
        if (date == null) return 0;
        return Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String scondToTimeString(int seconds) {
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        // Minutes are padded to two digits only when there are hours; 59 gives "0:59".
        if (h > 0) return String.format("%d:%02d:%02d", h, m, s);
        return String.format("%d:%02d", m, s);
    }

    public static String UpperFirstWord(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            // The first character and each one after whitespace are upper-cased; all others are
            // kept, so "hello wORLD" gives "Hello WORLD".
            out.append(start ? Character.toUpperCase(c) : c);
            start = Character.isWhitespace(c);
        }
        return out.toString();
    }

    public static void shareApplication(Context context) {
        share(context, context.getString(R.string.share_app_text) + " " + context.getString(R.string.link_web));
    }

    public static void shareVideoVia(Context context, CacheActivity item) {
        share(context, item.getVideo().getTitle() + " " + Youtube.URL_PLAYER + item.getVideo().getVideoId());
    }

    public static void shareUserVia(Context context, CacheUser user) {
        share(context, user.getFullName() + " (@" + user.getUserName() + ") "
                + context.getString(R.string.link_web) + "user/" + user.getUserName());
    }

    private static void share(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_via));
        // NEW_TASK lets this start from a Context that is not an Activity, where startActivity
        // requires that flag.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void showMessage(String message, final Context context) {
        final AlertDialog dgPidio = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.dg_close_button), null)
                .create();
        // The button exists only once the dialog is shown, so its colour is set in the show
        // listener; the null click listener just dismisses.
        dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dgPidio.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
        });
        dgPidio.show();
    }

    public static void showMessage(ParseException err, Context context) {
        showMessage(err.getMessage(), context);
    }

    public static Bitmap getBitmapFromURL(String src) {
        try {
            // Runs the network request on the calling thread; any exception, including one for the
            // main thread, returns null, as does a stream that does not decode.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 90, so any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * Scaled so that its longer side is size pixels.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap, int size) {
        // Example: 1000x500 with size 200 gives scale 0.2 and 200x100; smaller images are scaled
        // up the same way.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The floor of 1 keeps a very thin side from rounding to 0, as 1000x2 at size 100 would.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return getBytesFromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * Letters and digits only, 4 to 12 of them.
     */
    public static boolean checkValidUsername(String username) {
        // matches tests the whole string, so "ab_cd" and 13 characters both fail.
        return username != null && username.matches("[A-Za-z0-9]{4,12}");
    }

    public static boolean isEmailValid(String email) {
        return email != null && email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    public static int randomColor() {
        // Each channel stays between 0 and 199, so no colour comes close to white.
        return Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200));
    }

    public static int getGreyRandomColor() {
        return GREYS[random.nextInt(GREYS.length)];
    }
}
