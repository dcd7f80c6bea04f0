package io.pid.android.Pidio;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.Login;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens in tests the way a user reaches them.
 */
public class Screens {

    /** Launches the manifest's launcher activity and returns the intent it goes on to. */
    public static Intent launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return startedBy(launcher);
    }

    /** Runs the activity that the intent names until it starts another, and returns that intent. */
    public static Intent startedBy(Intent intent) throws Exception {
        // The class named by the intent must be an Activity; asSubclass throws otherwise.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        final Activity activity = controller.get();
        // Real-time wait, because the activity may start the next one only after a backend answer.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Unlike peek, this removes the intent from the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The lifecycle of the Main that startMain returned last. */
    private static ActivityController<Main> started;

    /** The app from its launcher to Main, for the user signed in now. */
    public static Main startMain() throws Exception {
        Intent next = launch();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        started = Robolectric.buildActivity(Main.class, next).setup();
        return started.get();
    }

    /** The app started once more in the same test, past what the earlier run started. */
    public static Main restartMain() throws Exception {
        // Drains intents left from the earlier run, so the launcher's wait cannot end on one of
        // them.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return startMain();
    }

    /**
     * Main made again from its saved state, as Android brings it back after the app's process
     * ended in the background; lost names, as class and field pairs, the statics that the new
     * process starts without.
     */
    public static Main restoreMain(Object... lost) throws Exception {
        Bundle state = new Bundle();
        // State is saved before stop and destroy, in the order Android uses.
        started.pause().saveInstanceState(state).stop().destroy();
        // lost alternates a class and a field name, as in (SomeClass.class, "field"); an odd
        // length throws, and each field must be static, since it is set on no instance.
        for (int i = 0; i < lost.length; i += 2) {
            Field field = ((Class<?>) lost[i]).getDeclaredField((String) lost[i + 1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The same intent plus the saved bundle, like a process restart.
        started = Robolectric.buildActivity(Main.class, started.getIntent()).setup(state);
        return started.get();
    }

    /** The page shown in a tab of Main, once it has its view. */
    public static Fragment page(final Main main, final String tab) {
        final Fragment[] shown = {null};
        waitFor(() -> {
            // The tab tag names the container fragment; the page is its child in
            // container_framelayout.
            BaseContainerFragment container = (BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag(tab);
            shown[0] = container == null ? null : container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
            return shown[0] != null && shown[0].getView() != null;
        });
        return shown[0];
    }

    /** A finger put down at (x0, y0) on v, moved in ten steps to (x1, y1), and lifted. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The shown TextView under root that reads text, or null. */
    public static TextView find(View root, String text) {
        // contentEquals compares characters, so styled text matches too; hidden views are skipped,
        // and the first match in depth-first child order wins.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until a TextView under root shows text, and returns it. */
    public static TextView waitForText(final View root, final String text) {
        waitFor(() -> find(root, text) != null);
        return find(root, text);
    }

    private static Main loginMain;
    private static Intent loginIntent;

    /** The app from its launcher with no user signed in: Main opens Login for its result. */
    public static Login startLogin() throws Exception {
        loginMain = startMain();
        // This removes Login's request from the queue; answerMain hands the same intent back.
        loginIntent = shadowOf(loginMain).getNextStartedActivityForResult().intent;
        assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, loginIntent).setup().get();
    }

    /** Hands Login's result to Main once Login finishes; Main stays open only for a signed-in answer. */
    public static void answerMain(Login login) {
        waitFor(login::isFinishing);
        // The result is delivered by hand, and idle then runs the work Main posts in answer to it.
        shadowOf(loginMain).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Main closed", !loginMain.isFinishing());
    }

    /** Waits until an AppCompat AlertDialog other than previous shows, and returns it. */
    public static AlertDialog waitForDialog(final Dialog previous) {
        // Comparing with previous keeps a dialog that was already showing from counting.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the link span on the first occurrence of text in view. */
    public static void clickText(TextView view, String text) {
        int at = view.getText().toString().indexOf(text);
        // Looks at the span over the first character of the first match; exactly one must be
        // there.
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
    }

    /** The list row under page that shows title. */
    public static View row(View page, String title) {
        View v = waitForText(page, title);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Waits until activity has started cls for a result (passing over other requests); returns that request. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult[] found = {null};
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Other requests are consumed and dropped while waiting; the component uses the
            // activity's package.
            if (next != null && new ComponentName(activity, cls).equals(next.intent.getComponent())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the full player started with full by startMain's Main, does answer there, and hands its answer back as Android does; returns it. */
    public static Intent fullPlayer(Intent full, Consumer<ManagePlayer> answer) {
        // Main is paused and stopped while the player is in front, as on a device.
        ActivityController<Main> back = started.pause().stop();
        ManagePlayer player = Robolectric.buildActivity(ManagePlayer.class, full).setup().get();
        waitFor(() -> player.findViewById(R.id.btnMinimize) != null);
        answer.accept(player);
        // Restart, then result, then resume: Android hands the result to the activity before it
        // resumes.
        back.restart();
        shadowOf(back.get()).receiveResult(full, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        back.resume();
        return shadowOf(player).getResultIntent();
    }

    /** Plays the Home video titled title in the full player, then minimises it into Main's floating player; returns the player's answer. */
    public static Intent minimise(Main main, String title) {
        row(page(main, "home").getView(), title).findViewById(R.id.btnThumbnail).performClick();
        return fullPlayer(startedForResult(main, ManagePlayer.class).intent, p -> p.findViewById(R.id.btnMinimize).performClick());
    }

    /** Switches Main to the tab and returns the page it shows. */
    public static Fragment tab(Main main, String tab) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        return page(main, tab);
    }

    /** Taps the entry with this label in the bottom menu (BottomMenuDialog) that the page shows. */
    public static void tapMenu(final Fragment page, final String label) {
        final DialogFragment[] menu = {null};
        // The assignment re-reads the menu on each pass, until its dialog exists and shows the
        // label.
        waitFor(() -> (menu[0] = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("dialog")) != null
                && menu[0].getDialog() != null && find(menu[0].getDialog().getWindow().getDecorView(), label) != null);
        ((View) find(menu[0].getDialog().getWindow().getDecorView(), label).getParent()).performClick();
        // Waits until the menu has gone, so later steps see the page without it.
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** The Home tab's timeline, once it shows text. */
    public static RecyclerView timeline(Main main, String text) {
        View home = page(main, "home").getView();
        waitForText(home, text);
        return home.findViewById(R.id.ls_item);
    }

    /** The row at this position of a list, scrolled into view. */
    public static View row(final RecyclerView list, final int position) {
        // Scrolling lays out the row only later, hence the wait.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Has the list's adapter bind its first row, shown and left on screen, to the last item of the
     * same kind that the list has not laid out yet; returns that row.
     */
    public static View rebindFirstRow(RecyclerView list) {
        RecyclerView.ViewHolder shown = list.findViewHolderForAdapterPosition(0);
        int other = list.getAdapter().getItemCount() - 1;
        while (other > 0 && (list.findViewHolderForAdapterPosition(other) != null || list.getAdapter().getItemViewType(other) != shown.getItemViewType())) other--;
        assertTrue("every row is laid out", other > 0);
        // Binding directly leaves the list's own positions untouched, so the row stays at position
        // 0.
        list.getAdapter().onBindViewHolder(shown, other);
        return shown.itemView;
    }

    /**
     * Pulls a list down, once no load of it is running. Robolectric draws no frames, so the
     * end-of-pull animation of the SwipeRefreshLayout holding the list never calls its listener:
     * it is called here as that animation would.
     */
    public static void pullToRefresh(final RecyclerView list) throws Exception {
        // getField finds only a public field, so the adapter must declare a public isLoading.
        final Field loading = list.getAdapter().getClass().getField("isLoading");
        waitFor(() -> {
            try {
                return !loading.getBoolean(list.getAdapter());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // The list's direct parent must be the SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as a real pull leaves it before the listener runs.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Pulls Home's timeline down. */
    public static void pullToRefresh(Main main) throws Exception {
        pullToRefresh((RecyclerView) page(main, "home").getView().findViewById(R.id.ls_item));
    }
}
