/*
 * Builds a pager of location lists with one page per campus map, followed by a favourites page and
 * an around-me page, and mirrors the pages as action bar tabs. Tab building waits on the location
 * permission: the prompt's result listener builds the tabs, and onResume builds them from API 23
 * (M) up only when location is granted or the "_shouldCheckLocation" flag is false, and below that
 * always. onPause clears tabsInitialized so the next resume rebuilds the tabs and adapter from
 * fresh map data. The selected tab index survives through the saved state.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.MapsHelper;

import java.util.ArrayList;
import java.util.HashMap;

// Holder fragment for the maps; each tab is handled by its own fragment
public class ListMapFavFragment extends Fragment {
    private DataHelper dataHelper;
    private cmApp app;
	private View rootView;
	private ViewPager pager;

	private String[] tabTitles;

	/**
	 * Set by setupTabs and cleared by onPause; it keeps the permission listener and onResume from
	 * building the tabs twice between pauses.
	 */
	private boolean tabsInitialized = false;
	private ArrayList<MapTabItem> tabItems = new ArrayList<>();

    private String title;
    private Handler handler;


    /**
     * Live pages by pager position, filled by instantiateItem and emptied by destroyItem;
     * onPageSelected reads it to refresh a map page.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();

    MapPagerAdapter pagerAdapter;

    /**
     * Rebuilds tabItems from the profile's maps in the order MapsHelper.sortMapsByLocation
     * returns, taking one code and description per map row; setupTabs must run after it to pick up
     * the new list.
     */
    private void loadTabItems() {
		// Load a tab for each map, sorted by location
        tabItems.clear();

		ArrayList maps = dataHelper.getMaps(app.profileId);
        maps = MapsHelper.sortMapsByLocation(maps, app);

		MapTabItem defTabItem;
		for (HashMap mapRow: (ArrayList<HashMap>) maps) {
			defTabItem = new MapTabItem((String)mapRow.get("code"), (String)mapRow.get("desc"));
			tabItems.add(defTabItem);
		}
	}

	/**
	 * Index of the selected tab over all pages, map pages first; it is restored from saved state
	 * and clamped in setupTabs.
	 */
	int selectedTab = 0;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		super.onCreateView(inflater,container,savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_map_fav_list,null);
        handler = new Handler();
		app=(cmApp)getActivity().getApplication();

        dataHelper = app.dh;
		title = DataHelper.getDatabaseString(getString(R.string.lp_locations));
		pager = (ViewPager)rootView.findViewById(R.id.viewpager);

        // Whatever the answer, this builds the tabs if they are not built yet; a grant first
        // refreshes the app's current location so the around-me page can receive coordinates.
        final OnPermissionRequestListener myPermissionListener = new OnPermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckLocation", false);
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        app.updateCurrentLocation();
                    }
                }

                if (tabsInitialized == false) {
                    loadTabItems();

                    setupTabs();
                }
            }
        };

        // The return value is ignored; the tabs are built either by the listener above or by
        // onResume.
        PermissionsHelper.checkPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", getActivity().getString(R.string.location_default_permission_rationale), myPermissionListener);


		if (savedInstanceState!=null) {
			// The tab saved last time is restored. It is used as an index into tabTitles; setupTabs
			// goes back to the first tab when fewer maps load this time.
			selectedTab=savedInstanceState.getInt("savedTabPos",0);
		}

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);

		((FragmentHolder) getActivity()).getSupportActionBar().setTitle( title );

		return rootView;
	}

	@Override
    public void onPause() {
        super.onPause();
		((FragmentHolder)getActivity()).resetActionBar(false);
        tabsInitialized = false;
	}

    @Override
	public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Boolean hasLoc = PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            Boolean shouldCheckLoc = SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckLocation");

            // For example, with no permission and the flag still true, nothing is built here and
            // the tabs are left to the permission listener.
            if (tabsInitialized == false &&(hasLoc == true || shouldCheckLoc == false)) {
                // Update last known location if we have the right permissions
                if (hasLoc) {
                    app.updateCurrentLocation();
                }

                loadTabItems();

                setupTabs();

            }
        } else {
            loadTabItems();

            setupTabs();
        }
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Saved under "savedTabPos", the key onCreateView reads back.
		outState.putInt("savedTabPos", selectedTab);
        super.onSaveInstanceState(outState);
	}

	/**
	 * Lays out n map titles followed by the favourites and around-me titles, n+2 tabs in all, and
	 * gives the pager a fresh adapter with the same count; selecting a tab moves the pager and
	 * selecting a page moves the tab. For example, with 3 maps, tabs 0 to 2 are maps, 3 is
	 * favourites and 4 is around-me, and a saved index of 6 resets to 0.
	 */
	public void setupTabs() {
        tabsInitialized = true;

        // -- After loading the tab items, we need to specify how we handle the tabs
        tabTitles = new String[tabItems.size() + 2];

        // -- Loop through and add the tabs from what we have loaded from the database
        for (int i=0; i < tabItems.size(); i++) {
            tabTitles[i] = tabItems.get(i).getDesc();
        }

        // -- After the tabs from the database, we add our two
        // default tabs
        tabTitles[tabItems.size()] = DataHelper.getDatabaseString(getString(R.string.lp_favourites));
        tabTitles[tabItems.size()+1] = DataHelper.getDatabaseString(getString(R.string.lp_around_me));
        if (selectedTab >= tabTitles.length) {
            selectedTab = 0;
        }

        ((FragmentHolder) getActivity()).setActionBarTabs(tabTitles, new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Smooth-scrolls the pager, whose onPageSelected then sets the action bar
                // selection to the same position.
                pager.setCurrentItem(tab.getPosition(), true);
				selectedTab=tab.getPosition();

			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				
			}
		}, selectedTab);

		pagerAdapter = new MapPagerAdapter(getChildFragmentManager());

		pager.setAdapter(pagerAdapter);
		// The listener of an earlier setupTabs (before a pause) goes, so each page change counts once.
		pager.clearOnPageChangeListeners();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, tabTitles[position]);
                ((FragmentHolder)getActivity()).getSupportActionBar().setSelectedNavigationItem(position);
                // Only map pages, positions below n, are refreshed through onUpdateView, and only
                // while their fragment is held in fragments; the cast relies on getItem creating
                // CatalogListFragment for those positions.
                if (position < tabItems.size() && pagerAdapter != null) {
                    Fragment frag = fragments.get(position);
                    if (frag != null) {
                        ((CatalogListFragment) frag).onUpdateView();
                    }
                }
			}
		});
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, tabTitles[selectedTab]);
		PagerTabStrip pagerHeader=(PagerTabStrip)rootView.findViewById(R.id.pagerheader);
		// The pager's own title strip is hidden, and the action bar tabs carry the titles instead.
		pagerHeader.setVisibility(View.GONE);
		pager.setCurrentItem(selectedTab);
        // Force invalidation of the options menu anyway (a little short cut)
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed second invalidation is skipped once the fragment has left its
                // activity.
                if (getActivity() != null) {
                    ((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();
                }
            }
        }, 80);

        ((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();

	}

	/**
	 * Code and description of one map: the code feeds the catalog page's arguments and its item
	 * id, and the description becomes the tab title.
	 */
	private class MapTabItem {
		private String code;
		private String desc;

		public MapTabItem(String mapCode, String mapDesc) {
			code = mapCode;
			desc = mapDesc;
		}

		public String getCode(){
			return code;
		}

		public String getDesc(){
			return desc;
		}
	}

    private class MapPagerAdapter extends FragmentPagerAdapter {

        public MapPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Same n+2 count as tabTitles, so tab and page positions match one for one.
            return tabItems.size() + 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position < tabItems.size()) {
                // A map's catalog list
                Bundle args = new Bundle();
                args.putString("code", tabItems.get(position).getCode());
                args.putBoolean("showOnMapAvailable", true);
                fragment = new CatalogListFragment();
                fragment.setArguments(args);
            } else if (position == tabItems.size()) {
                fragment = new FavListFragment();
            } else {
                Bundle data = new Bundle();
                // Without a current location, the around-me page gets no latitude or longitude
                // keys, only the two flags.
                if (cmApp.currentLocation != null) {
                    data.putFloat("latitude",(float)cmApp.currentLocation.getLatitude());
                    data.putFloat("longitude",(float)cmApp.currentLocation.getLongitude());
                }

                data.putBoolean("instance", false);
                data.putBoolean("_setTitle", false);

                fragment = new AroundHereFragment();
                fragment.setArguments(data);
            }
            return  fragment;
        }

        // A page is kept under its map's code (the two fixed tabs under ids no code's hash takes), so
        // after the maps or their order change, a kept page is reused only for the same content.
        @Override
        public long getItemId(int position) {
            if (position < tabItems.size()) {
                return tabItems.get(position).getCode().hashCode();
            }
            // With 3 maps, position 3 gives 2147483648 and position 4 gives 2147483649, both above
            // Integer.MAX_VALUE and so out of reach of any String hashCode.
            return 1L + Integer.MAX_VALUE + position - tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String titlePrefix = DataHelper.getDatabaseString(getString(R.string.lp_map));

            // Only position 1 gets the favourites title, and every other position, the fixed tabs
            // included, gets the map title; the strip that would show these is hidden in
            // setupTabs.
            if (position == 1) {
                titlePrefix = DataHelper.getDatabaseString(getString(R.string.lp_favorites));
            }
            return titlePrefix;
        }

        // -- Store reference to the instantiated fragment
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the manager already holds for this item id when there is
            // one, otherwise one made by getItem; either way it is recorded by position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
