package io.pid.android.Pidio;

import com.parse.ParseTestReset;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app as Robolectric starts it for every test, with Parse, Branch and the player reset after
 * each one: they are process-wide and would outlive the Application that the next test replaces
 * (Main.onDestroy, which releases the player, never runs here).
 */
public class TestPidioApp extends PidioApp implements TestLifecycleApplication {
    /**
     * Nothing runs before a test; all cleanup is done in afterTest, so the next test starts from
     * the state left here.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestReset.reset();
        // Dropped here because no activity teardown releases it between tests.
        contentPlayer = null;
        clear("io.branch.referral.Branch", "branchReferral_", null);
        // Reset along with the instance, so the flag does not carry into the next app.
        clear("io.branch.referral.Branch", "isActivityLifeCycleCallbackRegistered_", false);
        clear("io.branch.referral.PrefHelper", "prefHelper_", null);
        clear("io.branch.referral.DeviceInfo", "thisInstance_", null);
        clear("io.branch.referral.ServerRequestQueue", "SharedInstance", null);
    }

    /**
     * Sets a static field by name, so private fields can be reset. A missing or renamed field
     * fails the test at once instead of letting state leak.
     */
    private static void clear(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
