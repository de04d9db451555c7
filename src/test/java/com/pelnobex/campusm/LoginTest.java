/*
 * Drives the whole app through Launcher against a StandInServer that is started before each test.
 * Tests tap real views, wait for dialogs or for the next activity, and then compare fields of
 * cmApp with what the server recorded: its requests list and its XML data, read through find and
 * findAll. Some state is static and outlives a test, namely
 * FragmentHolder.askForBiometricOnResume, the selected organisation in
 * UniversalAppMinionsManager.INSTANCE and the loaded language pack. The @Before and @After methods
 * set and clear it, so the order of tests does not matter. Tests that stop the server start a new
 * one and store it back in the field.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.activity.login.HomeViewSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Login to a group with credentials, the profile it lands in, profile switches, the device unlock and the organisation picker. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Reassigned inside tests that stop the server and start it again, so request() always reads
	 * the live instance.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		// Kept off so that opening home does not push the unlock screen into every flow. Only the
		// unlock test turns it on, at the point it needs.
		FragmentHolder.askForBiometricOnResume = false;
		// Android creates the manifest's providers as the app starts; Robolectric only on their first use.
		Robolectric.setupContentProvider(PicassoProvider.class, "com.pelnobex.campusm.bigskyu.com.squareup.picasso");
	}

	@After
	public void reset() {
		// Clears the static organisation choice and any language pack a profile switch loaded.
		// Without this the next test would start with them.
		UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
		Launcher.app().dh.loadLanguagePack(null);
	}

	/** Taps the group with this name on the group choice. */
	private static void pick(Activity groups, String name) {
		// Unlike Launcher.choose, this only taps and does not wait for a new activity. That lets a
		// caller expect an alert instead, as in the offline switch to Guests.
		ListView list = (ListView) groups.findViewById(R.id.lvGroups);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Taps the group with this name; the screen that opens. */
	private static Activity chooseGroup(Activity groups, String name) {
		// Returns the opened activity without casting it, so callers can check whether the group
		// led to the credentials form or to home.
		pick(groups, name);
		return Launcher.follow(groups);
	}

	private static Activity loginScreen() {
		// This group opens the credentials form rather than home, which is why
		// Launcher.firstStart, with its cast to FragmentHolder, cannot be used here.
		Activity login = chooseGroup(Launcher.follow(Launcher.launch()), "Students and staff");
		assertTrue(login instanceof HomeViewSetupUniversityCredentials);
		return login;
	}

	private static void login(Activity login, String username, String password) {
		((EditText) login.findViewById(R.id.email)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Returns as soon as the button is clicked. Callers then either follow the next activity
		// or wait for an alert.
		login.findViewById(R.id.login).performClick();
	}

	private static String text(int id) {
		return Launcher.app().getString(id);
	}

	/** Waits for an alert with this message (not a progress dialog). */
	private static void alert(final String message) {
		// Polls for up to 10 seconds through waitUntil. Requiring an AlertDialog means a progress
		// dialog shown meanwhile never matches. String.valueOf turns the CharSequence message into
		// text that equals can compare.
		Launcher.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}

	/** The last request of the operation. */
	private StandInServer.Request request(String operation) {
		StandInServer.Request last = null;
		// Holds the server's monitor while iterating its requests list. The loop keeps overwriting
		// last, so with two login calls the second is returned, and with none the result is null.
		synchronized (server) {
			for (StandInServer.Request request : server.requests) {
				if (request.operation.equals(operation)) {
					last = request;
				}
			}
		}
		return last;
	}

	private static void offline() {
		ConnectivityManager manager = (ConnectivityManager) Launcher.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as being offline.
		Shadows.shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void goodLoginLandsInTheProfileOfThePersonsRole() {
		Activity login = loginScreen();
		login(login, "jsmith", "Sunrise-42");
		FragmentHolder home = (FragmentHolder) Launcher.follow(login);
		cmApp app = Launcher.app();
		assertEquals("201", app.profileId);
		assertEquals("Student", home.getSupportActionBar().getSubtitle());
		assertEquals("jo.smith@bigsky.example", app.email);
		assertEquals("Smith", app.surname);
		assertEquals(Arrays.asList("student"), app.userAppRoles);
		assertTrue(app.hasUsedLDAPProfile);
		assertEquals("1001", app.personId);
		// A non-null result shows that the server holds a person with the id and password the app
		// stored.
		assertNotNull(server.person(app.personId, app.password));
		assertEquals("201", app.getRecentManager().getAllRecentProfiles().get(0).getProfileID());
		StandInServer.Request request = request("login");
		// The gateway user sent with the login is checked apart from the typed username.
		assertEquals("bsu-gateway", request.user);
		assertEquals("jsmith", request.get("username"));
	}

	@Test
	public void wrongPasswordIsNotAuthorisedAndTheFormStaysUsable() {
		Activity login = loginScreen();
		login(login, "jsmith", "Sunrise-43");
		// The wrong password ends at this alert, with no profile set and no activity started. The
		// retry that follows then shows the form still accepts input.
		alert(text(R.string.lp_login_not_authorised));
		assertNull(Launcher.app().profileId);
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
		login(login, "jsmith", "Sunrise-42");
		Launcher.follow(login);
		assertEquals("201", Launcher.app().profileId);
	}

	@Test
	public void emptyFieldsAndNoNetworkStopTheLoginBeforeTheServer() {
		Activity login = loginScreen();
		// The checks run on the device in this order: name, then password, then connectivity. The
		// null login request at the end proves none of them reached the server.
		login(login, "", "Sunrise-42");
		alert(text(R.string.lp_enter_your_name));
		login(login, "jsmith", "");
		alert(text(R.string.lp_enter_your_password));
		offline();
		login(login, "jsmith", "Sunrise-42");
		alert(text(R.string.lp_mustBeOnline_toRegisterFor_thisProfile));
		assertNull(request("login"));
	}

	@Test
	public void repliesThatSetNoProfileUpAreShown() {
		Activity login = loginScreen();
		// These are three replies that do not set up a profile. The first has no mail, the second
		// is a failure with the message configured on authAccess, and the third comes after
		// authPassword is changed in the server data so the gateway check fails. None of them
		// leads to a setupPerson call.
		login(login, "pnoor", "Summit-90");
		alert(text(R.string.lp_login_missing_mail));
		login(login, "kbrown", "Meadow-23");
		alert(server.find("//authAccess").attributeValue("authFailureMessage"));
		server.find("//authAccess").addAttribute("authPassword", "changed");
		login(login, "jsmith", "Sunrise-42");
		alert("Gateway authentication failed");
		assertNull(Launcher.app().profileId);
		assertNull(request("setupPerson"));
	}

	@Test
	public void aLoginEndpointAnsweringNotFoundEndsTheAttemptAndTheFormStaysUsable() {
		// Points the login at a path the server does not serve, so the attempt ends with a
		// not-found reply.
		server.find("//authAccess").addAttribute("authEndpoint", server.base + "/campusm/nowhere");
		Activity login = loginScreen();
		login(login, "jsmith", "Sunrise-42");
		// Waits until the request to that path is recorded and no progress dialog is still
		// showing. The empty-name alert afterwards shows the form responds again.
		Launcher.waitUntil(() -> request("nowhere") != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		login(login, "", "Sunrise-42");
		alert(text(R.string.lp_enter_your_name));
		assertNull(Launcher.app().profileId);
	}

	@Test
	public void severalMatchingProfilesAreOfferedAndTheChosenOneIsSetUp() {
		Activity login = loginScreen();
		// These credentials match two profiles, so a choice screen opens instead of home. The
		// second entry, Staff, is tapped.
		login(login, "tward", "Harbour-58");
		Activity choice = Launcher.follow(login);
		assertTrue(choice instanceof HomeViewProfileAvailableProfile);
		ListView list = (ListView) choice.findViewById(R.id.lvGroups);
		assertEquals(Arrays.asList("Student", "Staff"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		FragmentHolder home = (FragmentHolder) Launcher.follow(choice);
		cmApp app = Launcher.app();
		assertEquals("202", app.profileId);
		assertEquals("Staff", home.getSupportActionBar().getSubtitle());
		assertEquals("1003", app.personId);
		assertEquals("Terry", app.firstName);
		// The server's person record now carries the chosen profile.
		assertEquals("202", server.find("/organisation/people/person[@personId='1003']").attributeValue("profileId"));
	}

	@Test
	public void changingProfileSwitchesOnlineAndOfflineOnlyToAProfileUsedBefore() {
		Launcher.firstStart("Visitors");
		cmApp app = Launcher.app();
		// Settings' "change profile" opens the group choice.
		Activity groups = Launcher.start(new Intent(app, HomeViewProfileGroups.class));
		assertTrue(chooseGroup(groups, "Visitantes") instanceof FragmentHolder);
		assertEquals("102", app.profileId);
		// Switching to this group loaded its language pack, and switching back below restores the
		// default strings.
		assertEquals("Espere, por favor", DataHelper.getDatabaseString("Please wait"));
		SwitchProfileHelper helper = new SwitchProfileHelper(groups);
		// On the current profile the helper reports 1 for the GROUP type and -1 for AUTHGROUP.
		assertEquals(1, helper.isCurrentProfile("GROUP"));
		assertEquals(-1, helper.isCurrentProfile("AUTHGROUP"));

		offline();
		// Counts the requests made so far. Offline, the switch back to a profile used before must
		// add none, and the never-used Guests profile is refused with an alert.
		int calls = server.requests.size();
		groups = Launcher.start(new Intent(app, HomeViewProfileGroups.class));
		assertTrue(chooseGroup(groups, "Visitors") instanceof FragmentHolder);
		assertEquals("101", app.profileId);
		assertEquals("Please wait", DataHelper.getDatabaseString("Please wait"));
		groups = Launcher.start(new Intent(app, HomeViewProfileGroups.class));
		pick(groups, "Guests");
		alert(text(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before));
		assertEquals("101", app.profileId);
		assertEquals(calls, server.requests.size());
	}

	@Test
	public void switchingBackOnlineKeepsThePersonOfAProfileUsedBefore() {
		Launcher.firstStart("Visitors");
		cmApp app = Launcher.app();
		String visitor = app.personId;
		assertTrue(chooseGroup(Launcher.start(new Intent(app, HomeViewProfileGroups.class)), "Guests") instanceof FragmentHolder);
		assertEquals("301", app.profileId);
		assertFalse(visitor.equals(app.personId));
		// Counts the people on the server before switching back. An unchanged count and the same
		// personId, also sent with getStartup, show the earlier person was reused rather than set
		// up again.
		int setups = server.findAll("/organisation/people/person").size();
		assertTrue(chooseGroup(Launcher.start(new Intent(app, HomeViewProfileGroups.class)), "Visitors") instanceof FragmentHolder);
		assertEquals("101", app.profileId);
		assertEquals(visitor, app.personId);
		assertEquals(visitor, request("getStartup").get("personId"));
		assertEquals(setups, server.findAll("/organisation/people/person").size());
	}

	@Test
	public void anUnreachableServerShowsItsFaultAndTheFormLogsInOnceItIsBack() throws Exception {
		Activity login = loginScreen();
		// Static: stops the running server, so the field holds a stopped instance until it is
		// reassigned below.
		StandInServer.stop();
		login(login, "jsmith", "Sunrise-42");
		alert(text(R.string.lp_connectionError));
		Launcher.idle();
		// After the connection error no progress dialog may be left showing, otherwise the form
		// would stay blocked.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		server = StandInServer.start();
		login(login, "jsmith", "Sunrise-42");
		Launcher.follow(login);
		assertEquals("201", Launcher.app().profileId);
	}

	@Test
	public void aGuestRegistersAndTheProfileIsSetUpForThem() {
		Launcher.firstStart("Guests");
		cmApp app = Launcher.app();
		assertTrue(DataHelper.isAnonEmail(app.email));
		// Settings' register row opens the registration.
		Intent intent = new Intent(app, LoginFromAnonUser.class);
		intent.putExtra("selectProfileID", app.profileId);
		intent.putExtra("isForSwithchingGuestProfile", true);
		Activity register = Launcher.start(intent);
		// Submitting the empty form is refused first. After the fields are filled, the profile
		// stays the same (301) and the server records the entered mail and names under the app's
		// personId.
		register.findViewById(R.id.login).performClick();
		alert(text(R.string.lp_login_enter_email));
		((EditText) register.findViewById(R.id.email)).setText("sam.lee@example.org");
		((EditText) register.findViewById(R.id.firstName)).setText("Sam");
		((EditText) register.findViewById(R.id.surname)).setText("Lee");
		register.findViewById(R.id.login).performClick();
		assertTrue(Launcher.follow(register) instanceof FragmentHolder);
		assertEquals("301", app.profileId);
		assertEquals("sam.lee@example.org", app.email);
		assertEquals("Sam", server.find("/organisation/people/person[@email='sam.lee@example.org']").attributeValue("firstName"));
		assertEquals(app.personId, server.find("/organisation/people/person[@email='sam.lee@example.org']").attributeValue("personId"));
	}

	@Test
	public void theUnlockIsOfferedOnceAndSkippingItIsKept() {
		Activity login = loginScreen();
		login(login, "jsmith", "Sunrise-42");
		// Turned on after the login is sent but before home opens. Home's resume then starts the
		// unlock screen, which is why follow is called twice: first to home, then to the unlock
		// screen.
		FragmentHolder.askForBiometricOnResume = true;
		Activity unlock = Launcher.follow(Launcher.follow(login));
		assertTrue(unlock instanceof BiometricActivity);
		assertFalse(unlock.isFinishing());
		cmApp app = Launcher.app();
		assertEquals(BiometricActivity.BIOMETRIC_ENABLED, BiometricActivity.getStartupBiometricSetting(app));
		assertEquals(text(R.string.lp_biometric_activity_title_screenlock), ((TextView) unlock.findViewById(R.id.tv_biometric_title)).getText().toString());
		// Skipping closes the screen and records the choice in the user setting and the first-run
		// preference. It also clears the static flag.
		unlock.findViewById(R.id.btnSkipBiometrics).performClick();
		assertTrue(unlock.isFinishing());
		assertEquals(BiometricActivity.USER_BIOMETRIC_DISABLED, BiometricActivity.getUserBiometricSetting(app));
		assertFalse(SharedPreferencesHelper.getBoolean(app, BiometricActivity.BIOMETRICS_FIRSTRUN));
		assertFalse(FragmentHolder.askForBiometricOnResume);

		// Next start of the app: the unlock screen closes itself, as the person skipped it.
		Launcher.restart();
		FragmentHolder.askForBiometricOnResume = true;
		Activity again = Launcher.follow(Launcher.launch());
		assertTrue(again instanceof BiometricActivity);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theUniversalAppsFirstStartPicksAnOrganisationThatIsKept() throws Exception {
		cmApp app = Launcher.app();
		app.defaults.setProperty("universalApp", "Y");
		// Stopped before launch, so the organisation list fails to load and the retry path is
		// exercised.
		StandInServer.stop();
		Activity orgs = Launcher.follow(Launcher.launch());
		assertEquals(text(R.string.lp_org_select), ((AppCompatActivity) orgs).getSupportActionBar().getTitle());
		// The list could not be had: Retry, once the server is back, loads it.
		alert(text(R.string.lp_connectionError));
		AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
		// The alert cannot be cancelled, so Retry is the only way on.
		assertFalse(Shadows.shadowOf(offline).isCancelable());
		server = StandInServer.start();
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final AutoCompleteTextView picker = (AutoCompleteTextView) orgs.findViewById(R.id.orgPicker);
		Launcher.waitUntil(() -> picker.getAdapter() != null);
		assertEquals(server.findAll("//organisations/organisation").size(), picker.getAdapter().getCount());
		Button next = (Button) orgs.findViewById(R.id.nextButton);
		final ImageView icon = (ImageView) orgs.findViewById(R.id.orgIcon);

		// Partial text that matches no organisation leaves Next disabled and shows no icon. Only
		// the full name enables it.
		picker.setText("Big Sky");
		picker.showDropDown();
		picker.dismissDropDown();
		assertFalse(next.isEnabled());
		assertNull(icon.getDrawable());

		picker.setText("Big Sky College");
		picker.showDropDown();
		picker.dismissDropDown();
		assertTrue(next.isEnabled());
		// Picasso hands its results over in batches after a delay: the clock is moved on.
		Launcher.waitUntil(() -> {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			return icon.getDrawable() != null;
		});
		next.performClick();
		// Two hops separate the organisation screen from the group list. The list then comes from
		// the chosen organisation, whose code and path show in the getProfileGroups request.
		Activity groups = Launcher.follow(Launcher.follow(orgs));
		assertEquals(Arrays.asList("College visitors"), groupNames(groups));
		assertEquals("BSC", request("getProfileGroups").get("orgCode"));
		assertEquals("/college/getProfileGroups", request("getProfileGroups").path);

		Launcher.restart();
		// The property is set again after the restart so the launch takes the universal-app path.
		// Seeing the college groups without a picker shows the organisation choice was saved.
		app.defaults.setProperty("universalApp", "Y");
		assertEquals(Arrays.asList("College visitors"), groupNames(Launcher.follow(Launcher.launch())));
	}

	/**
	 * Reads the group list's items in order, without tapping any.
	 */
	private static List<Object> groupNames(Activity groups) {
		ListView list = (ListView) groups.findViewById(R.id.lvGroups);
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getItemAtPosition(i));
		}
		return names;
	}
}
