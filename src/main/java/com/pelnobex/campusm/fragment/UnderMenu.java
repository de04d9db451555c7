package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.Properties;

/**
 * The fragment which holds the recents and touch points pages
 */
public class UnderMenu extends Fragment {

	/**
	 * Hosts the recents and touch points pages in a pager, or only recents when the touch point
	 * page is turned off.
	 */
	private View rootView;
	
	private Fragment recentsFragment;
	private Fragment touchPointsFragment;
	
	private cmApp app;
	
	ViewPager viewPager;
	
 	Button profilesButton;
	Button touchPointsButton;
	
	/**
	 * The pager shows this many leading entries of the fragment array: 2 shows both pages, 1 shows
	 * recents only.
	 */
	private int pageCount = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_undermenu, null);
		
		app = (cmApp) getActivity().getApplication();
		
		// check if we are showing the 2 pages

		Properties defaultPortalProperties =  app.defaults;

        if(defaultPortalProperties != null) {
            String showNFCQR = defaultPortalProperties.getProperty("showNFCQR");

            // A missing "showNFCQR" property shows both pages. Only the exact value "N" hides the
            // touch points page.
            if("N".equals(showNFCQR)){
                pageCount = 1;
                // hide the tab holder
                ((LinearLayout) rootView.findViewById(R.id.llTabHolder)).setVisibility(View.GONE);
            }
        }else{
			// With no default properties, only recents is shown and the tabs are hidden.
			pageCount = 1;
			// hide the tab holder
			((LinearLayout) rootView.findViewById(R.id.llTabHolder)).setVisibility(View.GONE);
		}
		
		// The fields survive view recreation while the fragment instance lives, so the same child
		// fragments are reused.
		if(recentsFragment == null){
			recentsFragment = new Recents(); 
		}
		
		if(touchPointsFragment == null){
			touchPointsFragment = new TouchPoints();
		}

        // set the on click listener for the tabs
        profilesButton = (Button)rootView.findViewById(R.id.btnProfiles);
        // attach on click listener
        profilesButton.setOnClickListener(new ProfilesClickListener(this));

        touchPointsButton = (Button)rootView.findViewById(R.id.btnTouchPoints);
        // attach on click listener
        touchPointsButton.setOnClickListener(new TouchPointsClickListener(this));

		 // Instantiate a ViewPager and a PagerAdapter.
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // set the page margin
        viewPager.setPageMargin(2);
        // set the page margin drawable
        viewPager.setPageMarginDrawable(R.color.grey_light);

        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
		
       
        // listen for page selection

        viewPager.setOnPageChangeListener(new PageChangeListener(this));
        
        // Restores the page that was selected before the state was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_PAGE")) {
        	viewPager.setCurrentItem(savedInstanceState.getInt("CURRENT_PAGE"));
        }
		
		return rootView;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
       // A home restored under another screen (a second rotation there) has no view yet, nor a page.
       if (viewPager != null) {
           outState.putInt("CURRENT_PAGE", viewPager.getCurrentItem());
       }

         
        super.onSaveInstanceState(outState);
    }


    // Pager adapter
    private class TabPagerAdapter extends FragmentPagerAdapter {
        //  Fragments returned (in order) at each position of ViewPager
        Fragment[] fragments = {recentsFragment, touchPointsFragment};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }
    }


    // call to refresh the recents
    public void refreshRecents(){
        ((Recents)recentsFragment).refreshItems();
    }

}
