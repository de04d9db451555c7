/*
 * Shows a dialog without a title that holds a camera button and a gallery button, whose click
 * listeners come from the caller; the dialog never dismisses itself on a click, so closing is left
 * to those listeners.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;

public class CameraImageDialog extends DialogFragment
{
  private View rootView;

  private OnClickListener galleryListener;
  private OnClickListener cameraListener;

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    this.rootView = inflater.inflate(R.layout.dialog_camera_gallery_picker, null);

    Button cameraButton = (Button)this.rootView.findViewById(R.id.btnCamera);
    Button galleryButton = (Button)this.rootView.findViewById(R.id.btnGallery);

    // The listeners are read only here, so the setters take effect only when called before the
    // view is created; a null one leaves its button without action.
    cameraButton.setOnClickListener(this.cameraListener);
    galleryButton.setOnClickListener(this.galleryListener);

    return this.rootView;
  }

  public void setOnCameraSelected(OnClickListener cameraListener)
  {
    this.cameraListener = cameraListener;
  }

  public void setOnImageSelected(OnClickListener galleryListener)
  {
    this.galleryListener = galleryListener;
  }
}
