/*
 * Robolectric tests that drive the Settings screen from a first start and check both the views and
 * the records of the HTTP server that the app talks to. Each test starts its own server in
 * startServer, reaches Settings through settings(group), then clicks, types and waits with the
 * helpers. Every helper that acts ends in Launcher.idle or Launcher.waitUntil, so background
 * requests and posted UI work finish before anything is asserted. Server-side effects are read
 * back as dom4j elements by XPath in person, feedback and subscription. Tests that change static
 * state, such as FeedbackTypeManager's types or cmApp.downloadingInBackground, restore it in
 * finally blocks.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.dialog.FeedbackDialog;
import com.pelnobex.campusm.fragment.Settings;
import com.pelnobex.campusm.fragment.SettingsProfile;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Settings from the home screen: its rows, personal details, feedback, share, terms, tutorial, about and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The server of the current test. It is replaced when a test stops and restarts it, so helpers
	 * always read this field at call time rather than keeping a copy.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test keeps records written by one test, such as people, feedback
		// and subscriptions, out of another test's lookups like feedback("feedback", 0).
		server = StandInServer.start();
		// Static flag on FragmentHolder, cleared so that a resume of home does not start the
		// biometric unlock in front of it. aCancelledUnlockOffersToLogOutOrToBeAskedAgain sets it
		// back to true for itself.
		FragmentHolder.askForBiometricOnResume = false;
	}

	// ---- Helpers ----

	/** The first start in the group, then home's Settings. */
	private static FragmentHolder settings(String group) {
		// firstStart picks the named group and lands on home. openMenuItem then swaps home's
		// screen to Settings. The holder is returned, not the fragment, so callers always reach
		// whatever screen is current through Launcher.screen.
		FragmentHolder home = Launcher.firstStart(group);
		Launcher.openMenuItem(home, "Settings");
		return home;
	}



	private static View view(FragmentHolder home, int id) {
		// Looks the id up in the screen fragment shown now, so after navigating, e.g. to
		// SettingsProfile, the same ids resolve in the new screen. An id absent from that screen
		// gives null and a NullPointerException in callers.
		return Launcher.screen(home).getView().findViewById(id);
	}

	private static boolean shown(FragmentHolder home, int id) {
		// Only VISIBLE counts: GONE and INVISIBLE rows both read as not shown. The parents'
		// visibility is not checked.
		return view(home, id).getVisibility() == View.VISIBLE;
	}

	private static String text(FragmentHolder home, int id) {
		// The cast also covers buttons, since Button extends TextView; btnChangeCouncilAddress is
		// read this way.
		return ((TextView) view(home, id)).getText().toString();
	}

	private static void click(View view) {
		// performClick runs the listener at once. The idle that follows drains the main looper so
		// fragment transactions and posted work end before the caller asserts.
		view.performClick();
		Launcher.idle();
	}

	/** The dialog shown under this tag, once it is up. */
	private static DialogFragment dialog(final FragmentManager manager, final String tag) {
		// Finding the fragment by tag is not enough: getDialog stays null until the fragment has
		// created its dialog. So the wait needs both. The fragment is returned, and callers take
		// its dialog themselves.
		Launcher.waitUntil(() -> manager.findFragmentByTag(tag) != null && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null);
		return (DialogFragment) manager.findFragmentByTag(tag);
	}

	/** Waits for an alert with this message. */
	private static AlertDialog alert(final String message) {
		// Only the latest dialog is looked at, so an alert covered by a later dialog is never
		// matched. String.valueOf turns a missing message into "null", which keeps the equals from
		// throwing.
		Launcher.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String string(int id) {
		// Labels are compared through the app's resources rather than literals, so they follow the
		// strings the app itself shows.
		return Launcher.app().getString(id);
	}

	private static String http(String address) throws Exception {
		// Reads the whole body byte by byte until read returns -1 and decodes it as UTF-8. The
		// stream is closed by try-with-resources even when reading fails, and any I/O failure
		// fails the test.
		try (InputStream in = new URL(address).openStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) {
				bytes.write(b);
			}
			return bytes.toString("UTF-8");
		}
	}

	private Element person() {
		// personId is read at each call, so the lookup follows the person logged in now. The tests
		// that set appPassword on this element use it to change what the server checks next.
		return server.find("/organisation/people/person[@personId='" + Launcher.app().personId + "']");
	}

	// ---- The rows ----

	@Test
	public void aVisitorsSettingsShowTheRowsOfTheDownloadAndTheDefaults() {
		FragmentHolder home = settings("Visitors");
		cmApp app = Launcher.app();
		assertTrue(Launcher.screen(home) instanceof Settings);
		assertEquals("Settings", home.getSupportActionBar().getTitle());
		// Rows a visitor must see. The resource entry name is the assertion message, so a failure
		// names the row.
		for (int id : new int[] {R.id.llHelpTutorial, R.id.btnAbout, R.id.btnTermsOfUse, R.id.btnShare, R.id.btnFeedback,
				R.id.llPersonalDetails, R.id.llPersonalAlert, R.id.llDistanceUnit, R.id.llProfileHolder}) {
			assertTrue(Launcher.screen(home).getView().getResources().getResourceEntryName(id), shown(home, id));
		}
		// Rows hidden for this profile: registration, council, attendance, sound and the biometric
		// switch.
		for (int id : new int[] {R.id.llPersonalReg, R.id.btnChangeCouncilSettings, R.id.btnAttendanceSettings, R.id.llSoundSetting,
				R.id.biometricsUnit}) {
			assertFalse(Launcher.screen(home).getView().getResources().getResourceEntryName(id), shown(home, id));
		}
		assertEquals(app.email, text(home, R.id.tvPersonalEmail));
		// Miles is what the row shows before any unit is chosen;
		// theDistanceUnitChosenIsTheMapsAndIsKept switches it to Kilometers.
		assertEquals("Miles", text(home, R.id.tvDistanceUnitMin));
		assertEquals("Visitor", text(home, R.id.tvProfileName));
		assertEquals("Version 1.0", text(home, R.id.tvAppVersion));

		// The alerts row opens Alerts inside the same holder. Back then returns to Settings, so
		// its profile row can be clicked.
		click(view(home, R.id.llPersonalAlert));
		assertTrue(Launcher.screen(home) instanceof com.pelnobex.campusm.fragment.Alerts);
		home.onBackPressed();
		Launcher.idle();
		click(view(home, R.id.llProfileProfile));
		// The profile row starts a separate activity rather than a screen, so it is read from the
		// shadow's queue of started activities.
		assertEquals(HomeViewProfileGroups.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowsWithoutTheirDataOrDefaultsAreLeftOut() {
		// Without termsOfUse in the defaults the terms row is hidden. "N" for
		// userCanChangeDistanceUnit hides the distance row.
		Launcher.app().defaults.remove("termsOfUse");
		Launcher.app().defaults.setProperty("userCanChangeDistanceUnit", "N");
		// The group and the menu item are chosen by their labels in another language pack.
		FragmentHolder home = Launcher.firstStart("Visitantes");
		Launcher.openMenuItem(home, "Ajustes");
		// Tutorial, about and alerts are also left out here, while personal details still show.
		for (int id : new int[] {R.id.llHelpTutorial, R.id.btnAbout, R.id.btnTermsOfUse, R.id.llPersonalAlert, R.id.llDistanceUnit}) {
			assertFalse(Launcher.screen(home).getView().getResources().getResourceEntryName(id), shown(home, id));
		}
		assertTrue(shown(home, R.id.llPersonalDetails));
		// Last step, after the assertions, so it is skipped when one of them fails.
		Launcher.app().dh.loadLanguagePack(null);
	}

	@Test
	public void aCouncilProfileHasPushNotificationsButNoPersonalDetails() {
		FragmentHolder home = settings("Residents");
		// This profile shows neither personal details nor registration, but it does show the
		// personal header with the council rows.
		assertFalse(shown(home, R.id.llPersonalDetails));
		assertFalse(shown(home, R.id.llPersonalReg));
		assertTrue(shown(home, R.id.personalHeader));
		// Read as text from a button: "Not set" while no council address has been stored.
		assertEquals("Not set", text(home, R.id.btnChangeCouncilAddress));
		assertTrue(shown(home, R.id.btnChangeCouncilSettings));
	}

	@Test
	public void attendanceAndSoundRowsNeedTheAttendanceMenuItemAndBeacons() {
		cmApp app = Launcher.app();
		// The attendance row needs both the beaconsDeployed default and Bluetooth LE on the
		// device; the sound row needs neither check below.
		app.defaults.setProperty("beaconsDeployed", "Y");
		Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		FragmentHolder home = settings("Members");
		assertTrue(shown(home, R.id.btnAttendanceSettings));
		assertTrue(shown(home, R.id.llSoundSetting));

		Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Confirms the app's own check now reports no beacon support before Settings is built
		// again. This ties the hidden row to the feature rather than to a view left over.
		assertEquals(cmApp.BEACON_ACCESS_UNSUPPORTED, app.getBeaconAccessState());
		home.onBackPressed();
		Launcher.idle();
		// Reopening Settings builds the rows anew from the current state.
		Launcher.openMenuItem(home, "Settings");
		assertFalse(shown(home, R.id.btnAttendanceSettings));
		assertTrue(shown(home, R.id.llSoundSetting));
	}

	// ---- Personal details ----

	private static void type(FragmentHolder home, int id, String text) {
		((EditText) view(home, id)).setText(text);
	}

	private static void done(FragmentHolder home) {
		// The Done button sits in the action bar's custom view, not in the screen, so view()
		// cannot reach it.
		click(home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done));
	}

	/** Types into the current password prompt and confirms it. */
	private static void currentPassword(String title, String password) {
		// The prompt is found by its title, because its text field is the dialog's view. The title
		// also tells the first prompt from the retry prompt.
		Launcher.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(prompt).getView()).setText(password);
		// Confirming sends the typed password to be checked; the next prompt or the update
		// follows.
		click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void personalDetailsAreUpdatedOnTheServerAfterTheCurrentPasswordIsChecked() {
		FragmentHolder home = settings("Visitors");
		cmApp app = Launcher.app();
		click(view(home, R.id.llPersonalDetails));
		assertTrue(Launcher.screen(home) instanceof SettingsProfile);
		// Only first name and email are typed; the other fields stay empty and are not sent as
		// changes.
		type(home, R.id.firstname, "Robin");
		type(home, R.id.email, "robin@example.org");
		done(home);
		// The update runs against the server in the background, so the test waits for the app's
		// own copy to change before reading the server's record.
		Launcher.waitUntil(() -> "Robin".equals(app.firstName));
		assertEquals("Robin", person().attributeValue("firstName"));
		assertEquals("robin@example.org", person().attributeValue("email"));
		assertEquals("robin@example.org", app.email);
		// After a save the form clears its fields and shows the saved values as hints.
		assertEquals("Robin", ((EditText) view(home, R.id.firstname)).getHint().toString());
		assertEquals("", ((EditText) view(home, R.id.firstname)).getText().toString());

		// Kept before the change, since the right answer to the retry prompt is the password in
		// use now.
		String oldPassword = app.password;
		type(home, R.id.newpassword, "Prairie-88");
		done(home);
		// A wrong current password gives a second prompt with its own title instead of an update.
		currentPassword(string(R.string.lp_enterCurrentPassword), "guess");
		currentPassword(string(R.string.lp_currentPasswordIncorrect_tryAgain), oldPassword);
		// Only after the right password does the new one reach both the app and the server's
		// appPassword.
		Launcher.waitUntil(() -> "Prairie-88".equals(app.password));
		assertEquals("Prairie-88", person().attributeValue("appPassword"));

		// A later read: the details come back as saved after a restart.
		Launcher.restart();
		assertEquals("Robin", Launcher.app().firstName);
		assertEquals("Prairie-88", Launcher.app().password);
	}

	@Test
	public void anUpdateIsRefusedForAWrongCurrentPasswordAndCheckedBeforeTheServer() throws Exception {
		FragmentHolder home = settings("Visitors");
		cmApp app = Launcher.app();
		click(view(home, R.id.llPersonalDetails));
		// With nothing typed, Done shows the nothing-to-update alert and no password prompt.
		done(home);
		click(alert(string(R.string.lp_nothing_to_update)).getButton(DialogInterface.BUTTON_POSITIVE));

		// The app password was changed elsewhere: the server refuses the app's current one.
		person().addAttribute("appPassword", "changed-elsewhere");
		type(home, R.id.lastname, "Hill");
		done(home);
		click(alert("The current password is not right.").getButton(DialogInterface.BUTTON_POSITIVE));
		// The refused update leaves the server record without a surname and the app's surname
		// unchanged.
		assertNull(person().attributeValue("surname"));
		assertFalse("Hill".equals(app.surname));
		// After the refusal no progress dialog may still be showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
		}

		// A server that can't be reached: its fault shows, and the form stays usable.
		StandInServer.stop();
		done(home);
		click(alert(string(R.string.lp_connectionError)).getButton(DialogInterface.BUTTON_POSITIVE));
		// The restart replaces the field, so helpers below read the new server.
		server = StandInServer.start();

		// Requests counted before the offline attempt, so it can be shown that none is made.
		int calls = server.requests.size();
		// No active network: the app refuses the update itself, with the must-be-online alert and
		// no call to the server.
		Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		done(home);
		alert(string(R.string.lp_mustBeOnline_toUpdatProfile));
		assertEquals(calls, server.requests.size());
	}

	@Test
	public void anUpdateOrFeedbackThatGetsNoReadableReplyShowsTheFailure() {
		FragmentHolder home = settings("Visitors");
		cmApp app = Launcher.app();
		// The server answers the calls under this address with its "Not found" page, not a reply.
		app.defaults.setProperty("baseURL", server.base + "/nowhere?");
		click(view(home, R.id.llPersonalDetails));
		type(home, R.id.lastname, "Hill");
		done(home);
		// A reply the app cannot read gives the same connection error as an unreachable server,
		// and the surname is not taken.
		click(alert(string(R.string.lp_connectionError)).getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse("Hill".equals(app.surname));

		// Back to Settings, where feedback goes through the same base URL and so fails the same
		// way.
		home.onBackPressed();
		Launcher.idle();
		DialogFragment form = feedbackForm(home, string(R.string.lp_tellUs_anyIdeas));
		send(form, "A map of the car parks");
		alert(string(R.string.lp_connectionError));
		// After the failure the form's content is still shown, so the person can send again.
		assertTrue(form.getDialog().findViewById(R.id.llContent).isShown());
	}

	// ---- Feedback ----

	/** Settings' Feedback, then the kind of this label: the feedback form. */
	private static DialogFragment feedbackForm(FragmentHolder home, String label) {
		// Feedback opens a list of kinds. The entry whose text equals the label is clicked, and
		// the form is then awaited under "_FEEDBACK" in the activity's fragment manager.
		click(view(home, R.id.btnFeedback));
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = options.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
				Shadows.shadowOf(options).clickOnItem(i);
				Launcher.idle();
				return dialog(home.getSupportFragmentManager(), "_FEEDBACK");
			}
		}
		// Reached only when no entry matches; the message names the missing label.
		throw new AssertionError("no " + label);
	}

	private Element feedback(String kind, int index) {
		// All sent records of this kind, in document order. The index-th is returned, or null when
		// there are too few, so waitUntil can poll it without an exception.
		List<Element> sent = server.findAll("/organisation/feedback/" + kind);
		return sent.size() > index ? sent.get(index) : null;
	}

	private static void send(DialogFragment form, String comments) {
		((EditText) form.getDialog().findViewById(R.id.etFeedbackComments)).setText(comments);
		// Send is clicked after the comment is set; the rating or the spinners are set beforehand
		// by the caller.
		click(form.getDialog().findViewById(R.id.btnSend));
	}

	@Test
	public void feedbackProblemsAndIdeasReachTheServerThenTheAppAsksForARating() {
		FragmentHolder home = settings("Visitors");
		cmApp app = Launcher.app();

		DialogFragment form = feedbackForm(home, string(R.string.lp_send_feedback));
		((RatingBar) form.getDialog().findViewById(R.id.rbRating)).setRating(4);
		// The form sends the rating of 4 set above as the rating attribute "4".
		send(form, "Very useful");
		Launcher.waitUntil(() -> feedback("feedback", 0) != null);
		Element sent = feedback("feedback", 0);
		assertEquals("4", sent.attributeValue("rating"));
		assertEquals("Very useful", sent.attributeValue("comments"));
		// General feedback is sent as "A", with the title of the screen it was sent from,
		// Settings, and the visitor's profile and person.
		assertEquals("A", sent.attributeValue("appOrPage"));
		assertEquals("Settings", sent.attributeValue("pageTitle"));
		assertEquals("101", sent.attributeValue("profileId"));
		assertEquals(app.personId, sent.attributeValue("personId"));
		// After feedback is sent the app shows a rating request under "_PLAYSTORENAG", and the
		// form is gone.
		DialogFragment rating = dialog(home.getSupportFragmentManager(), "_PLAYSTORENAG");
		assertFalse(form.isAdded());
		// Accepting starts a view of the store's details page for this app's package name.
		click(((AlertDialog) rating.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Intent store = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());

		DialogFragment problem = feedbackForm(home, string(R.string.lp_report_problem));
		// A problem form hides the rating bar.
		assertFalse(problem.getDialog().findViewById(R.id.rbRating).isShown());
		((Spinner) problem.getDialog().findViewById(R.id.spnFeedbackType)).setSelection(1);
		// Idle after choosing the second type so the form can fill the problem spinner, which then
		// holds two entries.
		Launcher.idle();
		Spinner problems = (Spinner) problem.getDialog().findViewById(R.id.spnFeedbackProblem);
		assertEquals(2, problems.getCount());
		problems.setSelection(1);
		Launcher.idle();
		send(problem, "The opening hours are missing");
		Launcher.waitUntil(() -> feedback("problem", 0) != null);
		// A problem about the page is sent as "P", with the valueId of the problem chosen.
		assertEquals("P", feedback("problem", 0).attributeValue("appOrPage"));
		assertEquals("42", feedback("problem", 0).attributeValue("valueId"));
		assertEquals("The opening hours are missing", feedback("problem", 0).attributeValue("comments"));

		// The next form uses the same tag. Waiting for the old one to go keeps dialog() from
		// returning the form just closed.
		Launcher.waitUntil(() -> !problem.isAdded());
		DialogFragment idea = feedbackForm(home, string(R.string.lp_tellUs_anyIdeas));
		send(idea, "A map of the car parks");
		Launcher.waitUntil(() -> feedback("idea", 0) != null);
		assertEquals("A map of the car parks", feedback("idea", 0).attributeValue("comments"));
		// Ideas carry no appOrPage attribute.
		assertNull(feedback("idea", 0).attributeValue("appOrPage"));
	}

	/** A problem form opened with its type, problem and comment chosen beforehand. */
	private static DialogFragment preselected(FragmentHolder home, String type, String problem) {
		// The type label, the problem and a comment built as the problem plus " here" are passed
		// as arguments to a PRESELECT form.
		Bundle args = new Bundle();
		args.putInt(FeedbackDialog.ARG_TYPE, com.pelnobex.campusm.util.FeedbackType.PRESELECT.ordinal());
		args.putString(FeedbackDialog.ARG_PRE_SELECTED_TYPE, type);
		args.putString(FeedbackDialog.ARG_PRE_SELECTED_OPTION, problem);
		args.putString(FeedbackDialog.ARG_PRE_SELECTED_COMMENT, problem + " here");
		FeedbackDialog form = new FeedbackDialog();
		form.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		form.setArguments(args);
		// Shown in the activity's fragment manager under "_FEEDBACK", where dialog() then finds
		// it.
		form.show(home.getSupportFragmentManager(), "_FEEDBACK");
		return dialog(home.getSupportFragmentManager(), "_FEEDBACK");
	}

	@Test
	public void aPreselectedProblemIsSentAsAProblemOfItsKindAndAnUnknownKindIsTheApps() {
		FragmentHolder home = settings("Visitors");
		DialogFragment page = preselected(home, string(R.string.lp_feedback_for_page), "Missing information");
		// Send is clicked without touching the form: all values come from the arguments.
		click(page.getDialog().findViewById(R.id.btnSend));
		Launcher.waitUntil(() -> feedback("problem", 0) != null);
		assertEquals("P", feedback("problem", 0).attributeValue("appOrPage"));
		assertEquals("Settings", feedback("problem", 0).attributeValue("pageTitle"));
		assertEquals("42", feedback("problem", 0).attributeValue("valueId"));
		// The comment sent is the preselected one, "Missing information here".
		assertEquals("Missing information here", feedback("problem", 0).attributeValue("comments"));

		Launcher.waitUntil(() -> !page.isAdded());
		// A type label the form does not know makes the problem one about the app, sent as "A".
		DialogFragment app = preselected(home, "Something else", "The app is slow");
		click(app.getDialog().findViewById(R.id.btnSend));
		Launcher.waitUntil(() -> feedback("problem", 1) != null);
		assertEquals("A", feedback("problem", 1).attributeValue("appOrPage"));
		assertEquals("32", feedback("problem", 1).attributeValue("valueId"));
	}

	@Test
	public void feedbackIsCheckedBeforeSendingAndARefusalGivesTheFormBack() {
		FragmentHolder home = settings("Visitors");
		DialogFragment form = feedbackForm(home, string(R.string.lp_send_feedback));
		// With no rating, Send only shows the rating alert.
		send(form, "No stars");
		click(alert(string(R.string.lp_please_provide_a_rating)).getButton(DialogInterface.BUTTON_POSITIVE));
		((RatingBar) form.getDialog().findViewById(R.id.rbRating)).setRating(2);
		// With a rating but an empty comment, the comment alert shows instead. Neither case
		// reaches the server.
		send(form, "");
		click(alert(string(R.string.lp_please_add_a_comment)).getButton(DialogInterface.BUTTON_POSITIVE));
		assertNull(feedback("feedback", 0));

		// Changing the server's password makes it refuse the app's credentials. The form then
		// shows its content again, without the loading view, and nothing is stored.
		person().addAttribute("appPassword", "changed-elsewhere");
		send(form, "Slow to start");
		alert("Not authorised");
		assertTrue(form.getDialog().findViewById(R.id.llContent).isShown());
		assertFalse(form.getDialog().findViewById(R.id.pbLoading).isShown());
		assertNull(feedback("feedback", 0));
	}

	@Test
	public void feedbackKindsAreThoseTheManagerEnables() {
		com.pelnobex.campusm.util.FeedbackTypeManager manager = com.pelnobex.campusm.util.FeedbackTypeManager.INSTANCE;
		cmApp app = Launcher.app();
		// Compared as sets, so the order of the labels does not matter.
		assertEquals(java.util.Set.of(string(R.string.lp_send_feedback), string(R.string.lp_report_problem), string(R.string.lp_tellUs_anyIdeas)),
				java.util.Set.of(manager.getItemsLabelsForToolbar(app)));
		try {
			// With ERROR off, the list keeps the other two kinds in their order.
			manager.disableType(com.pelnobex.campusm.util.FeedbackType.ERROR);
			FragmentHolder home = settings("Visitors");
			click(view(home, R.id.btnFeedback));
			ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			assertEquals(2, list.getCount());
			assertEquals(string(R.string.lp_send_feedback), list.getItemAtPosition(0));
			assertEquals(string(R.string.lp_tellUs_anyIdeas), list.getItemAtPosition(1));

			// With all three off the manager reports nothing for the menu, and Settings, once
			// reopened, hides its Feedback row.
			manager.disableType(com.pelnobex.campusm.util.FeedbackType.FEEDBACK);
			manager.disableType(com.pelnobex.campusm.util.FeedbackType.IDEAS);
			assertFalse(manager.shouldShowInMenu());
			home.onBackPressed();
			Launcher.idle();
			Launcher.openMenuItem(home, "Settings");
			assertFalse(shown(home, R.id.btnFeedback));
		} finally {
			// INSTANCE is shared by all tests, so every type is enabled again even when an
			// assertion fails.
			for (com.pelnobex.campusm.util.FeedbackType type : new com.pelnobex.campusm.util.FeedbackType[] {
					com.pelnobex.campusm.util.FeedbackType.FEEDBACK, com.pelnobex.campusm.util.FeedbackType.ERROR, com.pelnobex.campusm.util.FeedbackType.IDEAS}) {
				manager.enableType(type);
			}
		}
	}

	// ---- Share, terms, tutorial, about ----

	private static Intent shared(FragmentHolder home) {
		// Sharing starts a chooser, and the intent it offers is its EXTRA_INTENT extra. Reading it
		// takes the next started activity off the shadow's queue.
		Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void theAppIsSharedByMailOrOnASocialNetwork() {
		FragmentHolder home = settings("Visitors");
		// From Settings the share dialog lives in the screen's child fragment manager, not the
		// activity's.
		FragmentManager manager = Launcher.screen(home).getChildFragmentManager();
		click(view(home, R.id.btnShare));
		DialogFragment share = dialog(manager, "_SHAREDIALOG");
		// From Settings the message panel starts hidden, while from the action bar's item it is
		// shown.
		assertFalse(share.getDialog().findViewById(R.id.llMessage).isShown());
		click(share.getDialog().findViewById(R.id.btnMessageEmail));
		Intent mail = shared(home);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("The Big Sky University app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Trimmed because only the words of the body are compared, not its surrounding whitespace.
		assertEquals("Try the Big Sky University app.", mail.getStringExtra(Intent.EXTRA_TEXT).trim());
		// Choosing a way closes the share dialog.
		assertFalse(share.isAdded());

		click(view(home, R.id.btnShare));
		share = dialog(manager, "_SHAREDIALOG");
		click(share.getDialog().findViewById(R.id.btnMessageSocial));
		Intent social = shared(home);
		assertEquals("text/plain", social.getType());
		assertEquals("Try the Big Sky University app!", social.getStringExtra(Intent.EXTRA_TEXT));

		// Another profile has the texts too: here from the action bar's item on home.
		FragmentHolder evening = Launcher.choose(Launcher.start(new Intent(home, HomeViewProfileGroups.class)), "Evening students");
		assertNotNull(Shadows.shadowOf(evening).getOptionsMenu().findItem(R.id.action_share));
		List<Intent> sent = new ArrayList<>();
		for (int way : new int[] {R.id.btnMessageEmail, R.id.btnMessageSocial}) {
			// Each way reopens the dialog from the action bar. btnShareApp is clicked before the
			// way so the app, not the screen, is shared.
			Shadows.shadowOf(evening).clickMenuItem(R.id.action_share);
			share = dialog(evening.getSupportFragmentManager(), "_SHAREDIALOG");
			click(share.getDialog().findViewById(R.id.btnShareApp));
			click(share.getDialog().findViewById(way));
			sent.add(shared(evening));
		}
		// This profile's mail subject and social text are the same as the visitor's.
		assertEquals("The Big Sky University app", sent.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Try the Big Sky University app!", sent.get(1).getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The action bar's share item opens ShareDialog at its first panel over the screen shown. The screen share
	 * asks for storage by its own flag, also once the maps have spent the location's; refused, it says so;
	 * allowed, it sends the picture of the screen (drawn and decoded by the native graphics).
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theShareItemSharesThePictureOfTheScreenOnceStorageMayBeWritten() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		com.pelnobex.campusm.helper.SharedPreferencesHelper.saveBoolean(home, "_shouldCheckLocation", false);
		Shadows.shadowOf(home).clickMenuItem(R.id.action_share);
		DialogFragment share = dialog(home.getSupportFragmentManager(), "_SHAREDIALOG");
		assertTrue(share.getDialog().findViewById(R.id.llMessage).isShown());
		click(share.getDialog().findViewById(R.id.btnShareScreen));
		// The screen share asks for WRITE_EXTERNAL_STORAGE first. BrowserTest.answer refuses it,
		// the failure alert shows, and the message types stay hidden.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		BrowserTest.answer(home, request, new int[] {PackageManager.PERMISSION_DENIED});
		click(alert(string(R.string.permission_storage_failure)).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(share.getDialog().findViewById(R.id.llMessageType).isShown());

		// Cleared so that shared() below reads the mail chooser, not an earlier start.
		Shadows.shadowOf(home).clearNextStartedActivities();
		Shadows.shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage granted the same button shows the message types at once.
		click(share.getDialog().findViewById(R.id.btnShareScreen));
		assertTrue(share.getDialog().findViewById(R.id.llMessageType).isShown());
		// The device's media store: Robolectric's resolver keeps its copy of the picture.
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		org.robolectric.shadows.ShadowContentResolver media = Shadows.shadowOf(home.getContentResolver());
		// The resolver's next insert takes its id from here, and the picture's stream is
		// registered under the ".../1" URI, so the bytes written for that insert land in picture.
		media.setNextDatabaseIdForInserts(0);
		android.net.Uri copy = android.net.Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		media.registerOutputStream(copy, picture);
		click(share.getDialog().findViewById(R.id.btnMessageEmail));
		Intent mail = shared(home);
		assertEquals("image/jpeg", mail.getType());
		// The mail carries the stored picture's URI as its stream, with type image/jpeg.
		assertEquals(copy, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The decoded picture is as wide as the window's decor view, so the whole window was
		// drawn.
		assertEquals(home.getWindow().getDecorView().getWidth(),
				android.graphics.BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size()).getWidth());
		assertFalse(share.isAdded());
	}

	@Test
	public void termsOfUseShowTheOrganisationsPage() throws Exception {
		FragmentHolder home = settings("Visitors");
		click(view(home, R.id.btnTermsOfUse));
		// The terms dialog is found in the screen's child fragment manager.
		DialogFragment terms = dialog(Launcher.screen(home).getChildFragmentManager(), "_TERMSOFUSE");
		String url = Shadows.shadowOf((WebView) terms.getDialog().findViewById(R.id.webview)).getLastLoadedUrl();
		// The page loaded is the termsOfUse default with "BSU" appended.
		assertEquals(Launcher.app().defaults.getProperty("termsOfUse") + "BSU", url);
		// The address is fetched again from the server to check the page it serves.
		assertTrue(http(url).contains("<h1>Terms of use</h1>"));
		click(terms.getDialog().findViewById(R.id.btnOK));
		assertFalse(terms.isAdded());
	}

	@Test
	public void theIntroductionPagesTheTutorialOfTheProfile() throws Exception {
		FragmentHolder home = settings("Visitors");
		click(view(home, R.id.llHelpTutorial));
		// follow returns the activity started from home.
		Activity tutorial = Launcher.follow(home);
		assertTrue(tutorial instanceof com.pelnobex.campusm.startup.TutorialPage);
		androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) tutorial.findViewById(R.id.tutorialPager);
		// The pager holds two pages. The first is loaded as data with webHost as its base URL, not
		// by an address.
		assertEquals(2, pager.getAdapter().getCount());
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL first = Shadows.shadowOf(
				(WebView) pager.getChildAt(0).findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		assertEquals(Launcher.app().startupData.get("webHost"), first.baseUrl);
		assertTrue(first.data.contains("<h1>Welcome</h1>"));

		// The second page loads by address after the pager moves to it. Its web view is reached
		// through the second fragment in the tutorial's fragment manager.
		pager.setCurrentItem(1);
		Launcher.idle();
		WebView second = (WebView) ((androidx.fragment.app.FragmentActivity) tutorial).getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.webView);
		String url = Shadows.shadowOf(second).getLastLoadedUrl();
		// A pocket guide page on the server, whose body is fetched to check its heading.
		assertEquals(server.base + "/campusm/pocketGuidePage?itemNo=TUT2", url);
		assertTrue(http(url).contains("<h1>Your menu</h1>"));
		click(tutorial.findViewById(R.id.btnDone));
		// Done finishes the tutorial.
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void aboutOpensThePocketGuidePageOfTheAboutMenu() {
		FragmentHolder home = settings("Visitors");
		click(view(home, R.id.btnAbout));
		// About replaces Settings in the same holder and loads its page as data. Back brings
		// Settings back.
		assertTrue(Launcher.screen(home) instanceof com.pelnobex.campusm.fragment.Tutorial);
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf((WebView) view(home, R.id.webView)).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("<h1>About the app</h1>"));
		home.onBackPressed();
		Launcher.idle();
		assertTrue(Launcher.screen(home) instanceof Settings);
	}

	// ---- Logout ----

	/** Taps Log out in the action bar's menu, as the person does. */
	private static void logoutMenu(FragmentHolder home) {
		// The toolbar is looked up by the action_bar id. performIdentifierAction returns false
		// when no item handles the id, which fails the assertion.
		androidx.appcompat.widget.Toolbar bar = (androidx.appcompat.widget.Toolbar) home.findViewById(R.id.action_bar);
		assertTrue(bar.getMenu().performIdentifierAction(R.id.action_logout, 0));
		Launcher.idle();
	}

	/** The alerts showing with this message. */
	private static int showing(String message) {
		int count = 0;
		// Counts every shown dialog still showing with this message, so a duplicate confirmation
		// or one that must not appear can be told apart from exactly one.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
				count++;
			}
		}
		return count;
	}

	/** The hidden web view has loaded its blank page: the app logs out; the first start's group choice follows. */
	private static void logoutPageLoaded(WebView webView, Activity from) {
		// The hidden web view has loaded data with webHost as its base.
		assertEquals(Launcher.app().startupData.get("webHost"), Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		// The test calls onPageFinished itself, as if the blank page had finished; the client then
		// clears localStorage through a javascript URL.
		Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		assertEquals("javascript:localStorage.clear();", Shadows.shadowOf(webView).getLastLoadedUrl());
		// Then the app starts over: a FragmentHolder with the splash, which starts the group list.
		Activity start = Launcher.follow(from);
		assertTrue(start instanceof FragmentHolder);
		assertNotNull(start.findViewById(R.id.splash_root));
		assertTrue(Launcher.follow(start) instanceof HomeViewProfileGroups);
	}

	@Test
	public void loggingOutFromSettingsForgetsTheProfileAndStartsAgain() {
		FragmentHolder home = settings("Visitors");
		cmApp app = Launcher.app();
		logoutMenu(home);
		String question = string(R.string.lp_areYouSure_youWantto_logoutofApp);
		alert(question);
		// Exactly one confirmation is up before it is accepted.
		assertEquals(1, showing(question));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		logoutPageLoaded((WebView) view(home, R.id.logoutwebview), home);
		// Profile and person are cleared, and the stored menu items and startup data of profile
		// "101" are emptied. A restart finds no profile.
		assertNull(app.profileId);
		assertNull(app.personId);
		assertTrue(app.dh.getMenuItems("101").isEmpty());
		assertTrue(app.dh.getStartupData("101").isEmpty());
		assertNull(Launcher.restart().profileId);
	}

	@Test
	public void noLogoutWhileADownloadRuns() {
		FragmentHolder home = settings("Visitors");
		// The private static flag is set by reflection. The finally below clears it even if the
		// alert is never found.
		org.robolectric.util.ReflectionHelpers.setStaticField(cmApp.class, "downloadingInBackground", true);
		try {
			logoutMenu(home);
			click(alert(string(R.string.lp_cannotLogout_waitTillAppLoadsData)).getButton(DialogInterface.BUTTON_POSITIVE));
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(cmApp.class, "downloadingInBackground", false);
		}
		// No confirmation appeared, and the profile is kept.
		assertEquals(0, showing(string(R.string.lp_areYouSure_youWantto_logoutofApp)));
		assertEquals("101", Launcher.app().profileId);
	}

	/** The first start in the group of students and staff, logged in as Jo Smith: home. */
	private static org.robolectric.android.controller.ActivityController<FragmentHolder> student() {
		cmApp app = Launcher.app();
		// launch and follow bring up the group list from the first start.
		Activity groups = Launcher.follow(Launcher.launch());
		ListView list = (ListView) groups.findViewById(R.id.lvGroups);
		for (int i = 0; i < list.getCount(); i++) {
			// There is no break, so each entry with this label is clicked.
			if ("Students and staff".equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		// The login activity follows the group choice. Once the credentials are submitted and the
		// next activity follows, the app holds profile "201".
		Activity login = Launcher.follow(groups);
		((EditText) login.findViewById(R.id.email)).setText("jsmith");
		((EditText) login.findViewById(R.id.password)).setText("Sunrise-42");
		login.findViewById(R.id.login).performClick();
		Launcher.follow(login);
		assertEquals("201", app.profileId);
		android.app.KeyguardManager keyguard = (android.app.KeyguardManager) app.getSystemService(android.content.Context.KEYGUARD_SERVICE);
		// A secure keyguard and device, so that home can ask for the device's unlock.
		Shadows.shadowOf(keyguard).setIsKeyguardSecure(true);
		Shadows.shadowOf(keyguard).setIsDeviceSecure(true);
		// setup takes the new home through create, start and resume. The controller is returned so
		// tests can pause and resume it.
		org.robolectric.android.controller.ActivityController<FragmentHolder> home = org.robolectric.Robolectric.buildActivity(FragmentHolder.class).setup();
		Launcher.idle();
		return home;
	}

	/** The device's unlock, opened by home, is cancelled by the person. */
	private static void cancelUnlock(Activity unlock) {
		// The unlock activity starts the system prompt for a result. A cancelled result is fed
		// back to it, after which it finishes.
		org.robolectric.shadows.ShadowActivity.IntentForResult prompt = Shadows.shadowOf(unlock).getNextStartedActivityForResult();
		assertNotNull(prompt);
		Shadows.shadowOf(unlock).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
		Launcher.idle();
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void aCancelledUnlockOffersToLogOutOrToBeAskedAgain() {
		org.robolectric.android.controller.ActivityController<FragmentHolder> controller = student();
		cmApp app = Launcher.app();
		// Biometrics are enabled and the first-run step is marked done, so the resume goes
		// straight to the unlock.
		com.pelnobex.campusm.security.BiometricActivity.saveUserBiometricSetting(app, com.pelnobex.campusm.security.BiometricActivity.USER_BIOMETRIC_ENABLED);
		com.pelnobex.campusm.helper.SharedPreferencesHelper.saveBoolean(app, com.pelnobex.campusm.security.BiometricActivity.BIOMETRICS_FIRSTRUN, false);
		FragmentHolder.askForBiometricOnResume = true;
		// A pause and resume with the flag on makes home start the unlock, which is cancelled.
		controller.pause().resume();
		FragmentHolder home = controller.get();
		cancelUnlock(Launcher.follow(home));

		// The next resume after a cancel asks whether to log out, under "_LOGOUT".
		controller.pause().resume();
		Launcher.idle();
		AlertDialog logout = (AlertDialog) dialog(home.getSupportFragmentManager(), "_LOGOUT").getDialog();
		assertEquals(string(R.string.lp_areYouSure_youWantto_logoutofApp), Shadows.shadowOf(logout).getMessage().toString());
		// No gives the unlock again, cancelled once more.
		click(logout.getButton(DialogInterface.BUTTON_NEGATIVE));
		Activity again = Launcher.follow(home);
		assertTrue(again instanceof com.pelnobex.campusm.security.BiometricActivity);
		cancelUnlock(again);

		// The third resume asks again. Yes logs out through the hidden web view inside the logout
		// dialog this time.
		controller.pause().resume();
		Launcher.idle();
		logout = (AlertDialog) dialog(home.getSupportFragmentManager(), "_LOGOUT").getDialog();
		click(logout.getButton(DialogInterface.BUTTON_POSITIVE));
		logoutPageLoaded((WebView) logout.findViewById(R.id.hiddenwebview), home);
		assertNull(app.profileId);
		// The menu items of profile "201" are gone.
		assertTrue(app.dh.getMenuItems("201").isEmpty());
	}

	// ---- Notification sounds, distance unit, push notifications, the unlock switch ----

	@Test
	public void notificationChoicesAreKeptAcrossARestart() {
		FragmentHolder home = settings("Members");
		click(view(home, R.id.llSoundSetting));
		assertTrue(Launcher.screen(home) instanceof com.pelnobex.campusm.fragment.NotificationSoundSettting);
		android.widget.Switch general = (android.widget.Switch) view(home, R.id.swGeneral);
		// The general switch starts on, and the attendance row shows for this group.
		assertTrue(general.isChecked());
		assertTrue(shown(home, R.id.llAttendaceSetting));
		// Unchecking applies at once, with no Done step. The attendance choice is untouched, and a
		// restart keeps general off.
		general.setChecked(false);
		assertFalse(Launcher.app().isGeneralNotificationEnable);
		assertTrue(Launcher.app().isAttendNotifcationEnable);
		assertFalse(Launcher.restart().isGeneralNotificationEnable);
	}

	@Test
	public void theDistanceUnitChosenIsTheMapsAndIsKept() {
		FragmentHolder home = settings("Visitors");
		click(view(home, R.id.llDistanceUnit));
		assertTrue(Launcher.screen(home) instanceof com.pelnobex.campusm.fragment.DistanceUnitSettings);
		// Miles is checked until another unit is chosen.
		assertTrue(((android.widget.RadioButton) view(home, R.id.rbMiles)).isChecked());
		// Choosing kilometres saves distanceSetting at once. Settings' row and a restart both show
		// it.
		click(view(home, R.id.rbKilometers));
		assertEquals("Kilometers", Launcher.app().defaults.getProperty("distanceSetting"));
		home.onBackPressed();
		Launcher.idle();
		assertEquals("Kilometers", text(home, R.id.tvDistanceUnitMin));
		assertEquals("Kilometers", Launcher.restart().defaults.getProperty("distanceSetting"));
	}

	private Element subscription(String flowId) {
		// The subscription of the current person to this flow, or null when none exists, so
		// waitUntil can poll it.
		return server.find("/organisation/flowSubscriptions/flowSubscription[@personId='" + Launcher.app().personId
				+ "' and @flowId='" + flowId + "']");
	}

	@Test
	public void pushNotificationsOfTheCouncilsServicesAreTurnedOffAndOn() {
		FragmentHolder home = settings("Residents");
		click(view(home, R.id.btnChangeCouncilSettings));
		assertTrue(Launcher.screen(home) instanceof com.pelnobex.campusm.fragment.PushNotificationSettings);
		// Opening the screen shows a "_FLOWPROMPT" dialog; No dismisses it so the flow rows can be
		// used.
		click(dialog(home.getSupportFragmentManager(), "_FLOWPROMPT").getView().findViewById(R.id.btnNo));
		android.view.ViewGroup rows = (android.view.ViewGroup) view(home, R.id.llFlows);
		assertEquals(1, rows.getChildCount());
		assertEquals("School closures", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		android.widget.CheckBox box = (android.widget.CheckBox) rows.getChildAt(0).findViewById(R.id.cbPush);
		// The one flow starts checked. Unchecking it stores enabled "N" on the server.
		assertTrue(box.isChecked());
		box.setChecked(false);
		Launcher.waitUntil(() -> subscription("SCHOOLS") != null && "N".equals(subscription("SCHOOLS").attributeValue("enabled")));

		// Checking it again first asks for an email under "_FLOWEMAIL". After Done the server
		// holds "Y", the component and the email given.
		box.setChecked(true);
		DialogFragment email = dialog(home.getSupportFragmentManager(), "_FLOWEMAIL");
		((EditText) email.getView().findViewById(R.id.etEmailAddress)).setText("pat@example.org");
		click(email.getView().findViewById(R.id.btnDone));
		Launcher.waitUntil(() -> "Y".equals(subscription("SCHOOLS").attributeValue("enabled")));
		assertEquals("FLOWSCHOOL", subscription("SCHOOLS").attributeValue("component"));
		assertEquals("pat@example.org", subscription("SCHOOLS").attributeValue("email"));
	}

	@Test
	public void aStudentSwitchesTheUnlockAndCannotEditTheirDetails() {
		FragmentHolder home = student().get();
		cmApp app = Launcher.app();
		Launcher.openMenuItem(home, "Settings");
		// A student's Settings show the unlock switch with the screen-lock title.
		assertTrue(shown(home, R.id.biometricsUnit));
		android.widget.Switch unlock = (android.widget.Switch) view(home, R.id.biometricsSwitch);
		assertEquals(string(R.string.lp_biometric_activity_title_screenlock), unlock.getText().toString());
		// Each change of the switch saves the user's biometric setting at once.
		unlock.setChecked(true);
		assertEquals(com.pelnobex.campusm.security.BiometricActivity.USER_BIOMETRIC_ENABLED,
				com.pelnobex.campusm.security.BiometricActivity.getUserBiometricSetting(app));
		unlock.setChecked(false);
		assertEquals(com.pelnobex.campusm.security.BiometricActivity.USER_BIOMETRIC_DISABLED,
				com.pelnobex.campusm.security.BiometricActivity.getUserBiometricSetting(app));

		click(view(home, R.id.llPersonalDetails));
		// A student's personal details are read-only: the notice shows, the first name cannot be
		// edited and there is no new-password field.
		assertTrue(shown(home, R.id.tvReadonly));
		assertFalse(view(home, R.id.firstname).isEnabled());
		assertFalse(shown(home, R.id.newpassword));
	}
}
