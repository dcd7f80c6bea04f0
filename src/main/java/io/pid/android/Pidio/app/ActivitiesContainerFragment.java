package io.pid.android.Pidio.app;

import android.support.v4.app.Fragment;

/**
 * Tab container whose first page is ActivitiesFragment.
 */
public class ActivitiesContainerFragment extends BaseContainerFragment {

    /**
     * Called only while the container holds no page, and not on reset.
     */
    @Override
    protected Fragment rootPage() {
        return new ActivitiesFragment();
    }
}
