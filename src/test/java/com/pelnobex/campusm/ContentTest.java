/*
 * Each test starts the app on its first run with the Visitors choice, reaches a screen through a
 * home menu item or navigate, and checks both what is shown and what the server records. The
 * helpers find fragments through child fragment managers, and lay views out at a fixed 480×1600 so
 * that lists create their rows. They then tap rows by their visible text, replay option menus and
 * action modes, and drive drags with touch events while advancing the clock. Server state is read
 * and changed under the server's lock through XPath on its XML.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.AlertsDetail;
import com.pelnobex.campusm.fragment.Alerts;
import com.pelnobex.campusm.fragment.Directory;
import com.pelnobex.campusm.fragment.DirectoryDetail;
import com.pelnobex.campusm.fragment.Home;
import com.pelnobex.campusm.fragment.News;
import com.pelnobex.campusm.fragment.NewsFeed;
import com.pelnobex.campusm.fragment.NewsList;
import com.pelnobex.campusm.fragment.NewsManager;
import com.pelnobex.campusm.fragment.PreviousDownload;
import com.pelnobex.campusm.fragment.Recents;
import com.pelnobex.campusm.fragment.TouchPoints;
import com.pelnobex.campusm.object.Alert;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

/** The content screens, each from the app's start: news, alerts, recents and touch points, directory, previous updates. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	/**
	 * Started before every test; its XML holds the profiles, feeds, people and alert states that
	 * the tests read and edit.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	// ---- Helpers ----

	private static Fragment screen(FragmentHolder holder) {
		// The fragment currently in the main container, which is the screen being shown.
		return holder.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The added fragment of the type, searched through the child fragments too. */
	private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
		// Depth-first search: the first match wins, and only added fragments are descended into.
		// Returns null when no fragment of the type exists.
		for (Fragment fragment : manager.getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
			if (fragment.isAdded()) {
				T child = find(fragment.getChildFragmentManager(), type);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	private static <T extends Fragment> T find(FragmentHolder holder, Class<T> type) {
		return find(holder.getSupportFragmentManager(), type);
	}

	/** Taps the home menu item of this description. */

	/** The texts of a list's rows, laid out. */
	private static List<String> rows(AbsListView list) {
		// AbsListView creates its child rows only during layout, so the list is laid out first.
		// The result holds only the rows that fit on the laid-out screen, each one its visible
		// texts joined by spaces.
		layout(list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(String.join(" ", Launcher.visibleTexts(list.getChildAt(i))));
		}
		return texts;
	}

	private static void layout(View view) {
		View root = view.getRootView();
		// Measures the whole root at exactly 480×1600 and lays it out there, so that every view,
		// lists included, gets a size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	private static void tapRow(AdapterView<?> list, String text) {
		List<String> texts = rows((AbsListView) list);
		// The index is among the laid-out children; adding the first visible position gives the
		// adapter position. The assertion lists every row's text when the text is absent.
		int i = texts.indexOf(text);
		assertTrue(text + " in " + texts, i >= 0);
		list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
		Launcher.idle();
	}

	/** Taps an item of the options menu that the screen's fragments make. */
	private static void tapOption(FragmentHolder holder, int id) {
		// An empty Menu is taken from a PopupMenu, and the activity fills it, together with its
		// fragments, through onCreatePanelMenu. performIdentifierAction returns false when no item
		// with the id handles the call, which fails the test.
		Menu menu = new PopupMenu(holder, holder.getWindow().getDecorView()).getMenu();
		holder.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(menu.performIdentifierAction(id, 0));
		Launcher.idle();
	}

	private static void tapActionBarDone(FragmentHolder holder) {
		// The Done button lives in the action bar's custom view, which the edit and reorder modes
		// show.
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		Launcher.idle();
	}

	/** Drags a row by touches given in screen coordinates, as the drag-sort list reads them. */
	private static void drag(ListView list, int from, int to) {
		// Layout gives the rows positions. The touch starts mid-height on the from row and ends
		// one pixel below the top of the to row, at the list's horizontal centre. For example,
		// with the list at screen y 100 and the from row at top 200 with height 80, fromY is 100 +
		// 200 + 40 = 340.
		layout(list);
		int[] origin = new int[2];
		list.getLocationOnScreen(origin);
		float x = origin[0] + list.getWidth() / 2f;
		float fromY = origin[1] + list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
		float toY = origin[1] + list.getChildAt(to).getTop() + 1;
		long time = SystemClock.uptimeMillis();
		touch(list, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0), origin);
		// Ten evenly spaced moves 20 ms apart, then the finger lifts at 300 ms.
		for (int step = 1; step <= 10; step++) {
			touch(list, MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 10, 0), origin);
		}
		touch(list, MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, toY, 0), origin);
	}

	private static void touch(ListView list, MotionEvent event, int[] origin) {
		// Shifted back into the list's own coordinates, the ones dispatchTouchEvent expects.
		event.offsetLocation(-origin[0], -origin[1]);
		list.dispatchTouchEvent(event);
		// The list animates by posting itself again at once, so the clock moves a frame between its tasks.
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		// Each task runs after 16 ms of clock time, roughly one frame at 60 Hz. The work is capped
		// at 200 frames per event, so a list that keeps reposting cannot hold the test forever.
		for (int frame = 0; frame < 200 && !looper.isIdle(); frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
	}

	private ListView newsList(FragmentHolder holder) {
		// The list inside the NewsList fragment, which may sit among the child fragments of the
		// News screen.
		return (ListView) find(holder, NewsList.class).getView().findViewById(R.id.list);
	}

	private Element person() {
		// The server's person element for the personId the app holds.
		return server.find("/organisation/people/person[@personId='" + Launcher.app().personId + "']");
	}

	/** Whether the server has the flag (read, deleted) set on the person's alert. */
	private boolean flagged(String code, String flag) {
		// Reads under the server's lock, the same lock the tests hold when they edit its XML. For
		// example, flagged("A2", "deleted") is true when the person has an alertState with code A2
		// and deleted="Y".
		synchronized (server) {
			return person().selectSingleNode("alertState[@code='" + code + "' and @" + flag + "='Y']") != null;
		}
	}

	private ListView alertList(FragmentHolder holder) {
		final ListView list = (ListView) find(holder, Alerts.class).getView().findViewById(R.id.lvList);
		// Waits until the adapter has at least one alert before the list is returned.
		Launcher.waitUntil(() -> list.getCount() > 0);
		return list;
	}

	// ---- News ----

	@Test
	public void newsListsTheProfileFeedsAndOpensOneWithItsItems() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(holder, "News");
		assertTrue(screen(holder) instanceof News);
		assertEquals("News", holder.getSupportActionBar().getTitle());
		// The feeds are listed in the profile's order, and tapping one opens its NewsFeed.
		assertEquals(Arrays.asList("University news", "Sport", "Events"), rows(newsList(holder)));

		tapRow(newsList(holder), "University news");
		final NewsFeed feed = (NewsFeed) screen(holder);
		final ListView items = (ListView) feed.getView().findViewById(R.id.lvList);
		// The feed's items arrive later, so the test waits until both are in the list.
		Launcher.waitUntil(() -> items.getCount() == 2);
		assertEquals(Arrays.asList("New library opens", "Term dates"), rows(items));

		tapRow(items, "Term dates");
		// An item with text opens as a dialog showing that text; the other item opens the
		// Directory screen instead.
		AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(text.isShowing());
		assertEquals("Spring term starts on 19 January.", Shadows.shadowOf(text).getMessage());
		text.dismiss();

		tapRow(items, "New library opens");
		assertTrue(screen(holder) instanceof Directory);
	}

	@Test
	public void reorderedFeedsStayInTheirOrderAfterARestart() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(holder, "News");
		// The order option puts the list in reorder mode; dragging row 2 to the top moves Events
		// first.
		tapOption(holder, R.id.action_order);
		drag(newsList(holder), 2, 0);
		assertEquals(Arrays.asList("Events", "University news", "Sport"), rows(newsList(holder)));
		tapActionBarDone(holder);
		// Done saves the order to the server as comma-separated feed codes in the person's
		// feeds.101 attribute.
		Launcher.waitUntil(() -> "EVENTS,UNI,SPORT".equals(person().attributeValue("feeds.101")));

		tapRow(newsList(holder), "Events");
		assertEquals("Events", holder.getSupportActionBar().getTitle());

		Launcher.restart();
		// After a restart the saved order comes back in the new activity.
		FragmentHolder again = (FragmentHolder) Launcher.launch();
		Launcher.openMenuItem(again, "News");
		assertEquals(Arrays.asList("Events", "University news", "Sport"), rows(newsList(again)));
	}

	@Test
	public void managedFeedsShowOnlyTheChosenOnesUntilDiscarded() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(holder, "News");
		// The edit option opens NewsManager with all three feeds checked; unchecking row 1 hides
		// Sport once Done is tapped.
		tapOption(holder, R.id.action_edit);
		ListView choices = (ListView) find(holder, NewsManager.class).getView().findViewById(R.id.lvList);
		assertEquals(3, choices.getCheckedItemCount());
		choices.setItemChecked(1, false);
		tapActionBarDone(holder);
		assertEquals(Arrays.asList("University news", "Events"), rows(newsList(holder)));

		tapOption(holder, R.id.action_edit);
		choices = (ListView) find(holder, NewsManager.class).getView().findViewById(R.id.lvList);
		// In the manager the chosen feeds come first, then the unchosen ones. Discard drops the
		// new unchecking, so the list stays as it was saved, through a restart too.
		assertEquals(Arrays.asList("University news", "Events", "Sport"), rows(choices));
		choices.setItemChecked(0, false);
		holder.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
		Launcher.idle();
		assertEquals(Arrays.asList("University news", "Events"), rows(newsList(holder)));

		Launcher.restart();
		FragmentHolder again = (FragmentHolder) Launcher.launch();
		Launcher.openMenuItem(again, "News");
		assertEquals(Arrays.asList("University news", "Events"), rows(newsList(again)));
	}

	// ---- Alerts ----

	@Test
	public void alertsInboxListsThePersonsAlertsAndDeletesTheChosenOnes() throws Exception {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		// navigate(10, null) is how these tests reach the Alerts inbox.
		holder.navigate(10, null);
		Launcher.idle();
		ListView list = alertList(holder);
		// The local store holds the person's three alerts in this order.
		assertEquals(Arrays.asList("Library closed", "Snow day", "Fees due"), titles(Launcher.app().dh.getAlerts(null)));
		assertEquals(3, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Library closed 14 Jan 2026"));

		// Rows 1 and 2 are deleted. The server flags A2 and A3 deleted but not A1, and the store
		// and the list keep only the first alert.
		deleteChosen(holder, list, 1, 2);
		Launcher.waitUntil(() -> flagged("A2", "deleted") && flagged("A3", "deleted"));
		assertFalse(flagged("A1", "deleted"));
		assertEquals(Arrays.asList("Library closed"), titles(Launcher.app().dh.getAlerts(null)));
		assertEquals(1, rows(list).size());
	}

	@Test
	public void anAlertReadIsMarkedReadFollowsItsLinkAndIsDeleted() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		holder.navigate(10, null);
		Launcher.idle();
		// Tapping the first row opens its detail, whose first two texts are the title and the
		// time. Opening it marks the alert read on the server and in the store.
		tapRow(alertList(holder), rows(alertList(holder)).get(0));
		AlertsDetail detail = (AlertsDetail) screen(holder);
		assertEquals(Arrays.asList("Library closed", "14 Jan 2026 08:15"),
				Launcher.visibleTexts(detail.getView()).subList(0, 2));
		Launcher.waitUntil(() -> flagged("A1", "read"));
		assertTrue(Launcher.app().dh.getAlert("A1").isRead());

		WebView web = (WebView) detail.getView().findViewById(R.id.webview);
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=DIR");
		Launcher.idle();
		assertTrue(screen(holder) instanceof Directory);

		// Two back presses return from Directory, through the detail, to the inbox.
		holder.onBackPressed();
		holder.onBackPressed();
		Launcher.idle();
		tapRow(alertList(holder), rows(alertList(holder)).get(1));
		assertTrue(Launcher.visibleTexts(screen(holder).getView()).contains("Snow day"));
		// The detail's delete button returns to the inbox and flags A2 deleted on the server.
		screen(holder).getView().findViewById(R.id.deletealert).performClick();
		Launcher.idle();
		assertTrue(screen(holder) instanceof Alerts);
		Launcher.waitUntil(() -> flagged("A2", "deleted"));
		assertEquals(Arrays.asList("Library closed", "Fees due"), titles(Launcher.app().dh.getAlerts(null)));
	}

	/** Chooses the inbox's rows and taps Delete of the choice's action bar. */
	private static void deleteChosen(FragmentHolder holder, ListView list, int... positions) {
		for (int position : positions) {
			list.setItemChecked(position, true);
		}
		// The mode's callback and the ActionMode are private fields read by reflection. The
		// callback fills a fresh PopupMenu's menu so that the item with id 2 can be clicked.
		AbsListView.MultiChoiceModeListener choice = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		android.view.ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		Menu menu = new PopupMenu(holder, list).getMenu();
		choice.onCreateActionMode(mode, menu);
		choice.onActionItemClicked(mode, menu.findItem(2));
		Launcher.idle();
	}

	private static List<String> titles(List<Alert> alerts) {
		// Keeps the alerts' order.
		List<String> titles = new ArrayList<>();
		for (Alert alert : alerts) {
			titles.add(alert.getTitle());
		}
		return titles;
	}

	@Test
	public void offlineAlertsCannotBeDeletedAndStayUnread() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		holder.navigate(10, null);
		Launcher.idle();
		ListView list = alertList(holder);
		// With no active network the app counts as offline.
		Shadows.shadowOf((android.net.ConnectivityManager) holder.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		deleteChosen(holder, list, 1);
		assertEquals(holder.getString(R.string.lp_mustBe_connectedtoInternet_toDeleteAlerts),
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The offline delete shows the must-be-connected alert and keeps all three rows.
		assertEquals(3, rows(list).size());
		tapRow(list, rows(list).get(1));
		// Opening an alert while offline does not mark it read, and its delete is refused with the
		// same alert, leaving the detail open. The alert stays in the store, and the server has
		// neither flag set.
		assertFalse(Launcher.app().dh.getAlert("A2").isRead());
		screen(holder).getView().findViewById(R.id.deletealert).performClick();
		Launcher.idle();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(holder.getString(R.string.lp_mustBe_connectedtoInternet_toDeleteAlerts), Shadows.shadowOf(refused).getMessage());
		assertTrue(screen(holder) instanceof AlertsDetail);
		assertNotNull(Launcher.app().dh.getAlert("A2"));
		assertFalse(flagged("A2", "read") || flagged("A2", "deleted"));
	}

	@Test
	public void downloadedAlertsKeepWhatWasReadOrDeletedHereAndDropTheOnesDeletedElsewhere() {
		Launcher.firstStart("Visitors");
		final cmApp app = Launcher.app();
		// Downloads the alerts; the test waits until all three are stored.
		app.doRefreshUpdateAlertsCount();
		Launcher.waitUntil(() -> app.dh.getAlerts(null).size() == 3);
		Alert snow = app.dh.getAlert("A2");
		// Local changes: A2 is marked read and A1 is removed.
		snow.setRead(true);
		app.dh.updateAlerts(new ArrayList<>(Arrays.asList(snow)));
		app.dh.removeAlerts(new ArrayList<>(Arrays.asList(app.dh.getAlert("A1"))));
		synchronized (server) {
			// A3 is deleted on the server, as if from somewhere else.
			person().addElement("alertState").addAttribute("code", "A3").addAttribute("deleted", "Y");
		}
		app.doRefreshUpdateAlertsCount();
		// After a second download only A2 remains, still read: the local read and delete survive,
		// and the server's delete is applied.
		Launcher.waitUntil(() -> app.dh.getAlerts(null).size() == 1);
		assertEquals(Arrays.asList("Snow day"), titles(app.dh.getAlerts(null)));
		assertTrue(app.dh.getAlert("A2").isRead());
	}

	// ---- Recents and touch points ----

	@Test
	public void aRecentMenuItemReopensAndAScannedTouchPointIsListed() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		GridView recents = (GridView) find(holder, Recents.class).getView().findViewById(R.id.gvItems);
		// Recents starts with Home only; after a visit to News and back, News is listed too.
		assertEquals(Arrays.asList("Home"), rows(recents));
		Launcher.openMenuItem(holder, "News");
		holder.onBackPressed();
		Launcher.idle();
		recents = (GridView) find(holder, Recents.class).getView().findViewById(R.id.gvItems);
		assertEquals(Arrays.asList("Home", "News"), rows(recents));
		tapRow(recents, "News");
		// Tapping a recent item finishes this activity and starts a new one, which Launcher.follow
		// returns, showing News.
		assertTrue(holder.isFinishing());
		FragmentHolder reopened = (FragmentHolder) Launcher.follow(holder);
		assertTrue(screen(reopened) instanceof News);

		reopened.onBackPressed();
		Launcher.idle();
		TouchPoints touchPoints = find(reopened, TouchPoints.class);
		// With no scans, the touch points pane shows its empty message.
		assertTrue(Launcher.visibleTexts(touchPoints.getView()).contains(reopened.getString(R.string.lp_noTouchPoints)));
		touchPoints.getView().findViewById(R.id.llScan).performClick();
		ShadowActivity shadow = Shadows.shadowOf(reopened);
		Intent scan = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "campusm://menu?menucode=DIR"));
		Launcher.idle();
		assertTrue(screen(reopened) instanceof Directory);
		reopened.onBackPressed();
		Launcher.idle();
		GridView scanned = (GridView) find(reopened, TouchPoints.class).getView().findViewById(R.id.gvItems);
		assertEquals(1, scanned.getCount());
		assertTrue(rows(scanned).get(0).startsWith("campusm://menu?menucode=DIR "));
	}

	@Test
	public void aScannedCodeThatIsNoAppLinkIsListedAtOnce() {
		Launcher.firstStart("Visitors");
		// A second FragmentHolder is built through its own controller, so the test can pause and
		// resume it.
		ActivityController<FragmentHolder> controller = Robolectric.buildActivity(FragmentHolder.class).setup();
		Launcher.idle();
		FragmentHolder holder = controller.get();
		find(holder, TouchPoints.class).getView().findViewById(R.id.llScan).performClick();
		ShadowActivity shadow = Shadows.shadowOf(holder);
		Intent scan = shadow.getNextStartedActivityForResult().intent;
		// The scanner app is in front of home while it reads the code.
		controller.pause();
		// The result arrives while the activity is paused. After resume, the home screen stays,
		// and the code, which is not an app link, is listed at once.
		shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ROOM-204"));
		controller.resume();
		Launcher.idle();
		assertTrue(screen(holder) instanceof Home);
		List<String> scanned = rows((GridView) find(holder, TouchPoints.class).getView().findViewById(R.id.gvItems));
		assertEquals(1, scanned.size());
		assertTrue(scanned.get(0).startsWith("ROOM-204 "));
	}

	@Test
	public void defaultsWithoutTheTouchPointFlagShowRecentsAndTouchPoints() {
		// Even with showNFCQR removed from the defaults before the start, home shows both the
		// recents and touch points panes.
		Launcher.app().defaults.remove("showNFCQR");
		FragmentHolder holder = Launcher.firstStart("Visitors");
		assertNotNull(find(holder, Recents.class));
		assertNotNull(find(holder, TouchPoints.class));
	}

	// ---- Directory ----

	@Test
	public void aDirectoryPersonIsFoundShownAndReachedByIntents() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(holder, "Directory");
		Directory directory = (Directory) screen(holder);
		((EditText) directory.getView().findViewById(R.id.etSearch)).setText("lee");
		directory.getView().findViewById(R.id.btnSearch).performClick();
		final ListView people = (ListView) directory.getView().findViewById(R.id.lvList);
		// The search for lee runs asynchronously; the test waits for results and then expects
		// exactly one person.
		Launcher.waitUntil(() -> people.getCount() > 0);
		assertEquals(Arrays.asList("Dr Ann Lee"), rows(people));
		tapRow(people, "Dr Ann Lee");

		DirectoryDetail detail = (DirectoryDetail) screen(holder);
		// The detail lists the name, job, address, both phones and the email, in this order.
		assertEquals(Arrays.asList("Dr Ann Lee", "LECTURER, HISTORY", "1 College Road, Big Sky (Work)",
				"+1 406 555 0101 (Work)", "+1 406 555 0199 (Mobile)", "ann.lee@bigsky.example"),
				Launcher.visibleTexts(detail.getView()));
		ShadowActivity shadow = Shadows.shadowOf(holder);
		View cards = detail.getView().findViewById(R.id.llCardHolder);
		((android.view.ViewGroup) ((android.view.ViewGroup) cards).getChildAt(1)).getChildAt(0).performClick();
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 406 555 0101", dial.getData().toString());
		((android.view.ViewGroup) ((android.view.ViewGroup) cards).getChildAt(2)).getChildAt(0).performClick();
		assertEquals("ann.lee@bigsky.example", shadow.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		cards.findViewById(R.id.ibMap).performClick();
		// The map link ends with the address URL-encoded: spaces become + and the comma becomes
		// %2C.
		assertTrue(shadow.getNextStartedActivity().getData().toString().endsWith("query=1+College+Road%2C+Big+Sky"));

		tapOption(holder, R.id.action_add_contact);
		// Add-contact is started for a result with Insert extras holding the name, job title,
		// company, notes, and the mobile number as the secondary phone.
		Intent contact = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Dr Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Lecturer", contact.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
		assertEquals("Big Sky University", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("History", contact.getStringExtra(ContactsContract.Intents.Insert.NOTES));
		assertEquals("+1 406 555 0199", contact.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
	}

	@Test
	public void theFeedChoiceOutlastsANewDownloadWhereNewFeedsShowLast() {
		Launcher.firstStart("Visitors");
		cmApp app = Launcher.app();
		// Profile 101 keeps only SPORT as its chosen feed, which is then moved to position 9.
		app.dh.saveFeeds("101", app.dh.query("feeds", "profileId = ? AND code = ?", "101", "SPORT"));
		app.dh.reorderFeeds("SPORT", 9, "101");
		synchronized (server) {
			// A new JOBS feed is added on the server before startup runs again.
			server.find("/organisation/profile[@id='101']/feeds").addElement("feed").addAttribute("code", "JOBS").addAttribute("desc", "Jobs");
		}
		assertTrue(app.doStartup(null, true, true));
		List<String> shown = new ArrayList<>();
		for (HashMap<String, String> feed : app.dh.getFeeds("101")) {
			shown.add(feed.get("desc"));
		}
		// After the new download, the chosen Sport feed is still shown, and the new Jobs feed
		// follows it.
		assertEquals(Arrays.asList("Sport", "Jobs"), shown);
	}

	// ---- Previous updates ----

	@Test
	public void previousUpdatesListEachDownloadUnderItsDate() {
		FragmentHolder holder = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(holder, "Previous updates");
		PreviousDownload updates = (PreviousDownload) screen(holder);
		List<String> rows = rows((ListView) updates.getView().findViewById(R.id.lvList));
		// Today's date in the app's dateFormat. The first row is the uppercased "Updated" header
		// with that date, and the second row starts with "Visitor Version" and the same date.
		String today = Launcher.app().getDateFormat("dateFormat", new java.util.Date(), holder);
		assertEquals(2, rows.size());
		assertEquals(("Updated " + today).toUpperCase(), rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("Visitor Version " + today));
	}
}
