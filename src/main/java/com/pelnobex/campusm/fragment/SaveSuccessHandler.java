package com.pelnobex.campusm.fragment;

import android.widget.EditText;

/**
 * Posted to the UI thread when updatePerson accepted the update: the sent values become the app's
 * (and are saved), and each field is emptied with its new value as the hint.
 */
class SaveSuccessHandler implements Runnable {
	final SettingsProfile profile;
	final String newPassword;
	final EditText newPasswordEditText;
	final String email;
	final EditText emailEditText;
	final String firstName;
	final EditText firstNameEditText;
	final String surname;
	final EditText surnameEditText;

	SaveSuccessHandler(SettingsProfile profile, String newPassword, EditText newPasswordEditText, String email,
			EditText emailEditText, String firstName, EditText firstNameEditText, String surname, EditText surnameEditText) {
		this.profile = profile;
		this.newPassword = newPassword;
		this.newPasswordEditText = newPasswordEditText;
		this.email = email;
		this.emailEditText = emailEditText;
		this.firstName = firstName;
		this.firstNameEditText = firstNameEditText;
		this.surname = surname;
		this.surnameEditText = surnameEditText;
	}

	@Override
	public void run() {
		// An empty field was left unchanged, so the app keeps its value for it.
		if (!newPassword.equals("")) {
			// The password gets no hint, so it is not shown on screen.
			profile.app.password = newPassword;
		}
		if (!email.equals("")) {
			profile.app.email = email;
			emailEditText.setHint(email);
		}
		if (!firstName.equals("")) {
			profile.app.firstName = firstName;
			firstNameEditText.setHint(firstName);
		}
		if (!surname.equals("")) {
			profile.app.surname = surname;
			surnameEditText.setHint(surname);
		}
		// Saved once, after all the sent values are copied.
		profile.app.saveState();
		// Emptied after the hints are set, so each field shows its new value only as a hint.
		newPasswordEditText.setText("");
		emailEditText.setText("");
		firstNameEditText.setText("");
		surnameEditText.setText("");
	}
}
