package io.pid.android.Pidio.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.pid.android.Pidio.R;

/**
 * Holds the page stack of one tab in its child fragment manager. The page shown is the one in
 * R.id.container_framelayout; calls from Main are passed on to it.
 */
public abstract class BaseContainerFragment extends BaseFragment {

    /**
     * Set by setRequestReset (log out); the tab is reset when it is shown again (a hidden tab's
     * stack cannot change until then).
     */
    private boolean requestReset = false;

    /**
     * The reset waits for onResume so it runs on a tab that is shown and resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (requestReset) setPageReset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, container, false);
    }

    /** A new instance of the tab's first page. */
    protected abstract Fragment rootPage();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is added only once; when the tab is shown again its stack is still there.
        if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
            replaceFragment(rootPage(), false);
        }
    }

    /**
     * Shows the fragment in place of the current page. The transaction runs at once, so the new
     * page is the visible one when this returns.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Same as replaceFragment, with the shared image moving into the new page (Android 5.0 and
     * later). The image gets the transition name "imgTrans", as for the player.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, ImageView shared) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Below Android 5.0 no enter transition is set, but the shared element is still added to
        // the transaction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        }
        // Set before commit, because the new page reads this name from the shared view when its
        // view is built during executePendingTransactions.
        ViewCompat.setTransitionName(shared, "imgTrans");
        transaction.addSharedElement(shared, ViewCompat.getTransitionName(shared));
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Goes back one page. Returns false when the first page is shown, so Main can close.
     */
    public boolean popFragment() {
        boolean isPop = false;
        // A zero count means the first page is shown. popBackStack is asynchronous, so the page
        // changes after this returns.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            getChildFragmentManager().popBackStack();
        }
        return isPop;
    }

    /**
     * Every page put in the container must extend BaseFragment, or this cast fails.
     */
    private BaseFragment getVisiblePage() {
        return (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    @Override
    public void setPageFocus() {
        getVisiblePage().setPageFocus();
    }

    /**
     * Brings the tab back to its first page, which reloads its data (the tab switched to, the shown
     * tab after signing in, or a tab shown again after setRequestReset).
     */
    public void setPageReset() {
        // Cleared first so a later onResume does not reset again.
        requestReset = false;
        // Must be immediate: the pop has to finish before getVisiblePage, so resetData reaches the
        // first page and not a page being removed.
        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getVisiblePage().resetData();
    }

    public void setRequestReset() {
        requestReset = true;
    }

    @Override
    public void showhideConnectionError() {
        getVisiblePage().showhideConnectionError();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the visible page gets the result.
        getVisiblePage().onActivityResult(requestCode, resultCode, data);
    }
}
