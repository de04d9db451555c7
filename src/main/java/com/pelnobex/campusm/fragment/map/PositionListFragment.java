/*
 * Lists the positions of one map category, read from the app's data helper, showing each row's
 * desc. A tap navigates to code 22 with the row's posCode and the map code. The incoming argument
 * key is "mapcode" but the outgoing one is "mapCode". A page hit is recorded each time the view is
 * built.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** The positions of one category of a map (navigate 21: mapcode, code, desc); a tap opens the position (22). */
public class PositionListFragment extends Fragment {
	/**
	 * Each element is a HashMap with at least desc and posCode, and both the adapter and the click
	 * listener read it by position.
	 */
	private ArrayList<Object> positions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final cmApp app = (cmApp) getActivity().getApplication();
		final String mapCode = getArguments().getString("mapcode");
		positions = app.dh.getPositionOnlyShowOnMap(mapCode, getArguments().getString("code"), app.profileId, null);
		// The list is built in code with no layout file and is returned as the whole view.
		ListView listView = new ListView(getActivity());
		// The ArrayAdapter would fill the detail text with each HashMap's toString, so getView
		// overwrites it with the desc value.
		listView.setAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.listitem_mapitem, R.id.detail, positions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(R.id.detail)).setText((String) ((HashMap) positions.get(position)).get("desc"));
				return v;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle b = new Bundle();
				b.putString("posCode", (String) ((HashMap) positions.get(position)).get("posCode"));
				b.putString("mapCode", mapCode);
				((FragmentHolder) getActivity()).navigate(22, b);
			}
		});
		// Recorded under the category's desc each time the view is created, including on return
		// from a later screen.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, getArguments().getString("desc"));
		return listView;
	}

	@Override
	public void onResume() {
		// The title is set here rather than in onCreateView, so it is restored each time this
		// screen comes back to the front.
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(getArguments().getString("desc"));
	}
}
