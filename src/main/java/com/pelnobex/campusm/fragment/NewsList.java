/*
 * Shows the app's feeds in a drag-sortable list and opens a feed when it is tapped. A menu item
 * switches to reorder mode by enabling dragging and putting the adapter in edit mode, and a Done
 * button switches back. Each drop moves the row in the adapter and stores the new position through
 * the app's data helper. The adapter is rebuilt over app.feeds on every resume, so the list
 * reflects the current feed order.
 */
package com.pelnobex.campusm.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.news.NewsListAdapter;

import java.util.HashMap;

public class NewsList extends Fragment {
	
	private String title = "";
	private NewsListAdapter adapter;
	private DragSortListView listView;
	private View rootView;
	private cmApp app;
	
	/**
	 * The list contents end up unchanged; the add and remove pair only triggers the refresh, so
	 * rows redraw for the current edit mode.
	 */
	static void forceAdapterRefresh(NewsList newsList){
		//a funny way to force list refresh
		HashMap<String,String> placeholder = new HashMap<String,String>();
	    placeholder.put("code", "lol");
	    newsList.adapter.add(placeholder);
	    newsList.adapter.remove(placeholder);
	}
	
	private void setupEditActionBar(){
		// Without an attached activity there is no action bar to change.
		if(getActivity() == null)
			return;
		((FragmentHolder)getActivity()).setDoneActionBar(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//reset view in list view
				listView.setDragEnabled(false);
		    	adapter.setEditMode(listView.isDragEnabled());
		    	((FragmentHolder)getActivity()).resetActionBar(false);
		    	((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();
		    	forceAdapterRefresh(NewsList.this);
		    	((FragmentHolder)NewsList.this.getActivity()).sendFeedsBackHome();
			}
		});
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int i, long id) {
			// The position is the row's index in the current, possibly reordered, list; it is
			// passed as feedindex, with the feed's desc as the title, to navigation target 13.
			Bundle bundle = new Bundle();
	    	HashMap<String,String> item = adapter.getItem(i);
	    	bundle.putString("title", item.get("desc"));
	    	bundle.putInt("feedindex", i);
			
			((FragmentHolder)getActivity()).navigate(13, bundle);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.news_feeds, menu);
		MenuItem item = menu.findItem(R.id.action_order);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Enters reorder mode: dragging is turned on, the adapter's edit mode is copied
				// from it, the rows are redrawn and the Done bar is installed.
				listView.setDragEnabled(true);
		    	adapter.setEditMode(listView.isDragEnabled());
		    	forceAdapterRefresh(NewsList.this);
		    	setupEditActionBar();
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		app = (cmApp) getActivity().getApplication();
		rootView = inflater.inflate(R.layout.fragment_news_list, null);
		// When arguments exist, saved state is ignored, even if the arguments lack a title.
		if(getArguments() != null){
			if(getArguments().containsKey("title"))
				title = getArguments().getString("title");
		}else if(savedInstanceState != null){
			if(savedInstanceState.containsKey("title"))
				title = savedInstanceState.getString("title");
		}
		listView = (DragSortListView)rootView.findViewById(R.id.list);
		listView.setDragEnabled(false);
		listView.setDropListener(new DragSortListView.DropListener() {
			            @Override
						public void drop(int from, int to) {
		                // Moves the item. A drag from 0 to 2 removes it and reinserts it at index
		                // 2, and the store receives position 3 because stored positions count from
		                // 1.
		                HashMap<String, String> item = adapter.getItem(from);
		                adapter.remove(item);
		                adapter.insert(item, to);
		                app.dh.reorderFeeds(item.get("code"), to+1, app.profileId);
		            }
		        });
		
		// Records a page hit under the list title.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		
		setHasOptionsMenu(true);
		return rootView;
	}

	 @Override
		public void onResume() {
			super.onResume();
			app = (cmApp) getActivity().getApplication();
			// A new adapter over app.feeds is built on each resume, so feed changes made while
			// away are picked up.
			adapter = new NewsListAdapter(getActivity(), R.layout.listitem_newsfeed, getActivity(),app.feeds);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(itemClickListener);
			if(adapter != null)
				adapter.notifyDataSetInvalidated();
			// Nothing here turns dragging off on pause, so if reorder mode is still on, the Done
			// bar is installed again.
			if(listView.isDragEnabled()){
				this.setupEditActionBar();
			}
			try {
				// Setting the title throws if the activity has no support action bar; the error is
				// only logged.
				if (title != null) {
					((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	 }
	 
	 @Override
		public void onSaveInstanceState(Bundle bundle) {
			bundle.putString("title", title);
			super.onSaveInstanceState(bundle);
		}
}
