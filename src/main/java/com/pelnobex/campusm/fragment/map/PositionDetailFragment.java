/*
 * Shows the details of one map position: title, address, distance from the device, notes, photo, a
 * small map and a list of tappable actions. onCreateView loads the position row from the argument
 * codes and calls setupViews, which builds every view and chooses between an embedded Google map
 * and a cropped campus map image. For the campus image it checks storage permission first, then
 * setupMapSection decodes the cached map file and hands it to setupCampusMapImage, which crops
 * around the position and draws a pin. Taps go through onClick for the map and onItemClick for the
 * action rows, which may change the shared app.positionsFavourites list and start a background
 * runnable. onResume calls setupViews again once a storage permission that was denied earlier has
 * been granted.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the map image, the item listener for the action list and the
 * ready callback for the embedded map.
 */
public class PositionDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnMapReadyCallback{

	/**
	 * String fields of the shown position, such as "posCode", "latitude", "longitude", "desc" and
	 * the address parts. It is set in onCreateView before setupViews and is read by nearly every
	 * method here.
	 */
	private HashMap<String,String> positionData;
	private View rootView;
	cmApp app;
	/**
	 * Read in onItemClick: while true, a tap on the favourite row only shows a warning dialog and
	 * changes nothing.
	 */
	boolean updatingFavourite = false;
	private TextView addressView;
	ListView actionList;
	private TextView titleView;
	private TextView notesView;
	private ImageView positionImageView;
	/**
	 * Taken from the "listener" fragment argument as a Serializable and cast, so the caller must
	 * pass an IDeleteFavListener under that key.
	 */
	IDeleteFavListener deleteFavListener;
	/**
	 * Mixed list: the first four entries are label Strings and the rest are HashMaps of
	 * position-specific actions. PositionAdapter and onItemClick both index it by row position, so
	 * the two must stay in step.
	 */
	ArrayList<Object> actionLabels = new ArrayList<Object>();
	private ImageView mapImageView;
	private ImageLoader imageLoader; 

	private TextView mapPlaceholderView;
	private TextView mapPlaceholderDetailView;
	private LinearLayout permissionDeniedLayout;

	private String mapCode;
	/**
	 * Set when the denied dialog is shown, so that onResume can rebuild the views after the user
	 * returns from app settings with the permission granted.
	 */
	private boolean storagePermissionDenied = false;
	/**
	 * Decided in setupViews and read again in onClick to pick the navigation target for a map tap.
	 */
	Boolean useGoogleMap = false;

	/**
	 * Kept across setupViews calls so a rebuild from onResume reuses the child map fragment
	 * instead of replacing it with a new one.
	 */
	SupportMapFragment supportMapFragment;
	GoogleMap googleMap;
	private TextView distanceView;
	private String locCode;
	
	/**
	 * Compares posCode values in a linear scan; a null favourites list counts as not a favourite.
	 * Every entry must carry a String "posCode", because each one is cast and dereferenced.
	 */
	final boolean isFavourite() {
		ArrayList<Object> positionsFa = this.app.positionsFavourites;
		
		if (positionsFa != null) {
			for (int i = 0; i < positionsFa.size(); i++) {
				if (((String)((HashMap<?,?>)positionsFa.get(i)).get("posCode")).equals(positionData.get("posCode"))) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the same bundle as the Google-map branch of onClick and navigates with code 37. The
	 * one-entry positionList takes its posCode from the row that getLocFromPosCode returns for
	 * this position's code.
	 */
	private void openInMaps() {
		Float.parseFloat(positionData.get("latitude"));
		Float.parseFloat(positionData.get("longitude"));
		Bundle b = new Bundle();
		b.putString("mapCode",positionData.get("mapCode"));
		b.putString("posCode",positionData.get("posCode"));
		
		ArrayList<String> positionList = new ArrayList<String>();
		positionList.add(app.dh.getLocFromPosCode(positionData.get("posCode"), app.profileId).get("posCode"));
		b.putStringArrayList("positionList", positionList);
		
		((FragmentHolder)getActivity()).navigate(37, b);  
	}
	
	/**
	 * Rebuilds the whole screen from positionData. It is called from onCreateView and again from
	 * onResume, so each step must tolerate running twice on the same views.
	 */
	private void setupViews() {

		ProgressBar pb = (ProgressBar)rootView.findViewById(R.id.pbLoading);
		
		addressView = (TextView)rootView.findViewById(R.id.address);

		distanceView = (TextView)rootView.findViewById(R.id.distance);
		distanceView.setVisibility(View.GONE);
		
		titleView = (TextView)rootView.findViewById(R.id.positionTitle);
		notesView = (TextView)rootView.findViewById(R.id.notes);
		actionList = (ListView)rootView.findViewById(R.id.positionAction);
		actionList.setFadingEdgeLength(0);
		positionImageView =  (ImageView)rootView.findViewById(R.id.positionImage);
		
		mapImageView = (ImageView)rootView.findViewById(R.id.positionmap);
		mapImageView.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_open_map)));
		mapImageView.setClickable(true);
		mapImageView.setOnClickListener(this);
		
		mapPlaceholderView = (TextView)rootView.findViewById(R.id.tvmapplaceholder);
		mapPlaceholderDetailView = (TextView) rootView.findViewById(R.id.tvmapplaceholderdetail);
		permissionDeniedLayout = (LinearLayout) rootView.findViewById(R.id.llPermissionDenied);
		// The placeholder text is set before the permission decision, so the denied layout already
		// has its message when it is made visible below.
		mapPlaceholderView.setText(getActivity().getString(R.string.lp_storage_permission_denied));
		mapPlaceholderDetailView.setText(getActivity().getString(R.string.lp_storage_permission_denied_explanation));
		
		Boolean hideCampusMap = false;
		// Only the first row returned for the mapCode is used. A missing "hidecampusmap" key
		// becomes "", which contains no "1" and so keeps the campus image.
		ArrayList<Object> maps = app.dh.getMaps(app.profileId, positionData.get("mapCode"));
		HashMap<String,Object> map = null;
		if(maps.size() > 0) {
			map = (HashMap<String, Object>) maps.get(0);
			hideCampusMap = ((String)(map.containsKey("hidecampusmap") ? map.get("hidecampusmap") : "")).contains("1");
		}
		
		// useGoogleMap set to true means the Google map fragment is shown instead of the overlay
		// image. It starts from the hidecampusmap flag, a string holding "1".
		useGoogleMap = hideCampusMap;
		
		// A missing map row or an empty "img" forces the embedded map whatever the hidecampusmap
		// flag says.
		if(map  == null || !map.containsKey("img") || ((String) map.get("img")).length() == 0) { // If there is no map set it to use google maps
			useGoogleMap = true;
		}
		
		// Top-left latitude is the northern bound and bottom-right the southern one. For example,
		// with top-left (51.5, -0.2) and bottom-right (51.4, -0.1), a position at (51.45, -0.15)
		// stays on the campus image, while latitude 51.6 switches to the embedded map.
		if(map  != null && (positionData != null) && !useGoogleMap) {
			float tlLat = Float.parseFloat((String) map.get("tlLat"));
			float tlLong = Float.parseFloat((String) map.get("tlLong"));
			float brLat = Float.parseFloat((String) map.get("brLat"));
			float brLong = Float.parseFloat((String) map.get("brLong"));
			
			float lat = Float.parseFloat(positionData.get("latitude"));
			float lon = Float.parseFloat(positionData.get("longitude"));
			
			Boolean insideMap = ((lat <= tlLat && lat >= brLat) && (lon >= tlLong && lon <= brLong));
			
			if(!insideMap){
				useGoogleMap = true;
			}			
		}
		
		if(useGoogleMap) {//Either there is no overlay or the position that has been selected is not inside the map area.
			FragmentManager fm = this.getChildFragmentManager();
			
			// The transaction is only queued by commit(), so the map fragment is attached later
			// and not at once.
			if(supportMapFragment == null){
				supportMapFragment = SupportMapFragment.newInstance(); 
				fm.beginTransaction().replace(R.id.fragmentlayout, supportMapFragment).commit();
			}
			// MapSetupRunnable runs 500 ms later on a Handler bound to the current thread, after
			// the queued transaction above.
			new Handler().postDelayed(new MapSetupRunnable(this),500);
		}
		else{
			// Runs after the user answers a permission prompt. It clears the "_shouldCheckStorage"
			// preference in every case, but builds the map section and hides the denied layout
			// only when the first result is granted.
			OnPermissionRequestListener runDirectly = new OnPermissionRequestListener() {
				
				@Override
				public void onRequestPermissionsResult(String[] permissions,
						int[] grantResults) {
					
					SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage",false);
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
						
						setupMapSection();
						storagePermissionDenied = false;
						permissionDeniedLayout.setVisibility(View.GONE);
					}
					
				}
			};
			// The return value covers the state at call time; a prompt shown by this call reports
			// its outcome later through runDirectly.
			Boolean hasPermission = PermissionsHelper.checkPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
					"_shouldCheckStorage", getActivity().getString(R.string.file_default_permission_rationale), runDirectly);
			// Below API 23 (M) there are no runtime permissions, so the else branch builds the map
			// section straight away.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if(hasPermission)
				{
					setupMapSection();
					storagePermissionDenied = false;
					permissionDeniedLayout.setVisibility(View.GONE);
				}
				else
				{
					// The settings dialog and the denied layout appear only when the stored flag
					// is false. When it is true, nothing is shown here and the result is left to
					// the runDirectly callback.
					Boolean shouldCheckStorage = SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckStorage");
					if(!shouldCheckStorage){
						new AlertDialog.Builder(getActivity())
						.setTitle(getActivity().getString(R.string.permission_denied))
						.setMessage(getActivity().getString(R.string.permissions_file_failure))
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
						})
						.show();
						// Lets onResume retry setupViews once the permission has been granted in
						// app settings.
						storagePermissionDenied = true;
						permissionDeniedLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			else{
				setupMapSection();
				storagePermissionDenied = false;
				permissionDeniedLayout.setVisibility(View.GONE);
			}

		}
		
		
		//Image
		if(positionData.containsKey("img") && !positionData.get("img").equals("")) {
			// The tag holds the image URL alongside the view while ImageLoader fills it.
			positionImageView.setTag(positionData.get("img"));
			
			positionImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);  
			imageLoader.DisplayImage(positionData.get("img"), getActivity(), positionImageView);
		}
		else {
			positionImageView.setVisibility(View.GONE);
		}

		//DETAILS
		//Title
		titleView.setText(positionData.get("desc"));
		
		
		
		
		
		// Builds one address line from the non-empty parts. For example, flat "2", houseName "Oak
		// House", streetName "High St" and town "Leeds" give "2, Oak House, High St, Leeds", while
		// houseNo "12" and streetName "High St" alone give "12 High St".
		String addr = "";
		if(positionData.containsKey("flat") && !positionData.get("flat").equals("")) {
			addr = new StringBuilder(addr).append(positionData.get("flat")).append(",").toString();
		}
		if(positionData.containsKey("houseName") && !positionData.get("houseName").equals("")) {
			if(addr.equals("")) {
				addr = new StringBuilder(addr).append(positionData.get("houseName")).append(", ").toString();
			}
			else {
				addr = new StringBuilder(addr).append(" ").append(positionData.get("houseName")).append(", ").toString();
			}
		}
		if(positionData.containsKey("houseNo") && !positionData.get("houseNo").equals("")) {
			if(addr.equals("")) {
				addr = new StringBuilder(addr).append(positionData.get("houseNo")).append(" ").toString();
			}
			else {
				addr = new StringBuilder(addr).append(" ").append( positionData.get("houseNo")).append(" ").toString();
			}
		}
		if(positionData.containsKey("streetName") && !positionData.get("streetName").equals("")) {
			if(addr.equals("")) {
				addr = positionData.get("streetName");
			}
			else {
				addr = new StringBuilder(addr).append(positionData.get("streetName")).toString();
			}
		}
		String[] addressAtributes = {"district","town","county","postCode"};
		for(String att : addressAtributes) {
			if(positionData.containsKey(att) && !positionData.get(att).equals("")) {
				addr = new StringBuilder(addr).append(", ").append( positionData.get(att)).toString();
			}
		}
		if(addr.length() > 0) {
			addressView.setText(addr);
		}else {
			addressView.setVisibility(View.GONE);
		}
		
		
		// Location.distanceBetween writes the distance in metres into distance[0]. The array is
		// sized 2 and the bearing is not used.
		if((cmApp.currentLocation != null) && positionData.containsKey("latitude") && positionData.containsKey("longitude")) {
			
			if(distanceView != null) {
				float[] distance = new float[2];
				 Location.distanceBetween( cmApp.currentLocation.getLatitude(), 
						 cmApp.currentLocation.getLongitude(), 
				         Double.parseDouble(positionData.get("latitude")), 
				         Double.parseDouble(positionData.get("longitude")), 
				         distance);
				 
				 // The "distanceSetting" property is used when it holds a unit. When it is missing
				 // or contains "distanceUnit", the "distanceUnit" property is read instead, with
				 // Miles as its default.
				 String distanceSetting = this.app.defaults.getProperty("distanceSetting", "distanceUnit");
				 if(distanceSetting.contains("distanceUnit"))
				 {
					 distanceSetting = this.app.defaults.getProperty("distanceUnit","Miles");
				 }
				 
				 String distanceText = "";
				 // In miles, distances under 1609 m are shown in feet. For example, 800 m gives
				 // 2624.67, shown as "2625", and 3000 m gives 3.0 km times 0.62137, which is 1.864
				 // and is shown as "1.9".
				 if(distanceSetting.equalsIgnoreCase("miles")) {//Universally in Miles
			        //unit in imperial miles, use feet for the display if less than a mile.
			        if(distance[0]<1609){
						DecimalFormat df = new DecimalFormat("0");
						//meter to feet conversion
						distance[0]*=3.28084f;
						distanceText=df.format(distance[0])+DataHelper.getDatabaseString(getString(R.string.lp_feet));
					}
					else{
					    DecimalFormat df = new DecimalFormat("0.0");
					    //meters to km conversion
					    distance[0] = distance[0]/1000;
					    //km to miles conversion
					    distance[0]*=0.62137119223733f;
					    distanceText=df.format(distance[0])+DataHelper.getDatabaseString(getString(R.string.lp_miles));
					}
				        
				 }
				 else {// Universally in metric
				     //use m for the display if less than 1 km
				    if(distance[0]<1000){
						// In metric, 999 m is shown as "999" with the metre label and 1500 m as
						// "1.5" with the km label.
						DecimalFormat df = new DecimalFormat("0");
						distanceText=df.format((distance[0]))+DataHelper.getDatabaseString(getString(R.string.lp_m));
				    }
				    else{
				        DecimalFormat df = new DecimalFormat("0.0");
				        //meters to km conversion
				        distance[0] = distance[0]/1000;
				        distanceText=df.format((distance[0]))+DataHelper.getDatabaseString(getString(R.string.lp_km));
				    }
				}
				    
				 
				 distanceView.setVisibility(View.VISIBLE);
				 distanceView.setText(distanceText);
			}
		}
		else {
			distanceView.setText("?km");
		}
		
		
		notesView.setText(positionData.get("note"));
		if(notesView.getText().length() == 0) {
			notesView.setVisibility(View.GONE);
		}else {
			notesView.setVisibility(View.VISIBLE);
		}
		
		LinearLayout notesLayout = (LinearLayout) rootView.findViewById(R.id.llpostion_notes);
		// The notes block is hidden only when there is neither a note nor a position image.
		if(notesView.getText().length() == 0 && (!positionData.containsKey("img") || positionData.get("img").equals(""))){
			notesLayout.setVisibility(View.GONE);
		}
		
		//Actions
		actionLabels = new ArrayList<Object>();
		// The first label reflects the favourite state when the list is built, and onItemClick
		// treats row 0 as the favourite toggle.
		actionLabels.add(DataHelper.getDatabaseString(getString(isFavourite() ? R.string.lp_removeFavorite : R.string.lp_addToFavourites)));
		actionLabels.add(DataHelper.getDatabaseString(getString(R.string.lp_directions)));
		actionLabels.add(DataHelper.getDatabaseString(getString(R.string.lp_open_in_maps)));
		actionLabels.add(DataHelper.getDatabaseString(getString(R.string.lp_around_here)));
		
		//Add specific links
		ArrayList<Object> posActions = app.dh.getPositionActionByPoscode(app.profileId, positionData.get("posCode"));
		actionLabels.addAll(posActions);
		
		// The resource id passed is -1 because PositionAdapter.getView inflates its own row
		// layout.
		actionList.setAdapter(new PositionAdapter(this.getActivity(), -1, actionLabels));
		actionList.setOnItemClickListener(this);
		
	 
		  // Gives the list a fixed height that fits every row at once rather than scrolling. For
		  // example, 6 rows of 48 px, 16 px padding and 1 px dividers give 288 + 16 + 5 = 309 px.
		  ListAdapter adapter = actionList.getAdapter();
		  if (adapter != null) {
			  float rowCount = adapter.getCount();
			  float rowHeight = getResources().getDimension(R.dimen.min_touch_area);
			  float rowsHeight = rowCount * rowHeight;
			  
			  float contentHeight = getResources().getDimension(R.dimen.padding_medium)+ rowsHeight;
			  
			  int contentHeightPx =  (int)contentHeight;
			  
			  ViewGroup.LayoutParams layoutParams = actionList.getLayoutParams();
			  int dividersHeight = actionList.getDividerHeight();
			  int dividerCount = (adapter.getCount() - 1);
			  		dividersHeight = dividersHeight * dividerCount;
			  		
			  		
	            layoutParams.height = contentHeightPx + dividersHeight;
	            
	            actionList.setLayoutParams(layoutParams);
	            
		  }
		
		
	}

	/**
	 * Only the map image is handled. With the embedded map it navigates with code 37 and a
	 * positionList; otherwise it navigates with code 23 and "hideGoogleMaps" set to true.
	 */
	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		if(v == mapImageView) {
			b.putString("mapCode",positionData.get("mapCode"));
			b.putString("posCode",positionData.get("posCode"));
			b.putString("locCode",positionData.get("locCode"));



			if(useGoogleMap){
				ArrayList<String> positionList = new ArrayList<String>();
				positionList.add(app.dh.getLocFromPosCode(positionData.get("posCode"), app.profileId).get("posCode"));
				b.putStringArrayList("positionList", positionList);
				((FragmentHolder)getActivity()).navigate(37, b);
			}
			else {
				b.putBoolean("hideGoogleMaps", true);
				((FragmentHolder)getActivity()).navigate(23, b);
			}
			
		}
	}

	
	//Lifecycle methods
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, and the app, positionData and imageLoader
		// fields must all be set before setupViews runs, because it reads each of them.
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_position_detail, null);
		app = ((cmApp)getActivity().getApplication());
		String posCode = (String) getArguments().get("posCode");
		mapCode = getArguments().getString("mapCode");
		locCode = getArguments().getString("locCode");
		
		this.deleteFavListener = (IDeleteFavListener)getArguments().getSerializable("listener");
		
		// A non-empty locCode selects the four-argument lookup; otherwise the position is found by
		// posCode and mapCode only.
		if (locCode != null && locCode.length() > 0) {
			positionData = app.dh.getLocFromPosCode(posCode,app.profileId,mapCode,locCode);
		}
		else {
			positionData = app.dh.getLocFromPosCode(posCode,app.profileId,mapCode);
		}
		
		// Must be created before setupViews, which uses it to show the position image.
		imageLoader = new ImageLoader(getActivity(), 200, R.drawable.bg_imageplaceholder);
		
		setupViews();
		// Records a page hit named after the position description.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, positionData.get("desc"));
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Rows are matched by their displayed text against labels built with the same getString
		// and getDatabaseString calls as in setupViews. The favourite row and the specific actions
		// fall through to the final else branch.
		String action = ((TextView)view.findViewById(R.id.detail)).getText().toString();
		float latitude = Float.parseFloat(positionData.get("latitude"));
		float longitude = Float.parseFloat(positionData.get("longitude"));
		
		// The start point defaults to the position itself. The try block replaces it with the
		// device location, and when there is no current location the exception is only logged.
		double sLat = latitude, sLong = longitude;
		 
		
		try { 
			sLat = cmApp.currentLocation.getLatitude();
			sLong = cmApp.currentLocation.getLongitude();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		if(action.equals(DataHelper.getDatabaseString(getString(R.string.lp_directions)))) {
			// Opens a directions view from the start point to the position, handled by whatever
			// activity accepts the ACTION_VIEW intent.
			Intent directionsInt = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" 
							+ sLat + "," + sLong
							+ "&destination=" + latitude + "," + longitude));
			startActivity(directionsInt);
		}
		else if(action.equals(DataHelper.getDatabaseString(getString(R.string.lp_open_in_maps)))) {
			openInMaps();
		}
		else if(action.equals(DataHelper.getDatabaseString(getString(R.string.lp_around_here)))) {
			// Passes the description and coordinates and navigates with code 24. The two flags ask
			// the target to report the visit and to set its title.
			Bundle b = new Bundle();
			b.putString("locationName", positionData.get("desc"));
			b.putFloat("latitude", latitude);
			b.putFloat("longitude", longitude);
			b.putBoolean("_reportinsight", true);
			b.putBoolean("_setTitle", true);
			((FragmentHolder)getActivity()).navigate(24, b);
		}
		else {
			if(position == 0) {
				//favorites
				
				if(updatingFavourite) {
					// A second toggle while an update is still running is refused with a warning.
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					
					builder.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_warning))).
							setMessage(DataHelper.getDatabaseString(getString(R.string.lp_stillUpdatingPreviousReq_tryAgainLater))).
							setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).
							show();

					return;
				}

				if(isFavourite()) {
					//Network Check

					if(NetworkHelper.isNetworkConnected(getActivity())){
						//Remove position
						//Delete From UI, no rollback
						int remI = -1;

						// Removal needs a network connection. The entry is taken out of the shared
						// list at once, before the background update starts.
						ArrayList<Object> positionsFa = app.positionsFavourites;
						
						if (positionsFa != null) {
							for (int i = 0; i < positionsFa.size(); i++) {
								if (((String)((HashMap<?,?>)positionsFa.get(i)).get("posCode")).equals(positionData.get("posCode"))) {
									remI = i;
									
									break;
								}
							}
						}
						app.positionsFavourites.remove(remI);
						
						// The update runs on its own thread named "updateFavouritesBG" so the UI
						// thread is not blocked.
						Runnable r = new RemoveFavouriteRunnable(this);				
						new Thread(null, r, "updateFavouritesBG").start();
						app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Remove Favourite");
					}else {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
						
						builder.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_connected))).
								setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connectedtoInternet_toUpdateFav))).
								setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).
								show();
					}
				}else {
					//Add Fav
					if(NetworkHelper.isNetworkConnected(getActivity())){
						// The positionData map itself is added to the shared list, so it now
						// appears among the entries that isFavourite scans.
						app.positionsFavourites.add(positionData);
						Runnable r = new AddFavouriteRunnable(this);
						new Thread(null, r, "updateFavouritesBG").start();
						app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Add Favourite");
					}else {
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
						
						builder.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_connected))).
								setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connectedtoInternet_toUpdateFav))).
								setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).
								show();
					}
									
					
					
				}
				
			}
			else {
				//Get Action and perform
				HashMap<String,String> positionAction = (HashMap<String, String>) actionLabels.get(position);
				// Any row after the four fixed ones is a HashMap whose "url" is parsed by
				// ActionBroker and carried out by the hosting FragmentHolder.
				String url = positionAction.get("url");
				ActionBroker actionBroker = new ActionBroker(getActivity());
				
				((FragmentHolder)getActivity()).performAction(actionBroker.parseUrlAction(url));
			}
		}
	}

	
	/**
	 * Adapter for the action rows. It reads labels from the outer actionLabels field, which is the
	 * same list passed in when setupViews creates it.
	 */
	private class PositionAdapter extends ArrayAdapter<Object>{

		private android.view.LayoutInflater inflater;
		public PositionAdapter(Context context, int textViewResourceId,
				List<Object> objects) {
			super(context, textViewResourceId, objects);
			inflater = (android.view.LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Inflates a new row on every call and ignores convertView. A String entry is shown as it
		 * is, and a HashMap entry shows its "description" value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = inflater.inflate(R.layout.listitem_mapitem, null);
			TextView t = (TextView) v.findViewById(R.id.detail);
			
			if(actionLabels.get(position) instanceof String) {
				t.setText((String)actionLabels.get(position));
			}
			else {
				t.setText((CharSequence) ((HashMap<?,?>)actionLabels.get(position)).get("description"));
			}
			
			return v;
		}

	}

	//Google Map methods
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// Sets up the embedded map as a fixed preview: gestures and zoom controls are off and the
		// camera centres on the position at zoom 16.
		this.googleMap = googleMap;
		if(googleMap != null)
		{
			googleMap.getUiSettings().setAllGesturesEnabled(false);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			
			
			float lat = Float.parseFloat(positionData.get("latitude"));
			float lon = Float.parseFloat(positionData.get("longitude"));
			
			LatLng pos = new LatLng(lat,lon);
			
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pos,16f);

			googleMap.moveCamera(cameraUpdate);

			MarkerOptions options = new MarkerOptions().position(pos);
			// isAdded is checked before getActivity. When accessibility is enabled, the map's own
			// description is cleared and the marker gets a title instead.
			if(this.isAdded() && ((AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()){
				googleMap.setContentDescription(null);
			    options.title(DataHelper.getDatabaseString(this.getString(R.string.lp_map_pin)));
			}
			googleMap.addMarker(options);
		}
	}

	/**
	 * Sets the action bar title to the description, or to an empty string when there is none.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(positionData != null && positionData.containsKey("desc"))
		{
			((FragmentHolder)getActivity()).getSupportActionBar().setTitle(positionData.get("desc"));
		}
		else{
			((FragmentHolder)getActivity()).getSupportActionBar().setTitle("");
		}

		// Checks without prompting, so coming back from app settings rebuilds the screen only when
		// access is now granted.
		if(storagePermissionDenied && PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{	
			setupViews();
		}
		
	}
	
	
	/**
	 * Returns true once it has set an image on mapImageView. It returns false when the map row has
	 * no "img", when the bitmap is null, or when the position falls outside the map bounds.
	 */
	public boolean setupCampusMapImage(Bitmap fileImage) {
		HashMap<String,Object> map = null;
		
		// Scans every map of the profile for the one whose "code" equals the position's mapCode,
		// stopping at the first match.
		ArrayList<Object> maps = app.dh.getMaps(app.profileId);
		for(Object tmpMap : maps) {
			if(((HashMap<?,?>)tmpMap).get("code").equals(positionData.get("mapCode"))) {
				map = (HashMap<String, Object>) tmpMap;
				break;
			}
		}
				
		// The crop window is the display width by the position_detail_image_height dimension.
		int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int h = (int) getResources().getDimension(R.dimen.position_detail_image_height);
		
		//Find the center of the POI to place a pin
		//first gather the detail of the map
		
		if (map.get("img") != null) {
			float tlLat = 0f;
			float tlLong = 0f;
			float brLat = 0f;
			float brLong = 0f;
			
			float lat = 0f;
			float lon = 0f;
			
			int cx = 0;
			int cy = 0;
			
			float xPixel = 0;
			float yPixel = 0;
			
			if (fileImage != null) {
				int imW = fileImage.getWidth();
				int imH = fileImage.getHeight();
				
				tlLat = Float.parseFloat((String) map.get("tlLat"));
				tlLong = Float.parseFloat((String) map.get("tlLong"));
				brLat = Float.parseFloat((String) map.get("brLat"));
				brLong = Float.parseFloat((String) map.get("brLong"));
							
				lat = Float.parseFloat(positionData.get("latitude"));
				lon = Float.parseFloat(positionData.get("longitude"));
				
				// Uses the same inclusive bounds test as setupViews.
				Boolean notOutsideMap = (brLat <= lat && lat <= tlLat); 
				if (notOutsideMap) {					
					notOutsideMap = (tlLong <= lon && lon <= brLong);
				}				
					
				if(notOutsideMap){
				
					// Degrees per pixel. yPixel is negative because the southern bound is smaller,
					// which makes (lat - tlLat) / yPixel positive. For example, a latitude range
					// of 51.5 to 51.4 over 1000 px gives -0.0001, and lat 51.45 maps to cy 500.
					xPixel = (brLong - tlLong) / imW;
					yPixel = (brLat - tlLat) / imH;
					
					// The image centre is the fallback pixel when a coordinate test below does not
					// replace it.
					cx = imW/2;					
					cy = imH/2;
					
					if (lat <= tlLat && lat >= brLat) {
						cy = (int) ((lat - tlLat) / yPixel);						
					}					
					
					if (lon >= tlLong && lon <= brLong) {
						cx = (int) ((lon - tlLong) / xPixel);						
					}	
					
					// Top-left corner of a window centred on the position pixel.
					int x = cx - (w/2);
					int y = cy - (h/2);
				
					int xCropAdjust = 0;
					int yCropAdjust = 0;
					
					//If the centre of the x is in the West of the map then set 
					//it as the west that way we won't go off the map.
					if(x < 0){
						// Clamps the window at the left edge and keeps the shortfall as the pin's
						// offset from the window centre. For example, cx 100 and w 1080 give x
						// -440, so xCropAdjust becomes -440 and x becomes 0.
						xCropAdjust = x;
						x = 0;					
					}
					 
					// Same clamp for the top edge.
					if(y < 0){
						yCropAdjust = y;
						y = 0;
					}
					
					//If centre of the x is on the East of the map, let's not
					//go off the map.
					if((fileImage.getWidth() - x) < w){
						// Clamps at the right edge. For example, an image 2000 px wide with x at
						// 1500 and w 1080 leaves only 500 px, so xCropAdjust becomes 580 and x
						// becomes 920.
						xCropAdjust = w - (fileImage.getWidth() - x);
						x = Math.abs(fileImage.getWidth() - w);
					}
					
					// Same clamp for the bottom edge.
					if(fileImage.getHeight() - y < h){
						yCropAdjust = h - (fileImage.getHeight() - y);
						y = Math.abs(fileImage.getHeight() - h);
					}				
	
					// The crop can never be larger than the image itself.
					int cropWidth = w;
					if(w > fileImage.getWidth()){
						cropWidth = fileImage.getWidth();
					}
	
					int cropHeight = h;
					if(h > fileImage.getHeight()){
						cropHeight = fileImage.getHeight();
					}
					
					// When the window is wider or taller than what remains, the crop starts at the
					// image edge so createBitmap stays inside the source.
					if (x + cropWidth > fileImage.getWidth()) {
						x = 0;			
					}
					
					if (y + cropHeight > fileImage.getHeight()) {
						y = 0;		
					}		
					
					// The overlay is a new ARGB_8888 bitmap of the same size, so any area the
					// shifted crop leaves uncovered stays transparent.
					Bitmap cropMap = Bitmap.createBitmap(fileImage, x, y, cropWidth, cropHeight);
					Bitmap bmpOverlay = Bitmap.createBitmap(cropMap.getWidth(), cropMap.getHeight(), Bitmap.Config.ARGB_8888);
					
					//Find out if the point has an image
					String posImageString = "";
					// A category whose code equals the position's locCode and which has an "img"
					// supplies a custom pin URL.
					ArrayList<Object> cats = app.dh.getCats((String) map.get("code"), app.profileId);
					for(Object cat : cats) {
						if(((HashMap<?,?>)cat).get("code").equals(positionData.get("locCode")) && ((HashMap<?,?>)cat).get("img") != null) {
							posImageString = (String) ((HashMap<?,?>)cat).get("img");
							break;
						}
					}
				
					
					// The dark pin drawable is used when no custom pin image is found.
					Bitmap posImagePin = BitmapFactory.decodeResource(getResources(), R.drawable.mappindark);
					if(posImageString != null && posImageString.length() > 0){
						// When the custom pin is not cached yet, it starts a download with this
						// fragment, shows the crop without any pin and still returns true.
						if(!imageLoader.isImageOnCache(posImageString)) {
							final String urlF = posImageString;	
							Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									imageLoader.downloadPinImage(urlF, PositionDetailFragment.this);
									
								}
							});
							t.start();
							
				            mapImageView.setImageBitmap(cropMap);
				            
							return true;
						}
						else {
							posImagePin = imageLoader.getBitMapImage(posImageString);
						}
					}
	           
		            	
	            	// A pin larger than pinSize in either dimension is scaled to a pinSize by
	            	// pinSize square.
	            	int pinSize = (int) getResources().getDimension(R.dimen.location_pin_size);
	                
	                if(posImagePin.getWidth() > pinSize || posImagePin.getHeight() > pinSize) {
	                	posImagePin = Bitmap.createScaledBitmap(posImagePin, pinSize, pinSize, false);
	                }	 
	                
					//Find out the centre
					int cropMapWidth = 0;
					int cropMapHeight = 0;
					
					// The width and height reads are wrapped so a failure leaves them at 0 instead
					// of stopping the drawing.
					try {
						cropMapWidth = cropMap.getWidth();
						cropMapHeight = cropMap.getHeight();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					int pinWidth = 0;
					int pinHeight = 0;
					
					try {
						pinWidth = posImagePin.getWidth();
						pinHeight = posImagePin.getHeight();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					int cropAdjustX = 0;
					int cropAdjustY = 0;
					
					int pinX = 0, pinY = 0;
		
					try {
						// Anchors the pin at its bottom centre on the position. For example, a
						// 1080 by 400 crop with no adjustment and a 40 by 60 pin gives pinX 521
						// and pinY 140.
						pinX = cropMapWidth/2 + xCropAdjust - pinWidth/2 + 1;
						pinY = cropMapHeight/2 + yCropAdjust - pinHeight;
									
						// When the window sits at the left or top edge, cx or cy is already
						// relative to the crop, so it is used directly.
						if (x == 0) {
							pinX = cx - pinWidth/2 + 1;
						}
						
						if (y == 0) {
							pinY = cy - pinHeight;
						}
						
						//Scale
						float viewRatio = 1.0f*w/h;
						float cropRatio =  1.0f*cropWidth/cropHeight;
						float setHeight = 0;
						float setWidth = 0;
		
						// A crop wider than the view ratio keeps its full height; otherwise it
						// keeps its full width.
						if(viewRatio < cropRatio) {
							setHeight = cropHeight;
							setWidth = setHeight * viewRatio;
						}
						else {
							setWidth = cropWidth;
							setHeight = setWidth / viewRatio;
						}
						
						//Keep the pin within the visible area, shifting the map image instead
						if(pinY < 0) {
							// A pin above the top is moved to 0 and the map is shifted down by the
							// same amount.
							cropAdjustY = pinY * -1;
							pinY = 0;
						}
						
						// The spare height is split evenly top and bottom, and the pin is kept
						// inside the middle band. For example, a crop height of 400 with setHeight
						// 300 gives 100 spare: a pin at 20 moves to 50 and the map shifts down by
						// 30.
						if(setHeight < cropHeight) {
							float spare = cropHeight - setHeight;
							if(pinY < spare/2) {
								cropAdjustY = cropAdjustY + (int) spare/2 - pinY;
								pinY = (int) spare/2;
							}
							else if (pinY > cropHeight - spare/2) {
								cropAdjustY = (cropHeight - (int) spare/2 - pinHeight) - pinY;
								pinY += cropAdjustY;
							}
							
						}
						else if(setWidth < cropWidth) {
							// Same rule horizontally when the width is the dimension that has
							// spare room.
							float spare = cropWidth - setWidth;
							if(pinX < spare/2) {
								cropAdjustX = (int) spare/2 - pinX;
								pinX += cropAdjustX;
							}
							else if(pinX > cropWidth - spare/2) {
								cropAdjustX = (cropWidth - (int) spare/2 - pinWidth) - pinX;
								pinX += cropAdjustX;
							}
						}
					} catch (Exception e) {
						// On any failure the map is drawn unshifted.
						cropAdjustX = 0;
						cropAdjustY = 0;
						e.printStackTrace();
					}
					
					// The crop is drawn first at its shift offsets and the pin on top of it.
					Canvas canvas = new Canvas(bmpOverlay);
		
				 	canvas.drawBitmap(cropMap, cropAdjustX, cropAdjustY,new Paint());
					
					try {
					 	canvas.drawBitmap(posImagePin, pinX, pinY,new Paint());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
		            mapImageView.setImageBitmap(bmpOverlay);
					return true;
					
					
					}
			}
		}
		return false;
	}
	
	/**
	 * Called from setupViews and from the permission callback. It posts its work with
	 * runOnUiThread so the decoding and setupCampusMapImage run on the UI thread.
	 */
	public void setupMapSection() {

		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Only the first map whose code matches is handled, because of the break after it.
				for(Object mapRow : app.dh.getMaps(app.profileId)) {
					HashMap<?,?> map = (HashMap<?,?>) mapRow;
					
					if(map.get("code").equals(positionData.get("mapCode"))) {
						if (map.get("img") != null) {
							//map has image
							String imgString = (String) map.get("img");
							Bitmap fileImage =  null;
							
							File cacheDir;
							// The cache folder is on external storage when that is mounted, and in
							// the app cache otherwise.
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								cacheDir = new File(Environment.getExternalStorageDirectory(), "cmImageCacheDir");
							}
							else {
								cacheDir = getActivity().getCacheDir();
							}
							// Creates the folder when it is missing.
							if (!cacheDir.exists()) {
								cacheDir.mkdirs();
							}
							
							// The file name is the decimal hashCode of the image URL with "XL"
							// appended, so it must match the name the image was saved under.
							String cacheKey = imgString + "XL";
					        File cacheFile = new File(cacheDir, String.valueOf(cacheKey.hashCode()));
							
							
							try {
								// The first decode reads only the bounds and its result is not
								// used; the second decode produces the bitmap. Any failure leaves
								// fileImage null, and setupCampusMapImage then returns false.
								BitmapFactory.Options options = new BitmapFactory.Options();
								 
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(new FileInputStream(cacheFile), null, options);
								
								fileImage = BitmapFactory.decodeStream(new FileInputStream(cacheFile), null, null);
							 
							} catch (Exception e) {
								//no image file found
							}
							
							// It is called even when the decode failed, with fileImage null in
							// that case.
							setupCampusMapImage(fileImage);
						}
						break;
					}
				}
				
			}
		});
					
	}
}
