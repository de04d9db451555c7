/*
 * Shows places from the app's map data that lie around a given point, nearest first, with a search
 * box to filter them. Arguments read in onCreateView give the centre coordinates and a place name
 * to leave out. onResume starts an unfiltered search when the list is empty, and the search view's
 * listeners start filtered ones. Every search goes through runSearch, which flags the running
 * SearchTask as interrupted and starts a new one; that task walks maps, categories and locations
 * on a background thread and hands each result to the main thread as a LocationAdder. The shared
 * results list backs ResultAdapter, and tapping a row turns the place's stored link into an action
 * for the hosting FragmentHolder.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AroundHereFragment extends Fragment {

    public static final String ARG_LOCATION_NAME = "locationName";

    /**
     * When true, onResume sets the action bar title on every resume; an absent key means false.
     */
    public static final String ARG_IS_NEED_SET_TITILE = "_setTitle";

    public static final String ARG_LATITUDE = "latitude";

    public static final String ARG_LONGITUDE = "longitude";

    /**
     * Read with a default of true; when true the fragment is retained, so results survive the
     * host's recreation and onResume finds them non-empty and skips the search.
     */
    public static final String ARG_INSTANCE = "instance";

    /**
     * When true, onCreateView records one page hit; an absent key means false.
     */
    public static final String ARG_REPORT_INSIGHT = "_reportinsight";

    private View view;

    private cmApp app;

    private DataHelper dataHelper;

    /**
     * Shared by the adapter, the row click handler and each search; it is cleared in onPreExecute
     * and filled and sorted by runnables on the main thread.
     */
    ArrayList<PointOfInterest> results = new ArrayList<PointOfInterest>();

    private ActionBroker actionBroker;

    private ListView listView;

    private ResultAdapter adapter;

    private SearchTask searchTask;

    private ProgressBar progressBar;

    private LayoutInflater inflater;

    /**
     * Created in onCreateView on the main thread, so the runnables posted to it run there, in the
     * order they were posted.
     */
    private Handler handler;

    /**
     * Centre point in degrees; both stay 0 when no arguments are given.
     */
    private float latitude;
    private float longitude;
    /**
     * Last non-empty search text, kept so onResume can put it back into an expanded search view;
     * collapsing the view does not clear it.
     */
    private String query = null;
    private boolean searchExpanded = false;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * Places whose description equals this name are left out of the results; null leaves none out.
     */
    private String locationName = null;

    private boolean retainInstance = true;

    private boolean setTitle = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_around_here, null);
        this.inflater = inflater;
        handler = new Handler();
        app = (cmApp) getActivity().getApplication();
        dataHelper = app.dh;
        actionBroker = new ActionBroker(getActivity());
        if (getArguments() != null) {
            locationName = getArguments().getString(ARG_LOCATION_NAME);
            latitude = getArguments().getFloat(ARG_LATITUDE);
            longitude = getArguments().getFloat(ARG_LONGITUDE);
            retainInstance = getArguments().getBoolean(ARG_INSTANCE, true);
            boolean reportInsight = getArguments().getBoolean(ARG_REPORT_INSIGHT, false);
            if (reportInsight) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(getString(R.string.lp_around_here)));
            }
            setTitle = getArguments().getBoolean(ARG_IS_NEED_SET_TITILE);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        listView = (ListView) view.findViewById(R.id.lvList);
        adapter = new ResultAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes results in its current order, which getView keeps sorted, so it
                // matches the tapped row. The host activity must be a FragmentHolder or the cast
                // throws.
                PointOfInterest poi = results.get(position);
                ActionBroker.ActionInstance actionInstance = actionBroker.parseUrlAction(poi.getUrl(), false);
                FragmentHolder holder = (FragmentHolder) getActivity();
                holder.performAction(actionInstance);
            }
        });
        if (retainInstance) {
            setRetainInstance(true);
        }
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (setTitle) {
            FragmentHolder fragmentHolder = (FragmentHolder) getActivity();
            fragmentHolder.getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_around_here)));
        }
        // A retained fragment comes back with its results and skips this; an expanded search view
        // also skips it, since the restore below searches instead.
        if (results.size() == 0 && !searchExpanded) {
            runSearch(null);
        }
        // After 40 ms, if the search view was open with a stored query, it is expanded again and
        // the query is submitted, which reaches runSearch through onQueryTextSubmit.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchExpanded) {
                    if (query != null) {
                        MenuItemCompat.expandActionView(searchMenuItem);
                        searchView.setQuery(query, true);
                    }
                }
            }
        }, 40);


        this.setHasOptionsMenu(true);
    }

    private class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView distanceView;
    }

    // Haversine distance between the current position and the given point, in metres
    public float getDistanceFromHere(float posLatitude, float posLongitude) {
        float dLat = (float) Math.toRadians(latitude - posLatitude);
        float dLng = (float) Math.toRadians(longitude - posLongitude);

        float sLat = (float) Math.toRadians(latitude);
        float ePLat = (float) Math.toRadians(posLatitude);

        // a is the haversine of the central angle and c is that angle in radians; the math runs in
        // double and each step is narrowed to float.
        float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLng / 2) * Math.sin(dLng / 2) *
                        Math.cos(sLat) * Math.cos(ePLat));
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));

        float R = 6371; // km
        float d = R * c;

        // R is in kilometres, so d is too; the two factors convert kilometres to miles and miles
        // to metres, e.g. d = 1 km gives 1 × 0.621371192 × 1609.344 ≈ 1000 m.
        return d * .621371192f * 1609.344f;

    }

    /**
     * Cancelling only sets the old task's flag; its loops stop at their next check, and its
     * onPostExecute then hides the progress bar without refreshing the list.
     */
    private void runSearch(String newText) {
        if (searchTask != null) {
            searchTask.cancel();
        }

        // null keeps the stored query and searches with null. An empty string clears the stored
        // query and starts nothing, leaving the current results on screen. Any other text is
        // stored and searched.
        if (newText != null) {
            if (newText.equals("")) {
                query = null;
                return;
            } else {
                query = newText;
            }
        }

        searchTask = new SearchTask();
        // execute runs onPreExecute on this thread before returning, so the new task's
        // interruptHandler exists before any later cancel reaches it.
        searchTask.execute(new String[]{newText});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.generic_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both a submit and each text change start a search; an empty box is ignored, so
                // clearing the text keeps the last results until the view is collapsed.
                if (!s.equals("")) {
                    runSearch(s);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (!s.equals("")) {
                    runSearch(s);
                }
                return true;
            }
        });

        // Collapsing the view reloads the unfiltered list; searchExpanded lets onResume tell the
        // two states apart.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchExpanded = false;
                runSearch(null);
                return true;
            }
        });


    }

    /**
     * Raw AsyncTask whose single parameter is a String array holding the search text, which may be
     * null. Cancelling works through interruptHandler, a flag created fresh for each task, rather
     * than through AsyncTask cancellation.
     */
    class SearchTask extends AsyncTask {
        private cmSearchManager.InterruptHandler interruptHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            interruptHandler = new cmSearchManager.InterruptHandler();
            // Only the list is cleared here; the adapter learns of it on the first added result or
            // in onPostExecute.
            results.clear();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String search = ((String[]) params)[0];
            ArrayList maps = dataHelper.getMaps(app.profileId);
            for (Object mapO : maps) {
                // The flag is checked at each level, so a cancelled task stops within one item.
                if (interruptHandler.interrupted) {
                    return null;
                }

                HashMap map = (HashMap) mapO;
                ArrayList cats = app.dh.getCats((String) map.get("code"), app.profileId);
                for (Object catO : cats) {
                    if (interruptHandler.interrupted) {
                        return null;
                    }

                    HashMap cat = (HashMap) catO;
                    // The search text is passed to the data layer for each category, and any
                    // filtering happens there.
                    ArrayList locs = dataHelper.getLocs((String) map.get("code"), (String) cat.get("code"), app.profileId, search, true);
                    for (Object locO : locs) {
                        if (interruptHandler.interrupted) {
                            return null;
                        }

                        HashMap loc = (HashMap) locO;
                        PointOfInterest l = new PointOfInterest();
                        l.setName((String) loc.get("desc"));
                        // A missing category description becomes an empty string, and getView
                        // shows that by hiding the subtitle.
                        if (cat.get("desc") != null) {
                            l.setCategory((String) cat.get("desc"));
                        } else {
                            l.setCategory("");
                        }
                        // Float.parseFloat throws on a missing or non-numeric coordinate, and
                        // nothing here catches it.
                        float locLatitude = Float.parseFloat((String) loc.get("latitude"));
                        float locLongitude = Float.parseFloat((String) loc.get("longitude"));
                        float distance = getDistanceFromHere(locLatitude, locLongitude);
                        l.setDistance(distance);
                        // The link carries the place's posCode; the row click handler parses it
                        // with ActionBroker.
                        l.setUrl(TextAndDataHelpers.newBuilderOf("campusm://uniloc?posCode=").append((String) loc.get("posCode")).toString());

                        if (interruptHandler.interrupted) {
                            return null;
                        }
                        // Leaves out the place the screen is centred on, matched by its
                        // description.
                        if (!((String) loc.get("desc")).equals(locationName)) {
                            if (interruptHandler.interrupted) {
                                return null;
                            }
                            // Adding through the handler keeps every change to results and every
                            // adapter notification on the main thread; an adder of a cancelled task
                            // adds nothing.
                            handler.post(new LocationAdder(l, interruptHandler));
                        }


                    }

                }
            }

            if (interruptHandler.interrupted) {
                return null;
            }

            // The list is sorted by ascending distance on the main thread, after the entries
            // posted above have been added.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (results.size() > 0) {
                        try {
                            Comparator mComparator = new DistanceComparator();
                            Collections.sort(results, mComparator);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

            return null;
        }

        public void cancel() {
            interruptHandler.interrupted = true;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // A cancelled task leaves the list alone, but it still hides the progress bar.
            if (!interruptHandler.interrupted) {
                adapter.notifyDataSetInvalidated();
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int i) {
            return results.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they change whenever the list is re-sorted.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();

                view = inflater.inflate(R.layout.listitem_around_here, null);
                holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
                holder.subtitleView = (TextView) view.findViewById(R.id.tvSubTitle);
                holder.distanceView = (TextView) view.findViewById(R.id.tvDistance);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Sorts the shared list by ascending distance for every row drawn, so rows added one
            // by one already appear in distance order before the final sort runs.
            if (results.size() > 0) {
                try {
                    Collections.sort(results, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            PointOfInterest location = ((PointOfInterest) lhs);
                            PointOfInterest anotherLocation = ((PointOfInterest) rhs);
                            return Float.valueOf(location.getDistance())
                                    .compareTo(anotherLocation.getDistance());
                        }
                    });
                } catch (Exception e) {
                    TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""), "AroundHereAdapter : sorting Locations : ");
                }

            }

            PointOfInterest location = results.get(i);

            holder.titleView.setText(location.getName());
            if (location.getCategory() != null && !location.getCategory().equals("")) {
                holder.subtitleView.setText(location.getCategory());
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
            // Distance is in metres, rounded up to a whole metre.
            double distance = Math.ceil(location.getDistance());


            String distanceFormat;
            // If distanceSetting is unset or holds a value containing distanceUnit, the
            // distanceUnit property decides, defaulting to Miles; any unit other than miles,
            // ignoring case, is shown metric.
            String distanceUnit = app.defaults.getProperty("distanceSetting", "distanceUnit");
            if (distanceUnit.contains("distanceUnit")) {
                distanceUnit = app.defaults.getProperty("distanceUnit", "Miles");
            }
            // Under 1609 m the distance shows as whole feet, e.g. 500 m gives 1640 feet; otherwise
            // as tenths of a mile, e.g. 3200 m gives 3.2 × 0.621371192 ≈ 1.99, shown as 2.0.
            if (distanceUnit.equalsIgnoreCase("miles")) {
                if (distance < 1609) {
                    DecimalFormat df = new DecimalFormat("0");
                    distanceFormat = df.format((distance * 3.28084f)) + DataHelper.getDatabaseString(getString(R.string.lp_feet));
                } else {
                    DecimalFormat df = new DecimalFormat("0.0");
                    distanceFormat = df.format((distance / 1000) * 0.621371192f) + DataHelper.getDatabaseString(getString(R.string.lp_miles));
                }
            } else {

                // Under 1000 m the distance shows as whole metres; otherwise as tenths of a
                // kilometre, e.g. 2500 m shows as 2.5.
                if (distance < 1000) {
                    DecimalFormat df = new DecimalFormat("0");
                    distanceFormat = df.format(distance) + DataHelper.getDatabaseString(getString(R.string.lp_m));
                } else {
                    DecimalFormat df = new DecimalFormat("0.0");
                    distanceFormat = df.format(distance / 1000) + DataHelper.getDatabaseString(getString(R.string.lp_km));
                }
            }

            // From Android 6.0 on, the distance is blanked when fine location permission is not
            // granted, and no prompt is shown; the row and its place in the order stay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    holder.distanceView.setText(distanceFormat);
                } else {
                    holder.distanceView.setText("");
                }
            } else {
                holder.distanceView.setText(distanceFormat);
            }

            // Each view's description carries the row position, e.g. row 3 is position_cell_3.
            view.setContentDescription("position_cell_" + i);
            holder.titleView.setContentDescription("position_name_" + i);
            holder.subtitleView.setContentDescription("position_category_" + i);
            holder.distanceView.setContentDescription("position_distance_" + i);
            return view;
        }
    }

    /**
     * One row's data; distance is in metres from the centre point, as computed by
     * getDistanceFromHere.
     */
    class PointOfInterest {
        private String name;
        private String url;
        private String category;
        private float distance;

        public String getUrl() {
            return url;
        }

        public String getCategory() {
            return category;
        }

        public float getDistance() {
            return distance;
        }

        public String getName() {
            return name;
        }

        public void setUrl(String string) {
            url = string;
        }

        public void setCategory(String string) {
            category = string;
        }

        public void setDistance(float i) {
            distance = i;
        }

        public void setName(String string) {
            name = string;
        }

    }

    /**
     * Orders by ascending distance, the same order getView applies.
     */
    private class DistanceComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            PointOfInterest poi1 = (PointOfInterest) o1;
            PointOfInterest poi2 = (PointOfInterest) o2;
            try {
                Float poi1distance = poi1.getDistance();
                Float poi2distance = poi2.getDistance();
                return poi1distance.compareTo(poi2distance);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Runs on the main thread through the handler. It appends one result and refreshes the list
     * right away, so rows appear while the search is still running; once its search is cancelled it
     * appends nothing.
     */
    private class LocationAdder implements Runnable {
        private PointOfInterest loc;
        /**
         * The flag of the task that posted this adder, so a later search does not revive adders
         * from an earlier one.
         */
        private cmSearchManager.InterruptHandler interruptHandler;

        public LocationAdder(PointOfInterest location, cmSearchManager.InterruptHandler interruptHandler) {
            this.loc = location;
            this.interruptHandler = interruptHandler;
        }

        public void run() {
            if (interruptHandler.interrupted) {
                return;
            }
            results.add(loc);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Returns a fixed label that does not depend on the fragment's state.
     */
    @Override
    public String toString() {
        return "Around Here";
    }
}
