/*
 * Base for pages that parents drive without knowing their concrete type: containers call these
 * hooks on their children. The defaults do nothing, report data present and no scroll, and return
 * this page as the current fragment.
 */
package io.pid.android.Pidio.app;

import android.support.v4.app.Fragment;

import io.pid.android.Pidio.cache.CacheActivity;

public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    public void reloadData() {
    }

    public void setPageFocus() {
    }

    public boolean isPageHasScrolled() {
        return false;
    }

    public boolean isPageHasData() {
        // Defaulting to true means ActivitiesFragment does not re-focus pages that do not track
        // their own data.
        return true;
    }

    public void resetData() {
    }

    public void pushActivity(CacheActivity activity) {
    }


    public void onDialogClick(int menuid) {
    }

    public Fragment getCurrFragmet() {
        return this;
    }


    public void showhideConnectionError() {
    }
}
