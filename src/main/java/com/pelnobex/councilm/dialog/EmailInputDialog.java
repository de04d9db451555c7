/*
 * Collects an email address in a dialog without a title and passes the entered text to a listener
 * when Done is tapped.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.bigskyu.R;

/**********************************
* Name      : EmailInputDialog
* Purpose   : A dialog for fetching email address input from the user
**/
public class EmailInputDialog extends DialogFragment
{
  private View rootView;

  private EditText emailField;
  private Button   doneButton;

  /**
   * Read at click time, so it can be set before or after the dialog is shown.
   */
  private OnEmailInputListener emailListener;

  public abstract static class OnEmailInputListener
  {
    public abstract void onEmailInput(String emailText);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    this.rootView = inflater.inflate(R.layout.dialog_emailinput, null);

    emailField = (EditText)rootView.findViewById(R.id.etEmailAddress);
    doneButton = (Button) rootView.findViewById(R.id.btnDone);

    // With a listener set, Done does nothing while TextAndDataHelpers.textEquals matches the field
    // against the empty string, so the dialog stays open until text is entered; without a
    // listener, Done just closes the dialog.
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (emailListener != null) {
          if (!TextAndDataHelpers.textEquals(emailField, "")) {
            if (emailListener != null) {
              // The text is passed as typed; no format check happens here.
              emailListener.onEmailInput(emailField.getText().toString());
            }

            dismiss();
          }
        } else {
          dismiss();
        }
      }
    });

    return this.rootView;
  }

  /**
   * Set a listener to get the email address the user entered
   */
  public void setOnEmailInputListener(OnEmailInputListener emailListener)
  {
    this.emailListener = emailListener;
  }
}
