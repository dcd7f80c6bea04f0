package io.pid.android.Pidio;

import com.parse.ParseTestReset;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as Robolectric starts it for every test, with Parse reset after each one.
 */
public class TestPidioApp extends PidioApp implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestReset.reset();
    }
}
