/*
 * Shows a dialog that cannot be cancelled, waits for one network location fix, turns that fix into
 * a postcode off the main thread and asks the user to confirm it. onCreateView starts a 10-second
 * timer. When the network provider is on and fine location is already granted, it also registers a
 * LocationUpdateListener. The first fix cancels the timer, stores the coordinates and runs
 * PostcodeLookupTask, whose result either fills the content through showPostcode or closes the
 * dialog. The timeout and both buttons also close it, and onDestroyView stops the location
 * updates.
 */
package com.pelnobex.councilm.dialog;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.councilm.object.LocationHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AutomaticPostCodeDialog extends DialogFragment
{
  public abstract static class OnPostcodeAcquiredListener
  {
    public abstract void onPostcodeAcquired(String postcode);
  }

  private View rootView;

  private TextView postcodeView;
  private ProgressBar progressBar;
  private LinearLayout contentLayout;
  private Button okButton;
  private Button noButton;

  /**
   * Written on the main thread by the first fix and read by PostcodeLookupTask's background step,
   * which starts only after both are set.
   */
  double latitude;
  double longitude;

  /**
   * Cleared by the first fix and by the timeout, so only one fix starts a lookup.
   */
  boolean active = true;

  private LocationManager locationManager;
  private LocationUpdateListener locationListener;

  /**
   * May stay null; the OK button then only closes the dialog.
   */
  OnPostcodeAcquiredListener postcodeListener;

  /**
   * Fires once, ten seconds after onCreateView, unless the first fix cancels its timer first.
   */
  class LocationTimeoutTask extends TimerTask
  {
    @Override
    public void run()
    {
      // A TimerTask runs on the Timer's own thread, so the fragment must still be attached for
      // getActivity() to give an activity to post the dismissal to.
      if (AutomaticPostCodeDialog.this.isAdded()) {
        AutomaticPostCodeDialog.this.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            AutomaticPostCodeDialog.this.active = false;
            AutomaticPostCodeDialog.this.dismiss();
          }
        });
      }
    }
  }

  class LocationUpdateListener implements LocationListener
  {
    Timer timer;

    LocationUpdateListener(Timer timer)
    {
      this.timer = timer;
    }

    public void onLocationChanged(Location location)
    {
      if (AutomaticPostCodeDialog.this.active) {
        // Stops the pending timeout so the dialog is not dismissed while the lookup is still
        // running.
        timer.cancel();
        AutomaticPostCodeDialog.this.active = false;

        AutomaticPostCodeDialog.this.latitude = location.getLatitude();
        AutomaticPostCodeDialog.this.longitude = location.getLongitude();

        // Runs for the first fix only; the updates are removed when the dialog's view is destroyed.
        new AutomaticPostCodeDialog.PostcodeLookupTask().execute();
      }
    }

    public void onProviderDisabled(String provider)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  }

  class PostcodeLookupTask extends AsyncTask<Void, Void, Void>
  {
    String postcode = "";

    protected Void doInBackground(Void[] params) {
      // Runs on a background thread with getActivity() as context; the result may be null, an
      // empty string or a postcode.
      postcode = LocationHelper.getPostcodeFromLocation(latitude, longitude, getActivity());

      return null;
    }
    @Override
    protected void onPostExecute(Void params)
    {
      super.onPostExecute(params);

      // Null and empty both count as no postcode found and close the dialog if it is still
      // attached; any other text is shown for confirmation.
      if (postcode != null) {
        if (!postcode.equals("")) {
          AutomaticPostCodeDialog.showPostcode(AutomaticPostCodeDialog.this, postcode);
        }
        else if (AutomaticPostCodeDialog.this.isAdded()) {
          AutomaticPostCodeDialog.this.dismiss();
        }
      }
      else if (AutomaticPostCodeDialog.this.isAdded()) {
        AutomaticPostCodeDialog.this.dismiss();
      }
    }
  }

  class PostcodeClickListener
    implements View.OnClickListener
  {
    String postcode;

    PostcodeClickListener(String postcode)
    {
      this.postcode = postcode;
    }

    /**
     * Reports the postcode when a listener is set, and closes the dialog in both cases.
     */
    public void onClick(View v)
    {
      if (AutomaticPostCodeDialog.this.postcodeListener != null) {
        AutomaticPostCodeDialog.this.postcodeListener.onPostcodeAcquired(postcode);
      }
      AutomaticPostCodeDialog.this.dismiss();
    }
  }

  class CancelClickListener
    implements View.OnClickListener
  {
    public void onClick(View v)
    {
      AutomaticPostCodeDialog.this.dismiss();
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Back presses and outside taps do not close the dialog, so it ends only through the timeout,
    // a failed lookup or one of its two buttons.
    getDialog().setCancelable(false);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    this.rootView = inflater.inflate(R.layout.dialog_auto_postcode, null);

    this.contentLayout = ((LinearLayout)this.rootView.findViewById(R.id.llContent));
    this.okButton = ((Button)this.rootView.findViewById(R.id.btnOK));
    this.noButton = ((Button)this.rootView.findViewById(R.id.btnNo));
    this.postcodeView = ((TextView)this.rootView.findViewById(R.id.tvPostcode));
    this.progressBar = ((ProgressBar)this.rootView.findViewById(R.id.pbLoading));

    locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

    Timer timeoutTimer = new Timer();

    // 10000 ms gives the location provider ten seconds to deliver a first fix.
    timeoutTimer.schedule(new LocationTimeoutTask(), 10000L);

    locationListener = new LocationUpdateListener(timeoutTimer);

    // Without an enabled network provider and an already granted fine location permission, no
    // updates are requested and no prompt is shown, so the timeout closes the dialog after ten
    // seconds.
    if ((locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) &&
            (PermissionsHelper.checkPermissionsNoPrompt(getActivity(), "android.permission.ACCESS_FINE_LOCATION")))
    {
      // Zero minimum time and distance ask for every update; the active flag lets only the first
      // one through.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView()
  {
    // Ends the updates started in onCreateView, so no fix arrives after the view is gone.
    locationManager.removeUpdates(locationListener);
    super.onDestroyView();
  }

  /**
   * Replaces the progress bar with the content and wires the buttons; they get their listeners
   * only here, after a postcode was found.
   */
  static void showPostcode(AutomaticPostCodeDialog parent, String postcode)
  {
    parent.postcodeView.setText(postcode);

    parent.okButton.setOnClickListener(parent.new PostcodeClickListener(postcode));
    parent.noButton.setOnClickListener(parent.new CancelClickListener());

    parent.contentLayout.setVisibility(View.VISIBLE);
    parent.progressBar.setVisibility(View.GONE);
  }

  public void setOnPostcodeAcquiredListener(OnPostcodeAcquiredListener postcodeListener)
  {
    this.postcodeListener = postcodeListener;
  }
}
