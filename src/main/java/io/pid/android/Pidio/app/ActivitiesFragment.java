/*
 * Shows a two-tab pager of activity lists under its own toolbar, and passes the container's reset,
 * focus and connectivity calls on to each page. onCreateView builds the view, pager and adapter
 * only once and keeps them in fields, so later calls reuse the same pages and their loaded data.
 * resetData and setPageFocus expand the app bar and then make the same call on every page.
 * showhideConnectionError toggles the offline banner and, when online, focuses each page that has
 * no data so it can start loading.
 */
package io.pid.android.Pidio.app;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesFragment extends BaseFragment {
    private ViewPager viewPager;
    /**
     * Holds the pages and their titles; after the pager instantiates a page, it holds the instance
     * the pager actually shows.
     */
    private io.pid.android.Pidio.app.ActivitiesFragment.Adapter adapter;
    /**
     * Cached root view: null until the first onCreateView, then returned again on later calls
     * without rebuilding.
     */
    private View fragment;
    private ActionBar actionBar;

    public ActivitiesFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Building only once keeps the child pages and their lists when the view is asked for
        // again, for example when this fragment comes back from the back stack.
        if (fragment == null) {
            fragment = inflater.inflate(R.layout.fragment_dashboard_activity, container, false);

            Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.dashboard_activities));


            viewPager = (ViewPager) fragment.findViewById(R.id.viewpager);
            setupViewPager(viewPager);

            TabLayout tabLayout = (TabLayout) fragment.findViewById(R.id.tabs);
            // Runs after setupViewPager so the tabs are built from the adapter's page titles.
            tabLayout.setupWithViewPager(viewPager);
        }
        return fragment;
    }

    @Override
    public void resetData() {
        resetChildData();
    }

    @Override
    public void setPageFocus() {
        scrollingToFirstItem();
    }

    @Override
    public void showhideConnectionError() {
        if (!Connectivity.isConnected(getContext())) {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
        } else {
            fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
            // getItem returns the pages the pager shows, not fresh ones (see
            // Adapter.instantiateItem), so calls on them reach the pages on screen.
            int fragmentCount = adapter.getCount();
            for (int i = 0; i < fragmentCount; i++) {
                BaseFragment fg = (BaseFragment) adapter.getItem(i);
                if (fg != null) {
                    // Pages that already hold rows are left alone; for ActivitiesYouFragment,
                    // focusing an empty page starts a first-page load.
                    if (!fg.isPageHasData()) {
                        fg.setPageFocus();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LibFunction.setStatusTransparent(getActivity(), false);

        // Checking on every resume lets a page that missed its load while offline retry once the
        // device is back online.
        showhideConnectionError();


    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        adapter = new io.pid.android.Pidio.app.ActivitiesFragment.Adapter(getChildFragmentManager());
        adapter.addFragment(new ActivitiesYouFragment(), getResources().getString(R.string.dashboard_activities_you));
        adapter.addFragment(new ActivitiesFollowingFragment(), getResources().getString(R.string.dashboard_activities_following));
        viewPager.setAdapter(adapter);

    }

    private void scrollingToFirstItem() {
        AppBarLayout appbar = (AppBarLayout) fragment.findViewById(R.id.appbar);
        // Expanding with animation shows the toolbar and tabs again before the pages scroll to the
        // top.
        appbar.setExpanded(true, true);
        int fragmentCount = adapter.getCount();
        for (int i = 0; i < fragmentCount; i++) {
            BaseFragment fg = (BaseFragment) adapter.getItem(i);
            if (fg != null) {
                fg.setPageFocus();
            }
        }
    }

    private void resetChildData() {

        AppBarLayout appbar = (AppBarLayout) fragment.findViewById(R.id.appbar);
        appbar.setExpanded(true, true);

        int fragmentCount = adapter.getCount();
        for (int i = 0; i < fragmentCount; i++) {
            BaseFragment fg = (BaseFragment) adapter.getItem(i);
            if (fg != null) {
                fg.resetData();
            }
        }
    }


    /**
     * Keeps pages and titles in two parallel lists, so page i has title i; all pages are added
     * before the adapter is handed to the pager.
     */
    private class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Position must be in 0..getCount()-1; the page returned may be a restored instance
            // rather than the one passed to addFragment.
            return mFragments.get(position);
        }

        /**
         * The pager takes a page that its fragment manager already holds (restored with it) in
         * place of the one added here; getItem then hands back the page on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            // Replacing the entry keeps getItem in step with the page the pager really uses, so
            // calls made through the adapter reach visible pages.
            mFragments.set(position, page);
            return page;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitles.get(position);
        }

    }

}
