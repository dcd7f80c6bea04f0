/*
 * Shows the users matching a search term passed in the fragment's arguments, loaded through the
 * Pidio content provider into a RecyclerView with pull-to-refresh and load-more paging.
 * setupRecyclerView creates the adapter and starts the first load. Refresh, load-more and
 * reconnection all go through loadParse, which sets the provider's NextItem flag, shows an
 * indicator, locks the adapter, then rebuilds or extends the shared items list in the search
 * callback. The adapter must exist before loadParse or the refresh listener runs, since both
 * dereference it.
 */
package io.pid.android.Pidio.app.fragment;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.adapter.AdapterListUser;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.cache.CacheUser;
import io.pid.android.Pidio.helper.Connectivity;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnLoadMoreListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileSearch extends BaseFragment {

	private View 				 	fragment;
	private SwipeRefreshLayout 	 	vSwipeRefresh;
	private AdapterListUser   	 	adapter;
	/**
	 * NextItem is set on this provider before every search, so a first-page load and a load-more
	 * call differ only by that flag.
	 */
	private Pidio                   cpPidio =new Pidio();
	/**
	 * Shared with the adapter, which renders it directly; a trailing null entry is the load-more
	 * spinner row, and after a fresh load index 0 holds the invite button row.
	 */
	public  ArrayList<CacheUser> 	items    =new ArrayList<CacheUser>();
	private ActionBar			 	actionBar;

	/**
	 * The term is stored under "search" and read back for the toolbar title and for each query in
	 * loadParse.
	 */
	public static ProfileSearch instance(String search){
		ProfileSearch fragment=new ProfileSearch();
		
		Bundle bundle=new Bundle();
		bundle.putString("search", search);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onOptionsItemSelected receives the toolbar's home/up tap.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		fragment = inflater.inflate(R.layout.profile_search, container, false);
		
		Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
    	((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

    	actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    	actionBar.setHomeButtonEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle(LibFunction.UpperFirstWord(getArguments().getString("search", "")));

    	vSwipeRefresh = (SwipeRefreshLayout) fragment.findViewById(R.id.swipe_refresh);

        vSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { 
        	@Override
        	public void onRefresh() {
        		// Ignored while a load holds the adapter lock; showindicator is false because the
        		// swipe gesture already shows the spinner.
        		if(!adapter.isLoading)
            		loadParse(false,false);
        	}
        });


    	RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
    	setupRecyclerView(rv);

		return fragment;
	}

	private void setupRecyclerView(RecyclerView recyclerView) {
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		
		adapter = new AdapterListUser(getActivity(), items, recyclerView);
		adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            public void onLoadMore() {
            	// Appends the next page with a null footer row as the indicator.
            	loadParse(true);
            }
        });
		adapter.setOnPartItemClickListener(new AdapterListUser.OnPartItemClickListener() {
			@Override
			public void onClick(int event, int index, ArrayList<CacheUser> value, View view) {
				switch(event){
					// a user row was clicked: open that user's profile
					case TAP_ON_USERNAME:
						((BaseContainerFragment)getParentFragment()).replaceFragment(Profile.instance(value.get(index).getUser(),view),true);
						break;
				}
			}
		});
		recyclerView.setAdapter(adapter);

		loadParse(false);
		// Shows the offline label right away when there is no connection, in which case the load
		// above returned without querying.
		showhideConnectionError();
	}

    @Override
	public void setPageFocus(){
    	this.scrollingToFirstItem();
	}

	@Override
	public boolean isPageHasScrolled(){
		boolean result=false;
		// An empty list counts as not scrolled; otherwise it is scrolled whenever the first
		// visible row is not row 0.
		if(items.size() == 0){
    		
    	}
    	else{

    		RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);
    		LinearLayoutManager layout=(LinearLayoutManager) rv.getLayoutManager();
    		result=layout.findFirstVisibleItemPosition() != 0;
    	}
    	return result;
	}

	@Override
	public void showhideConnectionError() {
		if(!Connectivity.isConnected(getContext())){
			fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.VISIBLE);
		}
		else{
			fragment.findViewById(R.id.lb_noconnectioninternet).setVisibility(View.GONE);
			//if user connect to internet while on list having 0 item, then re-load the list again
			if(items.size()==0){
				loadParse(false);
			}
		}
	}
	
    private void scrollingToFirstItem(){
    	final RecyclerView rv = (RecyclerView) fragment.findViewById(R.id.ls_item);

    	LinearLayoutManager layout=(LinearLayoutManager) rv.getLayoutManager();
    	// Jumps close to the top first so the smooth scroll only animates a few rows; e.g. first
    	// visible row 30 jumps to row 4, then glides to 0.
    	if (layout.findFirstVisibleItemPosition() > 4) rv.scrollToPosition(4);
		rv.smoothScrollToPosition(0);

		AppBarLayout appBarLayout = (AppBarLayout) fragment.findViewById(R.id.appbar);
	    // Re-expands the collapsing toolbar so the top of the page is fully visible.
	    appBarLayout.setExpanded(true);

	}

	/**
	 * Default overload that always shows a progress indicator.
	 */
	private void loadParse(boolean NextItem) {
		loadParse(NextItem,true);
	}
	
	private void loadParse(final boolean NextItem, boolean showindicator){
		// Offline: stops any spinner and returns before lockUntilLoaded, so the adapter is not
		// left locked and later refreshes still work.
		if(!Connectivity.isConnected(getContext())){
			if(vSwipeRefresh.isRefreshing()) vSwipeRefresh.setRefreshing(false);
			return;
		}
		
		cpPidio.NextItem=NextItem; 
		if(showindicator){ 
			if(NextItem){
				// Null placeholder rendered as the footer spinner; onFinished removes it.
				items.add(null);
				adapter.notifyItemInserted(items.size() - 1);
			}
			else{
				if(!vSwipeRefresh.isRefreshing()){
					// Posted to the view's queue rather than set directly, so it takes effect
					// after the pending layout pass.
					vSwipeRefresh.post(new Runnable(){
						@Override
						public void run() {
							vSwipeRefresh.setRefreshing(true);
						}
					});
				}
			}
		}
		// Paired with setLoaded at the end of onFinished; the isLoading check in the refresh
		// listener relies on this lock.
		adapter.lockUntilLoaded();
		cpPidio.searchUser(getArguments().getString("search"),new OnPidioFinishListener(){

			@Override
			public void onCanceled() {
			}
			
			@Override
			public void onFinished(List<ParseObject> result, ParseException err) {
				// The footer placeholder is removed whether or not the search failed; after
				// removal items.size() equals the removed row's old index, e.g. size 11 becomes 10
				// and row 10 is reported.
				if( items.size() >0 ){ if( items.get( items.size() -1 ) == null){
					items.remove(items.size() -1);
					adapter.notifyItemRemoved(items.size());
				}}

				if(vSwipeRefresh.isRefreshing()) vSwipeRefresh.setRefreshing(false);

				// On error the existing rows stay as they are; only the placeholder and spinner
				// were cleared above.
				if(err == null){
					// is first screen
					if(!NextItem){
						adapter.setEOF(false);
						// A fresh (non-NextItem) load replaces the whole list and puts the
						// invite-friend button row first, at index 0.
						items.clear();
						adapter.notifyDataSetChanged();

						CacheUser item_invite = new CacheUser();
						// The view's resources, as the screen may have been closed meanwhile.
						item_invite.getButton().setTitle(fragment.getResources().getString(R.string.lb_love_invitefriend));
						item_invite.getButton().setType(CacheUser.CacheButton.BTN_INVITE_USER);
						item_invite.setDisplayType(LibSetting.TYPE_SHOW_BUTTON);
						items.add(item_invite);
					}
					for(ParseObject user : result){
						// Users without a fullName are left out of the list.
						if(user.getString("fullName")!=null){
							CacheUser item = new CacheUser();
							item.setUserName(user.getString("username"));
							item.setFullName(user.getString("fullName"));
							item.setUser((ParseUser) user);
							item.setDisplayType(LibSetting.TYPE_SHOW_USER3);

							// Avatar is the URL of the small profile picture, or null when the
							// user has none.
							ParseFile fprofile = user.getParseFile("profilePictureSmall");
							if (fprofile != null) {
								item.setAvatar(fprofile.getUrl());
							} else {
								item.setAvatar(null);
							}

							items.add(item);
						}
					}
					// One notification after all rows of the page have been appended.
					adapter.notifyDataSetChanged();
				 }

	        	// Runs on success and on error alike, so the adapter is always unlocked once the
	        	// search reports back.
	        	adapter.setLoaded();	    
			}

			@Override
			public void onUpdateRelation(List<ParseObject> contents, ParseException err) {
			}

			@Override
			public void onEOF(int counts) {
				// No more pages; a later fresh load resets this at the setEOF(false) call.
				adapter.setEOF(true);
			}
			
		});
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		boolean result=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ((BaseContainerFragment)getParentFragment()).popFragment(); // close fragment 
                break;
            default:
                result=super.onOptionsItemSelected(item);
        }
		return result;
    }
}
