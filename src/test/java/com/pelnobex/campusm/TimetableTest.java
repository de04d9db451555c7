/*
 * Runs timetable scenarios end to end. Each starts the app through Launcher with a profile group,
 * taps the home menu's "Timetable" item, and reads the timetable fragment's RecyclerView by
 * binding every row through its adapter. Tests edit the server's XML data mid-run (adding events
 * or attributes, detaching elements) and refresh by calling the SwipeRefreshLayout's listener, so
 * the list can be compared with the changed data. Sign-in pages are played out without a browser
 * engine: signIn fetches the page over HTTP, posts its form, copies any cookie and hands the next
 * address to the web view's client. endProcess mimics a process restart that keeps only the saved
 * bucket state.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarDetailsFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtil;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The timetable's jobs, from the app's start: its home menu item "Timetable". */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
	private StandInServer server;
	/**
	 * Captured when JUnit builds the instance for a test, before that test changes the week's
	 * first day.
	 */
	private final int startOfWeek = TTCalendarUtil.INSTANCE.getStartOfWeek();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	/** The engine's state is the process's: each test starts from none. */
	@After
	public void clearTimetable() {
		TTCalendarUtil.INSTANCE.setStartOfWeek(startOfWeek);
		// profileId stays null when a test never got past the start, and clearData is only called
		// once a profile exists.
		if (Launcher.app().profileId != null) {
			TTMain.INSTANCE.clearData(Launcher.app());
		}
	}

	/** A navigate that the test sees. */
	public static class RecordingHolder extends FragmentHolder {
		/**
		 * Each entry is the navigate code and its arguments, recorded before FragmentHolder acts
		 * on them.
		 */
		final List<Object[]> navigated = new ArrayList<>();

		@Override
		public void navigate(int code, Bundle args) {
			navigated.add(new Object[] {code, args});
			super.navigate(code, args);
		}
	}


	private static <T extends Fragment> T waitFor(final FragmentHolder holder, final Class<T> type) {
		// Fragments attach and create their views in the background, so both the type and a
		// non-null view are waited for before the cast.
		Launcher.waitUntil(() -> type.isInstance(Launcher.screen(holder)) && Launcher.screen(holder).getView() != null);
		return type.cast(Launcher.screen(holder));
	}

	/** Taps the home menu's timetable item. */
	private static Fragment openTimetable(FragmentHolder home) {
		Launcher.openMenuItem(home, "Timetable");
		return Launcher.screen(home);
	}

	/** The timetable's event of this title, opened in its details. */
	private static CombiCalendarDetailsFragment openDetails(FragmentHolder holder, String event) {
		final Fragment timetable = openTimetable(holder);
		// Waits until the title is listed, then clicks the first row carrying it; if no row
		// matches, nothing is clicked and waitFor keeps polling.
		Launcher.waitUntil(() -> events(timetable).contains(event));
		for (View row : rows((RecyclerView) timetable.getView().findViewById(R.id.rvEvents))) {
			if (title(row).equals(event)) {
				row.performClick();
				break;
			}
		}
		return waitFor(holder, CombiCalendarDetailsFragment.class);
	}

	/** The list's rows as its adapter binds them. */
	private static List<View> rows(RecyclerView list) {
		RecyclerView.Adapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each row is created and bound fresh through the adapter, so rows outside the
			// laid-out area count too. Asking for the view type per position gives headers and
			// events their own layouts.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows.add(holder.itemView);
		}
		return rows;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
	}

	/** The titles of the events that the timetable lists (not its days' headers). */
	private static List<String> events(Fragment timetable) {
		List<String> titles = new ArrayList<>();
		for (View row : rows((RecyclerView) timetable.getView().findViewById(R.id.rvEvents))) {
			// Only event rows have a tvCalendar view, which is how day headers are left out.
			if (row.findViewById(R.id.tvCalendar) != null) {
				titles.add(title(row));
			}
		}
		return titles;
	}

	private static String message(Fragment timetable) {
		TextView message = timetable.getView().findViewById(R.id.tvMessage);
		// A hidden message reads as "", so "" means no message is shown.
		return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
	}

	private static void pullToRefresh(Fragment timetable) throws Exception {
		SwipeRefreshLayout layout = timetable.getView().findViewById(R.id.srlRefresh);
		// SwipeRefreshLayout has no getter for its listener, so reflection reads the private
		// field. setRefreshing(true) comes first, as a real pull would, so the fragment sees a
		// refresh in progress that it must end.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** The end of the app's process: the engine's memory goes, what it saved stays. */
	private static void endProcess() {
		cmApp app = Launcher.app();
		SharedPreferences prefs = app.getSharedPreferences("calendarbucketstate", Context.MODE_PRIVATE);
		// The saved bucket state is read before clearData wipes it, then written back, so after
		// Launcher.restart only what was persisted remains.
		String saved = prefs.getString("calenderbucketstate", null);
		TTStateManager.INSTANCE.clearData(app);
		prefs.edit().putString("calenderbucketstate", saved).commit();
		Launcher.restart();
	}

	/** The importances of the channels that the notifications shown were posted on, lowest first (LOW is silent). */
	static List<Integer> importances() {
		NotificationManager manager = (NotificationManager) Launcher.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> importances = new ArrayList<>();
		for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
			// Each shown notification maps to the importance of the channel it was posted on;
			// sorting makes the posting order irrelevant.
			importances.add(manager.getNotificationChannel(notification.getChannelId()).getImportance());
		}
		Collections.sort(importances);
		return importances;
	}

	/** A one-off event in the data, in this machine's time zone. */
	private Element addEvent(String calType, String eventRef, Calendar start, String desc1, String locCode) {
		// Start and end are both the given time, so the event has no length. Date and time are
		// formatted in the default time zone, which the app in the same JVM also uses. The element
		// is returned so callers can add attributes or detach it later.
		return server.find("/organisation/timetable/calendar[@calType='" + calType + "']").addElement("event")
				.addAttribute("eventRef", eventRef)
				.addAttribute("date", new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()))
				.addAttribute("start", new SimpleDateFormat("HH:mm").format(start.getTime()))
				.addAttribute("end", new SimpleDateFormat("HH:mm").format(start.getTime()))
				.addAttribute("desc1", desc1).addAttribute("locCode", locCode);
	}

	// ---- The web view's part of a sign-in page ----

	private static String http(String address, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// With a form, setDoOutput(true) turns the request into a POST carrying the form as its
		// body; without one it is a GET.
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The body is read byte by byte and decoded as UTF-8 only at the end, so multi-byte
			// characters are not split.
			for (int b; (b = in.read()) >= 0; ) {
				bytes.write(b);
			}
			return bytes.toString("UTF-8");
		}
	}

	/**
	 * Does what the web view would with the sign-in page it was given: the user fills in its form,
	 * and the page the server answers with sets its cookie and goes to its next address.
	 */
	private static void signIn(WebView web, String username, String password) throws Exception {
		String page = http(Shadows.shadowOf(web).getLastLoadedUrl(), null);
		// Takes the first action address, then, because .* is greedy, the last name/value pair on
		// the same line after it, which is posted back with the credentials.
		Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, form.find());
		String answer = http(form.group(1), form.group(2) + "=" + URLEncoder.encode(form.group(3), "UTF-8")
				+ "&username=" + username + "&password=" + URLEncoder.encode(password, "UTF-8"));
		Matcher cookie = Pattern.compile("document.cookie = '([^']+)'").matcher(answer);
		// Only answers that set a cookie have it copied, and it is set for the form's address.
		if (cookie.find()) {
			CookieManager.getInstance().setCookie(form.group(1), cookie.group(1));
		}
		Matcher next = Pattern.compile("location.replace\\('([^']+)'\\)").matcher(answer);
		assertTrue(answer, next.find());
		// Handing the next address to the web view client's shouldOverrideUrlLoading is how the
		// app learns the sign-in has ended; idle lets the work that follows run.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
		Launcher.idle();
	}

	private static WebView webView(Fragment page) {
		return page.getView().findViewById(R.id.webView);
	}

	// ---- The jobs ----

	@Test
	public void weekIsListedFromTheServerRefreshedByPullingAndShownOfflineAfterARestart() throws Exception {
		FragmentHolder home = Launcher.firstStart("Visitors");
		final Fragment timetable = openTimetable(home);
		// The Visitors week holds 11 events: 7 "Welcome talk", 3 "Campus tour" and 1 "Virtual open
		// day".
		Launcher.waitUntil(() -> events(timetable).size() == 11);
		List<String> week = events(timetable);
		assertEquals(7, Collections.frequency(week, "Welcome talk"));
		assertEquals(3, Collections.frequency(week, "Campus tour"));
		assertEquals(1, Collections.frequency(week, "Virtual open day"));
		assertEquals("", message(timetable));

		Calendar today = Calendar.getInstance();
		// Today's date keeps the new tour inside the listed week; it appears only after the pull
		// fetches again.
		today.set(Calendar.HOUR_OF_DAY, 7);
		addEvent("TOUR", "TOUR-EARLY", today, "Early tour", "P100");
		pullToRefresh(timetable);
		Launcher.waitUntil(() -> events(timetable).contains("Early tour"));
		assertEquals(12, events(timetable).size());

		// After the simulated restart the server is stopped, so the 12 events listed must come
		// from what the app stored.
		endProcess();
		StandInServer.stop();
		final Fragment offline = openTimetable((FragmentHolder) Launcher.launch());
		Launcher.waitUntil(() -> events(offline).size() == 12);
		assertEquals("", message(offline));

		pullToRefresh(offline);
		// The pull fails offline: once refreshing stops, the connection error text shows and the
		// 12 stored events stay listed.
		Launcher.waitUntil(() -> !((SwipeRefreshLayout) offline.getView().findViewById(R.id.srlRefresh)).isRefreshing());
		assertEquals(Launcher.app().getString(R.string.lp_connectionError), message(offline));
		assertEquals(12, events(offline).size());
	}

	@Test
	public void calendarsPickedFilterTheListAndStayPicked() throws Exception {
		final Fragment timetable = openTimetable(Launcher.firstStart("Visitors"));
		Launcher.waitUntil(() -> events(timetable).size() == 11);
		timetable.getView().findViewById(R.id.btnCalendars).performClick();
		Launcher.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView calendars = dialog.getListView();
		// Item 1 of the calendars dialog is "Campus tours", checked as new; clicking it unchecks
		// it and the positive button applies the picks, leaving 11 - 3 = 8 events.
		assertEquals("Campus tours", calendars.getItemAtPosition(1));
		assertTrue(calendars.isItemChecked(1));
		calendars.performItemClick(calendars.getChildAt(1), 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		assertFalse(events(timetable).contains("Campus tour"));
		assertEquals(8, events(timetable).size());

		endProcess();
		// The unpicked calendar stays unpicked after the restart, so the list still holds 8.
		final Fragment again = openTimetable((FragmentHolder) Launcher.launch());
		Launcher.waitUntil(() -> events(again).size() == 8);
	}

	@Test
	public void eventDetailsShowItAndItsPlaceOpensOnTheMap() {
		Launcher.firstStart("Visitors");
		// firstStart sets up the profile, and the holder is built as a RecordingHolder so the
		// location tap's navigate is recorded.
		RecordingHolder holder = Robolectric.buildActivity(RecordingHolder.class).setup().get();
		CombiCalendarDetailsFragment details = openDetails(holder, "Welcome talk");
		Launcher.idle();
		assertEquals("Welcome talk", ((TextView) details.getView().findViewById(R.id.tvTitle)).getText().toString());
		String description = ((TextView) details.getView().findViewById(R.id.tvDescription)).getText().toString();
		assertTrue(description, description.contains("Campus events") && description.contains("An introduction to Big Sky University"));
		assertTrue(description, description.contains("Duration: 1 hour"));

		List<String> rowTitles = new ArrayList<>();
		View location = null;
		for (View row : rows((RecyclerView) details.getView().findViewById(R.id.rvItems))) {
			rowTitles.add(title(row));
			if (title(row).equals("Location")) {
				location = row;
			}
		}
		// The detail rows are checked in this order.
		assertEquals(java.util.Arrays.asList("Location", "Phone", "Lecturer", "Add to calendar"), rowTitles);
		location.performClick();
		assertEquals(1, holder.navigated.size());
		// The location row navigates once, with code 22 and the event's position and map codes as
		// arguments.
		assertEquals(22, holder.navigated.get(0)[0]);
		Bundle args = (Bundle) holder.navigated.get(0)[1];
		assertEquals("P110", args.getString("posCode"));
		assertEquals("CAMPUS", args.getString("mapCode"));
	}

	@Test
	public void aRefusedSignInOpensTheSignInPageAtTheStartAndOnAPullAndTheFetchResumesAfterIt() throws Exception {
		FragmentHolder home = Launcher.firstStart("Evening students");
		// The token has a far-off expiry but a value the server refuses, so opening the timetable
		// leads to the sign-in page for this serviceAccessId.
		Launcher.app().setCMAUTHToken("BSU-EVE", "a-wrong-token", "2099-01-01T00:00:00Z");
		openTimetable(home);
		CMAUTHAuthoriseWebFragment page = waitFor(home, CMAUTHAuthoriseWebFragment.class);
		assertEquals(server.base + "/campusm/cmauthSignIn?serviceAccessId=BSU-EVE", Shadows.shadowOf(webView(page)).getLastLoadedUrl());

		signIn(webView(page), "jsmith", "Sunrise-42");
		// A successful sign-in replaces the stored token.
		assertNotEquals("a-wrong-token", Launcher.app().getCMAUTHToken("BSU-EVE").get("token"));
		final CombiCalendarFragment timetable = waitFor(home, CombiCalendarFragment.class);
		Launcher.waitUntil(() -> events(timetable).contains("Databases"));
		assertEquals(3, Collections.frequency(events(timetable), "Databases"));

		// Each of the server's timetable sign-ins gets expires set to 0, and the test expects the
		// next pull to lead to the sign-in page again; after that sign-in, the fetch picks up the
		// new lecture.
		for (Element signIn : server.find("/organisation/timetableSignIns").elements()) {
			signIn.addAttribute("expires", "0");
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 7);
		addEvent("LEC", "LEC-EARLY", today, "Early lecture", "P-LAB");
		pullToRefresh(timetable);
		signIn(webView(waitFor(home, CMAUTHAuthoriseWebFragment.class)), "jsmith", "Sunrise-42");
		final CombiCalendarFragment again = waitFor(home, CombiCalendarFragment.class);
		Launcher.waitUntil(() -> events(again).contains("Early lecture"));
	}

	@Test
	public void anSsoProfileSignsInThroughItsPageAndTheFetchResumes() throws Exception {
		FragmentHolder home = Launcher.firstStart("Library staff");
		openTimetable(home);
		SSOAuthoriseWebFragment page = waitFor(home, SSOAuthoriseWebFragment.class);
		assertTrue(Shadows.shadowOf(webView(page)).getLastLoadedUrl().startsWith(server.base + "/campusm/ssoSignIn?"));

		signIn(webView(page), "mlopez", "Canyon-17");
		final CombiCalendarFragment timetable = waitFor(home, CombiCalendarFragment.class);
		Launcher.waitUntil(() -> events(timetable).contains("Front desk"));
		assertEquals(5, Collections.frequency(events(timetable), "Front desk"));
	}

	@Test
	public void anAttendanceV2ProfileKeepsItsCopyOfTheTimetableAndItsCheckInReminders() throws Exception {
		FragmentHolder home = Launcher.firstStart("Library staff");
		openTimetable(home);
		signIn(webView(waitFor(home, SSOAuthoriseWebFragment.class)), "mlopez", "Canyon-17");
		final CombiCalendarFragment timetable = waitFor(home, CombiCalendarFragment.class);
		Launcher.waitUntil(() -> events(timetable).contains("Front desk"));
		cmApp app = Launcher.app();
		List<String> shifts = new ArrayList<>();
		// The SHIFT rows of the calendar table and of the attendance table are compared as sorted
		// lists, so order does not matter; the non-empty check keeps two empty lists from passing.
		for (HashMap<String, String> row : app.dh.query("calendarItems", "calendarName = 'SHIFT'")) {
			shifts.add(row.get("eventRef"));
		}
		List<String> copied = new ArrayList<>();
		for (HashMap<String, String> row : app.dh.query("attendanceV2Events", "calendarName = 'SHIFT'")) {
			copied.add(row.get("eventRef"));
		}
		assertFalse(shifts.isEmpty());
		Collections.sort(shifts);
		Collections.sort(copied);
		assertEquals(shifts, copied);

		int reminders = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			String data = Shadows.shadowOf(alarm.operation).getSavedIntent().getDataString();
			// Every scheduled alarm must be a check-in reminder for a SHIFT-DESK event and trigger
			// no more than a minute in the past.
			assertTrue(data, data.startsWith("customReminder://attendanceV2?calType=SHIFT&eventID=SHIFT-DESK-"));
			assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() - 60000);
			reminders++;
		}
		assertTrue(reminders > 0);

		// Its check-in reminders sound as the attendance setting says, whatever the general one.
		app.isAttendNotifcationEnable = false;
		// Firing the first reminder's PendingIntent posts its notification; with the attendance
		// setting off, it goes on a LOW channel.
		Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0).operation.send();
		Launcher.idle();
		assertEquals(Collections.singletonList(NotificationManager.IMPORTANCE_LOW), importances());
	}

	@Test
	public void aClassAtABeaconGetsItsRemindersWhichShowAndGoWithTheClass() throws Exception {
		// The week starts today, so the class soon is this week's.
		TTCalendarUtil.INSTANCE.setStartOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.HOUR_OF_DAY, 1);
		soon.set(Calendar.SECOND, 0);
		soon.set(Calendar.MILLISECOND, 0);
		// locAdd1 supplies the location text that the notification shows after the time.
		Element event = addEvent("LEC", "LEC-SOON", soon, "Databases revision", "P-LAB").addAttribute("locAdd1", "Computing lab");
		FragmentHolder home = Launcher.firstStart("Evening students");
		openTimetable(home);
		signIn(webView(waitFor(home, CMAUTHAuthoriseWebFragment.class)), "jsmith", "Sunrise-42");
		final CombiCalendarFragment timetable = waitFor(home, CombiCalendarFragment.class);
		Launcher.waitUntil(() -> events(timetable).contains("Databases revision"));

		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) Launcher.app().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> reminders = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (Shadows.shadowOf(alarm.operation).getSavedIntent().getDataString().contains("eventID=LEC-SOON")) {
				reminders.add(alarm);
			}
		}
		List<Long> times = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm reminder : reminders) {
			times.add(reminder.getTriggerAtMs());
		}
		Collections.sort(times);
		// Seconds and milliseconds were zeroed so the times compare exactly: one reminder 900000
		// ms (15 minutes) and one 300000 ms (5 minutes) before the start.
		assertEquals(java.util.Arrays.asList(soon.getTimeInMillis() - 900000, soon.getTimeInMillis() - 300000), times);

		reminders.get(0).operation.send();
		Launcher.idle();
		NotificationManager notifications = (NotificationManager) Launcher.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<>();
		for (Notification notification : Shadows.shadowOf(notifications).getAllNotifications()) {
			shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
		}
		// The title is the event's description, and the text is the formatted start time followed
		// by the location.
		assertEquals(Collections.singletonList("Databases revision / "
				+ Launcher.app().getDateFormat("timeDateFormat", soon.getTime(), Launcher.app()) + ", Computing lab"), shown);
		// The general notification sound setting: on, the reminder sounds; off, the next one is silent.
		Launcher.app().isGeneralNotificationEnable = false;
		reminders.get(1).operation.send();
		Launcher.idle();
		// The first reminder went out with the general setting on (HIGH) and the second with it
		// off (LOW), so sorted they read LOW, HIGH.
		assertEquals(java.util.Arrays.asList(NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_HIGH), importances());

		// Removing the event from the data and pulling drops it from the list, and none of its
		// reminders must stay scheduled.
		event.detach();
		pullToRefresh(timetable);
		Launcher.waitUntil(() -> !events(timetable).contains("Databases revision"));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertFalse(Shadows.shadowOf(alarm.operation).getSavedIntent().getDataString().contains("eventID=LEC-SOON"));
		}
	}

	@Test
	public void aCalendarAnsweredWithAStatusOfAnotherTypeShowsItsTextAndTheOthersEvents() throws Exception {
		// The TOUR calendar answers with status type W and a text; the list loads without the 3
		// tours, and after a pull the status text shows as the message.
		server.find("/organisation/timetable/calendar[@calType='TOUR']").addAttribute("statusType", "W")
				.addAttribute("statusDesc", "Tours are paused this week");
		final Fragment timetable = openTimetable(Launcher.firstStart("Visitors"));
		Launcher.waitUntil(() -> events(timetable).size() == 8);
		pullToRefresh(timetable);
		Launcher.waitUntil(() -> message(timetable).equals("Tours are paused this week"));
		assertFalse(events(timetable).contains("Campus tour"));
	}

	/** The format of the dates asked for is made once a sandbox: naming a package gives this test its own. */
	@Test
	@Config(qualifiers = "ar", instrumentedPackages = "com.pelnobex.campusm.util.timetable.util")
	public void theServiceIsAskedForItsDatesInLatinDigitsWhateverTheDeviceLanguage() {
		final Fragment timetable = openTimetable(Launcher.firstStart("Visitors"));
		Launcher.waitUntil(() -> events(timetable).size() == 11);
		synchronized (server) {
			for (StandInServer.Request request : server.requests) {
				if (request.operation.equals("retrieveCalendar")) {
					// Even with the device language set to "ar", each retrieveCalendar start must
					// be in ISO 8601 form with ASCII digits and a UTC offset.
					assertTrue(request.get("start"), request.get("start").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9:]{8}[+-][0-9]{2}:[0-9]{2}"));
				}
			}
		}
	}

	@Test
	public void theDetailsEmailAndMeetingActionsWithNoAppForThemLeaveTheDetailsShown() {
		// Giving the open day event an email gives its Lecturer row an email action to tap.
		server.find("//event[@eventRef='EVT-OPENDAY']").addAttribute("teacherEmail", "open.day@bigsky.example");
		FragmentHolder home = Launcher.firstStart("Visitors");
		CombiCalendarDetailsFragment details = openDetails(home, "Virtual open day");
		// With checkActivities(true), starting an intent that no activity handles throws as on a
		// device, so the taps test that the app absorbs this and stays on the details.
		Shadows.shadowOf(Launcher.app()).checkActivities(true);
		for (View row : rows((RecyclerView) details.getView().findViewById(R.id.rvItems))) {
			if (title(row).equals("Lecturer") || title(row).equals("Online meeting")) {
				row.performClick();
			}
		}
		Launcher.idle();
		assertTrue(Launcher.screen(home) instanceof CombiCalendarDetailsFragment);
	}
}
