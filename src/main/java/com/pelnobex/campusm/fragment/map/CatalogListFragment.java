/*
 * Shows the categories of one map as a list, and swaps in a live search over that map's locations
 * while the action bar search is expanded. onCreateView loads the categories from app.dh and keeps
 * only those with at least one position from getPositionOnlyShowOnMap. It also wires a button that
 * opens the map and a button that toggles this map as the default stored in app.startupData. Each
 * text change calls runSearch, which flags the previous SearchTask as interrupted and starts a new
 * one; that task groups results under section headers and publishes them into searchResults on the
 * UI thread. onItemClick picks which list it is serving from whether the search view is expanded,
 * so the expand and collapse listener must keep the attached adapter in step with that state.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogListFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Arguments key; when true, the show-on-map container is made visible.
     */
    public static final String ARG_SHOW_ON_MAP = "showOnMapAvailable";
    private ListView listView;
    private CategoryAdapter categoryAdapter;
    private cmApp app;
    /**
     * Category rows as HashMaps, in the same order the adapter shows them, so onItemClick and
     * getView index into it by list position.
     */
    private ArrayList<Object> categories;
    private String mapCode;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Current search rows, with headers and list items mixed; each finished, uninterrupted
     * SearchTask replaces it, and onItemClick reads it by position.
     */
    private ArrayList<MapSearchAdapter.Item> searchResults = new ArrayList<>();
    private MapSearchAdapter searchAdapter;
    private ActionBroker actionBroker;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Most recently started search; runSearch interrupts it before starting another, and
     * onPostExecute compares itself against it.
     */
    private SearchTask searchTask;
    private String title;
    /**
     * Last non-empty query passed to runSearch, used to refill the search box when the options
     * menu is rebuilt while search is open.
     */
    private String lastQuery = null;
    /**
     * Search list scroll position captured in onPause; -1 means nothing was captured, and only
     * values above 0 are restored.
     */
    private int firstVisiblePosition = -1;
    /**
     * Mirrors the expanded state of the search view, set by the expand listener, so
     * onCreateOptionsMenu can re-open it.
     */
    private boolean searchExpanded = false;
    private Button defaultButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_map_list, container, false);

        app = (cmApp) getActivity().getApplication();
        actionBroker = new ActionBroker(getActivity());
        title = DataHelper.getDatabaseString(getString(R.string.lp_categories));

        listView = (ListView) view.findViewById(R.id.lvList);

        mapCode = (String) getArguments().get("code");

        categories = new ArrayList<Object>();

        // A category is kept only if getPositionOnlyShowOnMap returns at least one position for
        // it, so categories with nothing to show never reach the list.
        for (HashMap cat : (ArrayList<HashMap>) (ArrayList) app.dh.getCats(mapCode,app.profileId)) {
            if (app.dh.getPositionOnlyShowOnMap((String) cat.get("mapCode"), (String) cat.get("code"),app.profileId, null).size() > 0){
                categories.add(cat);
            }
        }

        // The resource id is -1 because getView inflates its own row layout instead of using
        // ArrayAdapter's default view.
        categoryAdapter = new CategoryAdapter(getActivity(), -1 , categories);

        // Built up front but attached to the list only while search is expanded.
        searchAdapter = new MapSearchAdapter(searchResults, inflater);

        listView.setAdapter(categoryAdapter);

        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar)view.findViewById(R.id.pbLoading);

        //create empty view
        emptyView = (TextView)view.findViewById(R.id.tvEmpty);
        emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_search_empty)));

        if(getArguments() != null && getArguments().getBoolean(ARG_SHOW_ON_MAP, false)){
            view.findViewById(R.id.llShowMapContainer).setVisibility(View.VISIBLE);
        }

        ((Button)view.findViewById(R.id.btnMap)).setText(DataHelper.getDatabaseString(getString(R.string.lp_showMap)));

        ((Button)view.findViewById(R.id.btnMap)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the first map row for this mapCode; if its "hidecampusmap" contains "1" it
                // navigates to 37, otherwise to 23, both with mapCode. No rows leaves the string
                // empty, so the result is 23.
                ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
                Boolean campusMapHiding = false;
                String hidecampusmap ="";
                if (maps.size() > 0) {
                    hidecampusmap = (String) ((HashMap) maps.get(0)).get("hidecampusmap");
                }

                campusMapHiding = hidecampusmap.contains("1");
                Bundle b = new Bundle();
                b.putString("mapCode", mapCode);

                if(campusMapHiding){
                    ((FragmentHolder)getActivity()).navigate(37, b);
                } else if (!campusMapHiding) {
                    ((FragmentHolder) getActivity()).navigate(23, b);
                }
            }
        });

        defaultButton = (Button) view.findViewById(R.id.btnDefault);
        defaultButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_defaultMap)));
        defaultButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Toggles the default: if this map already is the default it is cleared and a
                // transparent icon is shown, otherwise it becomes the default and gets the tick.
                // Both icons get the same 100x100 bounds, so the button text keeps its place.
                if (app.startupData.get("defaultMapCode") != null && app.startupData.get("defaultMapCode").equals(mapCode)) {
                    Drawable img = getResources().getDrawable( R.drawable.transparent );
                    img.setBounds( 0, 0, 100, 100 );
                    defaultButton.setCompoundDrawables( img, null, null, null );
                    app.startupData.put("defaultMapCode",null);
                    defaultButton.setContentDescription("default_map_unchecked");
                }else{
                    Drawable img = getResources().getDrawable( R.drawable.ic_black_tick );
                    img.setBounds( 0, 0, 100, 100 );
                    defaultButton.setCompoundDrawables( img, null, null, null );
                    app.startupData.put("defaultMapCode",mapCode);
                    defaultButton.setContentDescription("default_map_checked");
                }

                // app.saveState runs on a minimum-priority background thread, so persisting the
                // new default does not hold up the click handler.
                Runnable r;
                Thread t;
                r = new Runnable()  {
                    @Override
                    public void run() {
                        app.saveState();
                    }
                };
                t = new Thread(null, r, "saveInBackground");
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();

            }
        });

        setHasOptionsMenu(true);

        // Sets the default-button icon from current startupData before the view is returned.
        onUpdateView();

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.generic_search,menu);

        searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The hint is the localized search prefix followed by the categories title.
        searchView.setQueryHint(DataHelper.getDatabaseString(getContext(), R.string.lp_search_in) + title);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, since a search already runs on every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only non-empty text starts a search; clearing the box leaves the last results on
                // screen.
                if(newText != null && !newText.isEmpty()){
                    runSearch(CatalogListFragment.this, newText);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing puts the category list back and hides the search-only progress bar
                // and empty view; returning true lets the collapse go ahead.
                searchExpanded = false;
                listView.setAdapter(categoryAdapter);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding attaches the search adapter; onItemClick reads the same expanded state
                // to decide which list a position belongs to.
                searchExpanded = true;
                listView.setAdapter(searchAdapter);
                return true;
            }
        });

        // When the menu is rebuilt while search was open with a real query, it is re-expanded and
        // the query restored without submitting; setting the text runs onQueryTextChange, which
        // repeats the search.
        if(searchExpanded){
            if(lastQuery != null && !lastQuery.equals("")){
                MenuItemCompat.expandActionView(searchMenuItem);
                searchView.setQuery(lastQuery,false);

            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks arriving before the options menu exists are ignored, since searchMenuItem is
        // still null.
        if(searchMenuItem != null) {
            if(MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MapSearchAdapter.Item selectedItem = searchResults.get(position);
                // Header rows fail this check and do nothing; only ListItem rows carry actions,
                // which ActionBroker parses and the holder activity performs.
                if (selectedItem instanceof MapSearchAdapter.ListItem) {
                    ActionBroker.ActionInstance action =
                            actionBroker.parseUrlAction(((MapSearchAdapter.ListItem) selectedItem).getData().getActions(), false);
                    ((FragmentHolder) getActivity()).performAction(action);
                }
            }else{
                Bundle b = new Bundle();
                // The map code goes under the lowercase key "mapcode", with the category's code
                // and desc, to navigate 21.
                b.putString("mapcode",mapCode);
                HashMap category = (HashMap) categories.get(position);
                b.putString("code",(String) category.get("code"));
                b.putString("desc",(String) category.get("desc"));
                ((FragmentHolder)getActivity()).navigate(21, b);
            }
        }
    }

    /**
     * Static helper that takes the fragment explicitly. An empty query clears the results and
     * shows the empty view only while search is expanded; any other query is recorded in lastQuery
     * and runs on a fresh SearchTask.
     */
    static void runSearch(CatalogListFragment f, String query){
        if(f.searchTask != null){
            // cancel only sets the interrupt flag; the old task may still finish, but its
            // onPostExecute then skips publishing.
            f.searchTask.cancel();
        }

        if(query.equals("")){
            f.searchResults.clear();
            f.searchAdapter.setData(f.searchResults);
            f.searchAdapter.notifyDataSetChanged();

            if(MenuItemCompat.isActionViewExpanded(f.searchMenuItem)) {
                f.emptyView.setVisibility(View.VISIBLE);
            }else{
                f.emptyView.setVisibility(View.GONE);
            }
        }else{
            f.lastQuery = query;
            // Created with f.new so the inner task belongs to that fragment instance.
            f.searchTask = f.new SearchTask();
            f.searchTask.execute(new String[]{query});
        }

    }

    /**
     * Runs one location search off the UI thread. execute calls onPreExecute on the calling thread
     * before returning, so interruptHandler is set by the time a later runSearch calls cancel.
     */
    private class SearchTask extends AsyncTask{

        private cmSearchManager.InterruptHandler interruptHandler;

        public void cancel(){
            interruptHandler.interrupted = true;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // interruptHandler is passed into the search so it can see the interrupt flag.
            ArrayList<cmSearchResultData> lvResults = cmSearchManager.doSearchOnLocation(((String[])objects)[0],getActivity(),mapCode,interruptHandler,true);
            ArrayList<MapSearchAdapter.Item> searchItems = new ArrayList<>();
            // Starting from "" puts a header before the first result. Example: section titles A,
            // A, B give Header A, item, item, Header B, item.
            String currSectionTitle = "";
            for(cmSearchResultData item: lvResults){
                if(!item.getSectionTitle().equals(currSectionTitle)){
                    searchItems.add(new MapSearchAdapter.HeaderItem(item.getSectionTitle()));
                    currSectionTitle = item.getSectionTitle();
                }
                searchItems.add(new MapSearchAdapter.ListItem(item));
            }
            return searchItems;
        }

        @Override
        protected void onPostExecute(Object o) {

            ArrayList<MapSearchAdapter.Item> searchItems = (ArrayList<MapSearchAdapter.Item>) o;
            super.onPostExecute(searchItems);
            // An interrupted task drops its results here, so a slow older search cannot overwrite
            // a newer one.
            if(!interruptHandler.interrupted) {
                searchResults = searchItems;
                searchAdapter.setData(searchResults);
                searchAdapter.notifyDataSetChanged();
                if (searchResults.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // Restores the search scroll position saved in onPause once there are rows to
                    // scroll.
                    if(firstVisiblePosition > 0){
                        listView.setSelection(firstVisiblePosition);
                    }
                }
            }

            // Only the latest task hides the progress bar, so a superseded one that ends late does
            // not hide it while the replacing search still runs.
            if (searchTask == this) {
                progressBar.setVisibility(View.GONE);
            }
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new handler per task, so interrupting one task leaves the next unaffected.
            interruptHandler = new cmSearchManager.InterruptHandler();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(searchMenuItem != null) {
            // Only the search list's scroll position is remembered; the category list's is not.
            if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                firstVisiblePosition = listView.getFirstVisiblePosition();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
        // Refreshes the default-map icon on each resume, because startupData may have changed
        // meanwhile.
        onUpdateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String toString() {
        return "Categories";
    }

    private class CategoryAdapter extends ArrayAdapter<Object> {
        private LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CategoryAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView through its ViewHolder tag, so findViewById runs only for new
            // rows; the text comes from the category's "desc" value.
            View v = null;
            ViewHolder viewHolder;
            //check to see if the view being recycled
            if(convertView == null) {
                viewHolder = new ViewHolder();
                v = inflater.inflate(R.layout.listitem_mapitem, null);
                viewHolder.detail = (TextView) v.findViewById(R.id.detail);
                v.setTag(viewHolder);
            }else {
                //recycled
                viewHolder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            // Reads the fragment's categories list, the same list handed to the constructor, by
            // position.
            HashMap category = (HashMap) categories.get(position);
            viewHolder.detail.setText((String)category.get("desc"));
            return v;
        }

        private class ViewHolder{
            public TextView detail;
        }
    }

    public void onUpdateView(){
        /* Shows a tick when this map is the default one, otherwise a
           transparent drawable with the same bounds. */
        if (app != null){
            if(app.startupData.get("defaultMapCode") != null && app.startupData.get("defaultMapCode").equals(mapCode)) {
                Drawable img = getResources().getDrawable( R.drawable.ic_black_tick );
                img.setBounds( 0, 0, 100, 100 );
                defaultButton.setCompoundDrawables( img, null, null, null );
                defaultButton.setContentDescription("default_map_checked");
            }else{
                Drawable img = getResources().getDrawable( R.drawable.transparent );
                img.setBounds( 0, 0, 100, 100 );
                defaultButton.setCompoundDrawables( img, null, null, null );
                defaultButton.setContentDescription("default_map_unchecked");
            }
        }
    }
}
