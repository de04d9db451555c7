/*
 * Exercises the Campus maps feature from the app's first start: the hub's tabs and category lists,
 * search, a position's detail screen, favourites kept on the server and across a restart, the
 * campus image map, the Google map, Around me, the place picker that a web page opens, and the
 * full map. The tests drive real screens under Robolectric. Because the screens post their work to
 * the main looper, the helpers either advance it by a fixed time or wait on a condition after each
 * action. The static helpers are shared with MapsRulesTest and reach screens through visible tabs,
 * lists and views.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.fragment.map.CampusMapFragment;
import com.pelnobex.campusm.fragment.map.GoogleMapFragment;
import com.pelnobex.campusm.fragment.map.ListMapFavFragment;
import com.pelnobex.campusm.fragment.map.PositionDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

/** The maps jobs from the app's start: the Campus maps menu item, its tabs, screens and links. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/**
	 * Kept so tests can query what the server recorded, such as a person's favourites.
	 */
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		// A person who allowed the app's location and storage.
		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Launcher.app().positionsFavourites.clear();
		// Removing any stored default map leaves the hub's tabs in their location-based order.
		Launcher.app().startupData.remove("defaultMapCode");
	}

	// ---- Helpers ----

	/** Runs the main thread for this long (the screens post delayed work). */
	static void advance(long ms) {
		// Runs every main-thread task that falls due within this span and moves the looper's clock
		// forward, so the screens' delayed work happens at a known point.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}


	static void grant(String... permissions) {
		// Grants through the application's shadow, so the app's own permission checks succeed.
		Shadows.shadowOf(Launcher.app()).grantPermissions(permissions);
	}

	/** The device's location provider reports this place. */
	static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) Launcher.app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// The GPS provider is enabled before the fix is simulated, so this location can be read
		// from it.
		Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(manager).simulateLocation(location);
	}

	static void openMenu(FragmentHolder home, String desc) {
		Launcher.openMenuItem(home, desc);
		advance(100);
	}

	/** The hub (Campus maps on home) with the tab of this title selected; returns that tab's screen. */
	static Fragment hubTab(FragmentHolder home, String title) {
		// Opens the hub from the menu only when it is not already on screen, so repeated calls
		// reuse the same hub and its tabs.
		if (!(Launcher.screen(home) instanceof ListMapFavFragment)) {
			openMenu(home, "Campus maps");
		}
		for (int i = 0; i < home.getSupportActionBar().getTabCount(); i++) {
			if (title.equals(home.getSupportActionBar().getTabAt(i).getText())) {
				home.getSupportActionBar().getTabAt(i).select();
				advance(100);
				// The pager adapter registers each page under the tag "android:switcher:" plus the
				// pager's id and the item id (the scheme FragmentPagerAdapter uses), so the
				// selected tab's fragment is looked up by that tag.
				ViewPager pager = (ViewPager) Launcher.screen(home).getView().findViewById(R.id.viewpager);
				long id = ((FragmentPagerAdapter) pager.getAdapter()).getItemId(i);
				return Launcher.screen(home).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + id);
			}
		}
		// Reached only when no tab has exactly this title.
		throw new AssertionError("no tab " + title);
	}

	/**
	 * The titles of the action bar tabs, in their shown order.
	 */
	static List<String> tabs(FragmentHolder home) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < home.getSupportActionBar().getTabCount(); i++) {
			titles.add(home.getSupportActionBar().getTabAt(i).getText().toString());
		}
		return titles;
	}

	/** The texts of each row of a list. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh with no recycled view, and its visible texts are joined
			// with "|", so a name and its distance read as "Name|distance".
			texts.add(String.join("|", Launcher.visibleTexts(list.getAdapter().getView(i, null, list))));
		}
		return texts;
	}

	static void click(ListView list, String text) {
		List<String> texts = rows(list);
		// Rows are matched on their whole joined text, so a row that shows a distance must be
		// clicked with that text too.
		int i = texts.indexOf(text);
		assertTrue(text + " not in " + texts, i >= 0);
		// The row index serves as both the position and the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		advance(100);
	}

	static ListView list(Fragment fragment, int id) {
		return (ListView) fragment.getView().findViewById(id);
	}

	/** Opens a position from its category on the first map tab, as a person does. */
	static PositionDetailFragment openPosition(FragmentHolder home, String category, String position) {
		click(list(hubTab(home, "Main campus"), R.id.lvList), category);
		// The category opens a screen whose root view is the list of its positions.
		click((ListView) Launcher.screen(home).getView(), position);
		advance(600);
		return (PositionDetailFragment) Launcher.screen(home);
	}

	/** The Google map of a map screen, once it is ready. */
	static GoogleMap googleMap(Fragment screen, int container) {
		// A one-element array lets the callback hand the map out of the anonymous class.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(container)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		advance(200);
		// Stays null if the map did not become ready within the 200 ms advanced above.
		return map[0];
	}

	/** Puts positions among the person's favourites, as the position screen does. */
	static void favourites(String... posCodes) {
		cmApp app = Launcher.app();
		for (String posCode : posCodes) {
			// Adds each position's database record straight to the app's list, in the given order,
			// without going through the server.
			app.positionsFavourites.add(app.dh.getLocFromPosCode(posCode, app.profileId));
		}
	}

	/**
	 * Wraps Location.distanceBetween: the first point is given as numbers and the second as the
	 * coordinate strings the tests and the database hold; the result is in metres.
	 */
	static float metres(double lat1, double lng1, String lat2, String lng2) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lng1, Double.parseDouble(lat2), Double.parseDouble(lng2), result);
		return result[0];
	}

	// ---- Jobs ----

	@Test
	public void categoriesOfAMapAreListedAndSearched() {
		// The campus tab lists only categories that hold a position the map shows. Typing "libr"
		// in search narrows the list to the matching category and its two libraries, and a library
		// row opens its position screen.
		FragmentHolder home = Launcher.firstStart("Visitors");
		Fragment campus = hubTab(home, "Main campus");
		assertEquals(List.of("Main campus", "City centre", "Favourites", "Around me"), tabs(home));
		// Parking has no position that the map shows.
		assertEquals(List.of("Libraries", "Teaching buildings", "Food and drink"), rows(list(campus, R.id.lvList)));

		home.findViewById(R.id.action_search).performClick();
		Launcher.idle();
		SearchView search = (SearchView) home.findViewById(androidx.appcompat.R.id.search_bar).getParent();
		search.setQuery("libr", false);
		// The filtered rows arrive later, so the test waits until all three are in the list.
		Launcher.waitUntil(() -> list(campus, R.id.lvList).getAdapter().getCount() == 3);
		assertEquals(List.of("Libraries", "Main Library", "Science Library"), rows(list(campus, R.id.lvList)));
		click(list(campus, R.id.lvList), "Science Library");
		advance(600);
		assertTrue(Launcher.screen(home) instanceof PositionDetailFragment);
		assertEquals("Science Library", home.getSupportActionBar().getTitle());
	}

	@Test
	public void positionOfACategoryShowsItsAddressDistanceAndActions() {
		// The device is placed before the first start, so the detail screen can show a distance as
		// soon as it opens.
		locate(45.6740, -111.0480);
		FragmentHolder home = Launcher.firstStart("Visitors");
		PositionDetailFragment detail = openPosition(home, "Libraries", "Main Library");
		View view = detail.getView();
		assertEquals("Main Library", home.getSupportActionBar().getTitle());
		assertEquals("Main Library,  1 Campus Mall, North Campus, Big Sky, 59717", text(view, R.id.address));
		// Main Library's coordinates. The two points are about 380 m apart, which is shown as
		// roughly 1,250 ft in whole feet.
		float metres = metres(45.6740, -111.0480, "45.6760", "-111.0520");
		assertEquals(new DecimalFormat("0").format(metres * 3.28084f) + " ft", text(view, R.id.distance));
		assertEquals("Open from 7am to midnight.", text(view, R.id.notes));
		ListView actions = list(detail, R.id.positionAction);
		assertEquals(List.of("Add to favourites", "Directions", "Open in maps", "Around here", "Library website", "Campus news"),
				rows(actions));

		click(actions, "Directions");
		// Directions hands off to another app with a view intent from the device to the position.
		// Its coordinates are written as plain doubles, so 45.6740 appears as 45.674.
		Intent directions = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("https://www.google.com/maps/dir/?api=1&origin=45.674,-111.048&destination=45.676,-111.052",
				directions.getDataString());
	}

	@Test
	public void favouriteIsAddedKeptAfterRestartAndRemoved() throws Exception {
		FragmentHolder home = Launcher.firstStart("Visitors");
		PositionDetailFragment detail = openPosition(home, "Libraries", "Main Library");
		click(list(detail, R.id.positionAction), "Add to favourites");
		Launcher.waitUntil(() -> rows(list(detail, R.id.positionAction)).get(0).equals("Remove from favourites"));
		cmApp app = Launcher.app();
		// The XPath checks that the server holds favourite P100 for this person.
		assertNotNull(server.find("//person[@personId='" + app.personId + "']/favourite[@posCode='P100']"));

		Launcher.restart();
		// After the restart, the favourite is back in the app's list before the home screen is
		// launched.
		assertEquals("P100", ((HashMap<?, ?>) app.positionsFavourites.get(0)).get("posCode"));
		home = (FragmentHolder) Launcher.launch();
		Fragment favourites = hubTab(home, "Favourites");
		assertEquals(List.of("Main Library"), rows(list(favourites, R.id.lvList)));

		click(list(favourites, R.id.lvList), "Main Library");
		advance(600);
		PositionDetailFragment again = (PositionDetailFragment) Launcher.screen(home);
		click(list(again, R.id.positionAction), "Remove from favourites");
		Launcher.waitUntil(() -> rows(list(again, R.id.positionAction)).get(0).equals("Add to favourites"));
		// No favourite at all may remain on the server for the person, not only P100.
		assertNull(server.find("//person[@personId='" + app.personId + "']/favourite"));
		home.onBackPressed();
		advance(100);
		// Back on the hub, a fresh look at the Favourites tab shows an empty list.
		assertEquals(List.of(), rows(list(hubTab(home, "Favourites"), R.id.lvList)));
	}

	@Test
	public void campusMapShowsTheFavouritesAsPinsThatOpenTheirPositions() {
		// Favourites on the campus map appear as pins in the order they were added, each described
		// by its position's name. Tapping a pin opens a popup whose box leads to the position.
		// From the campus map, the switch button moves to a Google map with one marker per
		// favourite and a button back to the campus map.
		FragmentHolder home = Launcher.firstStart("Visitors");
		favourites("P100", "P110");
		hubTab(home, "Favourites").getView().findViewById(R.id.showOnMap).performClick();
		advance(300);
		CampusMapFragment map = (CampusMapFragment) Launcher.screen(home);
		ViewGroup root = (ViewGroup) map.getView().findViewById(R.id.rootView);
		ImageView viewer = (ImageView) root.findViewById(R.id.campusMap);
		assertNotNull(viewer.getDrawable());
		List<View> pins = pins(root);
		assertEquals(2, pins.size());
		assertEquals("Main Library", pins.get(0).getContentDescription());
		assertEquals("Sweetgrass Hall", pins.get(1).getContentDescription());

		pins.get(1).performClick();
		advance(100);
		// The popup is found through its title view; its parent is the box that can be tapped.
		View popup = root.findViewById(R.id.title);
		assertEquals("Sweetgrass Hall", text((View) popup.getParent(), R.id.title));
		((View) popup.getParent()).performClick();
		advance(600);
		assertEquals("Sweetgrass Hall", home.getSupportActionBar().getTitle());

		home.onBackPressed();
		advance(300);
		((CampusMapFragment) Launcher.screen(home)).getView().findViewById(R.id.switchGoogleMaps).performClick();
		advance(300);
		GoogleMapFragment google = (GoogleMapFragment) Launcher.screen(home);
		assertEquals(List.of("Main Library", "Sweetgrass Hall"), titles(googleMap(google, R.id.fragmap)));
		assertEquals(View.VISIBLE, google.getView().findViewById(R.id.campus_map_button).getVisibility());
	}

	@Test
	public void googleMapShowsMarkersForTheMapAndOpensTheirPositions() {
		// These two favourites open straight on the Google map rather than the campus image, as
		// the cast below shows. The camera's target is their middle, (45.6785, -111.0315).
		FragmentHolder home = Launcher.firstStart("Visitors");
		favourites("P210", "P211");
		hubTab(home, "Favourites").getView().findViewById(R.id.showOnMap).performClick();
		advance(300);
		GoogleMapFragment google = (GoogleMapFragment) Launcher.screen(home);
		GoogleMap map = googleMap(google, R.id.fragmap);
		assertEquals(List.of("Bus station", "Rail station"), titles(map));
		// The camera fits the pins: its target is their middle.
		assertEquals((45.6800 + 45.6770) / 2, map.getCameraPosition().target.latitude, 1e-5);
		assertEquals((-111.0350 + -111.0280) / 2, map.getCameraPosition().target.longitude, 1e-5);

		// Clicking the first marker's info window opens its position, as a tap would.
		map.clickInfoWindow(map.getMarkers().get(0));
		advance(600);
		assertEquals("Bus station", home.getSupportActionBar().getTitle());

		// Back on the map, its new view shows the pins again.
		home.onBackPressed();
		advance(300);
		// googleMap is called on the screen now shown instead of reusing map, so the markers
		// checked belong to the view built after going back.
		assertEquals(List.of("Bus station", "Rail station"), titles(googleMap(Launcher.screen(home), R.id.fragmap)));
	}

	@Test
	public void aroundMeListsPositionsNearestFirst() {
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		final double lat = 45.6752, lng = -111.0495;
		locate(lat, lng);
		FragmentHolder home = Launcher.firstStart("Visitors");
		Fragment around = hubTab(home, "Around me");
		// Waits until all eight positions the map shows are listed.
		Launcher.waitUntil(() -> list(around, R.id.lvList).getAdapter().getCount() == 8);
		cmApp app = Launcher.app();
		// The expected order is worked out separately: every position of profile 101 with
		// showOnMap 'Y', sorted by its distance from the device.
		List<HashMap<String, String>> shown = app.dh.query("positions", "profileId = ? AND showOnMap = 'Y'", "101");
		shown.sort(Comparator.comparingDouble(p -> metres(lat, lng, p.get("latitude"), p.get("longitude"))));
		List<String> expected = new ArrayList<>();
		for (HashMap<String, String> p : shown) {
			expected.add(p.get("desc"));
		}
		List<String> names = new ArrayList<>();
		for (String row : rows(list(around, R.id.lvList))) {
			// Only the name before the first "|" is compared, since the distance text follows it.
			names.add(row.split("\\|")[0]);
		}
		assertEquals(expected, names);
		// The nearest row is close enough to be shown in feet.
		assertTrue(rows(list(around, R.id.lvList)).get(0).endsWith(" ft"));

		// The click needs the whole row text, distance included.
		click(list(around, R.id.lvList), rows(list(around, R.id.lvList)).get(0));
		advance(600);
		assertEquals(expected.get(0), home.getSupportActionBar().getTitle());
	}

	@Test
	public void aroundMeShowsOnlyTheRowsOfTheLatestSearch() {
		locate(45.6752, -111.0495);
		FragmentHolder home = Launcher.firstStart("Visitors");
		Fragment around = hubTab(home, "Around me");
		Launcher.waitUntil(() -> list(around, R.id.lvList).getAdapter().getCount() == 8);
		home.findViewById(R.id.action_search).performClick();
		Launcher.idle();
		SearchView search = (SearchView) home.findViewById(androidx.appcompat.R.id.search_bar).getParent();
		// The person types on before the first search's rows have reached the list.
		List<Runnable> searches = new ArrayList<>();
		// Queuing the search tasks instead of running them lets the test choose when each search's
		// work happens.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		search.setQuery("Library", false);
		// The first search's work runs before the second query is typed, but its rows reach the
		// list only when the main looper advances.
		searches.remove(0).run();
		search.setQuery("Hall", false);
		searches.remove(0).run();
		// Once both searches' rows are delivered, the list must hold only the rows for "Hall".
		advance(100);
		assertEquals(1, list(around, R.id.lvList).getAdapter().getCount());
		assertTrue(rows(list(around, R.id.lvList)).get(0).startsWith("Sweetgrass Hall|"));
	}

	@Test
	public void hubTabsFollowTheMapsNewOrderAfterAPauseAndCountEachPageOnce() {
		// Without a location, the tabs keep their default order.
		cmApp.currentLocation = null;
		FragmentHolder home = Launcher.firstStart("Visitors");
		hubTab(home, "City centre");
		assertEquals(List.of("Main campus", "City centre", "Favourites", "Around me"), tabs(home));

		// The person leaves the app and comes back nearer the city.
		locate(45.6800, -111.0300);
		// Calls Activity's own pause and resume steps by reflection, so the app's resume path runs
		// with the new location and City centre, now the nearest, moves to the front.
		ReflectionHelpers.callInstanceMethod(android.app.Activity.class, home, "performPause");
		ReflectionHelpers.callInstanceMethod(android.app.Activity.class, home, "performResume",
				ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
		advance(100);
		assertEquals(List.of("City centre", "Main campus", "Favourites", "Around me"), tabs(home));
		assertEquals(List.of("Museums", "Transport"), rows(list(hubTab(home, "City centre"), R.id.lvList)));
		// Insight hits for Favourites are counted before and after its tab is selected; selecting
		// it must add exactly one row.
		List<HashMap<String, String>> hits = Launcher.app().dh.query("insightHits", "\"desc\" = ?", "Favourites");
		hubTab(home, "Favourites");
		assertEquals(hits.size() + 1, Launcher.app().dh.query("insightHits", "\"desc\" = ?", "Favourites").size());
	}

	@Test
	public void campusMapKeepsOnePinPerPositionOnceStorageIsGranted() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		// Storage is denied after the first start, so showing the map has to ask for it again.
		Shadows.shadowOf(Launcher.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		favourites("P100", "P110");
		hubTab(home, "Favourites").getView().findViewById(R.id.showOnMap).performClick();
		advance(300);
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is delivered with the request's own code, as the system does after the person
		// agrees.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		advance(300);
		// Once the grant is handled, there is still one pin per favourite.
		assertEquals(2, pins((ViewGroup) Launcher.screen(home).getView().findViewById(R.id.rootView)).size());
	}

	/** The web view of the browser on screen. */
	static WebView webView(FragmentHolder home) {
		// The browser's web view inside the fragment container.
		return (WebView) home.findViewById(R.id.fragment_container).findViewById(R.id.webview);
	}

	/** Taps the link of the browser's page that asks for a place, as the web view hands it over. */
	static Fragment askForPlace(FragmentHolder home) throws Exception {
		WebView page = webView(home);
		// BrowserTest.page gives the html served at the last loaded url. The link is pulled out
		// with a regular expression, and its &amp; entities are turned back into &, the way the
		// web view hands it over.
		String html = BrowserTest.page(Shadows.shadowOf(page).getLastLoadedUrl());
		String link = BrowserTest.find("href=\"(openURL:campusm://locationpicker[^\"]*)\"", html).replace("&amp;", "&");
		// The client returning true shows the app took the link itself rather than letting the web
		// view load it.
		assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		advance(600);
		return Launcher.screen(home);
	}

	@Test
	public void aWebPageIsGivenThePickedPlaceOrOnCancelItsParams() throws Exception {
		FragmentHolder home = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(home, "Report a fault");
		// The fault page's url is kept, to check what is reloaded after a discard.
		String fault = Shadows.shadowOf(webView(home)).getLastLoadedUrl();
		Fragment picker = askForPlace(home);
		GoogleMap map = googleMap(picker, R.id.map);
		assertEquals(45.6740, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-111.0480, map.getCameraPosition().target.longitude, 1e-9);
		assertEquals(14f, map.getCameraPosition().zoom, 0f);
		((CompoundButton) picker.getView().findViewById(R.id.satButton)).setChecked(true);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		// The person moves the map under the crosshair.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.6760, -111.0520)));
		advance(300);
		// The bottom line shows the coordinates under the crosshair, to five decimals, once the
		// map has settled.
		Launcher.waitUntil(() -> text(picker.getView(), R.id.bottomText).length() > 0);
		assertEquals("45.67600, -111.05200", text(picker.getView(), R.id.bottomText));
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, Done shows the offline message and leaves the picker open.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		home.findViewById(R.id.actionbar_done).performClick();
		assertEquals(home.getString(R.string.lp_cannot_pick_location_when_offline),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(picker, Launcher.screen(home));

		// Restoring the saved network info lets Done hand the place back; the page then shows the
		// picked place alongside its own params.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
		home.findViewById(R.id.actionbar_done).performClick();
		advance(100);
		String html = BrowserTest.page(Shadows.shadowOf(webView(home)).getLastLoadedUrl());
		assertTrue(html, html.contains("<p>Place: 45.67600, -111.05200</p><p>Fault: streetlight</p>"));

		// A second pick is cancelled, and the page is reloaded with its params added as a query
		// string.
		askForPlace(home);
		home.findViewById(R.id.actionbar_discard).performClick();
		advance(100);
		assertEquals(fault + "?params=streetlight", Shadows.shadowOf(webView(home)).getLastLoadedUrl());
	}

	@Test
	public void satelliteChosenBeforeThePickersMapIsReadyIsShown() throws Exception {
		FragmentHolder home = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(home, "Report a fault");
		WebView page = webView(home);
		String html = BrowserTest.page(Shadows.shadowOf(page).getLastLoadedUrl());
		String link = BrowserTest.find("href=\"(openURL:campusm://locationpicker[^\"]*)\"", html).replace("&amp;", "&");
		Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		// Runs main-looper tasks one at a time, at most 50, until the picker is on screen, so the
		// switch is flipped before the map's ready callback has run.
		for (int i = 0; i < 50 && !(Launcher.screen(home) instanceof LocationPicker); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Fragment picker = Launcher.screen(home);
		((CompoundButton) picker.getView().findViewById(R.id.satButton)).setChecked(true);
		// googleMap advances the looper so the map becomes ready, and it must still show the
		// hybrid type.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap(picker, R.id.map).getMapType());
	}

	@Test
	public void fullMapLeftWhileItDecodesClosesQuietly() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		List<Runnable> decoding = new ArrayList<>();
		// The full map's decoding tasks are held back until after the screen is left.
		ShadowPausedAsyncTask.overrideExecutor(decoding::add);
		openMenu(home, "Full map");
		Fragment map = Launcher.screen(home);
		home.onBackPressed();
		// The held tasks finish after the screen is gone; any exception they throw fails the test.
		decoding.forEach(Runnable::run);
		advance(100);
		assertFalse(map.isAdded());
	}

	@Test
	public void fullMapFollowsADrag() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		openMenu(home, "Full map");
		View root = Launcher.screen(home).getView();
		// The drag is sent only after the loading indicator has been hidden.
		Launcher.waitUntil(() -> root.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
		ImageView map = (ImageView) root.findViewById(R.id.ivMap);
		View touch = root.findViewById(R.id.flTouch);
		long t = android.os.SystemClock.uptimeMillis();
		// A drag from x 200 to x 150 at a constant y should move the image 50 pixels left and not
		// at all vertically; the expected -50 holds only if the matrix starts with no translation.
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 200, 0));
		float[] values = new float[9];
		map.getImageMatrix().getValues(values);
		assertEquals(-50f, values[Matrix.MTRANS_X], 0.01f);
		assertEquals(0f, values[Matrix.MTRANS_Y], 0.01f);
	}

	/**
	 * Collects the direct children of the root that are clickable ImageViews without an id, in
	 * child order; the campus image has an id and so is left out.
	 */
	static List<View> pins(ViewGroup root) {
		List<View> pins = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ImageView && child.getId() == View.NO_ID && child.isClickable()) {
				pins.add(child);
			}
		}
		return pins;
	}

	/**
	 * The marker titles, in the order the map returns them.
	 */
	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/**
	 * Fails with a ClassCastException if the view is not a TextView, or a NullPointerException if
	 * no view has this id.
	 */
	static String text(View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}
}
