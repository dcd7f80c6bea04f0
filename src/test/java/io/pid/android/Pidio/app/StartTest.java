package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the manifest's launcher, then Main and its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the manifest's launcher activity and returns the activity it goes on to. */
    static Intent launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(cls, launcher).setup();
        final Activity activity = splash.get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signedOutUserIsSentToLogin() throws Exception {
        Intent next = launch();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
    }

    /** True when a shown TextView under root reads text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void signedInUserLandsOnHomeAndEachTabOpensItsPage() throws Exception {
        Backend.newUser("Start Person");
        Backend.share("Start video");
        Intent next = launch();
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("home", tabs.getCurrentTabTag());
        String[][] pages = {{"home", "Start video"}, {"play", null}, {"trending", "Start video"},
                {"activity", null}, {"profile", "Start Person"}};
        for (String[] page : pages) {
            tabs.setCurrentTabByTag(page[0]);
            waitFor(() -> {
                BaseContainerFragment container = (BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag(page[0]);
                Fragment shown = container == null ? null : container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
                return shown != null && shown.getView() != null && (page[1] == null || shows(shown.getView(), page[1]));
            });
        }
    }
}
