/*
 * Lists schools from a council flow service and passes the tapped one to the listener.
 * searchSchools reads the search text and the stored latitude and longitude from the SchoolDialog
 * preferences, calls the service on a worker thread and posts the results back through the
 * handler. While the view exists, and the network provider and permission check allow it,
 * LocationCallback keeps each new location and searches again. onDestroyView stops those updates.
 */
package com.pelnobex.councilm.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.LocationHelper;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The schools of a school flow service (its URL, HTTP user and password in the arguments),
 * searched by name near the device's last location; the one tapped is handed on.
 */
public class SchoolDialog extends DialogFragment {
	/**
	 * The "SchoolDialog" preferences file, whose _LAT and _LON entries hold the last location that
	 * searchSchools sends.
	 */
	SharedPreferences preferences;
	private OnSchoolSelectedListener schoolListener;
	private ArrayAdapter<School> adapter;
	private EditText searchField;
	private LocationManager locationManager;
	/**
	 * Stays null when no updates were requested, which onDestroyView checks before removing them.
	 */
	private LocationCallback locationCallback;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that made the dialog, and
	 * results reach the adapter through it.
	 */
	private final Handler handler = new Handler();

	public abstract static class OnSchoolSelectedListener {
		public abstract void onSchoolSelected(School school);
	}

	/** Keeps each new location of the device as the last location, and searches again near it. */
	static class LocationCallback implements LocationListener {
		final SchoolDialog schoolDialog;

		LocationCallback(SchoolDialog schoolDialog) {
			this.schoolDialog = schoolDialog;
		}

		public void onLocationChanged(Location location) {
			// The location is kept before the search, so searchSchools reads it as the last
			// location.
			new LocationSaveRunnable(this, new LocationHelper.LatLong(location.getLatitude(), location.getLongitude())).run();
			schoolDialog.searchSchools();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		preferences = getActivity().getSharedPreferences("SchoolDialog", Context.MODE_PRIVATE);

		View rootView = inflater.inflate(R.layout.dialog_school, null);
		searchField = (EditText) rootView.findViewById(R.id.etSearch);
		ListView list = (ListView) rootView.findViewById(R.id.lvSchools);
		adapter = new ArrayAdapter<School>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<School>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (schoolListener != null) {
					schoolListener.onSchoolSelected(adapter.getItem(position));
				}
				dismiss();
			}
		});
		Button searchButton = (Button) rootView.findViewById(R.id.btnSearch);
		searchButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_search)));
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchSchools();
			}
		});

		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Updates come only from the network provider, and only when
		// PermissionsHelper.checkPermissionsNoPrompt passes for fine location. Otherwise searches
		// use the location stored earlier, or none.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				&& PermissionsHelper.checkPermissionsNoPrompt(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
			locationCallback = new LocationCallback(this);
			// Asks for at most about one update a minute (60000 ms), and only after a move of 100
			// m or more.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100.0F, locationCallback);
		}
		// The first search runs at once, with the stored location if there is one.
		searchSchools();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (locationCallback != null) {
			// Stops updates along with the view, since the callback holds this dialog and calls
			// searchSchools.
			locationManager.removeUpdates(locationCallback);
		}
	}

	/** Asks the flow service for the schools matching the search text, nearest the last location first. */
	void searchSchools() {
		final cmApp app = (cmApp) getActivity().getApplication();
		final Bundle args = getArguments();
		final String search = searchField.getText().toString();
		// A missing entry is sent as an empty string, not 0, and a stored 51.5f goes as "51.5".
		final String lat = preferences.contains("_LAT") ? String.valueOf(preferences.getFloat("_LAT", 0)) : "";
		final String lon = preferences.contains("_LON") ? String.valueOf(preferences.getFloat("_LON", 0)) : "";
		new Thread(new Runnable() {
			public void run() {
				// The service's URL, HTTP user and password come from the arguments, which must be
				// set before the dialog is shown.
				HashMap<String, Object> response = app.callCouncilService(args.getString("_serviceUrl"), args.getString("_serviceUser"),
						args.getString("_servicePass"), "searchSchools", "search", search, "lat", lat, "lon", lon);
				final ArrayList<School> schools = new ArrayList<School>();
				if (response != null) {
					for (HashMap<String, Object> row : DataHelper.rows(response.get("schools"))) {
						schools.add(new School((String) row.get("id"), (String) row.get("name")));
					}
				}
				handler.post(new Runnable() {
					public void run() {
						// Each search replaces the previous results.
						adapter.clear();
						adapter.addAll(schools);
					}
				});
			}
		}, "flowSchools").start();
	}

	public void setOnSchoolSelectedListener(OnSchoolSelectedListener schoolListener) {
		this.schoolListener = schoolListener;
	}
}
