/*
 * Lets the user choose a place by panning a map under a fixed crosshair. A child
 * SupportMapFragment is added once, and its map arrives in onMapReady. The camera starts at the
 * location passed in the arguments, else the app's current location, else a fixed coordinate. Each
 * camera move records the target and, once the camera has been still for 200 ms, starts an
 * AddressLookupTask thread. Done works only while online and hands the stored address and params
 * to the pickup listener; Cancel notifies the listener; both then send a Back key down to the
 * activity. onCreateView must run first, because it creates the handler that onActivityCreated and
 * onConfigurationChanged post to.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.GUIElement.ILocationPickupListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

public class LocationPicker extends Fragment implements  OnMapReadyCallback {
	GoogleMap map;
	/**
	 * Sent to the pickup listener when Done is pressed; no method in this class assigns it.
	 */
	Address address;
	SupportMapFragment mapFragment;
	/**
	 * Latest camera centre, overwritten on every camera change before the delayed lookup is
	 * scheduled.
	 */
	LatLng cameraTarget;
	/**
	 * Argument keys: the listener is read as a Parcelable, latitude and longitude as doubles, and
	 * params as a string.
	 */
	public static String ARG_LOCATION_PICKUP_LISTENER = "location_pickup_listener";
	public static String TAG_EXTRA_LOCATION_LAT = "location_from_web_lat";
	public static String TAG_EXTRA_LOCATION_LNG = "location_from_web_lng";
	public static String TAG_EXTRA_LOCATION_ZOOM = "location_from_web_zoom";
	public static String TAG_EXTRA_PARAMS = "location_params";
	
	TextView addressText;
	private ToggleButton satelliteToggle;
	/**
	 * Created in onCreateView on the UI thread; it carries the delayed view tasks and the delayed
	 * address lookups.
	 */
	Handler handler;
	private View.OnClickListener doneClickListener;
	private View.OnClickListener cancelClickListener;
	private ILocationPickupListener pickupListener;
	private ImageView leftCrossView, rightCrossView, topCrossView, bottomCrossView;
 
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
	    // The map fragment is created and committed only once per instance; later calls keep the
	    // existing child.
	    if(mapFragment == null){
	        mapFragment = SupportMapFragment.newInstance();
	        fm.beginTransaction().replace(R.id.map, mapFragment).commit();
	        // The transaction commit is asynchronous, so the map view is tinted after a 50 ms
	        // delay rather than right away.
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mapFragment.getView().setBackgroundColor(Color.LTGRAY);
				}
			}, 50);
	    }
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// The crosses are laid out again 100 ms later from the map view's measured size, so they
    	// follow the new screen shape.
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int height = mapFragment.getView().getMeasuredHeight();
				int width = mapFragment.getView().getMeasuredWidth();  
				layoutCrosses(LocationPicker.this, height, width);
			}
		}, 100);
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Zoom level for the initial camera move in onMapReady.
     */
    private float zoom = 14f;
	private Location location;
	private String params = "";
	
	/**
	 * Sizes the four crosshair arms from the map size. Each horizontal arm is half the width minus
	 * width/50 long and keeps its current height as thickness. Each vertical arm is half the
	 * height minus height/70 long and keeps its width. For a 1000 by 1400 map, widthMargin is 20,
	 * so horizontal arms are 480 px; heightMargin is 20, so vertical arms are 680 px. This leaves
	 * a small gap at each edge.
	 */
	static void layoutCrosses(LocationPicker picker, int height, int width){
		int heightMargin = height/70;
		int widthMargin = width/50;
		int crossLineThickness = picker.leftCrossView.getHeight();
		int crossLineLength = (width/2 - widthMargin);
		//horizontal lines
		ViewGroup.LayoutParams params = picker.leftCrossView.getLayoutParams();
		params.width = crossLineLength;
		params.height = crossLineThickness;
		picker.leftCrossView.setLayoutParams(params);
		params = picker.rightCrossView.getLayoutParams();
		params.width = crossLineLength;
		params.height = crossLineThickness;
		picker.rightCrossView.setLayoutParams(params);
		//vert
		int crossLineThicknessV = picker.topCrossView.getWidth();
		int crossLineLengthV = (height/2 - heightMargin);
		params = picker.topCrossView.getLayoutParams();
		params.width = crossLineThicknessV;
		params.height = crossLineLengthV;
		picker.topCrossView.setLayoutParams(params);
		params = picker.bottomCrossView.getLayoutParams();
		params.width = crossLineThicknessV;
		params.height = crossLineLengthV;
		picker.bottomCrossView.setLayoutParams(params);
	}
     
	@Override
    public View onCreateView(
       LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       super.onCreateView(inflater, container, savedInstanceState);
       View root = inflater.inflate(R.layout.fragment_location_picker, container, false);
       leftCrossView = (ImageView)root.findViewById(R.id.leftCross);
       rightCrossView = (ImageView)root.findViewById(R.id.rightCross);
       topCrossView = (ImageView)root.findViewById(R.id.topCross);
       bottomCrossView = (ImageView)root.findViewById(R.id.bottomCross);
       addressText = (TextView)root.findViewById(R.id.bottomText);
       
       satelliteToggle = (ToggleButton)root.findViewById(R.id.satButton);
       // Unchecked shows the satellite label and checked shows the standard label; checked selects
       // the hybrid map type below.
       satelliteToggle.setTextOff(DataHelper.getDatabaseString(getString(R.string.lp_satellite)));
       satelliteToggle.setTextOn(DataHelper.getDatabaseString(getString(R.string.lp_standard)));
       handler = new Handler();

       satelliteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Before the map is ready the choice waits for onMapReady, which reads the toggle.
				if(LocationPicker.this.map == null){
					return;
				}
				if(isChecked){
					LocationPicker.this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}else{
					LocationPicker.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				
			}
		});

       	// getArguments() is used without a null check, so the fragment must be created with
       	// arguments.
       	params = getArguments().getString(TAG_EXTRA_PARAMS);
       	pickupListener = (ILocationPickupListener)getArguments().getParcelable(ARG_LOCATION_PICKUP_LISTENER);

       	double lat = 0;
       	double lng = 0;
       	try{
       		// Coordinates are read only when both keys are present; a failure while reading leaves
       		// both at 0.
       		if(getArguments().containsKey(TAG_EXTRA_LOCATION_LAT) && getArguments().containsKey(TAG_EXTRA_LOCATION_LNG)){
       			lat = getArguments().getDouble(TAG_EXTRA_LOCATION_LAT);
       			lng = getArguments().getDouble(TAG_EXTRA_LOCATION_LNG);
       		}
		   }catch(Exception e){
			   e.printStackTrace();
		   }
       	float zoom = 0f;
       	// A zero latitude or longitude counts as absent: lat 0 with lng 10 creates no location,
       	// and onMapReady then falls back to the app's current location.
       	if(lat != 0 && lng != 0){
       		location = new Location("initlocation");
       		if(location != null){
       			location.setLatitude(lat);
       			location.setLongitude(lng);
       		}
       	}
       	if(zoom > 0)
       		this.zoom = zoom;
       	
       	
       	doneClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking needs a connection; when offline, an alert explains this and the picker
				// stays open.
				if(NetworkHelper.isNetworkConnected(getActivity())){
				    if(pickupListener != null)		
				    	pickupListener.onPickupLocation(address, params);
				    // A Back key down is dispatched to the activity so that the activity closes
				    // the picker.
				    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}else{
					new AlertDialog.Builder(getActivity())
			         .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannot_pick_location_when_offline)))
			         .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
			         .show();
				}
			}

		};
		
		cancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pickupListener != null)
					pickupListener.onCancelLocationPickup(params);
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		};
		((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneClickListener, cancelClickListener);
       return root;
    }
   
   @Override
	public void onDestroyView() {
		((FragmentHolder)getActivity()).resetActionBar();
	   super.onDestroyView();
   }
   
   @Override
	public void onMapReady(GoogleMap map) {
	   this.map = map;
	   
	   if(this.map != null){
		   // With no passed location, the app is asked to refresh its current location and its
		   // static currentLocation is used, which may still be null.
		   if(location == null)
	       {
	    		((cmApp)getActivity().getApplication()).updateCurrentLocation();
	    		location = cmApp.currentLocation;
	       }
		   	// Fallback centre, used when no location is known at all.
		   	LatLng latLng = new LatLng(51.5075155, -0.1280828);
		   if(location != null)
		   	latLng = new LatLng(location.getLatitude(), location.getLongitude());
	        CameraUpdate center=
	        	    CameraUpdateFactory.newLatLngZoom(latLng,
	        	                                      zoom);

	        
	        this.map.moveCamera(center);
	        // Applies any toggle state chosen before the map was ready.
	        this.map.setMapType(satelliteToggle.isChecked() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
	        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					cameraTarget = position.target;
					// Every camera move cancels the pending lookup, so the address is only looked
					// up once the camera has been still for 200 ms. Only lookups (posted with this
					// listener as their token) are cancelled, not the handler's other delayed tasks.
					handler.removeCallbacksAndMessages(this);
					// Posted with the listener as its token so that the next camera change can
					// cancel it; the lookup itself runs on a new thread, off the UI thread.
					handler.postAtTime(new Runnable() {
						@Override
						public void run() {
							Thread thread = new Thread(new AddressLookupTask(LocationPicker.this));
							thread.start();
						}
					}, this, SystemClock.uptimeMillis() + 200);
				}
			});
	   }
   }
   
   @Override
	public void onResume() {
		super.onResume();
		// Map loading is requested only while no map has arrived, so a resume after onMapReady
		// does nothing here.
		if(map == null){
		           mapFragment.getMapAsync(this);
		       if (mapFragment != null) {
		            // Also schedules a DelayedMapRefresh in 500 ms and attaches a
		            // MapPreDrawListener to the map view, both given this fragment.
		            new Handler().postDelayed(new DelayedMapRefresh(this), 500);
		            if(mapFragment != null)
		            	mapFragment.getView().getViewTreeObserver().addOnPreDrawListener(new MapPreDrawListener(this));
		        }
		}
	}

	
}
