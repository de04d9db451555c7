/*
 * Hosts the news screen and switches its single child container between the feed list and the news
 * manager. The editing flag picks which of the two is shown. It also hides or shows the edit menu
 * item and decides whether the action bar shows save and discard buttons. The flag survives
 * recreation through the saved state. Entering edit mode from the menu and leaving it through
 * exitEditMode both go through showContent, which rebuilds the options menu.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

public class News extends Fragment {

	private String title;
	private NewsList listFragment;
	private NewsManager managerFragment;
	private boolean editing = false;
	private View rootView;
	
	/**
	 * Leaves edit mode: restores the normal action bar and swaps the list back in.
	 */
	static void exitEditMode(News news){
		((FragmentHolder)news.getActivity()).resetActionBar();
		news.showContent(0);
		news.editing = false;
	}
	
	static void enterEditMode(final News news){
		// The flag is set before showContent invalidates the menu, so the rebuilt menu hides the
		// edit item.
		news.editing = true;
		news.showContent(1);
		
        
        NewsDiscardListener discard = new NewsDiscardListener(news);
	    
	    NewsSaveListener save = new NewsSaveListener(news);
	    
		((FragmentHolder)news.getActivity()).setDoneDiscardActionBar(save, discard);
	}
	
	/**
	 * A value of 0 selects the list fragment and any other value selects the manager; the fvEdit
	 * frame is hidden each time.
	 */
	private void showContent(int i){
		FrameLayout f1 = (FrameLayout)rootView.findViewById(R.id.fvEdit);
		f1.setVisibility(View.GONE);
		Fragment f = null;
		if(i == 0)
			f = listFragment;
		else
			f = managerFragment;
		
		FragmentTransaction ft;
		// A failing transaction, such as a commit after state is saved, is only logged, and the
		// menu is still invalidated.
		try{
			ft = this.getChildFragmentManager().beginTransaction();
			ft.replace(R.id.fvList, f);
			ft.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.news_manage, menu);
		MenuItem mi = menu.findItem(R.id.action_edit);
		// While editing, the edit item is hidden and gets no click handler.
		if(editing)
			mi.setVisible(false);
		else{
			mi.setVisible(true);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					News.enterEditMode(News.this);
					return true;
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_news, null);
		// Saved state takes precedence over the arguments. On a fresh start the title comes from
		// the "desc" argument, or is empty when there are no arguments.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("title"))
				title = savedInstanceState.getString("title");
			editing = savedInstanceState.getBoolean("isEditing", false);
		}else{
			if(getArguments() != null)
				title = getArguments().getString("desc");
			else
				title = "";
		}
		// Child fragments are built once and kept in fields, so a recreated view reuses them; the
		// list receives the title in its arguments.
		if(listFragment == null){
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			listFragment = new NewsList();
			listFragment.setArguments(bundle);
		}
		if(managerFragment == null){
			managerFragment = new NewsManager();
		}
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((FragmentHolder)getActivity()).resetActionBar();
	}

	@Override
    public void onResume() {
        super.onResume();
        setTitle();
        // onPause resets the action bar, so the save and discard buttons are rebuilt here while
        // the flag is still set.
        if(editing){
        	showContent(1);
        	NewsDiscardListener discard = new NewsDiscardListener(News.this);
    	    
    	    NewsSaveListener save = new NewsSaveListener(News.this);
    	    
    		((FragmentHolder)getActivity()).setDoneDiscardActionBar(save, discard);
        }else
        	showContent(0);
    }
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
    	bundle.putString("title", title);
    	bundle.putBoolean("isEditing", editing);
    	
        super.onSaveInstanceState(bundle);
    }
	
	public void setTitle(){
		FragmentHolder holder = (FragmentHolder)getActivity();
		holder.setTitle(title);
	}
	
	
	
}
