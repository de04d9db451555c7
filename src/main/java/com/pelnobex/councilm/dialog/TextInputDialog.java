/*
 * Builds its view from dialog_textinput with no window title and fills the title, hint and
 * starting text from the arguments under the three ARG_ keys. Done passes the field's text to the
 * listener set through setOnTextSubmittedListener and then closes the dialog.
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
import com.pelnobex.campusm.control.TextView;

/**
 * A dialog for a text from the user: its title, hint and starting text come from the arguments;
 * Done hands on the text, and an empty field keeps the dialog open.
 */
public class TextInputDialog extends DialogFragment {
	public static final String ARG_TITLE_TEXT = "_titletext";
	public static final String ARG_TEXT_HINT = "_texthint";
	public static final String ARG_TEXT = "_text";

	/**
	 * Held only in this field, not in the arguments, so it has to be set on the same instance that
	 * is shown.
	 */
	private OnTextSubmittedListener textListener;

	public abstract static class OnTextSubmittedListener {
		public abstract void onTextSubmitted(CharSequence text);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Requested here because a window feature has to be asked for before the dialog's content
		// is set, and that happens after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With a null parent, the layout parameters of the XML root are not applied.
		View rootView = inflater.inflate(R.layout.dialog_textinput, null);
		final EditText textField = (EditText) rootView.findViewById(R.id.etText);
		// Without arguments, the title, hint and text stay as the layout gives them.
		if (getArguments() != null) {
			((TextView) rootView.findViewById(R.id.tvTitle)).setText(getArguments().getString(ARG_TITLE_TEXT));
			textField.setHint(getArguments().getString(ARG_TEXT_HINT));
			textField.setText(getArguments().getString(ARG_TEXT));
		}

		((Button) rootView.findViewById(R.id.btnDone)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!TextAndDataHelpers.textEquals(textField, "")) {
					if (textListener != null) {
						textListener.onTextSubmitted(textField.getText().toString());
					}
					// Closes even when no listener was set, so the text is then dropped.
					dismiss();
				}
			}
		});
		return rootView;
	}

	public void setOnTextSubmittedListener(OnTextSubmittedListener textListener) {
		this.textListener = textListener;
	}
}
