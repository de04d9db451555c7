/*
 * Builds an AlertDialog from the dialog_http_login layout each time showLoginDialog runs and ties
 * its buttons to the given HttpAuthHandler: OK passes the typed credentials, cancel refuses the
 * request and then calls the listener.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Asks for the user name and password that a web page's HTTP authentication wants, and answers
 * the page's request with them; a cancel refuses the request and tells the listener.
 */
public class HttpLoginDialog {

	private final Context context;
	private final OnLoginDialogActionListener listener;

	public HttpLoginDialog(Context context, OnLoginDialogActionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void showLoginDialog(final HttpAuthHandler handler) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_http_login, null);
		final EditText username = (EditText) view.findViewById(R.id.etUsername);
		final EditText password = (EditText) view.findViewById(R.id.etPassword);
		// Not cancelable, so back or an outside tap can't close it and the handler is always
		// answered by one of the two buttons.
		new AlertDialog.Builder(context)
				.setTitle(DataHelper.getDatabaseString(context, R.string.lp_http_sign_in))
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(DataHelper.getDatabaseString(context, R.string.lp_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Fields left blank are sent as empty strings.
						handler.proceed(username.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(DataHelper.getDatabaseString(context, R.string.generic_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
						// Called after the request is refused, so the listener sees the page's
						// authentication already cancelled.
						listener.onCancel();
					}
				}).show();
	}
}
