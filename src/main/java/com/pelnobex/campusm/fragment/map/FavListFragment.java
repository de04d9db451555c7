/*
 * Lists the user's favourite positions that still have a map position, and opens them on a map.
 * onResume rebuilds favourites from app.positionsFavourites each time the fragment is shown,
 * filters them through getPositionOnlyShowOnMap, and attaches a new adapter and click listener.
 * Tapping a row posts a navigation to 22 for that position. The show-on-map button collects the
 * distinct map codes of the favourites: with one map it navigates straight there with all of that
 * map's position codes, otherwise it first asks the user to pick a map, keeping the choice in
 * selectedIndex and the offered maps in dialogMaps for the Done listener.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FavListFragment extends Fragment implements View.OnClickListener {

    private ListView listView = null;
    /**
     * Filtered favourites from the last onResume; the adapter, row clicks and onClick all index
     * into this list.
     */
    private ArrayList<Object> favourites;
    private cmApp app;
    /**
     * Current pick in the chooser dialog; -1 means nothing is picked, and then Done does nothing.
     */
    private int selectedIndex;
    /**
     * Maps offered in the chooser, in the same order as the dialog items, so selectedIndex indexes
     * into it.
     */
    private ArrayList<Object> dialogMaps = new ArrayList<>();
    Handler handler;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_fav_list, null);

        Button showOnMap = (Button) view.findViewById(R.id.showOnMap);
        showOnMap.setOnClickListener(this);
        // The label is the layout's own button text passed through DataHelper.getDatabaseString.
        showOnMap.setText(DataHelper.getDatabaseString(showOnMap.getText().toString()));
        listView = (ListView) view.findViewById(R.id.lvList);
        app = (cmApp) getActivity().getApplication();
        handler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        favourites = new ArrayList<Object>();
        // A favourite is kept only if its position lookup returns at least one record; a null or
        // empty result drops it.
        for (HashMap fav : (ArrayList<HashMap>) (ArrayList) app.positionsFavourites) {
            ArrayList<Object> posRecords = app.dh.getPositionOnlyShowOnMap((String) fav.get("mapCode"), (String) fav.get("locCode"),app.profileId, (String) fav.get("posCode"));
            if(posRecords != null && posRecords.size() > 0){
                favourites.add(fav);
            }
        }
        listView.setAdapter(new FavAdapter(getActivity(), -1, favourites));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The navigation is posted to the handler, so it runs after this click callback
                // has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        HashMap fav = (HashMap) favourites.get(position);
                        b.putString("posCode", (String) fav.get("posCode"));
                        b.putString("mapCode", (String) fav.get("mapCode"));
                        // Any exception from navigate is printed and swallowed, leaving the user
                        // on this list.
                        try {
                            ((FragmentHolder) getActivity()).navigate(22, b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Distinct map codes of the favourites; for example favourites on maps X, X and Y give {X,
        // Y}, which leads to the chooser.
        HashSet<String> maps = new HashSet<String>();
        for (HashMap map : (ArrayList<HashMap>) (ArrayList) favourites) {
            maps.add((String)map.get("mapCode"));
        }

        // Exactly one map skips the dialog. With no favourites the set is empty and the chooser
        // opens with no items.
        if (maps.size() == 1) {
            Bundle b = new Bundle();
            String mapCode = maps.toArray(new String[maps.size()])[0];
            b.putString("mapCode", mapCode);

            // Collects the posCode of each favourite on this map.
            ArrayList<String> positionList = new ArrayList<>();
            for(int i=0;i<favourites.size();i++){
                HashMap fav = (HashMap) favourites.get(i);
                if(fav.get("mapCode").equals(mapCode)){
                    positionList.add((String)fav.get("posCode"));
                }
            }
            b.putStringArrayList("positionList",positionList);

            ArrayList<Object> mapRows = app.dh.getMaps(app.profileId,mapCode);
            Boolean campusMapHiding = false;
            String hidecampusmap ="";
            if (mapRows.size() > 0) {
                hidecampusmap = (String) ((HashMap) mapRows.get(0)).get("hidecampusmap");
            }

            // Same rule as elsewhere: "1" in hidecampusmap leads to 37, otherwise 23, including
            // when getMaps returns no row.
            campusMapHiding = hidecampusmap.contains("1");
            if (campusMapHiding) {
                ((FragmentHolder) getActivity()).navigate(37, b);
            } else if (!campusMapHiding) {
                ((FragmentHolder) getActivity()).navigate(23, b);
            }
        } else {
            dialogMaps = new ArrayList<>();
            // Keeps the profile's maps that hold at least one favourite, in getMaps order rather
            // than the set's order.
            for (HashMap map : (ArrayList<HashMap>) (ArrayList) app.dh.getMaps(app.profileId)) {
                if (maps.contains(map.get("code"))) {
                    dialogMaps.add(map);
                }
            }
            String[] mapDescs = new String[dialogMaps.size()];
            
            for (int i=0; i<dialogMaps.size(); i++) {
                mapDescs[i] = (String)((HashMap)dialogMaps.get(i)).get("desc");
            }

            // Reset so a pick from an earlier dialog does not carry over; -1 also leaves no item
            // preselected.
            selectedIndex = -1;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_select_map_below)));

            dialogBuilder.setSingleChoiceItems(mapDescs, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });
            dialogBuilder.setInverseBackgroundForced(true);
            dialogBuilder.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_DONE)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing Done without a pick just closes the dialog.
                    if (selectedIndex != -1) {
                        Bundle b = new Bundle();
                        // The chosen map then follows the same path as the single-map case: its
                        // favourites' position codes, then 37 or 23 by hidecampusmap.
                        String mapCode = (String)((HashMap) dialogMaps.get(selectedIndex)).get("code");
                        b.putString("mapCode", mapCode);
                        ArrayList<String> positionList = new ArrayList<>();
                        for(int i=0;i<favourites.size();i++){
                            HashMap fav = (HashMap) favourites.get(i);
                            if(fav.get("mapCode").equals(mapCode)){
                                positionList.add((String)fav.get("posCode"));
                            }
                        }
                        b.putStringArrayList("positionList",positionList);

                        ArrayList<Object> maps = app.dh.getMaps(app.profileId,mapCode);
                        Boolean campusMapHiding = false;
                        String hidecampusmap ="";
                        if (maps.size() > 0) {
                            hidecampusmap = (String) ((HashMap) maps.get(0)).get("hidecampusmap");
                        }

                        campusMapHiding = hidecampusmap.contains("1");
                        if (campusMapHiding) {
                            ((FragmentHolder) getActivity()).navigate(37, b);
                        } else if (!campusMapHiding) {
                            ((FragmentHolder) getActivity()).navigate(23, b);
                        }
                    }
                }
            });

            dialogBuilder.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            dialogBuilder.show();
        }
    }

    @Override
    public String toString() {
        String favText = DataHelper.getDatabaseString(getString(R.string.lp_favourites));
        return favText;
    }

    private class FavAdapter extends ArrayAdapter<Object> {
        private LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public FavAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on each call instead of reusing convertView, and reads the label
            // from the favourite's "desc".
            View v = inflater.inflate(R.layout.listitem_mapitem, null);

            TextView detail = (TextView) v.findViewById(R.id.detail);
            HashMap fav = (HashMap) favourites.get(position);
            detail.setText((String) fav.get("desc"));
            return v;
        }
    }
}
