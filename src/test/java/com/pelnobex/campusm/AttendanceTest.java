/*
 * Drives the app under Robolectric from its first start with the evening students' profile,
 * against a StandInServer. The server's data is an XML tree that the tests edit and query by
 * XPath, and its request log counts calls per operation. Before each test the server is started
 * and the event log is emptied; after each test the timetable is cleared once a profile was
 * chosen. The tests cover a check-in problem report (refused, unanswered and answered late), the
 * attendance settings and their dialogs, the upload queue's posts, notifications and doubling
 * retries, and the debug-event uploads.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.fragment.beacons.AttendanceSettingsFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportSelectionFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportSentFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportTextInputFragment;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.TrackEventsHelper;
import com.pelnobex.campusm.util.timetable.main.TTMain;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** Attendance's jobs, from the app's start with the evening students' profile (501, with the attendance menu item). */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		// Emptied so that events logged by an earlier test are not uploaded into this test's
		// server data.
		TrackEventsHelper.removeAllEventLogs();
	}

	@After
	public void clearTimetable() {
		// A test that never got as far as choosing a profile has no timetable to clear.
		if (Launcher.app().profileId != null) {
			TTMain.INSTANCE.clearData(Launcher.app());
		}
	}


	private static <T extends Fragment> T waitFor(final FragmentHolder holder, final Class<T> type) {
		// Waits for both the type and a created view, because callers go straight on to
		// getView().findViewById.
		Launcher.waitUntil(() -> type.isInstance(Launcher.screen(holder)) && Launcher.screen(holder).getView() != null);
		return type.cast(Launcher.screen(holder));
	}

	/** The attendance settings, opened by the profile's attendance menu item (Settings' attendance row navigates 41 too). */
	private static AttendanceSettingsFragment openAttendanceSettings(FragmentHolder home) {
		Launcher.openMenuItem(home, "Attendance");
		return waitFor(home, AttendanceSettingsFragment.class);
	}

	private Element person() {
		// The server's person element for the app's personId. Changing or detaching this element
		// is how the tests make the server refuse the app.
		return server.find("/organisation/people/person[@personId='" + Launcher.app().personId + "']");
	}

	/** Waits as Launcher.waitUntil does, for longer (the upload queue's waits). */
	private static void waitLong(Callable<Boolean> condition) throws Exception {
		// Waits thirty seconds, idling the main looper on each 10 ms pass so that posted work and
		// callbacks keep running; running out of time fails the assertion.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
			Launcher.idle();
		}
	}

	// ---- The timetable's class that is on now ----

	/** Signs the person in to the timetable's service as its sign-in page would, with jsmith's account. */
	private void signInToTimetable() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.base + "/campusm/cmauthSignInSubmit").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// Posts the sign-in form's fields as a UTF-8 body, as the page's own form would.
			out.write("serviceAccessId=BSU-EVE&username=jsmith&password=Sunrise-42".getBytes("UTF-8"));
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			// Reads the answer a byte at a time into memory so that the whole page can be matched
			// at once.
			for (int b; (b = in.read()) >= 0; ) {
				page.write(b);
			}
		}
		// The page carries the token up to the next ampersand and the expiry date up to a closing
		// single quote. The date is URL-encoded, so it is decoded before being stored for BSU-EVE.
		Matcher done = Pattern.compile("token=([^&]+)&expiryDate=([^']+)'").matcher(page.toString("UTF-8"));
		assertTrue(done.find());
		Launcher.app().setCMAUTHToken("BSU-EVE", done.group(1), URLDecoder.decode(done.group(2), "UTF-8"));
	}

	/** A lecture on now in the data; the person looks at the timetable, which downloads it, and goes back. */
	private void classOnNow(FragmentHolder home) throws Exception {
		Calendar start = Calendar.getInstance();
		Calendar end = (Calendar) start.clone();
		// Starts up to 30 minutes back but never before midnight, so the event keeps today's date.
		// At 00:10, for example, the start moves back 10 minutes to 00:00.
		start.add(Calendar.MINUTE, -Math.min(30, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)));
		// Ends up to 30 minutes ahead but never past 23:59. At 23:45 it moves on 14 minutes, so
		// the date written from start holds for both times.
		end.add(Calendar.MINUTE, Math.min(30, 23 * 60 + 59 - end.get(Calendar.HOUR_OF_DAY) * 60 - end.get(Calendar.MINUTE)));
		server.find("/organisation/timetable/calendar[@calType='LEC']").addElement("event").addAttribute("eventRef", "LEC-NOW")
				.addAttribute("date", new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()))
				.addAttribute("start", new SimpleDateFormat("HH:mm").format(start.getTime()))
				.addAttribute("end", new SimpleDateFormat("HH:mm").format(end.getTime()))
				.addAttribute("desc1", "Databases revision").addAttribute("locCode", "P-LAB").addAttribute("locAdd1", "Computing lab");
		signInToTimetable();
		Launcher.openMenuItem(home, "Timetable");
		waitFor(home, CombiCalendarFragment.class);
		// Waits until the downloaded timetable has an active item, which the report's second step
		// later uses for its prefill.
		Launcher.waitUntil(() -> !Launcher.app().dh.getActiveTimetableItems().isEmpty());
		home.onBackPressed();
		Launcher.idle();
	}

	// ---- Report a check-in problem ----

	@Test
	public void aCheckInProblemIsReportedFromTheAttendanceSettingsAndRefusedWhenTheServerDoesNotKnowThePerson() throws Exception {
		FragmentHolder home = Launcher.firstStart("Evening students");
		classOnNow(home);
		openAttendanceSettings(home).getView().findViewById(R.id.btnReportProblem).performClick();
		AttendanceReportSelectionFragment selection = waitFor(home, AttendanceReportSelectionFragment.class);

		// Next with no answer chosen must leave the selection screen in place.
		selection.getView().findViewById(R.id.btnNext).performClick();
		Launcher.idle();
		assertTrue(Launcher.screen(home) instanceof AttendanceReportSelectionFragment);
		((RadioButton) selection.getView().findViewById(R.id.rbYes)).setChecked(true);
		((RadioButton) selection.getView().findViewById(R.id.rbNotSeeRoom)).setChecked(true);
		selection.getView().findViewById(R.id.btnNext).performClick();
		AttendanceReportTextInputFragment input = waitFor(home, AttendanceReportTextInputFragment.class);
		// Prefilled from the LEC-NOW event that classOnNow added, using its desc1 and locAdd1.
		assertEquals("Databases revision", ((EditText) input.getView().findViewById(R.id.etEventName)).getText().toString());
		assertEquals("Computing lab", ((EditText) input.getView().findViewById(R.id.etEventPlace)).getText().toString());
		((EditText) input.getView().findViewById(R.id.etEventPlace)).setText("Lab 2");
		((EditText) input.getView().findViewById(R.id.etProblemDetail)).setText("The room was not listed.");

		String password = person().attributeValue("appPassword");
		// A password that no longer matches makes the server refuse the submit. The old value is
		// kept so it can be restored for the second try.
		person().addAttribute("appPassword", "changed");
		input.getView().findViewById(R.id.btnSubmit).performClick();
		// The progress dialog shows first, so waiting for a showing dialog that is not a
		// ProgressDialog waits for the answer's alert.
		Launcher.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Not authorised", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A refused report stores no checkInProblem and leaves the input screen showing.
		assertNull(server.find("/organisation/checkInProblems/checkInProblem"));
		assertTrue(Launcher.screen(home) instanceof AttendanceReportTextInputFragment);
		ShadowDialog.getLatestDialog().dismiss();

		person().addAttribute("appPassword", password);
		input.getView().findViewById(R.id.btnSubmit).performClick();
		waitFor(home, AttendanceReportSentFragment.class);
		Element report = server.find("/organisation/checkInProblems/checkInProblem");
		assertEquals(Launcher.app().personId, report.attributeValue("personId"));
		assertEquals("501", report.attributeValue("profileId"));
		// SETTINGS because the report was opened from the attendance settings; Y and
		// NO_VISIBLE_BEACON follow from the rbYes and rbNotSeeRoom choices.
		assertEquals("SETTINGS", report.attributeValue("source"));
		assertEquals("Y", report.attributeValue("currentProblem"));
		assertEquals("NO_VISIBLE_BEACON", report.attributeValue("problemCategory"));
		assertEquals("Databases revision", report.attributeValue("eventName"));
		assertEquals("Lab 2", report.attributeValue("place"));
		// place holds the edited "Lab 2", while prefilledPlace keeps the room the timetable gave.
		assertEquals("Computing lab", report.attributeValue("prefilledPlace"));
		assertEquals("The room was not listed.", report.attributeValue("detail"));

		home.onBackPressed();
		Launcher.idle();
		// Back from the sent screen leads to the settings, not to the report's earlier steps.
		assertTrue(Launcher.screen(home) instanceof AttendanceSettingsFragment);
	}

	/** The report's second step, its first step answered: a class now, whose room can't be seen. */
	private static AttendanceReportTextInputFragment openReport(FragmentHolder home) {
		openAttendanceSettings(home).getView().findViewById(R.id.btnReportProblem).performClick();
		AttendanceReportSelectionFragment selection = waitFor(home, AttendanceReportSelectionFragment.class);
		((RadioButton) selection.getView().findViewById(R.id.rbYes)).setChecked(true);
		((RadioButton) selection.getView().findViewById(R.id.rbNotSeeRoom)).setChecked(true);
		selection.getView().findViewById(R.id.btnNext).performClick();
		return waitFor(home, AttendanceReportTextInputFragment.class);
	}

	@Test
	public void aReportTheServerDoesNotAnswerGivesTheScreenBack() {
		FragmentHolder home = Launcher.firstStart("Evening students");
		AttendanceReportTextInputFragment input = openReport(home);
		// With the server stopped, the submit's progress dialog has to close by itself and the
		// input screen has to stay for another try.
		StandInServer.stop();
		input.getView().findViewById(R.id.btnSubmit).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		Launcher.waitUntil(() -> !progress.isShowing());
		assertTrue(Launcher.screen(home) instanceof AttendanceReportTextInputFragment);
	}

	@Test
	public void aReportsAnswerAfterItsScreenIsDestroyedIsLeftUnshown() throws Exception {
		Launcher.firstStart("Evening students");
		String password = person().attributeValue("appPassword");
		person().addAttribute("appPassword", "changed");
		// Refused, then sent: each answer comes after the activity that asked was destroyed.
		for (int sent = 1; sent <= 2; sent++) {
			// Each round uses a fresh FragmentHolder, so the destruction below happens while that
			// holder's own submit is still waiting for its answer.
			ActivityController<FragmentHolder> controller = Robolectric.buildActivity(FragmentHolder.class).setup();
			Launcher.idle();
			openReport(controller.get()).getView().findViewById(R.id.btnSubmit).performClick();
			// Destroyed straight after the click, before the server's answer can arrive.
			controller.pause().stop().destroy();
			// A final copy of the round number for the lambda: round 1 waits for the first
			// checkInProblem post, round 2 for the second.
			int calls = sent;
			Launcher.waitUntil(() -> posts("checkInProblem") == calls);
			// Gives the answer time, plus an idle pass, to come back to the destroyed screen's
			// code.
			Thread.sleep(500);
			Launcher.idle();
			// Restored after round 1 so that round 2's report is accepted and stored.
			person().addAttribute("appPassword", password);
		}
		assertEquals(Launcher.app().personId, server.find("/organisation/checkInProblems/checkInProblem").attributeValue("personId"));
	}

	// ---- The attendance settings and their dialogs ----

	@Test
	public void theAttendanceSettingsKeepTheNotificationsChoiceAndOpenTheAboutAndClassDialogsWhoseButtonOpensTheTimetable() throws Exception {
		FragmentHolder home = Launcher.firstStart("Evening students");
		signInToTimetable();
		AttendanceSettingsFragment settings = openAttendanceSettings(home);
		Switch notifications = settings.getView().findViewById(R.id.swAttendance);
		assertTrue(notifications.isChecked());
		notifications.setChecked(false);
		// The switch turned off has to outlast a restart of the app.
		assertFalse(Launcher.restart().isAttendNotifcationEnable);

		settings.getView().findViewById(R.id.btnAboutAttendance).performClick();
		Launcher.idle();
		Dialog about = ShadowDialog.getLatestDialog();
		View aboutView = about.getWindow().getDecorView();
		assertTrue(Launcher.visibleTexts(aboutView).contains("About attendance"));
		aboutView.findViewById(R.id.btnDone).performClick();
		Launcher.idle();
		// The about dialog's Done button closes it.
		assertFalse(about.isShowing());

		settings.getView().findViewById(R.id.btnClassNotShown).performClick();
		Launcher.idle();
		Dialog classInfo = ShadowDialog.getLatestDialog();
		assertTrue(Launcher.visibleTexts(classInfo.getWindow().getDecorView()).contains("Class Information"));
		classInfo.getWindow().getDecorView().findViewById(R.id.btnCalendar).performClick();
		Launcher.idle();
		assertFalse(classInfo.isShowing());
		// The class dialog's calendar button closes the dialog and opens the timetable with one
		// entry on the back stack.
		assertTrue(Launcher.screen(home) instanceof CombiCalendarFragment);
		assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	// ---- The upload queue ----

	/** A check-in at a class, queued for upload as the app keeps it. */
	private static void queueCheckIn(String queueId, String eventRef, String desc1, String locAdd1) {
		cmApp app = Launcher.app();
		HashMap<String, String> row = new HashMap<>();
		row.put("queueId", queueId);
		row.put("queueType", "1");
		row.put("profileId", app.profileId);
		row.put("personId", app.personId);
		row.put("eventRef", eventRef);
		row.put("locCode", "P-LAB");
		row.put("desc1", desc1);
		row.put("locAdd1", locAdd1);
		row.put("beaconId", "f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:2");
		row.put("checkInTime", String.valueOf(System.currentTimeMillis()));
		// Written straight into the uploadQueue table under the current profile, so the upload
		// service finds it as it would a real check-in.
		app.dh.insert("uploadQueue", app.profileId, row);
	}

	/** The app starts again (its launcher activity); the upload service that it starts runs. */
	private static UploadQueueService startAppAndItsUploads() {
		Launcher.launch();
		// Under Robolectric, launching only records the service start. The test checks that it is
		// UploadQueueService and runs it by hand with the same intent.
		Intent started = Shadows.shadowOf(Launcher.app()).getNextStartedService();
		assertEquals(UploadQueueService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(UploadQueueService.class, started).create().startCommand(0, 1).get();
	}

	/** The calls to the server's operation so far. */
	private int posts(String operation) {
		// The request list is read while holding the server's lock, as logged() also does.
		synchronized (server) {
			int posts = 0;
			for (StandInServer.Request request : server.requests) {
				posts += request.operation.equals(operation) ? 1 : 0;
			}
			return posts;
		}
	}

	private List<String> checkIns() {
		List<String> refs = new ArrayList<>();
		for (Element checkIn : server.findAll("/organisation/attendance/checkIn")) {
			refs.add(checkIn.attributeValue("eventRef"));
		}
		return refs;
	}

	private static List<String> notifications() {
		NotificationManager manager = (NotificationManager) Launcher.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<>();
		for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
			// Each notification reads as "title / text", with the big text used instead of the
			// short text when it is set.
			CharSequence big = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
			shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ (big != null ? big : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return shown;
	}

	@Test
	public void queuedCheckInsArePostedSignedAndRemovedWithOneNotificationAloneOrGrouped() throws Exception {
		FragmentHolder home = Launcher.firstStart("Evening students");
		cmApp app = Launcher.app();
		// A base wait of 1, which the retry test below sees as 1000 ms.
		app.defaults.setProperty("bgQueueRetryTime", "1");
		queueCheckIn("q1", "LEC-DB-1", "Databases", "Computing lab");
		startAppAndItsUploads();
		// Waits until the queue is empty and a notification is showing.
		waitLong(() -> app.dh.getQueueItems().isEmpty() && !notifications().isEmpty());
		assertEquals(Arrays.asList("LEC-DB-1"), checkIns());
		Element checkIn = server.find("/organisation/attendance/checkIn");
		assertEquals(app.personId, checkIn.attributeValue("personId"));
		assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:2", checkIn.attributeValue("beaconId"));
		// A check-in on its own shows its desc1 and locAdd1 as the text.
		assertEquals(Arrays.asList("Attendance recorded / Databases, Computing lab"), notifications());
		assertEquals(Arrays.asList(NotificationManager.IMPORTANCE_DEFAULT), TimetableTest.importances());
		// The next run's first wait is the base one again.
		assertEquals(0, app.currentBgRetryTimeLength);

		queueCheckIn("q2", "LEC-DB-2", "Databases", "Computing lab");
		queueCheckIn("q3", "LEC-ST-1", "Statistics", "Room 4");
		startAppAndItsUploads();
		// Two check-ins together give a single notification that lists both classes' desc1,
		// without their places.
		waitLong(() -> notifications().equals(Arrays.asList("Attendance recorded / Databases, Statistics")));
		assertTrue(app.dh.getQueueItems().isEmpty());
		// Earlier check-ins stay on the server, and each queued one is posted once.
		assertEquals(Arrays.asList("LEC-DB-1", "LEC-DB-2", "LEC-ST-1"), checkIns());

		// The attendance notification sound setting: the first one sounded; off, the next one alone is silent.
		app.isAttendNotifcationEnable = false;
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		queueCheckIn("q4", "LEC-DB-3", "Databases", "Computing lab");
		startAppAndItsUploads();
		// cancelAll above leaves only the new notification in the list, so its importance alone is
		// compared.
		waitLong(() -> TimetableTest.importances().equals(Arrays.asList(NotificationManager.IMPORTANCE_LOW)));
	}

	@Test
	public void aRefusedCheckInIsKeptAndRetriedAfterDoublingWaitsUntilTheLongestDropsIt() throws Exception {
		FragmentHolder home = Launcher.firstStart("Evening students");
		final cmApp app = Launcher.app();
		app.defaults.setProperty("bgQueueRetryTime", "1");
		// With a base of 1 and a longest wait of 4, the waits run 1000, 2000 and 4000 ms, each
		// double the last, and the item is dropped after the 4000 ms wait.
		app.defaults.setProperty("bgQueueMaxRetryTime", "4");
		// From here the server refuses every registerAttendance post, so the item is never
		// accepted.
		person().addAttribute("appPassword", "changed");
		queueCheckIn("q1", "LEC-DB-1", "Databases", "Computing lab");
		final UploadQueueService service = startAppAndItsUploads();
		final List<Long> waits = new ArrayList<>();
		waitLong(() -> {
			int posts = posts("registerAttendance");
			// Each new post is one failed try: the queue must still hold the item, and the wait
			// set at that point is recorded.
			if (posts > waits.size()) {
				assertFalse(app.dh.getQueueItems().isEmpty());
				waits.add(app.currentBgRetryTimeLength);
				// A new start of the app: it wakes the waiting upload.
				service.onStartCommand(new Intent(), 0, posts + 1);
			}
			// Ends once the longest wait has passed and the item has been dropped.
			return app.dh.getQueueItems().isEmpty();
		});
		assertEquals(Arrays.asList(1000L, 2000L, 4000L), waits);
		// After the drop, the wait is back at the base of 1000 ms, unlike the 0 left after a
		// success.
		assertEquals(1000, app.currentBgRetryTimeLength);
		// The dropped check-in never reached the server and produced no notification.
		assertTrue(checkIns().isEmpty());
		assertTrue(notifications().isEmpty());
	}

	// ---- The debug-event logger ----

	private List<String> logged() {
		List<String> messages = new ArrayList<>();
		synchronized (server) {
			for (Element event : server.findAll("/organisation/debugLogs/event")) {
				messages.add(event.attributeValue("message"));
			}
		}
		return messages;
	}

	@Test
	public void eventsOfTheProfilesLogLevelAreUploadedAndRemovedOnlyOnceTheServerTakesThem() throws Exception {
		FragmentHolder home = Launcher.firstStart("Evening students");
		long started = System.currentTimeMillis();
		Element person = person();
		// Detaching the person makes the server refuse the first logEvents post, so nothing is
		// stored and the events have to stay in the app.
		person.detach();
		TrackEventsHelper.addEventLog("Check-in refused", "no class", TrackEventsHelper.LogLevel.ERROR);
		TrackEventsHelper.addEventLog("Beacon ranged", "detail", TrackEventsHelper.LogLevel.DEBUG);
		// Waits for the refused upload before anything is checked.
		Launcher.waitUntil(() -> posts("logEvents") == 1);
		assertTrue(logged().isEmpty());

		// With the person put back, the next upload is accepted.
		server.find("/organisation/people").add(person);
		TrackEventsHelper.addEventLog("Check-in recorded", "LEC-DB", TrackEventsHelper.LogLevel.INFO);
		Launcher.waitUntil(() -> logged().size() == 2);
		// Only the ERROR and INFO events arrive; the DEBUG one is not uploaded.
		assertEquals(Arrays.asList("Check-in refused", "Check-in recorded"), logged());
		List<Element> events = server.findAll("/organisation/debugLogs/event");
		assertEquals(Launcher.app().personId, events.get(0).attributeValue("personId"));
		assertEquals("501", events.get(0).attributeValue("profileId"));
		long first = Long.parseLong(events.get(0).attributeValue("timestamp"));
		long second = Long.parseLong(events.get(1).attributeValue("timestamp"));
		// Timestamps fall at or after the test's start and rise strictly in the order the events
		// were logged.
		assertTrue(first >= started && second > first);

		TrackEventsHelper.addEventLog("Check-in recorded again", "LEC-DB", TrackEventsHelper.LogLevel.INFO);
		// The third post adds only the new event: the two accepted ones were removed from the app,
		// so none is stored twice.
		Launcher.waitUntil(() -> posts("logEvents") == 3);
		assertEquals(Arrays.asList("Check-in refused", "Check-in recorded", "Check-in recorded again"), logged());
		// The traces of the logger are insight hits under their names.
		assertFalse(Launcher.app().dh.query("insightHits", "type = ?", "uploadEventLogs").isEmpty());
	}
}
