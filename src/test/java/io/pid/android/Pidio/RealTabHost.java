package io.pid.android.Pidio;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code in tests: Robolectric's default shadow keeps the tabs to itself,
 * so Main's tab views (getCurrentTabView, getTabWidget's children) would not exist.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Shadowing TabSpec without methods lets its real code run as well.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
