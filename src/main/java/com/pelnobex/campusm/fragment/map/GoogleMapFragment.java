/*
 * Shows one campus map on a Google map with a pin for each position code passed in, then frames
 * the camera on those pins. onCreateView reads the map code and position list from the arguments,
 * onActivityCreated adds a child SupportMapFragment, and onResume asks it for the map while none
 * is held. onMapReady then centres on the last known location or a fixed fallback point, calls
 * populateMap to add pins and work out bounds, and after a 100 ms delay moves to one pin or to the
 * bounds. The options-menu locate item toggles the my-location layer behind a location permission
 * check, and onDestroyView drops the map so the next resume asks for it again.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleMapFragment extends Fragment implements OnMapReadyCallback {
	View rootView;
	
	SupportMapFragment mapFragment;
	String mapCode;
    String locCode;
    String posCode;

    /**
     * Position codes from the "positionList" argument; each becomes a pin when its location has
     * numeric coordinates. When this is null or empty, no pins are drawn and the delayed camera
     * move in onMapReady is skipped.
     */
    ArrayList<String> positionList;

    /**
     * The map row whose "code" matches mapCode, set by populateMap; it stays null when none
     * matches, and onMapReady then stops before reading its corner coordinates.
     */
    private HashMap<String, Object> mapData;

    /**
     * Camera target for several pins: populateMap sets it to the box around all kept pins, and
     * onMapReady falls back to the map's own corners only while it is still null. As a field it
     * keeps its value across later onMapReady calls on this instance.
     */
    LatLngBounds bounds;
	/**
	 * Corners of the selected map, parsed in onMapReady from its "tlLat", "tlLong", "brLat" and
	 * "brLong" values.
	 */
	float topLeftLat;
	float topLeftLong;
	float bottomRightLat;
	float bottomRightLong;
	cmApp app;
	GoogleMap googleMap;

	String title;

	Location lastLocation;
	int spareIntA;
	int spareIntB;
    private boolean locateEnabled = false;

    /**
     * Zoom for a single pin; onMapReady sets it to 16 just before zooming on singleLatLng.
     */
    int defaultZoom = 10;
    /**
     * Set by populateMap when exactly one pin is kept; a non-null value makes onMapReady zoom on
     * that point rather than fit bounds, since bounds around one point have no size.
     */
    LatLng singleLatLng = null;


	/**
	 * Finds the map row for mapCode among the profile's maps, keeps each listed position whose
	 * location has numeric latitude and longitude, and adds one titled pin per kept location. It
	 * also stores the pin bounds, and singleLatLng for a lone pin, for onMapReady's delayed camera
	 * move, and registers a PreDrawListener that receives the same list. When no map matches
	 * mapCode, nothing is drawn even if positions were passed.
	 */
	final void populateMap() {
        ArrayList<HashMap> maps = (ArrayList<HashMap>) (ArrayList) app.dh.getMaps(app.profileId);

        HashMap selectedMap = null;
        for (HashMap aMap : maps) {
            // The match is by equals on the row's "code", and the first matching row wins.
            if ((aMap.get("code")).equals(mapCode)) {
                selectedMap = aMap;
                mapData = aMap;
                break;
            }
        }

        if( selectedMap != null ){
            final ArrayList<HashMap> locationList = new ArrayList<>();

            // Create a list of all the markers that we need to draw
            if (positionList != null) {
                for (String singlePositionCode: positionList) {
                    // A position with no location, or whose coordinates are missing or not numeric,
                    // is left out, so it gets no pin and neither the bounds nor a pin tap reads it.
                    HashMap locationHashMap = app.dh.getLocFromPosCode(singlePositionCode, app.profileId);
                    try {
                        Float.parseFloat((String) locationHashMap.get("latitude"));
                        Float.parseFloat((String) locationHashMap.get("longitude"));
                        locationList.add(locationHashMap);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Add the markers now
            if (googleMap != null) {
                for (HashMap locationData : locationList) {
                    // A bad latitude or longitude, or a null entry, skips only that marker.
                    try {

                        float markerLatitude = Float.parseFloat((String)locationData.get("latitude"));
                        float markerLongitude = Float.parseFloat((String)locationData.get("longitude"));
                        String markerDescription = (String)locationData.get("desc");

                        googleMap.addMarker(new MarkerOptions().position(new LatLng(markerLatitude, markerLongitude)).title(markerDescription));
                        // The listener is set once per pin, but each one gets the same full list,
                        // so whichever is set last covers every pin.
                        googleMap.setOnInfoWindowClickListener(new InfoWindowClickListener(GoogleMapFragment.this, locationList));

                    } catch (Exception ex) {
                        // Print a stack trace and carry on with the next
                        // location in the list
                        ex.printStackTrace();
                    }
                }
            }

            if (locationList.size() > 0) {
                // Zoom on the main map to fit all the pins in view
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Every entry has numeric coordinates, as the list above keeps no other.
                for (HashMap location : locationList) {
                    float markerLatitude = Float.parseFloat((String) location.get("latitude"));
                    float markerLongitude = Float.parseFloat((String) location.get("longitude"));

                    builder.include(new LatLng(markerLatitude, markerLongitude));
                }
                // For example, positions A and B where only A's location has numeric coordinates
                // give a one-entry list, so singleLatLng is A and onMapReady later zooms to level
                // 16 on it.
                if (locationList.size() == 1) {
                    // Single lat/Lng
                    float markerLatitude = Float.parseFloat((String) locationList.get(0).get("latitude"));
                    float markerLongitude = Float.parseFloat((String) locationList.get(0).get("longitude"));
                    singleLatLng = new LatLng(markerLatitude, markerLongitude);
                }


                // Get the bounds
                bounds = builder.build();

                // Zoom on map
                mapFragment.getView().getViewTreeObserver().addOnPreDrawListener(
                        new PreDrawListener(this, locationList)
                );
            }
        }
	}

	/**
	 * Turns on the my-location layer without its built-in button and animates the camera to the
	 * device position: first the map's own fix, else the app's freshly updated current location.
	 * The map passed in is dereferenced at once, so it must not be null, and location permission
	 * must already be held for setMyLocationEnabled.
	 */
	public void enableLocationOnMap(GoogleMap googleMap) {
        // Enable the my-location layer
        googleMap.setMyLocationEnabled(true);

        // Hide the standard locate button
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Move the camera to the current location
        double latitude = 0.0;
        double longitude = 0.0;

        if (googleMap.getMyLocation() != null) {
            latitude = googleMap.getMyLocation().getLatitude();
            longitude = googleMap.getMyLocation().getLongitude();
        } else {
            app.updateCurrentLocation();
            if (cmApp.currentLocation != null) {
                latitude = cmApp.currentLocation.getLatitude();
                longitude = cmApp.currentLocation.getLongitude();
            }
        }
        // Both coordinates must be non-zero, so a value of exactly 0.0 in either one is treated as
        // no fix and shows the toast instead.
        if (latitude != 0.0 && longitude != 0.0) {
            LatLng latLng = new LatLng(latitude, longitude);

            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        } else {
            // The current location is not available
            Toast.makeText(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_cannotFind_currentLocation)), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Adds the SupportMapFragment into R.id.fragmap through the child manager, once per instance;
	 * onResume depends on mapFragment being set here before it calls getMapAsync.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();

        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragTrans = fm.beginTransaction();
            fragTrans.replace(R.id.fragmap, mapFragment).commit();
        }
	}

	/**
	 * Inflates the map menu and labels the locate item from locateEnabled, so a menu rebuilt later
	 * shows the action that the next tap will take.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.map_basic, menu);

        // Set the title of the locate button
        MenuItem locateItem = menu.findItem(R.id.action_locate);
        if (locateEnabled == true) {
            locateItem.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));
        } else {
            locateItem.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
        }

        locateItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                // Turn on and off the location on the map
                if (locateEnabled == false) {
                    // If location is not currently enabled, try to enable now
                    // Update the title for next time
                    item.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));

                    // Runs when the permission prompt is answered: it clears the
                    // "_shouldCheckLocation" flag and, on a grant in the first slot, shows the
                    // location on the map.
                    final OnPermissionRequestListener myPermissionListener = new OnPermissionRequestListener() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                            SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckLocation", false);
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                enableLocationOnMap(googleMap);
                            }
                        }
                    };

                    // Check for location permission before showing the location
                    if (PermissionsHelper.checkPermissions(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            "_shouldCheckLocation",
                            getActivity().getString(R.string.location_default_permission_rationale),
                            myPermissionListener)) {
                        // The toggle flips only once the permission check passes, so a request
                        // that is not granted leaves it off.
                        locateEnabled = !locateEnabled;
                        enableLocationOnMap(googleMap);
                    } else if (!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckLocation")) {

                        // Permission was denied, offer to open the app settings screen
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.permission_denied))
                                .setMessage(getActivity().getString(R.string.permissions_location_failure))
                                .setPositiveButton(getActivity().getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((FragmentHolder)getActivity()).launchAppSettingsIntent();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getActivity().getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        // Reached when permission was not granted and the "_shouldCheckLocation"
                        // flag is false; the positive button hands off to the holder activity's
                        // app-settings intent.
                        builder.show();
                    }

                } else {
                    // We want to hide the location now
                    // Update the title for next time
                    item.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
                    // Hiding happens only while the permission is still held, checked without
                    // prompting; otherwise the title changes but locateEnabled and the layer stay
                    // as they were.
                    if (PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        locateEnabled = !locateEnabled;
                        googleMap.setMyLocationEnabled(false);
                    }
                }

                // Returning false leaves the click unconsumed, so the usual menu handling through
                // onOptionsItemSelected still runs afterwards.
                return false;
            }

        });


	}
    /**
     * Reads the map, location and position codes and the position list from the arguments;
     * getArguments() is dereferenced without a check, so they must be supplied. The cmApp
     * reference is set here, before onResume and onMapReady use it.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_google_map, container, false);


        title = DataHelper.getDatabaseString(getString(R.string.lp_map));

        // Map and location codes are passed in as arguments
        mapCode = getArguments().getString("mapCode");
        locCode = getArguments().getString("locCode");
        posCode = getArguments().getString("posCode");

        positionList = getArguments().getStringArrayList("positionList");

        // With "isFromCampusMap" set, the campus map button appears; tapping it pops this screen,
        // then navigates with id 23 and the same four values, so the next screen receives the same
        // map and positions.
        if (getArguments().containsKey("isFromCampusMap") && getArguments().getBoolean("isFromCampusMap")) {
            Button campusMapButton = (Button) rootView.findViewById(R.id.campus_map_button);
            campusMapButton.setVisibility(View.VISIBLE);
            campusMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentHolder myHolder = ((FragmentHolder) getActivity());
                    // remove the map from the backstack
                    myHolder.onBackPressed();
                    Bundle extras = new Bundle();

                    extras.putStringArrayList("positionList", positionList);
                    extras.putString("mapCode", mapCode);
                    extras.putString("locCode", locCode);
                    extras.putString("posCode", posCode);

                    myHolder.navigate(23, extras);
                }
            });
        }

		app=(cmApp)getActivity().getApplication();
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle( title );
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);

		return rootView;
	}

    @Override
    public void onDestroyView() {
        // The map goes with its view; onResume asks for the map of the next view.
        googleMap = null;
        FragmentHolder fragmentHolder = (FragmentHolder) getActivity();
        // Restores the holder's action bar, whose title onCreateView replaced.
        fragmentHolder.resetActionBar();
        super.onDestroyView();
    }

    /**
     * Stores the map, centres it at zoom 14, adds the pins, and posts the pin-fitting camera move
     * with a 100 ms delay through a Handler on the calling thread's looper.
     */
    @SuppressWarnings("deprecation")
    @Override
	public void onMapReady(GoogleMap gMap) {
		googleMap = gMap;

		if (googleMap != null) {

			// lastLocation is assigned only here and never cleared, so later calls on this
			// instance reuse the first fix.
			if (lastLocation==null) {
				app.updateCurrentLocation();
				lastLocation=cmApp.currentLocation;
			}

			CameraUpdate update;

			if (lastLocation!=null) {
				LatLng aLocation=new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

				update = CameraUpdateFactory.newLatLngZoom(aLocation, 14);
			} else {
				LatLng aLocation=new LatLng(51.5075155, -0.1280828);
				update = CameraUpdateFactory.newLatLngZoom(aLocation, 14);
			}

			googleMap.moveCamera(update);

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
				}
			});

            // Populate the map pins
            populateMap();

            // This runs after populateMap. If no map matched mapCode, mapData is null and the camera
            // stays on the location set above. These map-edge bounds are used only when populateMap
            // set no pin bounds.
            if (mapData == null) {
                return;
            }
            topLeftLat = Float.parseFloat((String)mapData.get("tlLat"));
            topLeftLong = Float.parseFloat((String)mapData.get("tlLong"));

            bottomRightLat = Float.parseFloat((String)mapData.get("brLat"));
            bottomRightLong = Float.parseFloat((String)mapData.get("brLong"));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(topLeftLat, topLeftLong));
            builder.include(new LatLng(bottomRightLat, bottomRightLong));

            // For example, two position codes whose locations lack numeric coordinates leave
            // bounds null, so the delayed move fits the map's own corners with 40 px padding.
            if (bounds == null) bounds = builder.build();

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (positionList != null && positionList.size() > 0) {
                        // See if we are zooming on one thing or lots of pins

                        int padding = 40;//offset from edges of the map in pixels
                        if (bounds != null && rootView != null) {

                            if (singleLatLng != null) {
                                defaultZoom = 16;
                            }
                            final CameraUpdate cu;
                            if (singleLatLng != null) {
                                cu = CameraUpdateFactory.newLatLngZoom(singleLatLng, defaultZoom);
                            } else {
                                cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            }

                            // If moveCamera throws, for instance for a bounds update before the
                            // map view has a size, animateCamera is tried with the same update,
                            // and a failure there is only logged.
                            try {
                                googleMap.moveCamera(cu);
                            } catch (Exception e1) {
                                try {
                                    googleMap.animateCamera(cu);

                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }, 100); // Pan to the pins after a short delay

		}
	}

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();



		// The map is requested only when none is held; after onDestroyView clears it, this
		// reattaches onMapReady, which then repeats the centring and pin setup.
		if(googleMap == null) {
			mapFragment.getMapAsync( this );
		}

        // Menu participation is switched on here, so the locate item appears only after the
        // fragment has resumed.
        setHasOptionsMenu(true);
	}



}
