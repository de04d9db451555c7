/*
 * Shows two radio buttons, ticked from the stored unit when the view is created. Each change of
 * choice writes the defaults' distanceSetting and saves the app state straight away.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Settings' distance unit (code 33): miles or kilometres, kept as the defaults' distanceSetting,
 * which the map screens read (unset, the defaults' distanceUnit holds).
 */
public class DistanceUnitSettings extends Fragment implements RadioGroup.OnCheckedChangeListener {
	private cmApp app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_distance_unit, container, false);
		app = (cmApp) getActivity().getApplication();
		((RadioButton) rootView.findViewById(R.id.rbMiles)).setText(DataHelper.getDatabaseString(getString(R.string.lp_Miles)));
		((RadioButton) rootView.findViewById(R.id.rbKilometers)).setText(DataHelper.getDatabaseString(getString(R.string.lp_kilometers)));
		// The fallback value is the key name itself, so an unset distanceSetting comes back as
		// "distanceUnit" and the next test catches it.
		String unit = app.defaults.getProperty("distanceSetting", "distanceUnit");
		if (unit.contains("distanceUnit")) {
			// Example: with no distanceSetting and no distanceUnit, unit becomes "Miles".
			unit = app.defaults.getProperty("distanceUnit", "Miles");
		}
		RadioGroup group = rootView.findViewById(R.id.rgDistanceUnit);
		// Any value other than "miles", with case ignored, ticks kilometres. "Kilometers", "km"
		// and "" all land there.
		group.check(unit.equalsIgnoreCase("miles") ? R.id.rbMiles : R.id.rbKilometers);
		// The listener is set only after the initial check. Set before it, opening the screen
		// would write and save the setting.
		group.setOnCheckedChangeListener(this);
		return rootView;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only these two spellings are ever written, so a later read matches "miles" or falls to
		// kilometres.
		app.defaults.setProperty("distanceSetting", checkedId == R.id.rbMiles ? "Miles" : "Kilometers");
		app.saveState();
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_distance_unit)));
	}
}
