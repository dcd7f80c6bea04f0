/*
 * Builds the discover screen: a toolbar whose custom view is a search box, above a tabbed pager
 * with a videos page and a people page. The root view is inflated once and kept in a field, so
 * later onCreateView calls return the same view without wiring the listeners again. Submitting a
 * search clears the box and, after a short delay, asks the parent BaseContainerFragment to push a
 * results fragment chosen by the page then on screen. Reset, focus and connectivity calls from
 * outside are passed on to the pages the adapter holds, each cast to BaseFragment.
 */
package io.pid.android.Pidio.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.fragment.ProfileSearch;
import io.pid.android.Pidio.app.fragment.YoutubeSearch;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.helper.Interface;
import io.pid.android.Pidio.library.LibFunction;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends BaseFragment {

	/**
	 * Root view built on the first onCreateView; null means the view has not been built yet.
	 */
	private View fragment;
	private View actionbar_searchview;
	private android.support.v7.app.ActionBar actionBar;
	private EditText edtSearch;
	private View cancelSearch;
	/**
	 * Created in setupViewPager; showhideConnectionError and the reset and focus helpers read
	 * pages from it, so they rely on onCreateView having run first.
	 */
	private Adapter adapter;
	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Only the first call builds the view and wires listeners; later calls reuse it, so the
		// toolbar is installed as the support action bar only once.
		if (this.fragment == null) {
			// Inflate the layout for this fragment
			this.fragment = inflater.inflate(R.layout.fragment_dashboard_discover, container,
					false);

			android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) this.fragment
					.findViewById(R.id.toolbar);
			((AppCompatActivity) this.getActivity()).setSupportActionBar(toolbar);
			actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();

			// Inflated with no parent because the action bar takes it as its custom view, with
			// fill-parent layout params, just below.
			actionbar_searchview = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_searchview, null);

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(actionbar_searchview, new android.support.v7.app.ActionBar.LayoutParams(
					android.support.v7.app.ActionBar.LayoutParams.FILL_PARENT,
					android.support.v7.app.ActionBar.LayoutParams.FILL_PARENT));

			edtSearch = (EditText) actionbar_searchview.findViewById(R.id.edt_search);
			cancelSearch = actionbar_searchview.findViewById(R.id.btnCancel);

			edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// The query is read before the box is cleared on the next line; this final
						// copy is what the timer later hands to the search fragment.
						final String search = edtSearch.getText().toString();
						edtSearch.setText("");
						Interface.hideKeyboard(edtSearch);

						// wait 500ms before opening the search result
						new CountDownTimer(500, 100) {
							public void onTick(long millisUntilFinished) {

							}

							public void onFinish() {
								// The page is read when the timer finishes, not when the key was
								// pressed: position 1 opens a profile search, positions 0 and 2
								// open a video search, and any other position does nothing.
								switch (viewPager.getCurrentItem()) {
									case 0:
									case 2:
										((BaseContainerFragment) getParentFragment())
												.replaceFragment(
														YoutubeSearch.instance(search),
														true);
										break;
									case 1:
										((BaseContainerFragment) getParentFragment())
												.replaceFragment(
														ProfileSearch.instance(search),
														true);
										break;
								}
							}
						}.start();

						// Returning true marks the search action as consumed; any other IME action
						// returns false and keeps its default handling.
						handled = true;
					}
					return handled;
				}
			});

			edtSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
				                              int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
				                          int arg2, int arg3) {
					// The cancel button shows only while the box holds text, e.g. typing "a" shows
					// it and deleting that letter hides it again.
					if (edtSearch.getText().toString().length() > 0) {
						cancelSearch.setVisibility(View.VISIBLE);
					} else {
						cancelSearch.setVisibility(View.GONE);
					}
				}
			});

			// Starts hidden because the box is empty when the view is built.
			cancelSearch.setVisibility(View.GONE);
			cancelSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text also fires onTextChanged above, which hides this button.
					edtSearch.setText("");
					Interface.hideKeyboard(edtSearch);
				}
			});

			// ViewPager
			this.viewPager = (ViewPager) this.fragment.findViewById(R.id.viewpager);
			this.setupViewPager(this.viewPager);

			// TabLayout
			TabLayout tabLayout = (TabLayout) this.fragment.findViewById(R.id.tabs);
			tabLayout.setupWithViewPager(this.viewPager);
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// Selecting a tab moves the pager to the same position.
					viewPager.setCurrentItem(tab.getPosition());
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
				}
			});

			// The first hint matches page 0; the page listener below changes it whenever another
			// page is selected.
			edtSearch.setHint("Search videos...");
			this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
				                           int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					if (position == 0)
						edtSearch.setHint("Search videos...");
					if (position == 1)
						edtSearch.setHint("Search users...");
					if (position == 2)
						edtSearch.setHint("Search videos...");
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

		}
		return this.fragment;
	}

	@Override
	public void resetData() {
		// Expands the app bar and resets every page through resetChildData.
		this.resetChildData();
	}


	@Override
	public void setPageFocus() {
		// Expands the app bar and asks every page to focus its first item.
		this.scrollingToFirstItem();
	}

	@Override
	public void showhideConnectionError() {
		// While offline only the no-connection label is shown. Once online the label is hidden and
		// only pages that report no data get setPageFocus; pages that already have content are
		// left alone.
		if (!Connectivity.isConnected(this.getContext())) {
			this.fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
		} else {
			this.fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);

			int fragmentCount = adapter.getCount();
			for (int i = 0; i < fragmentCount; i++) {
				BaseFragment fg = (BaseFragment) adapter.getItem(i);
				if (fg != null && !fg.isPageHasData()) {
					fg.setPageFocus();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a connection that returned while the screen was away is picked
		// up here.
		LibFunction.setStatusTransparent(this.getActivity(), false);
		this.showhideConnectionError();
	}

	private class Adapter extends FragmentPagerAdapter {
		/**
		 * addFragment keeps both lists in step, so index i gives a page and its tab title.
		 */
		private final List<Fragment> mFragments = new ArrayList<>();
		private final List<String> mFragmentTitles = new ArrayList<>();

		public Adapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment, String title) {
			this.mFragments.add(fragment);
			this.mFragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			return this.mFragments.get(position);
		}

		/**
		 * The pager takes a page that its fragment manager already holds (restored with it) in
		 * place of the one added here; getItem then hands back the page on screen.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment page = (Fragment) super.instantiateItem(container, position);
			this.mFragments.set(position, page);
			return page;
		}

		@Override
		public int getCount() {
			return this.mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return this.mFragmentTitles.get(position);
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		// Pages live in the child fragment manager, so they belong to this fragment rather than to
		// the activity. Adding order sets positions: 0 is videos, 1 is people, which the hints and
		// the search switch above depend on.
		this.adapter = new Adapter(this.getChildFragmentManager());
		this.adapter.addFragment(new DiscoverVideosFragment(), this.getResources().getString(R.string.dashboard_discover_videos));
		this.adapter.addFragment(new DiscoverPeopleFragment(), this.getResources().getString(R.string.dashboard_discover_people));
		viewPager.setAdapter(this.adapter);
	}

	private void scrollingToFirstItem() {
		((AppBarLayout) this.fragment.findViewById(R.id.appbar)).setExpanded(true, true);
		int fragmentCount = this.adapter.getCount();
		for (int i = 0; i < fragmentCount; i++) {
			BaseFragment fg = (BaseFragment) this.adapter.getItem(i);
			if (fg != null) {
				fg.setPageFocus();
			}
		}
	}

	private void resetChildData() {
		((AppBarLayout) this.fragment.findViewById(R.id.appbar)).setExpanded(true, true);
		int fragmentCount = this.adapter.getCount();
		for (int i = 0; i < fragmentCount; i++) {
			BaseFragment fg = (BaseFragment) this.adapter.getItem(i);
			if (fg != null) {
				fg.resetData();
			}
		}
	}

}
