/*
 * Builds the settings screen inside a FragmentHolder activity, showing, hiding, labelling and
 * wiring rows from cmApp state: profile type, startup data, defaults and biometric settings.
 * onCreateView inflates the layout, takes the cmApp application and a new ActionBroker, then runs
 * three binders. onResume runs the same binders again and sets the titles, so rows pick up state
 * changed on screens opened from here. Row clicks call FragmentHolder.navigate with a numeric
 * code, start an activity, or show a dialog through the child fragment manager. Logout is
 * confirmed first, then a hidden WebView clears web storage before cmApp.doLogout runs.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.ShareDialog;
import com.pelnobex.campusm.dialog.TermsOfUseDialog;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.ActionBroker.ActionInstance;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.FeedbackTypeManager;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.councilm.object.ProfileAddress;

import java.util.ArrayList;
import java.util.HashMap;

public class Settings extends Fragment {
	/**
	 * Set in onCreateView before any binder runs; every bind method and click handler dereferences
	 * it, so none of them may run before onCreateView.
	 */
	private cmApp app;
	/**
	 * Root of the inflated fragment_settings layout; all findViewById lookups in this class go
	 * through it, including the logout WebView.
	 */
	public View rootView;
	/**
	 * Built in onCreateView from the host activity; only the About button uses it, to turn a
	 * pocket guide URL into an ActionInstance.
	 */
	private ActionBroker actionBroker;

	private boolean hasNestedList(Object listItem) {
		boolean listFound = false;
		if (listItem instanceof ArrayList<?>) {
			ArrayList<?> list = (ArrayList<?>) listItem;
			for (int i = 0; i < list.size(); i++) {
				if (hasNestedList(list.get(i))) {
					return true;
				}
			}
		}

		return listFound;
	}

	/**
	 * Binds the help section: tutorial row, About, Terms of Use, Share, Feedback and the two
	 * version labels. Texts come from DataHelper.getDatabaseString, keyed by the resource string.
	 * Because onResume calls this again, listeners are replaced and visibility is recomputed on
	 * every resume.
	 */
	private void bindMenuButtons() {
		String rootCode = app.getPGTutorialRootCodeByProfileID(app.profileId);
		LinearLayout llTutorial = rootView.findViewById(R.id.llHelpTutorial);
		TextView sectionTitle = rootView.findViewById(R.id.helpHeader);
		String text = DataHelper.getDatabaseString(getContext(),R.string.lp_Help);
		sectionTitle.setText(text);
		TextView tv = rootView.findViewById(R.id.tvTutorial);
		tv.setText(DataHelper.getDatabaseString(getString(R.string.lp_show_introduction_again)));

		ArrayList<HashMap<String, Object>> tuts = app.dh.getTutorialHTMLMappings(rootCode);

		// A null mapping list hides the tutorial row entirely. Any non-null list, even an empty
		// one, leaves the row as laid out and makes it start the tutorial.
		if (tuts == null) {
			llTutorial.setVisibility(View.GONE);
		} else {
			llTutorial.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startTutorial(Settings.this);
				}
			});

		}

		Button btnAbout = rootView.findViewById(R.id.btnAbout);
		btnAbout.setText(DataHelper.getDatabaseString(getString(R.string.lp_About)));
		// About is shown only when startup data has an aboutMenu code; the code is read again at
		// click time, not at bind time.
		if (app.startupData.containsKey("aboutMenu")) {
			btnAbout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String aboutMenuCode = app.startupData.get("aboutMenu");
					String actionUrl = null;
					ArrayList<Object> aboutActions = app.dh.getPGItemsFromMenuCode(aboutMenuCode, app.profileId);
					if (aboutActions.size() > 0) {
						HashMap<String, Object> action = ((HashMap<String, Object>) aboutActions.get(0));
						String itemNo = (String) action.get("itemNo");
						actionUrl = TextAndDataHelpers
								.concatTwoStrings("campusm://pocketguide?pg_code=", itemNo);
					} else {
						actionUrl = TextAndDataHelpers.concatTwoStrings("campusm://pocketguide?pg_code=",
								aboutMenuCode);
					}
					// The second argument is false here. The resulting action is run by the host
					// activity, which is cast to FragmentHolder, so the host must be one.
					ActionInstance act = actionBroker.parseUrlAction(actionUrl, false);
					((FragmentHolder) getActivity()).performAction(act);
				}
			});
		} else {
			btnAbout.setVisibility(View.GONE);
		}

		Button btnTermsUse = rootView.findViewById(R.id.btnTermsOfUse);
		btnTermsUse.setText(DataHelper.getDatabaseString(getString(R.string.lp_view_terms_ofUse)));
		// Terms of Use is offered only when the defaults contain a termsOfUse entry; the dialog is
		// shown through the child fragment manager under the tag "_TERMSOFUSE".
		if (app.defaults.containsKey("termsOfUse")) {
			btnTermsUse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TermsOfUseDialog termsOfUseDialog = new TermsOfUseDialog();
					termsOfUseDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
					FragmentManager fm = getChildFragmentManager();
					termsOfUseDialog.show(fm, "_TERMSOFUSE");
				}
			});
		} else {
			btnTermsUse.setVisibility(View.GONE);
		}

		// Share is always visible and wired, unlike the other buttons in this section.
		Button btnShare = rootView.findViewById(R.id.btnShare);
		btnShare.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_with_others)));
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// ShareDialog opens at its second panel, sharing the app.
				args.putInt(ShareDialog.ARG_SKIPTO, ShareDialog.ARG_SKIPTO_APP);
				ShareDialog shareDialog = new ShareDialog();
				shareDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
				shareDialog.setArguments(args);
				FragmentManager fm = getChildFragmentManager();
				shareDialog.show(fm, "_SHAREDIALOG");
			}
		});

		Button btnFeedback = rootView.findViewById(R.id.btnFeedback);
		// Visibility is decided by FeedbackTypeManager, but the listener is attached either way; a
		// hidden button simply cannot be clicked.
		btnFeedback.setVisibility(FeedbackTypeManager.INSTANCE.shouldShowInMenu() ? View.VISIBLE : View.GONE);
		btnFeedback.setText(DataHelper.getDatabaseString(getString(R.string.lp_Feedback)));
		btnFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentHolder) getActivity()).showFeedbackOptionDialog();
			}
		});


		String appVersion = "";
		// If the package lookup throws, appVersion stays "" and the label shows only the localized
		// version prefix followed by a space.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView tvAppVersion = rootView.findViewById(R.id.tvAppVersion);
		tvAppVersion.setText(
				DataHelper.getDatabaseString(getString(R.string.lp_settings_help_version)) + " " + appVersion);

		// The same variable is reused for a second label, which shows the release name resource
		// rather than the package version.
		tvAppVersion = rootView.findViewById(R.id.tvcmVersion);
		tvAppVersion.setText(R.string.campusm_release_name);

	}

	/**
	 * Binds the personal section from the current profile group's type and whether the stored
	 * email is an anonymous one. The result decides which of the personal rows are visible:
	 * details, registration, alerts, distance unit, attendance and sound. Each visible row gets a
	 * click listener, mostly navigating with a numeric code.
	 */
	private void bindPersonalSettings() {
		HashMap<String, Object> profile = app.getProfileGroupByProfileID(app.profileId);

		boolean isAnonEmail = DataHelper.isAnonEmail(app.email);
		// Any value containing "Y" enables the distance unit row; the default "N" keeps it hidden.
		String showDistanceUnit = app.defaults.getProperty("userCanChangeDistanceUnit", "N");

		TextView label = rootView.findViewById(R.id.personRegLabel);
		label.setText(DataHelper.getDatabaseString(getString(R.string.lp_register)));
		label = rootView.findViewById(R.id.tvPersonalAlertLabel);
		label.setText(DataHelper.getDatabaseString(getString(R.string.lp_alert_settings)));
		TextView personalHeader = rootView.findViewById(R.id.personalHeader);
		personalHeader.setText(DataHelper.getDatabaseString(getString(R.string.lp_personal)));
		label = rootView.findViewById(R.id.tvDistanceUnitLabel);
		label.setText(DataHelper.getDatabaseString(getString(R.string.lp_distance_unit)));
		label = rootView.findViewById(R.id.tvSoundSetting);
		label.setText(DataHelper.getDatabaseString(getString(R.string.lp_notification_sound_setting)));
		TextView currentProfileTextView = rootView.findViewById(R.id.tvCurrentProfile);
		currentProfileTextView.setText(DataHelper.getDatabaseString(getString(R.string.lp_current_profile)));

		// With no profile group found, both personal rows are hidden, the same as the council case
		// below.
		if (profile != null) {

			// The profile map must carry a "type" string; a missing type throws a
			// NullPointerException on equalsIgnoreCase.
			boolean isCouncilProfile = ((String) profile.get("type")).equalsIgnoreCase("COUNCIL");
			boolean isAddressProfile = ((String) profile.get("type")).equalsIgnoreCase("ADDRESS");
			// COUNCIL always hides the personal rows. ADDRESS and ANON hide them only with an
			// anonymous email. Example: ADDRESS with a real email falls through to the else branch
			// and shows the details row.
			if ((isCouncilProfile == true)
					|| ((isAddressProfile == true) && (isAnonEmail == true))
					|| ((((String) profile.get("type")).equalsIgnoreCase("ANON") == true)
							&& (isAnonEmail == true))) {
				rootView.findViewById(R.id.llPersonalDetails).setVisibility(View.GONE);
				rootView.findViewById(R.id.llPersonalReg).setVisibility(View.GONE);
				// The section header and its spacer are hidden only when the distance unit row
				// will not be shown either, so the header never sits above an empty section.
				if (!showDistanceUnit.contains("Y")) {
					rootView.findViewById(R.id.personalHeader).setVisibility(View.GONE);
					rootView.findViewById(R.id.personalHeaderSp).setVisibility(View.GONE);
				}
			} else {
				// An ANONREG profile with an anonymous email gets the registration row instead of
				// details. It starts LoginFromAnonUser with the current profile id and the
				// guest-switch flag, after storing the activity in app.tbd under "Settings".
				if ((((String) profile.get("type")).equalsIgnoreCase("ANONREG") == true)
						&& (isAnonEmail == true)) {
					rootView.findViewById(R.id.llPersonalDetails).setVisibility(View.GONE);
					rootView.findViewById(R.id.llPersonalReg).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.llPersonalReg).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							app.tbd.put("Settings", getActivity());
							String selectedProfileID= app.profileId;

							Intent i = new Intent(getActivity(),LoginFromAnonUser.class);
							i.putExtra("selectProfileID", selectedProfileID);
							i.putExtra("isForSwithchingGuestProfile", true);
							startActivity(i);
						}
					});
				} else {
					rootView.findViewById(R.id.llPersonalReg).setVisibility(View.GONE);
					rootView.findViewById(R.id.llPersonalDetails).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.llPersonalDetails)
					.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					((FragmentHolder) getActivity()).navigate(11, null);
					}
					});
				}
			}
		} else {
			rootView.findViewById(R.id.llPersonalDetails).setVisibility(View.GONE);
			rootView.findViewById(R.id.llPersonalReg).setVisibility(View.GONE);
			if (!showDistanceUnit.contains("Y")) {
				rootView.findViewById(R.id.personalHeader).setVisibility(View.GONE);
				rootView.findViewById(R.id.personalHeaderSp).setVisibility(View.GONE);
			}
		}

		Button btnAlert = rootView.findViewById(R.id.btnChangeCouncilSettings);
		btnAlert.setText(DataHelper.getDatabaseString(getString(R.string.lp_push_notifications)));
		btnAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			((FragmentHolder) getActivity()).navigate(31, null);
			}
		});

		// The push notification button stays visible only when the app has a startup flow.
		if (!app.hasStartupFlow()) {
			btnAlert.setVisibility(View.GONE);
		}

		if (showDistanceUnit.contains("Y")) {
			rootView.findViewById(R.id.llDistanceUnit).setVisibility(View.VISIBLE);

			String defaultDistanceUnit = app.defaults.getProperty("distanceUnit", "Miles");
			// When distanceSetting is absent, the default is the literal "distanceUnit", which the
			// next check replaces with the distanceUnit property or "Miles". Example: no
			// distanceSetting and distanceUnit "Kilometers" gives the kilometers label.
			String currentDistanceUnit = app.defaults.getProperty("distanceSetting", "distanceUnit");

			if (currentDistanceUnit.contains("distanceUnit"))
				currentDistanceUnit = app.defaults.getProperty("distanceUnit", "Miles");

			// Matching uses contains, so any value with "Kilometers" or "Miles" as a substring
			// matches. A value with neither leaves the label as laid out.
			if (currentDistanceUnit.contains("Kilometers")) {
				((TextView) rootView.findViewById(R.id.tvDistanceUnitMin))
						.setText(DataHelper.getDatabaseString(getString(R.string.lp_kilometers)));
			} else if (currentDistanceUnit.contains("Miles")) {
				((TextView) rootView.findViewById(R.id.tvDistanceUnitMin))
						.setText(DataHelper.getDatabaseString(getString(R.string.lp_Miles)));
			}

			rootView.findViewById(R.id.llDistanceUnit)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((FragmentHolder) getActivity()).navigate(33, null);
						}
					});
		}

		((TextView) rootView.findViewById(R.id.tvPersonalEmail)).setText(app.email);

		ProfileAddress addressObject = app.dh.getProfileAddress(app.profileId);
		// Falls back to the literal "Not set" when no ProfileAddress exists or its address string
		// is empty.
		String address = "Not set";
		if (addressObject != null) {
			if (!addressObject.getAddress().isEmpty()) {
				address = addressObject.getAddress();
			}
		}
		((Button) rootView.findViewById(R.id.btnChangeCouncilAddress)).setText(address);

		// The alerts row needs a receiveAlerts key whose value is exactly "Y". A present but null
		// or different value hides it.
		boolean show = app.startupData.containsKey("receiveAlerts");
		if (show) {
			String receiveAlerts = app.startupData.get("receiveAlerts");
			show = (
					receiveAlerts != null &&
							receiveAlerts.equals("Y")
			);
		}

		if (show) {
			rootView.findViewById(R.id.llPersonalAlert).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.llPersonalAlert)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((FragmentHolder) getActivity()).navigate(10, null);
						}
					});
		} else {
			rootView.findViewById(R.id.llPersonalAlert).setVisibility(View.GONE);
		}

		Button btnAttendanceSettings = rootView.findViewById(R.id.btnAttendanceSettings);
		btnAttendanceSettings.setText(DataHelper.getDatabaseString(getString(R.string.lp_Attendance)));

		// Attendance requires beaconsDeployed "Y" before the costlier module setting, beacon state
		// and menu lookups are evaluated.
		boolean showAttendance = app.defaults.containsKey("beaconsDeployed") ?
				app.defaults.get("beaconsDeployed").equals("Y") : false;

		if (showAttendance) {
			String visible = ModuleSettingHelper
					.getModuleSetting(app, app.profileId, "attendance", "auto_visible");
			// All four must hold: module setting attendance/auto_visible equals "Y", beacon access
			// is not BEACON_ACCESS_UNSUPPORTED, and the profile menu has the attendance item.
			showAttendance = (
					visible != null &&
							visible.equals("Y") &&
							app.getBeaconAccessState() != cmApp.BEACON_ACCESS_UNSUPPORTED &&
							app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE)
			);
		}

		if (showAttendance) {
			btnAttendanceSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FragmentHolder) getActivity()).navigate(41, null);
				}
			});
			btnAttendanceSettings.setVisibility(View.VISIBLE);
		} else {
			btnAttendanceSettings.setVisibility(View.GONE);
		}

		rootView.findViewById(R.id.llSoundSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentHolder) getActivity()).navigate(45, null);
			}
		});

		// The sound setting row is tied to the attendance menu item alone, not to the beacon
		// checks above.
		if (!app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE)) {
			rootView.findViewById(R.id.llSoundSetting).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the change-profile block and the current profile name, then decides whether the
	 * biometrics switch is offered.
	 */
	private void bindProfileAndBiometrics() {
		// More than one profile group shows the block; hasNestedList is consulted as a second
		// condition.
		if (app.profileGroups.size() > 1 || hasNestedList(app.profileGroups)) {
			String text = DataHelper.getDatabaseString(getString(R.string.lp_change_profile));
			((TextView) rootView.findViewById(R.id.tvChangeProfile)).setText(text);

			rootView.findViewById(R.id.llProfileHolder).setVisibility(View.VISIBLE);
			// Before opening the profile group picker, the go-home listener is removed and the
			// activity is stored in app.tbd under "Setting".
			rootView.findViewById(R.id.llProfileProfile)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							app.removeGoHomeListener();
							app.tbd.put("Setting", getActivity());
							Intent i = new Intent(getActivity(), HomeViewProfileGroups.class);
							getActivity().startActivity(i);
						}
					});

			text = DataHelper.getDatabaseString(getString(R.string.lp_personal_details));
			((TextView) rootView.findViewById(R.id.tvPersonalLabel)).setText(text);

			TextView tvProfileName = rootView.findViewById(R.id.tvProfileName);
			String name = "No Profile";
			// Labelled so the inner loop can stop both loops at the first profile whose profileId
			// equals the current one; with no match the name stays "No Profile".
			profileLoop:
			for (int i = 0; i < app.profileGroups.size(); i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> profileGroup = (HashMap<String, Object>) app.profileGroups.get(i);
				// A group whose "profiles" is not a list is converted in place. A map holding one
				// profile under "profile" or "HashMap" becomes a one-element list, and anything
				// else becomes an empty list. The conversion is written back into
				// app.profileGroups, so later passes see a list.
				if (!(profileGroup.get("profiles") instanceof ArrayList<?>)) {
					ArrayList<HashMap<String, Object>> profiles = new ArrayList<HashMap<String, Object>>();
					if (profileGroup.get("profiles") instanceof HashMap<?, ?>) {
						@SuppressWarnings("unchecked")
						HashMap<String, HashMap<String, Object>> tmpMap =
								(HashMap<String, HashMap<String, Object>>) profileGroup.get("profiles");
						if (tmpMap.containsKey("profile")) {
							profiles.add(((HashMap<String, HashMap<String, Object>>) profileGroup.get("profiles"))
									.get("profile"));
						} else if (tmpMap.containsKey("HashMap")) {
							profiles.add(
									((HashMap<String, HashMap<String, Object>>) profileGroup.get("profiles"))
											.get("HashMap"));
						}
					}
					profileGroup.put("profiles", profiles);
				}
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> profileHolder =
						(ArrayList<HashMap<String, Object>>) profileGroup.get("profiles");
				for (int j = 0; j < profileHolder.size(); j++) {
					HashMap<String, Object> profile = profileHolder.get(j);
					// Every profile map needs a "profileId" string, or the equals call throws a
					// NullPointerException.
					if (((String) profile.get("profileId")).equals(app.profileId)) {
						name = (String) profile.get("description");
						break profileLoop;
					}
				}
			}
			tvProfileName.setText(name);
		} else {
			rootView.findViewById(R.id.llProfileHolder).setVisibility(View.GONE);
		}

		// The biometrics unit appears only when the device keyguard is secure, the startup
		// biometric setting is BIOMETRIC_ENABLED, and isProfileAnon returns false.
		View biometricsUnit = rootView.findViewById(R.id.biometricsUnit);
		KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		final int biometricSetting = BiometricActivity.getStartupBiometricSetting(app);
		boolean isBiometricSecure = keyguardManager.isKeyguardSecure();
		// Only show when phone is protected by locking and biometrics is enabled and not for anon profile
		if (isBiometricSecure && (biometricSetting == BiometricActivity.BIOMETRIC_ENABLED) && !isProfileAnon()) {
			biometricsUnit.setVisibility(View.VISIBLE);
			View innerBiometricView = biometricsUnit.findViewById(R.id.biometricInnerUnit);
			final Switch switchView = innerBiometricView.findViewById(R.id.biometricsSwitch);
			setLabelForBiometricsSwitch(biometricsUnit);
			// The switch is set before its listener is attached, so the initial sync saves nothing
			// and logs no insight hit. A user setting that is neither enabled nor disabled leaves
			// the switch state untouched.
			if (BiometricActivity.getUserBiometricSetting(app) == BiometricActivity.USER_BIOMETRIC_ENABLED) {
				switchView.setChecked(true);
			} else if (BiometricActivity.getUserBiometricSetting(app) == BiometricActivity.USER_BIOMETRIC_DISABLED) {
				switchView.setChecked(false);
			}
			switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// Setting the same checked state does not fire the listener again, since
					// CompoundButton ignores an unchanged value. Each toggle saves the user
					// setting and records a matching insight hit.
					switchView.setChecked(b);
					if (b == false) {
						BiometricActivity.saveUserBiometricSetting(app, BiometricActivity.USER_BIOMETRIC_DISABLED);
						app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS, "BIOMETRIC_DISABLED");
					} else {
						BiometricActivity.saveUserBiometricSetting(app, BiometricActivity.USER_BIOMETRIC_ENABLED);
						app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS, "BIOMETRIC_ENABLED");
					}
				}
			});
		} else {
			biometricsUnit.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when SwitchProfileHelper reports any of CMAUTH, AUTHGROUP, SSOGROUP, GROUP or
	 * OAUTH as the current profile, where -1 means not current. Example: an OAUTH profile gives
	 * OAUTH != -1, so the result is false. Any other type counts as anonymous.
	 */
	public boolean isProfileAnon() {
		SwitchProfileHelper sph = new SwitchProfileHelper(getActivity());
		int AUTHGROUP = sph.isCurrentProfile("AUTHGROUP");
		int SSOGROUP = sph.isCurrentProfile("SSOGROUP");
		int CMAUTH = sph.isCurrentProfile("CMAUTH");
		int GROUP = sph.isCurrentProfile("GROUP");
		int OAUTH = sph.isCurrentProfile("OAUTH");

		// These are the only cases that a user would get biometrics setting (not anon)
		if ((CMAUTH != -1) || (AUTHGROUP != -1) || (SSOGROUP != -1) || (GROUP != -1) || (OAUTH != -1)) {
			return false;
		} else
			return true;
	}

	/**
	 * Logging out during a background data refresh is refused with an OK-only dialog; otherwise a
	 * yes/no confirmation is shown.
	 */
	private void confirmLogout() {
		/*
		Check to see whether the data refresh process is running.
		 */
		if (cmApp.isDownloadingInBackground()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout)))
					.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null)
					.show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure)))
					.setMessage(
							DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// JavaScript and DOM storage must be on for the
									// localStorage.clear call in onPageFinished to run against
									// this page.
									final WebView webView = rootView.findViewById(R.id.logoutwebview);
									webView.setVisibility(View.VISIBLE);
									webView.getSettings().setJavaScriptEnabled(true);
									webView.getSettings().setDomStorageEnabled(true);
									webView.getSettings().setMixedContentMode(
											WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
									CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
									// Logout happens only after the page finishes loading. The
									// storage, cache, form data and history are cleared first,
									// then doLogout is called with the host activity.
									webView.setWebViewClient(new WebViewClient() {
										public void onPageFinished(WebView view, String url) {
											// Clear the web session state before logging out
											view.loadUrl("javascript:localStorage.clear();");
											view.clearCache(true);
											view.clearFormData();
											view.clearHistory();
											app.doLogout(getActivity());
										}

									});
									// Loading empty HTML with the webHost startup value as base
									// URL gives the page that origin, so localStorage.clear acts
									// on the host's stored data.
									webView.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>",
											"text/html", "utf-8", null);
								}
							})
					.setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null)
					.show();
		}
	}

	/**
	 * Static, taking the fragment explicitly. It removes the go-home listener before opening
	 * TutorialPage and marks the launch with the "fromSettings" extra.
	 */
	static void startTutorial(Settings settingPage) {
		Intent i = new Intent(settingPage.getActivity(), TutorialPage.class);
		settingPage.app.removeGoHomeListener();
		i.putExtra("fromSettings", true);
		settingPage.getActivity().startActivity(i);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The logout item's own click listener handles it first and returns true.
		inflater.inflate(R.menu.settings_basic, menu);
		MenuItem logout = menu.findItem(R.id.action_logout);
		logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				confirmLogout();
				// Returning true ends the menu's handling of this item here, so
				// onOptionsItemSelected does not open a second confirmation.
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The app field and the broker must be assigned before the three binders run, because each
		// binder reads app immediately.
		rootView = inflater.inflate(R.layout.fragment_settings, null);

		PreferenceManager.getDefaultSharedPreferences(getActivity());
		app = (cmApp) getActivity().getApplication();
		actionBroker = new ActionBroker(getActivity());
		setHasOptionsMenu(true);

		bindPersonalSettings();
		bindProfileAndBiometrics();
		bindMenuButtons();

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(getString(R.string.lp_settings)));

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// Handles the logout item if it reaches this path; returning false for other items leaves
		// them to other handlers.
		if (i == R.id.action_logout) {
			confirmLogout();
			return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		// The action bar title uses the database string, while the activity title uses the plain
		// resource. The binders then refresh every row from current app state, so profile, address
		// or distance changes made on other screens appear on return.
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar()
				.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_settings)));
		getActivity().setTitle(R.string.page_settings);
		bindPersonalSettings();
		bindProfileAndBiometrics();
		bindMenuButtons();
	}

	@SuppressLint("NewApi")
	public void setLabelForBiometricsSwitch(View v) {
		try {
		int deviceAPI = android.os.Build.VERSION.SDK_INT;
		switch (deviceAPI) {
			case android.os.Build.VERSION_CODES.N: // Android 7 Nougat
			case android.os.Build.VERSION_CODES.O: // Android 8 Oreo
			case android.os.Build.VERSION_CODES.P: // Android 9 Pie
				if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
					FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(app);
					if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
						setLabelsForFingerprint(v);
					} else {
						setLabelsForScreenLock(v);
					}
				} else {
					setLabelsForScreenLock(v);
				}
				break;
			// FingerprintManager is an API 23 class; this branch runs only when SDK_INT equals M,
			// which the NewApi suppression relies on.
			case android.os.Build.VERSION_CODES.M: // Android 6 Marshmallow
				FingerprintManager fingerprintManager = (FingerprintManager) app.getSystemService(
						Context.FINGERPRINT_SERVICE);
				if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
					if (fingerprintManager.hasEnrolledFingerprints()) {
						setLabelsForFingerprint(v);
					} else {
						setLabelsForScreenLock(v);
					}
				} else {
					setLabelsForScreenLock(v);
				}
				break;
			default:
				setLabelsForScreenLock(v);
				break;
		}
		}catch(Exception e) {
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""),
					"Settings : setLabelForBiometricsSwitch : ");
		}
	}// end setLabelForBiometricsSwitch()

	/**
	 * The switch is found inside biometricInnerUnit, but the image is found directly in the passed
	 * view. A missing view causes an exception that is logged, and the labels stay unchanged.
	 */
	public void setLabelsForFingerprint(View view) {
		try {
			Switch biometricsSwitch = view.findViewById(R.id.biometricInnerUnit).findViewById(R.id.biometricsSwitch);
			ImageView biometricImageView = view.findViewById(R.id.biometricImageView);
			biometricsSwitch.setText(R.string.lp_biometric_activity_title_fingerprint);
			biometricImageView.setImageResource(R.drawable.ic_fingerprint);
		}catch(Exception e) {
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""),
					"Settings : setLabelsForFingerprint : ");
		}
	}// end setLabelsForFingerprint()

	/**
	 * Mirrors setLabelsForFingerprint, with the screen-lock title and the lock icon from mipmap.
	 */
	public void setLabelsForScreenLock(View view) {
		try {
			Switch biometricsSwitch = view.findViewById(R.id.biometricInnerUnit).findViewById(R.id.biometricsSwitch);
			ImageView biometricImageView = view.findViewById(R.id.biometricImageView);
			biometricsSwitch.setText(R.string.lp_biometric_activity_title_screenlock);
			biometricImageView.setImageResource(R.mipmap.ic_biometric_lock);
		}catch(Exception e) {
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""),
					"Settings : setLabelsForScreenLock : ");
		}
	}// end setLabelsForScreenLock()
}
