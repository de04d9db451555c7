/*
 * Lets the user collect a list of image URIs, shown as thumbnails, and hand them to a listener.
 * Add photo opens a CameraImageDialog as a child fragment. The camera path saves to a new file in
 * the public Pictures directory under request code 1, and the gallery path uses a content chooser
 * under request code 0. Both results arrive through a listener registered on the hosting
 * FragmentHolder. Each added image is checked for EXIF coordinates, which, if the user accepts,
 * become a postcode for the postcode listener. A manual PostcodeDialog is offered when no postcode
 * is found.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.LocationHelper;
import com.pelnobex.councilm.object.UriHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**********************************
* Name      : PhotoInputDialog
* Purpose   : A dialog for fetching photos from the user
**/
public class PhotoInputDialog extends DialogFragment
{
  public static final int DEFAULT_FLAG = 0;

  private View rootView;
  /**
   * Receives postcodes from an accepted EXIF location or from the manual PostcodeDialog; while it
   * is null, a found postcode is dropped.
   */
  PostcodeDialog.OnPostcodeSelectedListener postcodeListener;
  /**
   * Kept so the camera and gallery launchers can close the chooser once they start their activity.
   */
  CameraImageDialog cameraDialog;
  private GridView gridView;

  /**
   * Kept from onCreateView so the adapter can inflate grid cells.
   */
  private LayoutInflater inflater;

  private Button okButton;
  private Button cancelButton;
  private Button addPhotoButton;

  private PhotoAdapter adapter;

  private ContentResolver contentResolver;

  private OnPhotosSelectedListener photosListener;

  private FragmentHolder.OnActivityResultListener activityResultListener;

  private class PhotoAdapter extends BaseAdapter
  {
    private class ImageHolder
    {
      public ImageView imageView;
    }

    public int getCount()
    {
      return photos.size();
    }

    public Object getItem(int position)
    {
      return photos.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    /**
     * Reuses the cell view and its ImageHolder when the grid passes one back, and clears the old
     * image at once, so a recycled cell shows nothing until its new bitmap is ready.
     */
    public View getView(int position, View view, ViewGroup parent) {
      ImageHolder holder = null;

      if (view == null) {
        holder = new ImageHolder();

        view = inflater.inflate(R.layout.griditem_photo, null);

        holder.imageView = ((ImageView)view.findViewById(R.id.ivImage));

        view.setTag(holder);
      }
      else {
        holder = (ImageHolder)view.getTag();
      }

      holder.imageView.setImageDrawable(null);

      final Uri uri = photos.get(position);
      final ImageView imageView = holder.imageView;
      // Cell size in pixels is 96dp times the screen density, for example 192 px at density 2.0.
      final int cellSize = (int)(96 * parent.getResources().getDisplayMetrics().density);

      // Each call starts a new decode, sampled down to the 96dp cell; the view keeps the URI it
      // was last bound to, so a late task of a recycled view sets no bitmap.
      imageView.setTag(R.id.ivImage, uri);
      new AsyncTask<Void, Void, Void>()
      {
        Bitmap bitmap = null;

        protected Void doInBackground(Void[] params) {
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size and consumes the stream, so a second stream
            // is opened for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Halved while both sides stay at least the cell's size.
            int scale = 1;
            // Example with a 4000x3000 photo and a 192 px cell: 2000x1500, 1000x750 and 500x375
            // all fit, but 250x187 does not, so scale ends at 8 and the bitmap is about 500x375.
            while (options.outWidth / (scale * 2) >= cellSize && options.outHeight / (scale * 2) >= cellSize) {
              scale *= 2;
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            in = contentResolver.openInputStream(uri);
            this.bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
          } catch (IOException e) {
            // A failed read leaves bitmap null, which clears the cell in onPostExecute.
            e.printStackTrace();
          }

          return null;
        }

        protected void onPostExecute(Void params)
        {
          super.onPostExecute(params);

          // Compared by identity with the Uri object bound last, so only the newest decode for
          // this view is shown.
          if (imageView.getTag(R.id.ivImage) == uri) {
            imageView.setImageBitmap(this.bitmap);
          }
        }
      }
      .execute();

      return view;
    }
  }

  /**
   * Shared by the adapter, the OK callback and setPhotos; adds and removes change this same list
   * object.
   */
  private ArrayList<Uri> photos = new ArrayList();

  /**
   * File URI of the last camera output file, set by launchCamera before the camera starts.
   */
  private Uri cameraUri = null;

  public abstract static class OnPhotosSelectedListener
  {
    public abstract void onPhotosSelected(ArrayList<Uri> photos);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    this.rootView = inflater.inflate(R.layout.dialog_photo_input, null);

    this.inflater = inflater;

    this.contentResolver = getActivity().getContentResolver();

    TextView titleView = (TextView)rootView.findViewById(R.id.tvTitle);
    TextView subtitleView = (TextView)rootView.findViewById(R.id.tvSubtitle);

    this.okButton = ((Button)this.rootView.findViewById(R.id.btnOK));
    this.cancelButton = ((Button)this.rootView.findViewById(R.id.btnCancel));
    this.addPhotoButton = ((Button)this.rootView.findViewById(R.id.btnAddPhoto));
    this.gridView = ((GridView)this.rootView.findViewById(R.id.gvGrid));

    this.adapter = new PhotoAdapter();
    this.gridView.setAdapter(this.adapter);

    this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView adapterView, View view, int position, long rId)
      {
        // A tap removes the photo at that position, and the grid then redraws from the list.
        PhotoInputDialog.this.photos.remove(position);
        PhotoInputDialog.this.adapter.notifyDataSetChanged();
      }
    });
    this.addPhotoButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        PhotoInputDialog.showSourceChooser(PhotoInputDialog.this);
      }
    });
    this.cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        PhotoInputDialog.this.dismiss();
      }
    });
    this.okButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        // Without a photos listener, OK does nothing and the dialog stays open; with one, the live
        // list is passed, not a copy.
        if (PhotoInputDialog.this.photosListener != null) {
          PhotoInputDialog.this.photosListener.onPhotosSelected(PhotoInputDialog.this.photos);

          PhotoInputDialog.this.dismiss();
        }
      }
    });
    // Activity results are routed through the hosting activity, which must be a FragmentHolder for
    // the cast below; onDestroy removes this same listener.
    this.activityResultListener = new FragmentHolder.OnActivityResultListener()
    {
      // Request codes 0 (gallery) and 1 (camera) arrive with the activity's request index in the
      // upper 16 bits, a different one for each request.
      public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode & 0xffff) {
          default: break;
          case 0:
            if (resultCode == Activity.RESULT_OK) {
              // A gallery result is used only with RESULT_OK and its data URI; the image is shown
              // first, then checked for a location.
              Uri uri = intent.getData();

              Dbg.d("PHOTO", "In: " + uri.toString());

              PhotoInputDialog.this.photos.add(uri);

              PhotoInputDialog.this.adapter.notifyDataSetChanged();

              PhotoInputDialog.readLocation(PhotoInputDialog.this, uri);
            }
            break;
          case 1:
            if (resultCode == Activity.RESULT_OK) {
              // Some camera apps return no intent, or no data, when given an output URI, so the
              // file URI set up before launch is used then.
              Uri uri = intent != null ? intent.getData() : null;

              if (uri != null) {
                Dbg.d("PHOTO", "In: " + uri.toString());
                PhotoInputDialog.this.photos.add(uri);

                PhotoInputDialog.readLocation(PhotoInputDialog.this, uri);
              }

              // cameraUri is not cleared after use, so each later camera result without data
              // adds this URI again.
              else if (PhotoInputDialog.this.cameraUri != null) {
                Dbg.d("PHOTO", "In 2: " + PhotoInputDialog.this.cameraUri.toString());
                PhotoInputDialog.this.photos.add(PhotoInputDialog.this.cameraUri);

                PhotoInputDialog.readLocation(PhotoInputDialog.this, PhotoInputDialog.this.cameraUri);
              }
              PhotoInputDialog.this.adapter.notifyDataSetChanged();
            }
            break;
        }
      }
    };
    ((FragmentHolder)getActivity())
        .addOnActivityResultListener(this.activityResultListener);

    return this.rootView;
  }

  /**
   * The camera button gets a package-level click listener built with this dialog and a
   * CameraLaunchListener, and the gallery button gets one built with this dialog and a
   * package-level storage listener. The chooser is kept in cameraDialog so that whichever launcher
   * runs can dismiss it.
   */
  static void showSourceChooser(final PhotoInputDialog parent)
  {
    CameraLaunchListener cameraLaunchListener = parent.new CameraLaunchListener();
    com.pelnobex.councilm.dialog.StoragePermissionListener storagePermissionListener = new com.pelnobex.councilm.dialog.StoragePermissionListener(parent);
    parent.cameraDialog = new CameraImageDialog();
    parent.cameraDialog.setOnCameraSelected(new com.pelnobex.councilm.dialog.CameraStorageClickListener(parent, cameraLaunchListener));
    parent.cameraDialog.setOnImageSelected(new com.pelnobex.councilm.dialog.StorageClickListener(parent, storagePermissionListener));
    parent.cameraDialog.show(parent.getChildFragmentManager(), "_CAMERAIMAGESELECTOR");
  }

  public void setPhotoListener(OnPhotosSelectedListener photosListener)
  {
    this.photosListener = photosListener;
  }

  /**
   * The given list is used as is, so later adds and removes in this dialog change the caller's
   * list too.
   */
  public void setPhotos(ArrayList<Uri> photos)
  {
    this.photos = photos;
  }

  public void setPostcodeListener(PostcodeDialog.OnPostcodeSelectedListener postcodeListener)
  {
    this.postcodeListener = postcodeListener;
  }

  /**
   * Looks for EXIF GPS tags in the image's file and asks whether to use them; a file that does not
   * exist, absent tags or a read error end it without a prompt.
   */
  static void readLocation(PhotoInputDialog parent, Uri photoUri) {
    final File imageFile;

    String path = UriHelper.getRealPathFromURI(parent.getActivity(), photoUri);

    if (path != null) {
      imageFile = new File(path);
    } else {
      // Fallback when no real path is found is the URI text without its scheme, so
      // file:/sdcard/Pictures/a.jpg becomes /sdcard/Pictures/a.jpg.
      imageFile = new File(photoUri.toString().replace("file:", ""));
    }

    if (imageFile.exists()) {
      try {
        ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
        final float[] latLong = new float[2];
        // getLatLong fills latLong with latitude then longitude, and returns false when the image
        // has no GPS tags.
        if (exifInterface.getLatLong(latLong)) {
          new AlertDialog.Builder(parent.getActivity())
            .setMessage("This image contains location information. Would you like to use this as the location of this report?")
            .setTitle("Location")
            .setPositiveButton(parent.getString(android.R.string.yes), parent.new LocationAcceptListener(latLong))
            .setNegativeButton(parent.getString(android.R.string.cancel), parent.new LocationDeclineListener())
            .create().show();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  class LocationAcceptListener implements DialogInterface.OnClickListener {
    float[] latLong;

    LocationAcceptListener(float[] latLong) {
      this.latLong = latLong;
    }

    public void onClick(DialogInterface dialog, int which) {
      double lat = latLong[0];
      double lng = latLong[1];

      // The lookup runs inside this click handler on the main thread. Only null counts as not
      // found; any other result, an empty one included, is sent as both parts of the
      // CouncilAddress and as the postcode.
      String address = LocationHelper.getPostcodeFromLocation(lat, lng, getActivity());
      if (address != null) {
        if (postcodeListener != null) {
          postcodeListener.onPostcodeSelected(new CouncilAddress(address, address), address);
        }
      }
      else if (isAdded()) {
        new android.app.AlertDialog.Builder(getActivity())
        .setMessage("Could not find a postcode from this location. Would you like to enter one manually?")
        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            PostcodeDialog pcDialog = new PostcodeDialog();

            // The manual dialog reports to the same postcode listener as the EXIF path.
            pcDialog.setOnPostcodeSelectedListener(postcodeListener);

            pcDialog.show(getChildFragmentManager(), "_MANUAL_POSTCODESELECTOR");
          }
          
        }).setNegativeButton(getString(android.R.string.no), null).create().show();

      }
    }
  }

  /**
   * Declining only closes the alert, and no location is used.
   */
  class LocationDeclineListener implements DialogInterface.OnClickListener {
    LocationDeclineListener() {}

    public void onClick(DialogInterface dialog, int which) {}
  }

  /**
   * Passes the camera launcher to PermissionsHelper.checkStorageWrite as its callback.
   */
  class CameraStorageClickListener implements View.OnClickListener {
    PhotoInputDialog.CameraLaunchListener cameraListener;

    CameraStorageClickListener(PhotoInputDialog.CameraLaunchListener cameraListener) { this.cameraListener = cameraListener; }

    public void onClick(View v)
    {
      PermissionsHelper.checkStorageWrite(PhotoInputDialog.this.getActivity(), this.cameraListener);
    }
  }

  class CameraLaunchListener extends OnPermissionRequestListener implements Runnable {
    CameraLaunchListener() {}

    /** The answer to the camera and storage request: the camera opens once both are granted. */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults)
    {
      // Clears the saved _shouldCheckCameraAndStorage flag whatever the answer.
      SharedPreferencesHelper.saveBoolean(PhotoInputDialog.this.getActivity(), "_shouldCheckCameraAndStorage", false);
      // Granted only if at least one result came back and each one is PERMISSION_GRANTED, so an
      // empty array and [GRANTED, DENIED] both give false.
      boolean granted = grantResults.length > 0;
      for (int result : grantResults) {
        granted &= result == PackageManager.PERMISSION_GRANTED;
      }
      if (granted) {
        run();
      }
    }

    /**
     * Starts the camera, then closes the chooser if one was opened.
     */
    public void run()
    {
      PhotoInputDialog.launchCamera(PhotoInputDialog.this);

      if (PhotoInputDialog.this.cameraDialog != null)
        PhotoInputDialog.this.cameraDialog.dismiss();
    }
  }

  static void launchCamera(PhotoInputDialog parent)
  {
    // The file name starts with the app name and the current time, and createTempFile adds its own
    // random digits before .jpg.
    String appName = ((cmApp)parent.getActivity().getApplication()).appName;

    String saveName = appName + "_" + System.currentTimeMillis();

    File imageFile = null;

    try {
      imageFile = File.createTempFile(saveName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    // If the file could not be created, cameraUri keeps its earlier value and the camera is not
    // started.
    if (imageFile != null) {
      // Stored as file: plus the absolute path, the form that readLocation strips back to a path
      // when it cannot resolve one.
      parent.cameraUri = Uri.parse(TextAndDataHelpers.newBuilderOf("file:").append(imageFile.getAbsolutePath()).toString());

      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      // EXTRA_OUTPUT tells the camera app to write the full picture to this file.
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, parent.cameraUri);

      // Request code 1 comes back here in its lower 16 bits.
      parent.startActivityForResult(cameraIntent, 1);
    }
  }

  /**
   * Passes the gallery launcher to PermissionsHelper.checkStorageRead as its callback.
   */
  class StorageClickListener implements View.OnClickListener {
    Runnable storagePermissionListener;

    StorageClickListener(Runnable storagePermissionListener) { this.storagePermissionListener = storagePermissionListener; }

    public void onClick(View v)
    {
      PermissionsHelper.checkStorageRead(PhotoInputDialog.this.getActivity(), this.storagePermissionListener);
    }
  }

  class StoragePermissionListener implements Runnable {
    StoragePermissionListener() {}

    public void run()
    {
      // Accepts any image type through ACTION_GET_CONTENT, shown in a system chooser.
      Intent intent = new Intent();

      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);

      // Request code 0 comes back here in its lower 16 bits.
      PhotoInputDialog.this.startActivityForResult(Intent.createChooser(intent, "Image Loader"), 0);

      if (PhotoInputDialog.this.cameraDialog != null)
        PhotoInputDialog.this.cameraDialog.dismiss();
    }
  }

  public void onDestroy()
  {
    // Unregisters the result listener that onCreateView added to the hosting FragmentHolder, so
    // later results no longer reach this dialog.
    super.onDestroy();

    ((FragmentHolder)getActivity())
      .removeOnActivityResultListener(this.activityResultListener);
  }
}
