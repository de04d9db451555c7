/*
 * Shows a prompt with Yes, No and Never ask again buttons. The title and message come from the
 * argument bundle, and the button labels come from DataHelper.getDatabaseString. Each button runs
 * the listener set through its setter, and the dialog itself never dismisses on a click.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class NotificationPromptDialog extends DialogFragment
{
  /**
   * Bundle keys read in onCreateView for the dialog title and the message text.
   */
  public static final String ARG_DIALOG_TITLE   = "_dialogtitle";
  public static final String ARG_DIALOG_MESSAGE = "_dialogmessage";

  private View rootView;

  private TextView messageView;

  private Button yesButton;
  private Button noButton;
  private Button neverButton;

  private OnClickListener yesListener;
  private OnClickListener noListener;
  private OnClickListener neverListener;


  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflater.inflate(R.layout.dialog_flow_prompt, null);

    messageView = (TextView)rootView.findViewById(R.id.tvMessage);

    yesButton = (Button)rootView.findViewById(R.id.btnYes);
    noButton = (Button)rootView.findViewById(R.id.btnNo);
    neverButton = (Button)rootView.findViewById(R.id.btnNever);

    // Without arguments, neither the title nor the message is set here, so both keep what the
    // dialog and layout give by default.
    if (this.getArguments() != null) {
      getDialog().setTitle(this.getArguments().getString(ARG_DIALOG_TITLE));
      messageView.setText(this.getArguments().getString(ARG_DIALOG_MESSAGE));
    }

    yesButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_Yes)));
    noButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_No)));
    neverButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_never_ask_again)));

    // The listeners are read once here, so their setters must run before the view is created; a
    // null one leaves its button inert.
    yesButton.setOnClickListener(yesListener);
    noButton.setOnClickListener(noListener);
    neverButton.setOnClickListener(neverListener);

    return rootView;
  }

  public void setOnNeverClickListener(OnClickListener neverListener)
  {
    this.neverListener = neverListener;
  }

  public void setOnNoClickListener(OnClickListener noListener)
  {
    this.noListener = noListener;
  }

  public void setOnYesClickListener(OnClickListener yesListener)
  {
    this.yesListener = yesListener;
  }
}
