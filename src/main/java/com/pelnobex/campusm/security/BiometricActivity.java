/*
 * Gates the app behind the device's lock-screen credential and keeps the biometric preferences
 * that this gate reads. onCreate picks fingerprint or screen-lock wording from the API level and
 * any enrolled fingerprints. It then starts the keyguard confirmation, stays open for the
 * Enable/Skip buttons, or finishes, depending on the stored startup and user settings.
 * onActivityResult records a successful confirmation; on a cancel outside first-run setup it
 * finishes and sets a FragmentHolder flag. Every static getter and setter shares the private
 * "cmPrefs" file, and each setter writes asynchronously with apply().
 */
package com.pelnobex.campusm.security;

import app.helpers.text.TextAndDataHelpers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;

public class BiometricActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Assigned in onCreate; handleUserAuthentication dereferences it, so that method must not run
	 * before onCreate.
	 */
	private KeyguardManager keyguardManager;
	/**
	 * Sent with the keyguard intent and matched in onActivityResult so that other results are
	 * ignored.
	 */
	public static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 5004;
	
	public static final int DEFAULT_TIMEOUT = 0;
	public static final int DEFAULT_TIMESTAMP= 0;
	/**
	 * Default for the user setting when nothing was saved; in onCreate it keeps the screen open so
	 * the user can choose.
	 */
	public static final int DONT_ASK_USER_TO_ENABLE_BIOMETRIC = 102;
	
	/**
	 * Startup setting values: onCreate goes on only for BIOMETRIC_ENABLED (1), so 0, 2 or any
	 * other value finishes at once.
	 */
	public static final int BIOMETRIC_DISABLED = 0;
	public static final int BIOMETRIC_ENABLED = 1;
	public static final int BIOMETRIC_RENABLED = 2;
	Intent credentialIntent;
	public static final String BIOMETRIC_ENABLED_FROM_STARTUP = "BIOMETRIC_ENABLED_FROM_STARTUP";
	
	/**
	 * User choices written by onClick: Skip stores 100 and Enable stores 101.
	 */
	public final static int USER_BIOMETRIC_DISABLED=100;
	public final static int USER_BIOMETRIC_ENABLED=101;
	public static final String USER_ENABLED_BIOMETRIC = "USER_ENABLED_BIOMETRIC";
	
	/**
	 * First-run flag stored through SharedPreferencesHelper; Skip or a successful confirmation
	 * clears it, and while it is true a cancelled prompt leaves this screen open.
	 */
	public static final String BIOMETRICS_FIRSTRUN = "BIOMETRICS_FIRSTRUN";
	
	public static final String BIOMETRIC_BACKGROUND_TIMESTAMP = "BIOMETRIC_BACKGROUND_TIMESTAMP";
	
	public static final String USER_AUTHENTICATION_SUCCESSFULL = "USER_AUTHENTICATION_SUCCESSFULL";
	
	public static final String BIOMETRIC_TIMEOUT_FROM_STARTUP = "BIOMETRIC_TIMEOUT_FROM_STARTUP";
	
	/**
	 * Set by whichever label method onCreate chooses, then joined with a space and the app name to
	 * form the keyguard title.
	 */
	String keyguardTitle=null;
	cmApp app;
	
	public static final String HIT_DESCRIPTION_BIOMETRIC_ENABLED = "BIOMETRIC_ENABLED";
	public static final String HIT_DESCRIPTION_BIOMETRIC_DISABLED = "BIOMETRIC_DISABLED";
	
	/**
	 * Returns 0 when no timestamp has been saved yet.
	 */
	public static long getBiometricBackgroundTimestamp(cmApp app) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		return prefs.getLong(BIOMETRIC_BACKGROUND_TIMESTAMP, DEFAULT_TIMESTAMP);
	}
	
	public static int getStartupBiometricSetting(cmApp app) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		return prefs.getInt(BIOMETRIC_ENABLED_FROM_STARTUP, BIOMETRIC_DISABLED);
	}
	
	public static int getStartupBiometricTimeout(cmApp app) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		return prefs.getInt(BIOMETRIC_TIMEOUT_FROM_STARTUP, DEFAULT_TIMEOUT);
	}
	
	public static boolean getUserAuthenticationStatus(cmApp app) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(USER_AUTHENTICATION_SUCCESSFULL, false);
	}
	
	/**
	 * An unsaved setting reads as DONT_ASK_USER_TO_ENABLE_BIOMETRIC (102), not as disabled.
	 */
	public static int getUserBiometricSetting(cmApp app) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		return prefs.getInt(USER_ENABLED_BIOMETRIC, DONT_ASK_USER_TO_ENABLE_BIOMETRIC);
	}
	
	public static void saveBiometricBackgroundTimestamp(cmApp app, long timestamp) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(BIOMETRIC_BACKGROUND_TIMESTAMP, timestamp);
		e.apply();
	}
	
	public static void saveStartupBiometricSetting(cmApp app, int isEnabled) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(BIOMETRIC_ENABLED_FROM_STARTUP, isEnabled);
		e.apply();
	}
	
	public static void saveStartupBiometricTimeout(cmApp app, int timeout) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(BIOMETRIC_TIMEOUT_FROM_STARTUP, timeout);
		e.apply();
	}
	
	public static void saveUserAuthenticationStatus(cmApp app, boolean isEnabled) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(USER_AUTHENTICATION_SUCCESSFULL, isEnabled);
		e.apply();
	}
	
	public static void saveUserBiometricSetting(cmApp app, int isEnabled) {
		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(USER_ENABLED_BIOMETRIC, isEnabled);
		e.apply();
	}
	
	/**
	 * The platform returns null when no secure lock screen is set up; then nothing is launched and
	 * the activity simply stays open.
	 */
	public  void handleUserAuthentication() {
		credentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(keyguardTitle + " " + app.appName,getResources().getString(R.string.lp_biometric_keyguard_desc));
		if (credentialIntent != null) {
			startActivityForResult(credentialIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Skip stores the disabled choice, clears the first-run flag, logs the hit and closes.
		// Enable stores the enabled choice and opens the keyguard, and closing waits for
		// onActivityResult.
		switch (view.getId()) {
			case R.id.btnSkipBiometrics:{
				saveUserBiometricSetting(app, USER_BIOMETRIC_DISABLED);
				SharedPreferencesHelper.saveBoolean(app,BIOMETRICS_FIRSTRUN, false);
				app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS,HIT_DESCRIPTION_BIOMETRIC_DISABLED);
				finish();
				
			}break;
			case R.id.btnEnableBiometrics:{
				saveUserBiometricSetting(app, USER_BIOMETRIC_ENABLED);
				app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS,HIT_DESCRIPTION_BIOMETRIC_ENABLED);
				handleUserAuthentication();
			}break;
		}
		
	}
	
    TextView titleView;
    ImageView activityImage;
	Button skipButton;
	Button enableButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_biometric);
			skipButton = findViewById(R.id.btnSkipBiometrics);
			skipButton.setOnClickListener(this);

			enableButton = findViewById(R.id.btnEnableBiometrics);
			enableButton.setOnClickListener(this);

			titleView = findViewById(R.id.tv_biometric_title);
			activityImage = findViewById(R.id.biometric_activity_image);


			// app and keyguardManager have to be set here, before the branch below can call
			// handleUserAuthentication.
			app = (cmApp) getApplication();
			keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

		int biometricsEnabled = getUserBiometricSetting(app);
		int biometricsEnableFromStartUp = getStartupBiometricSetting(app);
			try {
			// The switch compares exact API levels, so only 23, 24, 26 and 28 check for
			// fingerprints. Any other level, for example 27 (O_MR1), 25 or 29, falls to default
			// and gets the screen-lock wording.
			switch (Build.VERSION.SDK_INT) {
				case Build.VERSION_CODES.M: {
					FingerprintManager fpManager = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
					// API 23 uses the platform FingerprintManager; a null service or missing
					// hardware falls back to the screen-lock wording.
					if (fpManager != null && fpManager.isHardwareDetected()) {
						if (fpManager.hasEnrolledFingerprints()) {
							setLabelSettingsForFingerprint();
						}
						else {
							setLabelSettingsForScreenLock();
						}
					} else {
						setLabelSettingsForScreenLock();
					}
				}
				break;
				case Build.VERSION_CODES.N: {
					// API 24, 26 and 28 check the fingerprint system feature first, then ask the
					// compat manager for enrolled prints.
					if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
						FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(app);
						if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
							setLabelSettingsForFingerprint();
						}
						else {
							setLabelSettingsForScreenLock();
						}
					}
					else{
						setLabelSettingsForScreenLock();
					}

				}
				break;
				case Build.VERSION_CODES.O: {
					if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
						FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(app);
						if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
							setLabelSettingsForFingerprint();
						}
						else {
							setLabelSettingsForScreenLock();
						}
					}
					else{
						setLabelSettingsForScreenLock();
					}
				}
				break;
				case Build.VERSION_CODES.P: {
					if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
						FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(app);
						if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
							setLabelSettingsForFingerprint();
						}
						else {
							setLabelSettingsForScreenLock();
						}
					}
					else{
						setLabelSettingsForScreenLock();
					}
				}
				break;
				default:
					setLabelSettingsForScreenLock();


			}

		}
		catch (Exception e){
			// The failure is only logged: the layout keeps whatever wording was already set, and
			// the startup decision below still runs.
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""), "BiometricActivity : setDataForFragment : ");
		}

		// Startup 1 with user 101 prompts for the credential; startup 1 with user 102 stays open
		// for the buttons. Startup 1 with user 100, or any other startup value such as 2, finishes
		// without prompting.
		if (biometricsEnableFromStartUp == BIOMETRIC_ENABLED ) {
			if (biometricsEnabled == USER_BIOMETRIC_ENABLED) {
				// Re-created (rotation, restore): the prompt started before is still up and answers here.
				if (savedInstanceState == null) handleUserAuthentication();
			}else if (biometricsEnabled == DONT_ASK_USER_TO_ENABLE_BIOMETRIC){
				//ask user to enable it
			}else{
				finish();
			}
		} else {
			finish();
		}

		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result codes other than RESULT_OK and RESULT_CANCELED fall through, and the activity
		// stays open.
		if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
			if (resultCode == RESULT_OK) {
				saveUserAuthenticationStatus(app,true);
				SharedPreferencesHelper.saveBoolean(app,BIOMETRICS_FIRSTRUN, false);
				finish();
			}
			else if (resultCode ==  RESULT_CANCELED ){
				boolean biometricFirstTimeSetup = SharedPreferencesHelper.getBoolean(app, BIOMETRICS_FIRSTRUN);
				// During first-run setup a cancel leaves the screen up, so the user can tap Enable
				// again or Skip.
				if (biometricFirstTimeSetup == true){
					//keep the activity open
				}else{
					// onActivityResult runs on the UI thread, and runOnUiThread runs the Runnable
					// at once on that thread, so the flag is set right after finish() is
					// requested.
					finish();
					runOnUiThread(new Runnable() {
						public void run() {
							showLoginPromptToAuthorise();
						}
					});
				}
			}
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including re-creation after rotation, and resets the
		// FragmentHolder flag each time.
		FragmentHolder.askForBiometricOnResume  = false;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key press, so default key handling, back included, never
		// runs; with the empty onBackPressed, the user leaves only through the buttons or the
		// keyguard result.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// prevent back button
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Besides the labels, this sets keyguardTitle for the keyguard prompt; an exception is logged
	 * and leaves the remaining fields as they were.
	 */
	public void setLabelSettingsForFingerprint(){
		try{
			keyguardTitle = getResources().getString(R.string.lp_biometric_keyguard_title_fingerprint);
			titleView.setText(R.string.lp_biometric_activity_title_fingerprint);
			activityImage.setImageResource(R.drawable.biometric_finger_print_image);
			enableButton.setText(R.string.lp_biometric_activity_enable_fingerprint);
		}
		catch (Exception e){
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""), "BiometricActivity : setLabelSettingsForFingerprint : ");
		}
	}
	public void setLabelSettingsForScreenLock(){
		try{
			keyguardTitle = getResources().getString(R.string.lp_biometric_keyguard_title_screenlock);
			titleView.setText(R.string.lp_biometric_activity_title_screenlock);
			activityImage.setImageResource(R.drawable.biometric_lock_image);
			enableButton.setText(R.string.lp_biometric_activity_enable_screenLock);

		}
		catch (Exception e){
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""), "BiometricActivity : setLabelSettingsForScreenLock : ");
		}
	}
	/**
	 * Only sets the static FragmentHolder flag to true; onActivityResult calls it after finishing
	 * on a cancelled prompt.
	 */
	public void showLoginPromptToAuthorise(){
		FragmentHolder.setNotAuthorisingOnStartUp(true);
	}

}
