/*
 * Shows a pull-to-refresh list of suggested users, fetched through cpPidio.suggestedUser with
 * Parse and turned into CacheUser rows in the items list given to AdapterListUser. loadParse
 * either replaces the list (refresh) or appends the next batch (load more), and the adapter stays
 * locked from the start of a request until its callback runs; the refresh and focus paths check
 * that lock before starting another load. Tapping a username opens a profile in the grandparent
 * container, and tapping a video thumbnail starts playback. The parent discover screen drives the
 * page through resetData, setPageFocus and isPageHasData.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterListUser;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.cache.CacheActivity;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.List;

public class DiscoverPeopleFragment extends BaseFragment {

	private AdapterListUser adapter;
	/**
	 * List handed to the adapter at setup; each change here is followed by an adapter notify call.
	 * A null entry at the end stands for the load-more progress row.
	 */
	private ArrayList<CacheUser> items = new ArrayList<CacheUser>();
	private View fragment;
	private SwipeRefreshLayout vSwipeRefresh;

	/**
	 * Query helper kept for the fragment's life; its NextItem flag is set before each request.
	 */
	private Pidio cpPidio = new Pidio();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (this.fragment == null) {
			// Inflate the layout for this fragment
			this.fragment = inflater.inflate(R.layout.fragment_dashboard_discover_people, container,
					false);

			this.vSwipeRefresh = (SwipeRefreshLayout) this.fragment.findViewById(R.id.swipe_refresh);
			this.vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// A pull while a load is running starts no second load; the spinner is simply
					// stopped.
					if (!adapter.isLoading)
						loadParse(false);
					else
						vSwipeRefresh.setRefreshing(false);
				}
			});

			// list
			RecyclerView rv = (RecyclerView) this.fragment.findViewById(R.id.ls_item);
			this.setupRecyclerView(rv);
		}
		return this.fragment;
	}

	@Override
	public void resetData() {
		// adapter is null until onCreateView has built the list, so a reset before then does
		// nothing. Clearing first empties the screen, then loadParse fetches again from the start.
		if (this.adapter != null) {
			this.items.clear();
			this.adapter.notifyDataSetChanged();
			this.loadParse(false);
		}
	}

	@Override
	public void setPageFocus() {
		this.scrollingToFirstItem();
	}

	@Override
	public boolean isPageHasScrolled() {
		// An empty page counts as not scrolled; otherwise it has scrolled unless the first visible
		// row is position 0.
		if (!this.isPageHasData()) {
			return false;
		} else {
			RecyclerView rv = (RecyclerView) this.fragment.findViewById(R.id.ls_item);
			LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
			if (layoutManager.findFirstVisibleItemPosition() == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public boolean isPageHasData() {
		return this.items.size() == 0 ? false : true;
	}

	public void scrollingToFirstItem() {
		if (this.fragment != null) {
			RecyclerView rv = (RecyclerView) this.fragment.findViewById(R.id.ls_item);
			LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
			// Focusing a page that is already at the top, or that is empty, also refreshes it,
			// unless a load is already running.
			if ((layoutManager.findFirstVisibleItemPosition() == 0 || this.items.size() == 0) && !this.adapter.isLoading) {
				this.vSwipeRefresh.setRefreshing(true);
				this.loadParse(false);
			}
			// A long list first jumps to row 20 so the smooth scroll only animates the last 20
			// rows; e.g. from row 150 it jumps to 20, then glides to 0.
			if (layoutManager.findFirstVisibleItemPosition() > 20)
				rv.scrollToPosition(20);

			rv.smoothScrollToPosition(0);
		}
	}


	private void setupRecyclerView(RecyclerView recyclerView) {
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		// The adapter receives the RecyclerView itself, and its load-more callback asks for the
		// next batch.
		this.adapter = new AdapterListUser(this.getActivity(), this.items, recyclerView);
		this.adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadParse(true);
			}
		});
		this.adapter
				.setOnPartItemClickListener(new AdapterListUser.OnPartItemClickListener() {
					@Override
					public void onClick(int ev, int index, ArrayList<CacheUser> value, View v) {
						switch (ev) {
							// Opens the tapped user's profile; the grandparent fragment must be a
							// BaseContainerFragment.
							case TAP_ON_USERNAME:
								((BaseContainerFragment) getParentFragment().getParentFragment())
										.replaceFragment(
												Profile.instance(value
														.get(index).getUser(), v), true, (ImageView) v);
								break;
						}
					}
				});
		this.adapter
				.setOnPartItemChildClickListener(new AdapterListUser.OnPartItemChildClickListener() {
					@Override
					public void onClick(int ev, int index, ArrayList<CacheActivity> value, View v) {
						switch (ev) {
							// Plays the tapped video, either in a new player activity
							// with a shared-element transition or in the floating player when one
							// is active.
							case TAP_ON_THUMBNAIL:
								// The tapped list and index are stored before deciding how to
								// play.
								Main.PlayList.setPlayList(value, index);
								if (!((BaseActivity) getActivity()).isFloatingVideoActive()) {
									Intent intent = new Intent(getContext(), ManagePlayer.class);
									// animated transition to fullscreen
									ViewCompat.setTransitionName(v, "imgTrans");
									Pair<View, String> pair1 = Pair.create(v, ViewCompat.getTransitionName(v));
									ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1);
									// The result comes back to the activity under
									// LibSetting.INTENT_REQUEST_PLAYER.
									ActivityCompat.startActivityForResult(getActivity(), intent, LibSetting.INTENT_REQUEST_PLAYER, options.toBundle());
								} else {
									((BaseActivity) getActivity()).playOnFloatingPlayer((ImageView) v);
								}
								break;
						}
					}
				});
		recyclerView.setAdapter(this.adapter);

		// The first load starts as soon as the list is set up.
		this.loadParse(false);
	}


	private void loadParse(final boolean next) {
		// Shorthand that always shows the loading indicator.
		this.loadParse(next, true);
	}

	private void loadParse(final boolean next, boolean showindicator) {
		// Offline, no request is made and the adapter is not locked; only a running spinner is
		// stopped.
		if (!Connectivity.isConnected(this.getContext())) {
			if (this.vSwipeRefresh.isRefreshing()) {
				this.vSwipeRefresh.setRefreshing(false);
			}
		} else {
			this.cpPidio.NextItem = next;
			if (showindicator) {
				if (next) {
					// A load-more adds a null placeholder row at the end, e.g. with 10 users it
					// sits at index 10 and the size becomes 11. A refresh shows the swipe spinner
					// instead.
					this.items.add(null);
					this.adapter.notifyItemInserted(this.items.size() - 1);
				} else {
					if (!this.vSwipeRefresh.isRefreshing()) {
						// Posted rather than set directly, so the spinner also appears on the
						// first load, which starts from onCreateView before the layout has run.
						this.vSwipeRefresh.post(new Runnable() {
							@Override
							public void run() {
								vSwipeRefresh.setRefreshing(true);
							}
						});
					}
				}
			}
			// Locked before the request starts and released by setLoaded in the callback, after
			// both success and error.
			this.adapter.lockUntilLoaded();

			this.cpPidio.suggestedUser(new OnPidioFinishListener() {
				@Override
				public void onFinished(List<ParseObject> contents, ParseException err) {
					// The placeholder is removed first; afterwards the size equals its old index,
					// e.g. 11 drops to 10 and row 10 is reported removed.
					if (items.size() > 0 && items.get(items.size() - 1) == null) {
						items.remove(items.size() - 1);
						adapter.notifyItemRemoved(items.size());
					}
					if (vSwipeRefresh.isRefreshing()) {
						vSwipeRefresh.setRefreshing(false);
					}
					if (err == null) {
						// A refresh clears the end-of-list flag and the old rows only once results
						// have arrived, so a failed refresh keeps the previous list.
						if (!next) {
							adapter.setEOF(false);
							items.clear();
							adapter.notifyDataSetChanged();
						}
						for (ParseObject object : contents) {
							// Rows whose user pointer is missing are skipped; a user with no small
							// profile picture gets a null avatar.
							ParseUser user = object.getParseUser("user");
							if (user != null) {
								CacheUser item = new CacheUser();
								item.setUserName(user.getString("username"));
								item.setFullName(user.getString("fullName"));
								item.setUser(user);
								ParseFile fprofile = user.getParseFile("profilePictureSmall");
								if (fprofile != null) {
									item.setAvatar(fprofile.getUrl());
								} else {
									item.setAvatar(null);
								}
								items.add(item);
							}
						}

						adapter.notifyDataSetChanged();
					}
					// Runs after errors too, so a failed load does not leave the adapter locked.
					adapter.setLoaded();
				}

				@Override
				public void onUpdateRelation(List<ParseObject> contents, ParseException err) {
				}

				@Override
				public void onCanceled() {
				}

				@Override
				public void onEOF(int counts) {
					// Marks the end of results; the next successful refresh clears it again.
					adapter.setEOF(true);
				}
			});
		}
	}
}
