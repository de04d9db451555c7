package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.CampusmMapViewer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.cmGPSListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map View Controller to display CampusM maps
 *
 */
public class CampusMapFragment extends Fragment implements ICampusMapClickListener, OnClickListener, IDeleteFavListener, cmGPSListener
{
  private static final long serialVersionUID = 8421552369061417690L;
  private CampusmMapViewer mapViewer;
  private boolean noPositions;
  private cmApp app;
  private Bitmap mapBitmap, pinBitmap;
  private HashMap<String, Object> mapData;
  private String mapCode, locCode, posCode;
  private ArrayList<String> positionList;
  private ImageLoader imageLoader;
  private ArrayList<ImageView> pinViews;
  private RelativeLayout rootLayout;
  private View popupView;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private String title;
  private boolean showLocation = false; //by default hide location
  private boolean hasLocation = false;  //are we currently in the location that the map represents
  private double[] userLocation = {0,0};
  private ImageView userLocationMarker;
  private TextView placeholderTitle, placeholderDetail;
  private LinearLayout permissionDeniedLayout;
  private boolean storagePermissionDenied = false; //If the storage permission was denied, don't enable this map view until the user has (re)granted the storage permission
  float topLeftLat  = 0.0f;
  float topLeftLong = 0.0f;
  float bottomRightLat  = 0.0f;
  float bottomRightLong = 0.0f;
  /**
   * Place the marker in the map to show your location
   *
   * By matching the latidude and longitude things shouldn't move about when
   * zooming in and out
   *
   *
   * @param floatArray
   * @param imageWidth
   * @param imageHeight
   * @param currentLocation
   */
  @SuppressLint("NewApi")
  private void placeUserMarker(float[] floatArray,int imageWidth, int imageHeight, Location currentLocation)
  {
    int myXpos = 0;
    int myYpos = 0;
    int mapWidth = imageWidth;
    int mapHeight = imageHeight;

    // This scales by the matrix, unlike placeUserLocationMarker, which scales by getSaveScale. The
    // two can place the marker differently while the zoom is changing.
    mapWidth = (int) (mapWidth * floatArray[Matrix.MSCALE_X]);
    mapHeight = (int) (mapHeight * floatArray[Matrix.MSCALE_Y]);

    //map the lat and lon to the zoomed in pixels
    //use the top left/bottom right from the campusm application
    float currLatitude = (float) cmApp.currentLocation.getLatitude();
    float currLongitude = (float) cmApp.currentLocation.getLongitude();
    if (currentLocation != null)
    {
      currLatitude = (float) currentLocation.getLatitude();
      currLongitude = (float) currentLocation.getLongitude();
    }



    //get the top left and bottom right from the application
    float topLat = Float.parseFloat((String) mapData.get("tlLat"));
    float topLong = Float.parseFloat((String) mapData.get("tlLong"));
    float bottomLat = Float.parseFloat((String) mapData.get("brLat"));
    float bottomLong = Float.parseFloat((String) mapData.get("brLong"));
    //how many lattitude per pixel and longitude per pixel
    float latPerPixel = (bottomLat - topLat)/ mapHeight;
    float longPerPixel = (bottomLong - topLong)/ mapWidth;

    if (currLatitude <= topLat && currLatitude >= bottomLat)
    {
      float latDiff = currLatitude - topLat;
      myYpos = (int) (latDiff/latPerPixel);  //how many pixels is this latitude from the top
    }
    else
    {
      myYpos = mapHeight/2; // put it in the middle
    }
    if (currLongitude >= topLong && currLongitude <= bottomLong)
    {
      float longDiff = currLongitude - topLong;
      myXpos = (int) (longDiff/longPerPixel);
    }
    else
    {
      myXpos = mapWidth/2;
    }

    float yOffset = floatArray[Matrix.MTRANS_Y]; //get the current y offset (pans up and down)
    float xOffset = floatArray[Matrix.MTRANS_X]; //get the current x offset (pans side to side)

    // The marker is made visible here but never hidden; hiding is left to toggleShowLocation.
    if(showLocation)
      this.userLocationMarker.setVisibility(View.VISIBLE);


    this.userLocationMarker.setX(myXpos+xOffset-(this.userLocationMarker.getWidth()/2));
    this.userLocationMarker.setY(myYpos+yOffset-this.userLocationMarker.getHeight());
  }

  /**
   * Map the maps bounds onto the screen
   */
  private void fitMapView()
  {

    if (mapBitmap == null)
    {
      return;
    }

    //find if user location is in range
    float topLat = Float.parseFloat((String) mapData.get("tlLat"));
    float topLong = Float.parseFloat((String) mapData.get("tlLong"));
    float bottomLat = Float.parseFloat((String) mapData.get("brLat"));
    float bottomLong = Float.parseFloat((String) mapData.get("brLong"));

    //
    //Single position: centre on it at the default scale
    //
    if (this.positionList!= null && this.positionList.size() == 1)
    {
      HashMap<String,String> posLoc = this.app.dh.getLocFromPosCode(positionList.get(0), app.profileId);
      int myXpos = 0;
      int myYpos = 0;
      int mapWidth = mapBitmap.getWidth();
      int mapHeight = mapBitmap.getHeight();

      //map the lat and lon to the zoomed in pixels
      //use the top left/bottom right from the campusm application
      float currLatitude = Float.parseFloat(posLoc.get("latitude"));
      float currLongitude = Float.parseFloat(posLoc.get("longitude"));

      //how many lattitude per pixel and longitude per pixel
      float latPerPixel = (bottomLat - topLat)/ mapHeight;
      float longPerPixel = (bottomLong - topLong)/ mapWidth;

      if (currLatitude <= topLat && currLatitude >= bottomLat)
      {
        float latDiff = currLatitude - topLat;
        myYpos = (int) (latDiff/latPerPixel);  //how many pixels is this latitude from the top
      }
      else
      {
        myYpos = mapHeight/2; // put it in the middle
      }
      if (currLongitude >= topLong && currLongitude <= bottomLong)
      {
        float longDiff = currLongitude - topLong;
        myXpos = (int) (longDiff/longPerPixel);
      }
      else
      {
        myXpos = mapWidth/2;
      }
      mapViewer.setStartCenterPoint(new Point(myXpos, myYpos));
      mapViewer.setSaveScale(1.0F);
      return;
    }
    // An empty list (every favourite deleted, or an empty list argument without a position code)
    // takes the centred default below, as min/max would stay at Integer.MAX_VALUE and MIN_VALUE.
    if(this.positionList != null && this.positionList.size() > 0)
    {
      //several positions: scale and centre the map around all of them
        Matrix mapMatrix = mapViewer.getImageMatrix();
        float[] floatArray = new float[9];
        mapMatrix.getValues(floatArray);

        ArrayList<HashMap> posMapCoords = new ArrayList<HashMap>();
        if (this.positionList != null)
        {
          for (String pos : positionList)
          {
            posMapCoords.add(this.app.dh.getLocFromPosCode(pos,app.profileId));  //get the position details
          }
        }

        int mapWidth = mapBitmap.getWidth();
        int mapHeight = mapBitmap.getHeight();
        int leftXpos    = Integer.MAX_VALUE;
        int rightXpos   = Integer.MIN_VALUE;
        int bottomYpos  = Integer.MIN_VALUE;
        int topYpos     = Integer.MAX_VALUE;
        for (HashMap map : posMapCoords)
        {
          int myXpos = 0;
          int myYpos = 0;
          //map the lat and lon to the zoomed in pixels
          //use the top left/bottom right from the campusm application
          float currLatitude = Float.parseFloat((String)map.get("latitude"));
          float currLongitude = Float.parseFloat((String)map.get("longitude"));


          //how many lattitude per pixel and longitude per pixel
          float latPerPixel = (bottomLat - topLat)/ mapHeight;
          float longPerPixel = (bottomLong - topLong)/ mapWidth;

          if (currLatitude <= topLat && currLatitude >= bottomLat)
          {
            float latDiff = currLatitude - topLat;
            myYpos = (int) (latDiff/latPerPixel);  //how many pixels is this latitude from the top
          }
          else
          {
            myYpos = mapHeight/2; // put it in the middle
          }
          if (currLongitude >= topLong && currLongitude <= bottomLong)
          {
            float longDiff = currLongitude - topLong;
            myXpos = (int) (longDiff/longPerPixel);
          }
          else
          {
            myXpos = mapWidth/2;
          }
          leftXpos    = Math.min(leftXpos,    myXpos);
          rightXpos   = Math.max(rightXpos,   myXpos);

          bottomYpos  = Math.max(bottomYpos,  myYpos);
          topYpos     = Math.min(topYpos,     myYpos);

        }
        float xDistance = rightXpos - leftXpos;
        float yDistance = bottomYpos - topYpos;
        // The scale is the spread of the pins as a fraction of the bitmap, and the smaller axis
        // wins. Example: pins 200 px apart on a 1000 px wide map and 100 px apart on a 500 px high
        // map give 0.2 both ways, so the value is clamped up to getMinScale.
        float scaleFactorWidth  = xDistance / mapWidth;
        float scaleFactorHeight = yDistance / mapHeight;
        float scaleFactor = scaleFactorWidth < scaleFactorHeight ? scaleFactorWidth : scaleFactorHeight;
        if (scaleFactor < mapViewer.getMinScale())
        {
          scaleFactor = mapViewer.getMinScale();
        }
        mapMatrix.postScale(scaleFactor, scaleFactor);

        Point middlePoint = new Point();

        // The centre is the midpoint of the pins' bounding box in bitmap pixels. Example: x from
        // 100 to 300 gives 200.
        middlePoint.x = Math.round((xDistance / 2 ) + leftXpos);
        middlePoint.y = Math.round((yDistance / 2 ) + topYpos);

        mapViewer.setStartCenterPoint(middlePoint);
        mapViewer.setSaveScale(scaleFactor);
        mapViewer.setMatrix(mapMatrix);
        // adjustPan moves the pins to match the new matrix. Without this call they would stay at
        // their old screen positions.
        adjustPan(mapMatrix);

        mapViewer.postInvalidate();
        rootLayout.postInvalidate();
    }
    else
    {
      int myXpos = 0;
      int myYpos = 0;
      int mapWidth = mapBitmap.getWidth();
      int mapHeight = mapBitmap.getHeight();

      myYpos = mapHeight/2; // put it in the middle
      myXpos = mapWidth/2;
      mapViewer.setStartCenterPoint(new Point(myXpos, myYpos));
      mapViewer.setSaveScale(1.0F);

    }
  }

  /**
   * This function loads the map bitmap from the cache
   * @param imgCode - the map image
   * @return the map as a bitmap
   */
  private Bitmap loadMapBitmap(String imgCode)
  {

    Bitmap bitmap = null;
    File cacheDir;

    // The cache folder has to match the one where the image loader stored the file, so the file
    // name below must be derived the same way.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    {
      cacheDir=new File(Environment.getExternalStorageDirectory(),"cmImageCacheDir");
    }
    else
    {
      cacheDir=getActivity().getCacheDir();
    }
    if (!cacheDir.exists())
    {
      cacheDir.mkdirs();
    }


    // The "XL" variant of the image is read. The file name is the String hashCode of that code, so
    // every code with the same hash maps to the same file.
    imgCode = TextAndDataHelpers.concatTwoStrings(imgCode, "XL");

    File f = new File(cacheDir, String.valueOf(imgCode.hashCode()));

    try {
      DisplayMetrics displaymetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

      int screenWidth = displaymetrics.widthPixels;
      int screenHeight = displaymetrics.heightPixels;

      FileInputStream fis = new FileInputStream(f);
      Bitmap source = BitmapFactory.decodeStream(fis,null,null);
      fis.close();
      float imageAspectRatio = ((float)source.getWidth())/ ((float)source.getHeight()) ;
      float screenAspectRatio = (float)screenWidth/(float)screenHeight;
      int newWidth;
      int newHeight;
      // The image is fitted inside the screen with its aspect ratio kept. Example: a 2000x1000
      // image on a 1080x1920 screen has aspect 2.0 against 0.5625, so it becomes 1080x540.
      if (screenAspectRatio > imageAspectRatio)
      {
        newWidth = (int) (screenHeight * imageAspectRatio);
        newHeight = screenHeight;
        // here used the Aspect ratio(ratio=w/h) for calculating the width to avoid the distortion of an image.
      }
      else
      {
        newHeight = (int) (screenWidth / imageAspectRatio);
        newWidth=screenWidth;
      }


      bitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
      if (source != bitmap)
      {
        source.recycle();
      }

    } catch (Exception ex) {
    }
    return bitmap;
  }


  /**
   * Function to get the small category image code
   * @param posCode
   * @return the image code of the matching category, or an empty string
   */
  private String getCategoryImage(String posCode)
  {
    //
    //If there is a restriction on Location Code, split code into Category list
    //and match cat list against restriction.
    ArrayList cmCats = this.app.dh.getCats(posCode,this.app.profileId);
    String cmLoc = "";

    // locCode takes priority, then the location of posCode. cmLoc stays "" when neither is set.
    if(locCode != null && locCode.length() != 0)
    {
      cmLoc = this.locCode;
    }
    else if(this.posCode != null && this.posCode.length() >0)
    {
      cmLoc = this.app.dh.getLocFromPosCode(this.posCode, app.profileId).get("locCode");
    }

    for(Object catObj : cmCats)
    {
      HashMap cat = (HashMap)catObj;
      // A match needs a non-empty locCode, so when locCode is empty an empty string is always
      // returned and the default pin is used.
      if(this.locCode != null && this.locCode.length() > 0 && (((String)cat.get("code")).equals(this.locCode)|| cmLoc.equals(cat.get("code"))))
      {
        return ((String) cat.get("img"));
      }
    }
    return "";
  }

  /**
   * Function to set up the map to show where positions are
   */
  private void setupPositionMap()
  {
    ArrayList<HashMap> mapList = (ArrayList<HashMap>) (ArrayList) this.app.dh.getMaps(app.profileId);
    for (HashMap map : mapList)
    {
      // Only the first map whose code equals mapCode is used. If none match, mapData and mapBitmap
      // keep their earlier values.
      if (!map.get("code").equals(mapCode))
        continue;
      //
      //Because we create the pins for the positionList, we can sort out the top, left, etc... in one call
      //
      mapData = map;
      if(mapData != null && mapData.get("img") != null)
      {
        //
        //load map image from cache;
        mapBitmap = loadMapBitmap((String) mapData.get("img"));

        ArrayList<Object> posMapCoords = new ArrayList<Object>();
        if (this.positionList != null)
        {
          for (String pos : positionList)
          {
            posMapCoords.add(this.app.dh.getLocFromPosCode(pos,app.profileId));  //get the position details
          }
        }

        //at this point we simply hand off the bitmap and the position details.
        setupCampusMapImage(mapBitmap, posMapCoords);
      }
      break;
    }
  }
  /**
   * Sets up the map for the positions, or for the location when there are none, and fits it to the view
   */
  private void refreshMap()
  {
    // setupLocationMap may fill positionList from posCode, so fitMapView below sees that single
    // position.
    if(this.positionList != null && this.positionList.size() != 0)
      setupPositionMap();
    else
    {
      //show me on Campus Map
      setupLocationMap();
      // When this is true, pin clicks are ignored in onClick.
      noPositions = true;
    }

    fitMapView();
    // The marker is restored from the saved coordinates, because hasLocation and userLocation
    // survive in onSaveInstanceState.
    if(this.hasLocation)
      this.placeUserLocationMarker(userLocation[0], userLocation[1]);
  }


  /**
   * method to centralise the setup of a map for locations
   */
  private void setupLocationMap()
  {
    ArrayList<HashMap> mapList = (ArrayList<HashMap>) (ArrayList) this.app.dh.getMaps(app.profileId);
    for (HashMap map : mapList)
    {
      if (!map.get("code").equals(mapCode))
        continue;

      mapData = map;
      if(mapData != null && mapData.get("img") != null)
      {
        //
        //load map image from cache;
        mapBitmap = loadMapBitmap((String) mapData.get("img"));

        //
        //No positions relating
        ArrayList<Object> posMapCoords = new ArrayList<Object>();

        //
        //If we have a position code, show only that position.
        //
        if (this.posCode != null)
        {
          posMapCoords.add(this.app.dh.getLocFromPosCode(this.posCode, app.profileId));
        }
        setupCampusMapImage(mapBitmap, posMapCoords);
        // positionList becomes the position's own posCode, so adjustPan and fitMapView treat it as
        // a single pin.
        if(this.posCode != null)
        {
          this.positionList = new ArrayList<String>();
          this.positionList.add(this.app.dh.getLocFromPosCode(this.posCode, app.profileId).get("posCode"));
        }
      }
      break;
    }
  }

  /**
   * Place the marker in the map to show your location
   * By matching the latidude and longitude things shouldn't move about when
   * zooming in and out
   *
   * @param uLatitude
   * @param uLongitude
   */
  @SuppressLint("NewApi")
  private void placeUserLocationMarker(double uLatitude, double uLongitude)
  {
    if(this.mapViewer == null || this.mapBitmap == null)
      return;

    int myXpos = 0;
    int myYpos = 0;

    //unscaled floatarray
    Matrix mapMatrix = mapViewer.getImageMatrix();
    float[] floatArray = new float[9];
    mapMatrix.getValues(floatArray);

    // Get the size of the image if the image is bitmap drawable
    float mapWidth = mapBitmap.getWidth(); // intrinsicWidth
    // The bitmap size is scaled by the saved scale, not by the live matrix. The top-left and
    // bottom-right fields must already have been filled by displayCurrentLocation, or the bounds
    // are all 0.
    mapWidth = (int) (mapWidth * mapViewer.getSaveScale());
    float mapHeight = mapBitmap.getHeight(); // intrinsicHeight
    mapHeight = (int) (mapHeight * mapViewer.getSaveScale());

    double currLatitude = uLatitude;
    double currLongitude = uLongitude;

    //how many lattitude per pixel and longitude per pixel
    float latPerPixel = (this.bottomRightLat - this.topLeftLat)/ mapHeight;
    float longPerPixel = (this.bottomRightLong - this.topLeftLong)/ mapWidth;

    if (currLatitude <= this.topLeftLat && currLatitude >= this.bottomRightLat)
    {
      double latDiff = currLatitude - this.topLeftLat;
      myYpos = (int) (latDiff/latPerPixel);  //how many pixels is this latitude from the top
    }
    else
    {
      myYpos = (int) (mapHeight/2); // put it in the middle
    }
    if (currLongitude >= this.topLeftLong && currLongitude <= this.bottomRightLong)
    {
      double longDiff = currLongitude - this.topLeftLong;
      myXpos = (int) (longDiff/longPerPixel);
    }
    else
    {
      myXpos = (int) (mapWidth/2);
    }

    // The marker is created lazily and only once. onCreateView resets it to null for each new
    // view.
    if (this.userLocationMarker == null)
    {
      this.userLocationMarker = new ImageView(getActivity());
      this.userLocationMarker.setScaleType(ScaleType.CENTER_CROP);
      this.userLocationMarker.setAdjustViewBounds(false);
      this.userLocationMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_location));
      rootLayout.addView(this.userLocationMarker);

    }
    this.userLocationMarker.setVisibility(View.VISIBLE);


    float yOffset = floatArray[Matrix.MTRANS_Y]; //get the current y offset (pans up and down)
    float xOffset = floatArray[Matrix.MTRANS_X]; //get the current x offset (pans side to side)

    this.userLocationMarker.setX(myXpos+xOffset-(this.userLocationMarker.getWidth()/2));
    this.userLocationMarker.setY(myYpos+yOffset-this.userLocationMarker.getHeight());

    // Pans so that the marker's pixel spot is in view, using the drawable size so the whole icon
    // fits.
    mapViewer.panToCurrentLocation(myXpos, myYpos,getResources().getDrawable(R.drawable.ic_user_location).getMinimumWidth(),getResources().getDrawable(R.drawable.ic_user_location).getIntrinsicHeight());
  }
  /**
   * This function moves the pins around the map when it moves
   */
  @Override
  @SuppressLint("NewApi")
  public  void adjustPan(Matrix mapMatrix)
  {
    if (mapBitmap == null)
    {
      return;
    }

    //unscaled floatarray
    float[] floatArray = new float[9];
    mapMatrix.getValues(floatArray);

    ImageView pin = null;
    int myXpos = 0;
    int myYpos = 0;
    int mapWidth = mapBitmap.getWidth();
    int mapHeight = mapBitmap.getHeight();

    //convert the latitude and longitude min and max to positions on the current image so
    //we always know where to position the pin
    //our top left in lat and long
    float topLat = Float.parseFloat((String) mapData.get("tlLat"));
    float topLong = Float.parseFloat((String) mapData.get("tlLong"));
    //our bottom right in lat and long
    float bottomLat = Float.parseFloat((String) mapData.get("brLat"));
    float bottomLong = Float.parseFloat((String) mapData.get("brLong"));

    ArrayList<HashMap> posMapCoords = new ArrayList<HashMap>();
    if (this.positionList != null)
    {
      // Position details are fetched again on every pan, so a change to positionList shows on the
      // next pan without rebuilding this list.
      for (String pos : positionList)
      {
        posMapCoords.add(this.app.dh.getLocFromPosCode(pos,app.profileId));  //get the position details
      }
    }

    int count = 0;
    for (Object posMap : posMapCoords)
    {
      try
      {
        HashMap<String, Object> location = (HashMap<String, Object>) posMap;
        // Get the size of the image if the image is bitmap drawable
        mapWidth = mapBitmap.getWidth(); // intrinsicWidth
        // Pixel sizes come from the current matrix scale, so pins stay attached to the same map
        // spot while zooming. Example: a 1000 px wide bitmap at MSCALE_X 2.0 counts as 2000 px.
        mapWidth = (int) (mapWidth * floatArray[Matrix.MSCALE_X]);
        mapHeight = mapBitmap.getHeight(); // intrinsicHeight
        mapHeight = (int) (mapHeight * floatArray[Matrix.MSCALE_Y]);

        float latitude = Float.parseFloat((String)location.get("latitude"));
        float longitude = Float.parseFloat((String)location.get("longitude"));

        //how many lattitude per pixel and longitude per pixel
        float latPerPixel = (bottomLat - topLat)/ mapHeight;
        float longPerPixel = (bottomLong - topLong)/ mapWidth;

        // The range checks assume tlLat is greater than or equal to brLat and tlLong is less than
        // or equal to brLong. A coordinate outside the bounds is placed at the centre of that axis
        // instead of being dropped.
        if (latitude <= topLat && latitude >= bottomLat)
        {
          float latDiff = latitude - topLat;
          myYpos = (int) (latDiff/latPerPixel);  //how many pixels is this latitude from the top
        }
        else
        {
          myYpos = mapHeight/2; // put it in the middle
        }
        if (longitude >= topLong && longitude <= bottomLong)
        {
          float longDiff = longitude - topLong;
          myXpos = (int) (longDiff/longPerPixel);
        }
        else
        {
          myXpos = mapWidth/2;
        }

        // Pins are matched to positions by index. pinViews has to be in positionList order, and
        // count only advances when a position succeeds, so if one entry throws, the later
        // positions fall onto earlier pins.
        pin = pinViews.get(count);

        float yOffset = floatArray[Matrix.MTRANS_Y]; //get the current y offset (pans up and down)
        float xOffset = floatArray[Matrix.MTRANS_X]; //get the current x offset (pans side to side)
        // Pins are anchored at bottom-centre: half the width to the left and the full height up,
        // so the tip of the pin sits on the point. While the view is not yet laid out, getWidth
        // and getHeight are 0 and no shift is applied.
        pin.setX(myXpos+xOffset-(pin.getWidth()/2));
        pin.setY(myYpos+yOffset-pin.getHeight());

        //keep the popup above the pin it belongs to
        if (popupView.getVisibility() == View.VISIBLE
             && popupView.getTag() == pin.getTag())
        {
          float x = pin.getX();
          // This uses the same centring as realignPopView (pin middle minus 20 px, popup bottom on
          // the pin top), so a popup moved here lines up with one placed on click.
          int centreX = Math.round((pin.getWidth() / 2.0F) + x - 20.0F);
          int centreWidth = Math.round(popupView.getWidth() / 2.0F);
          int popupViewHeight = popupView.getHeight();
          int popupViewYpos = (int) pin.getY() - popupViewHeight;
          popupView.setX(centreX - centreWidth);
          popupView.setY(popupViewYpos);

        }
        count += 1;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    //if  we don't have a location, don't display it..
    if (cmApp.currentLocation != null && this.userLocationMarker != null)
    {

      placeUserMarker(floatArray, mapBitmap.getWidth(),mapBitmap.getHeight(),null);
      rootLayout.postInvalidate();
    }
    else
    {
      rootLayout.postInvalidate();
    }
  }

  @Override
  public void deleteFav(String posCode)
  {

    if (this.positionList != null)
    {
      this.positionList.remove(posCode);
    }
  }

  /**
   * Displays the current lon and lat to the map as a little image
   */
  @SuppressLint("NewApi")
  public void displayCurrentLocation()
  {
    // Bounds are only copied into the fields when showLocation is true, and
    // placeUserLocationMarker relies on them.
    if(!this.showLocation) // no point updating anything if not shown
      return;

    //our top left in lat and long
    this.topLeftLat = Float.parseFloat((String)mapData.get("tlLat"));
    this.topLeftLong = Float.parseFloat((String) mapData.get("tlLong"));
    //our bottom right in lat and long
    this.bottomRightLat = Float.parseFloat((String) mapData.get("brLat"));
    this.bottomRightLong = Float.parseFloat((String) mapData.get("brLong"));
    Location loc = cmApp.currentLocation;
    if (loc != null)
    {
      // This uses the same orientation as the pin code: top latitude is the maximum and left
      // longitude is the minimum.
      if ((loc.getLatitude() <= this.topLeftLat && loc.getLatitude() >= this.bottomRightLat) && (loc.getLongitude() >= this.topLeftLong && loc.getLongitude() <= this.bottomRightLong))
      {
        hasLocation = true;

        double uLatitude = loc.getLatitude();
        double uLongitude = loc.getLongitude();
        this.userLocation[0]= uLatitude;
        this.userLocation[1]= uLongitude;


        placeUserLocationMarker(uLatitude,uLongitude);

      }
      else
      {
        hasLocation = false;
        //user is not in the area of the map
        String title = DataHelper.getDatabaseString(getString(R.string.lp_not_currently_in_location));
        String message = DataHelper.getDatabaseString(getString(R.string.lp_location_error));
        //show the popup with the message
        if (getActivity() != null)
        {
          // Posted to the UI thread so that a call from another thread can still show the alert.
          getActivity().runOnUiThread(new AlertMessageRunnable(this, title, message));
        }
      }
    }


  }

  /**
   * Checks to see if current location is within the mapped borders of the current map.
   * @return true if in campusmMap
   */
  public boolean isCurrentLocationInCampusmMap()
  {
    float topLeftLat = Float.parseFloat((String)mapData.get("tlLat"));
    float topLeftLong = Float.parseFloat((String) mapData.get("tlLong"));
    //our bottom right in lat and long
    float bottomRightLat = Float.parseFloat((String) mapData.get("brLat"));
    float bottomRightLong = Float.parseFloat((String) mapData.get("brLong"));
    Location loc = cmApp.currentLocation;
    if(loc != null && (loc.getLatitude() <= topLeftLat && loc.getLatitude() >= bottomRightLat) && (loc.getLongitude() >= topLeftLong && loc.getLongitude() <= bottomRightLong))
    {
      return true;
    }

    return false;
  }


  @Override
  @SuppressLint("NewApi")
  public void onClick(View v)
  {
    if (noPositions)
      return;
    final HashMap position = (HashMap) v.getTag();
    // Clicking the pin that is already shown closes its popup. Clicking another pin moves the
    // popup to it.
    if (popupView.getVisibility() == View.VISIBLE)
    {
      HashMap shownPosition = (HashMap) popupView.getTag();
      rootLayout.removeView(popupView);
      if (shownPosition == position)
      {
        popupView.setTag(null);
        return;
      }
    }
    TextView placeHolderText = ((TextView) popupView.findViewById(R.id.title));
    placeHolderText.setText((CharSequence) position.get("desc"));
    popupView.setTag(position);


    OnClickListener launchPos = new OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        Bundle bundle = TextAndDataHelpers.bundleOfString("posCode", (String) position.get("posCode"));
        bundle.putString("mapCode",mapCode);
        ((FragmentHolder)getActivity()).navigate(22, bundle);
       }
     };
    popupView.setOnClickListener(launchPos);
   realignPopView(v);


   // The popup is added hidden and shown 2 ms later. By then it has been measured, so
   // realignPopView can use its real width and height instead of 0.
   rootLayout.addView(popupView);
   rootLayout.postInvalidate();
   popupView.setVisibility(View.INVISIBLE);
   new Handler().postDelayed(
     new Runnable()
     {

       @Override
       public void run()
       {
         realignPopView(v);
         popupView.setVisibility(View.VISIBLE);

       }
     }, 2);


  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.map_basic,menu);
    MenuItem locate = menu.findItem(R.id.action_locate);

    if (this.showLocation)
    {
      locate.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));
    }
    else
    {
      locate.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
    }

    locate.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {

      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        // toggleShowLocation runs once straight away, and again on a new grant. If a first grant
        // arrives after this call, the second run flips showLocation back.
        LocationHelper.startGPS(CampusMapFragment.this.getActivity(), new OnLocationPermissionGrantedListener(){

          @Override
          public void onPermissionDenied()
          {
            final Activity context = CampusMapFragment.this.getActivity();

            if (!SharedPreferencesHelper.getBoolean(context, "_shouldCheckLocation"))
            {
              new AlertDialog.Builder(context)
                  .setTitle(context.getString(R.string.permission_denied))
                  .setMessage(context.getString(R.string.permissions_location_failure))
                  .setPositiveButton(context.getString(R.string.permissions_settings),
                      new DialogInterface.OnClickListener()
                      {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            ((FragmentHolder) context).launchAppSettingsIntent();
                            dialog.dismiss();
                          }
                      })
                  .setNegativeButton(context.getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
                      {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            dialog.dismiss();
                          }
                      }).show();
            }
          }

          @Override
          public void onRequestGranted()
          {
            toggleShowLocation(item);
          }

        }, false);
        //change title on menu
        toggleShowLocation(item);

        // Returning false leaves the click to the default menu handling.
        return false;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_campus_map_viewer, container, false);


    title = DataHelper.getDatabaseString(getString(R.string.lp_map));

    rootLayout = (RelativeLayout) view.findViewById(R.id.rootView);
    popupView = inflater.inflate(R.layout.include_position_detail_popup, null);
    mapViewer = (CampusmMapViewer) view.findViewById(R.id.campusMap);
    mapViewer.setMapClickInterface(this);
    mapViewer.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_campus_map)));
    mapCode = getArguments().getString("mapCode");
    locCode = getArguments().getString("locCode");
    posCode = getArguments().getString("posCode");
    positionList = getArguments().getStringArrayList("positionList");

    Button switchBtn = ((Button) view.findViewById(R.id.switchGoogleMaps));


    // The switch button only gets a listener when the hideGoogleMaps argument is absent. If it is
    // present and false, the button shows but does nothing.
    if(getArguments().containsKey("hideGoogleMaps"))
    {
      boolean hideMap = getArguments().getBoolean("hideGoogleMaps");

      if(hideMap)
        switchBtn.setVisibility(View.GONE);
    }
    else
    {
      switchBtn.setOnClickListener(new OnClickListener(){

        @Override
        public void onClick(View v)
        {
          // This fragment is popped first and the other map is opened with the same arguments, so
          // the two maps replace each other instead of stacking up.
          FragmentHolder fh = (FragmentHolder) getActivity();
          fh.onBackPressed();

          Bundle args = new Bundle();
          args.putStringArrayList("positionList", positionList);
          args.putString("mapCode", mapCode);
          args.putString("locCode", locCode);
          args.putString("posCode", posCode);
          args.putBoolean("isFromCampusMap", true);
          fh.navigate(37, args);

        }

      });
    }

    //get the app instance and image loader to display images asynchronously
    this.app = (cmApp) getActivity().getApplication();
    this.imageLoader = new ImageLoader(getActivity(), 200, R.drawable.bg_imageplaceholder);
    pinViews = new ArrayList<ImageView>();
    this.userLocationMarker = null;
    placeholderTitle = (TextView) rootLayout.findViewById(R.id.tvmapplaceholder);
    placeholderDetail = (TextView) rootLayout.findViewById(R.id.tvmapplaceholderdetail);
    permissionDeniedLayout = (LinearLayout) rootLayout.findViewById(R.id.llPermissionDenied);
    placeholderTitle.setText(getActivity().getString(R.string.lp_storage_permission_denied));
    placeholderDetail.setText(getActivity().getString(R.string.lp_storage_permission_denied_explanation));

    if(savedInstanceState != null && savedInstanceState.containsKey("HASLOCATION"))
    {
      this.hasLocation = savedInstanceState.getBoolean("HASLOCATION");

      if(this.hasLocation)
      {
        this.userLocation[0] = savedInstanceState.getDouble("USERLAT",0);
        this.userLocation[1] = savedInstanceState.getDouble("USERLONG",0);
      }
    }


    this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
    setHasOptionsMenu(true);

    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {

      @SuppressLint("NewApi")
      @Override
      public void onGlobalLayout()
      {
        // While a popup is open, only the pins are repositioned, so the user's pan is not reset by
        // fitMapView.
        if (popupView.getVisibility() == View.VISIBLE)
        {
          //Ensure that the popup is still attached to the pin it was originally used for
          CampusMapFragment.this.adjustPan(mapViewer.getImageMatrix());

          // The listener removes itself after one layout pass. onResume adds it again.
          mapViewer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
          return;
        }
        fitMapView(); //fit the map view only when no popup is shown
        CampusMapFragment.this.adjustPan(mapViewer.getImageMatrix());
        mapViewer.postInvalidate();
        mapViewer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      }

    };

    //Refresh the map once the storage permission has been granted
    OnPermissionRequestListener permissionResultListener = new OnPermissionRequestListener()
    {
      @Override
      public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage", false);

        // Only the first result is read, which matches the single permission requested.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          storagePermissionDenied = false;
          permissionDeniedLayout.setVisibility(View.GONE);
          refreshMap();
        }
      }
    };

    Boolean granted = PermissionsHelper.checkPermissions(getActivity(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        "_shouldCheckStorage",
        getActivity().getString(R.string.file_default_permission_rationale),
        permissionResultListener);

    // refreshMap runs on every path. A denial only shows the placeholder layout and, on a later
    // resume, sets up a recheck.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if(granted)
      {
        this.storagePermissionDenied = false;
        this.permissionDeniedLayout.setVisibility(View.GONE);

        refreshMap();
      }
      else
      {
        permissionDeniedLayout.setVisibility(View.VISIBLE);
        if (!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckStorage"))
        {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
              .setTitle(getActivity().getString(R.string.permission_denied))
              .setMessage(getActivity().getString(R.string.permissions_file_failure))
              .setPositiveButton(getActivity().getString(R.string.permissions_settings), new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    ((FragmentHolder) getActivity()).launchAppSettingsIntent();
                    dialog.dismiss();
                  }
              })
              .setNegativeButton(getActivity().getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.dismiss();
                  }
              });
              refreshMap();
              dialogBuilder.show();

              // Set only when the settings dialog is shown. onResume checks again when this is
              // true.
              this.storagePermissionDenied = true;
        }
        else
          refreshMap();
      }
    }
    else
    {
      //Pre API 23 the permission is granted at install time
      this.storagePermissionDenied = false;
      this.permissionDeniedLayout.setVisibility(View.GONE);

      refreshMap();
    }

    return view;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The bitmap is recycled here, so any later use of the viewer's image or of mapBitmap must not
    // happen after onDestroy.
    if (this.mapBitmap != null)
    {
      this.mapBitmap.recycle();
      this.mapBitmap = null;
    }
  }
  /**
   * cmGPSListener.onLocationChange
   *
   * @param location new location
   */
  @Override
  public void onLocationChange(final Location location)
  {
    // Updates are skipped until the marker exists, which means the location must have been shown
    // at least once.
    if(this.userLocationMarker != null && this.showLocation)
    {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mapBitmap != null)
          {
            //
            //Update position of user pin on the map
            //
            float[] floatArray = new float[9];
            mapViewer.getImageMatrix().getValues(floatArray);
            int mapWidth = mapBitmap.getWidth();
            int mapHeight = mapBitmap.getHeight();

            placeUserMarker(floatArray, mapWidth,mapHeight, location);
          }
        }
      });
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void onResume() {

    super.onResume();

    ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
    if(mapViewer.getViewTreeObserver().isAlive())
    {
      mapViewer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      mapViewer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    LocationHelper.addcmGPSListener(this);

    if(this.storagePermissionDenied)
    {
      //Now that we are back on the Foregrund, reattempt check and refresh map once
      boolean granted = PermissionsHelper.checkPermissionsNoPrompt(getActivity(),
          Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if(granted)
      {
        this.permissionDeniedLayout.setVisibility(View.GONE);
        refreshMap();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The keys are only written when a location was found, so a restore without HASLOCATION leaves
    // the defaults.
    if(this.hasLocation)
    {
      outState.putDouble("USERLAT",this.userLocation[0]);
      outState.putDouble("USERLONG",this.userLocation[1]);
      outState.putBoolean("HASLOCATION",this.hasLocation);
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // GPS is stopped along with listener removal. onResume only adds the listener back and does
    // not restart GPS.
    LocationHelper.removecmGPSListener(this);
    LocationHelper.stopGPS(getActivity());
  }

  /**
   * force the realignment of the popup view
   */
  @SuppressLint("NewApi")
  public void realignPopView(View v)
  {
    //centre the popupview above the given view
    float x = v.getX();
    // The popup is centred on the pin's horizontal middle, shifted 20 px left, and its bottom edge
    // sits on the pin's top. Example: pin at x=100 and 40 px wide, popup 200 px wide: centreX =
    // 100 + 20 - 20 = 100, so the popup's x = 100 - 100 = 0.
    int centreX = Math.round((v.getWidth() / 2.0F) + x - 20.0F);
    int centreWidth = Math.round(popupView.getWidth() / 2.0F);
    int popupViewHeight = popupView.getHeight();
    int popupViewYpos = (int) (v.getY() - popupViewHeight);
    popupView.setX(centreX - centreWidth);
    popupView.setY(popupViewYpos);
  }

  /**
   * resetupMapOnMainThread() used when we need to update the map to represent other positions being added.
   */
  public void resetupMapOnMainThread()
  {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(positionList != null && positionList.size() != 0)
          setupPositionMap();
        else
          setupLocationMap();
        fitMapView();
      }
    });
  }

  /**
   * Set up campusmap here and load in the map bitmap with its pins
   * @param imageBitmap
   * @param mapDetails
   *
   */
  @SuppressLint("NewApi")
  public void setupCampusMapImage(Bitmap imageBitmap, ArrayList<Object> mapDetails)
  {
    // Throws if mapData lacks any bound or holds one that cannot be parsed. Callers set mapData
    // just before this.
    float topLat = Float.parseFloat((String) mapData.get("tlLat"));
    float topLong = Float.parseFloat((String) mapData.get("tlLong"));
    float bottomLat = Float.parseFloat((String) mapData.get("brLat"));
    float bottomLong = Float.parseFloat((String) mapData.get("brLong"));
    mapViewer.setImageBitmap(imageBitmap);

    // The pins of an earlier setup go first, so a refresh leaves one pin per position and adjustPan
    // matches each pin to its position by index.
    for (ImageView oldPin : pinViews)
    {
      rootLayout.removeView(oldPin);
    }
    pinViews.clear();

    // This is the default pin. It is replaced below when a category image is already cached.
    this.pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mappindark);
    if (mapDetails != null)
    {
      for (Object locationObj : mapDetails)
      {
        try
        {
          HashMap<String, Object> location = (HashMap<String, Object>) locationObj;
          // Get the size of the image if the image is bitmap drawable
          float mapWidth = imageBitmap.getWidth(); // intrinsicWidth
          mapWidth = (int) (mapWidth * mapViewer.getSaveScale());
          float mapHeight = imageBitmap.getHeight(); // intrinsicHeight
          mapHeight = (int) (mapHeight * mapViewer.getSaveScale());

          //map the lat and lon to the zoomed in pixels
          //use the top left/bottom right from the campusm application
          float latitude = Float.parseFloat((String) location.get("latitude"));
          float longitude = Float.parseFloat((String) location.get("longitude"));

          //how many lattitude per pixel and longitude per pixel
          float latPerPixel = (bottomLat - topLat) / mapHeight;
          float longPerPixel = (bottomLong - topLong) / mapWidth;
          int myXpos = 0;
          int myYpos = 0;
        if (latitude <= topLat && latitude >= bottomLat)
        {
          float latDiff = latitude - topLat;
          myYpos = (int) (latDiff/latPerPixel);  //how many pixels is this latitude from the top
        }
        else
        {
          myYpos = (int) (mapHeight/2); // put it in the middle
        }
        if (longitude >= topLong && longitude <= bottomLong)
        {
          float longDiff = longitude - topLong;
          myXpos = (int) (longDiff/longPerPixel);
        }
        else
        {
          myXpos = (int) (mapWidth/2);
        }

          // The category lookup uses the map's code, so all pins on a map get the same image.
          String pinImageCode = this.getCategoryImage((String) mapData.get("code"));
          if (pinImageCode != null && pinImageCode.length() > 0)
          {
            final String pinFCode = pinImageCode;
            // When the pin image is not cached, a download starts on a new thread and setup stops
            // here with no pins. The downloader is handed this fragment, and sets the map up again
            // once the image has arrived.
            if (!this.imageLoader.isImageOnCache(pinFCode))
            {
              //download the image
              Runnable r = new Runnable(){

                @Override
                public void run()
                {
                  Dbg.v("ADL", "Download Pin");
                  CampusMapFragment.this.imageLoader.downloadPinImageFromCampusmMapFragment(pinFCode,CampusMapFragment.this);
                }
              };
              Thread st = new Thread(r);
              st.start();
              return;
            }
            else
            {
              this.pinBitmap = this.imageLoader.getBitMapImage(pinFCode);
            }

          }

          ImageView imgView = new ImageView(getActivity());
          imgView.setClickable(true);
          imgView.setOnClickListener(this);
          imgView.setScaleType(ScaleType.CENTER_CROP);
          imgView.setContentDescription((CharSequence) location.get("desc"));
          imgView.setAdjustViewBounds(false);
          imgView.setImageBitmap(this.pinBitmap);
          imgView.setTag(location);
          // This is the unshifted pixel position. The final bottom-centre placement comes from
          // adjustPan.
          imgView.setX(myXpos);
          imgView.setY(myYpos);
          rootLayout.addView(imgView);

          pinViews.add(imgView);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    // Runs on every setup, but exits early unless showLocation is on.
    displayCurrentLocation();
    rootLayout.requestLayout();
  }


  public void toggleShowLocation(MenuItem item)
  {
    boolean granted = PermissionsHelper.checkPermissionsNoPrompt(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

    if (granted)
    {
      // Showing the location is only allowed while the current fix lies inside the map bounds.
      // Turning it off hits the same check.
      if(isCurrentLocationInCampusmMap())
      {
        this.showLocation = !this.showLocation;

        if (this.showLocation)
        {
          item.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));
          displayCurrentLocation();
        }
        else
        {
          item.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
          if (this.userLocationMarker != null)
          {
            this.userLocationMarker.setVisibility(View.GONE);
            rootLayout.postInvalidate();
          }
        }
      }
      else
      {
        String title = DataHelper.getDatabaseString(getString(R.string.lp_not_around_mapped_locations));
        String message = DataHelper.getDatabaseString(getString(R.string.lp_could_not_locate));
        if (getActivity() != null)
        {
          getActivity().runOnUiThread(new AlertMessageRunnable(this, title, message));
        }
      }
    }
  }

  @Override
  public String toString()
  {
    return "Map";
  }


}
