package io.pid.android.Pidio.app;

import android.os.Bundle;

import io.pid.android.Pidio.R;

/**
 * Tab container whose first page is PlayFragment.
 */
public class PlayContainerFragment extends BaseContainerFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is added only once; when the tab is shown again its stack is still there.
        if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
            replaceFragment(new PlayFragment(), false);
        }
    }
}
