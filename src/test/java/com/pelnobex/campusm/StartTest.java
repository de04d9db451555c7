/*
 * Drives the app's start through Launcher, against a fresh server for each test. It covers five
 * starts: a first launch shows the splash and then the profile groups, and a first start with a
 * chosen group downloads that group's profile and fills the home menu. A restart reuses the saved
 * profile without any new request, a profile's language pack translates default texts, and a
 * server that cannot be reached gets a retry dialog. Expected menus and counts are read from the
 * server's own XML data by XPath, so the checks follow that data. The language pack is reset after
 * each test because the app object outlives it.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Runs before each test; unreachableServerOffersARetry stops this server and starts
		// another, which replaces this field.
		server = StandInServer.start();
	}

	@After
	public void resetLanguage() {
		// Loading a null pack undoes whatever pack the test's profile loaded, since Launcher.app()
		// hands back the same app to later tests.
		Launcher.app().dh.loadLanguagePack(null);
	}

	private static List<String> menu(FragmentHolder home) {
		// Each grid item is read as a HashMap and its "desc" entry is taken, so the list keeps the
		// grid's order.
		GridView grid = (GridView) home.findViewById(R.id.gvMenu);
		List<String> descs = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			descs.add(((java.util.HashMap<?, ?>) grid.getItemAtPosition(i)).get("desc").toString());
		}
		return descs;
	}

	/** The descriptions of the profile's menu items in the stand-in server's data. */
	private List<String> descs(String profileId) {
		List<String> descs = new ArrayList<>();
		// The XPath matches the menuItem elements of the profile with this id in document order,
		// so comparing with menu() checks order as well as content.
		for (org.dom4j.Element item : server.findAll("/organisation/profile[@id='" + profileId + "']/menuItems/menuItem")) {
			descs.add(item.attributeValue("desc"));
		}
		return descs;
	}

	@Test
	public void launcherShowsSplashThenProfileGroups() {
		Activity activity = Launcher.launch();
		assertTrue(activity instanceof FragmentHolder);
		assertNotNull(activity.findViewById(R.id.fragment_container).findViewById(R.id.splash_root));
		// The splash has no share action in its options menu.
		assertNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.action_share));
		Activity groups = Launcher.follow(activity);
		assertTrue(groups instanceof HomeViewProfileGroups);
		// There should be one list row for each profileGroup element in the data.
		assertEquals(server.findAll("/organisation/profileGroups/profileGroup").size(),
				((ListView) groups.findViewById(R.id.lvGroups)).getCount());
	}

	@Test
	public void firstStartDownloadsTheChosenProfileAndListsItsMenu() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		cmApp app = Launcher.app();
		// In the server's data the "Visitors" group leads to profile 101.
		assertEquals("101", app.profileId);
		// The server must hold a person matching the id and password the app saved when it
		// registered.
		assertNotNull(server.person(app.personId, app.password));
		assertTrue(DataHelper.isAnonEmail(app.email));
		assertEquals(descs("101"), menu(home));
		assertEquals("Visitor", home.getSupportActionBar().getSubtitle());
	}

	@Test
	public void restartOpensHomeWithTheSavedProfile() {
		Launcher.firstStart("Visitors");
		String personId = Launcher.app().personId;
		// The request count is taken before the restart so the last assertion can prove the
		// restarted launch sent nothing.
		int calls = server.requests.size();
		cmApp app = Launcher.restart();
		assertEquals("101", app.profileId);
		assertEquals(personId, app.personId);
		Activity activity = Launcher.launch();
		// With no next activity started, the launch stayed on home instead of going to the profile
		// groups.
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		assertEquals(descs("101"), menu((FragmentHolder) activity));
		assertEquals(calls, server.requests.size());
	}

	@Test
	public void languagePackOfTheProfileTranslatesDefaultTexts() {
		FragmentHolder home = Launcher.firstStart("Visitantes");
		// getDatabaseString maps a default text through the loaded pack; a text with no entry
		// comes back unchanged, as the next line checks.
		assertEquals("Espere, por favor", DataHelper.getDatabaseString(home.getString(R.string.lp_pleaseWait)));
		assertEquals("Unknown text", DataHelper.getDatabaseString("Unknown text"));
		assertEquals(descs("102"), menu(home));
		assertTrue(menu(home).contains("Ajustes"));
	}

	@Test
	public void unreachableServerOffersARetry() throws Exception {
		// The server stops before the launch so the first request fails; it is started again
		// before the retry click so the second attempt succeeds.
		StandInServer.stop();
		Activity activity = Launcher.launch();
		// The failure dialog appears only after the request fails in the background, so the test
		// polls for it.
		Launcher.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		server = StandInServer.start();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Launcher.follow(activity) instanceof HomeViewProfileGroups);
	}
}
