/*
 * Lets a guest register for a profile, reusing the login layout with the password field hidden. A
 * click first checks that an e-mail address was given and that the device is online, each failure
 * showing a dialog. It then fills the helper's profile with the e-mail address and names and
 * switches to the profile whose id arrives as selectProfileID.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;

/**
 * Registration from a guest profile (Settings opens it with selectProfileID): the person gives an
 * e-mail address and names, and the profile is set up again for that person.
 */
public class LoginFromAnonUser extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((EditText) findViewById(R.id.email)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_login_email)));
		// Only the e-mail address and the names are asked for here.
		findViewById(R.id.password).setVisibility(View.GONE);
		findViewById(R.id.login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String email = ((EditText) findViewById(R.id.email)).getText().toString();
		// Only exactly empty text is rejected; the text is not trimmed, so spaces alone pass.
		if (email.equals("")) {
			showMessage(R.string.lp_login_enter_email);
		} else if (!NetworkHelper.isNetworkConnected(this)) {
			showMessage(R.string.lp_mustBeOnline_toRegisterFor_thisProfile);
		} else {
			SwitchProfileHelper helper = new SwitchProfileHelper(this);
			// The helper's profile must hold the person's details before switchProfile is called,
			// since the switch sets up the profile with them.
			helper.profile.email = email;
			helper.profile.firstName = ((EditText) findViewById(R.id.firstName)).getText().toString();
			helper.profile.surname = ((EditText) findViewById(R.id.surname)).getText().toString();
			// Gives null when the intent has no selectProfileID.
			helper.switchProfile(getIntent().getStringExtra("selectProfileID"));
		}
	}

	/**
	 * Takes a string resource id and shows its database text; the OK button has no listener, so it
	 * only closes the dialog.
	 */
	private void showMessage(int message) {
		new AlertDialog.Builder(this)
		.setMessage(DataHelper.getDatabaseString(getString(message)))
		.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
		.show();
	}
}
