/*
 * Checks three rules of the maps through the running app: the unit and precision of a position's
 * distance, the order in which maps are offered, and where each favourite's pin lands on the
 * campus image. Each test begins at the app's first start for the Visitors profile. It drives the
 * app with the static helpers of MapsTest, moving the main looper forward by hand so that posted
 * work runs.
 */
package com.pelnobex.campusm;

import static com.pelnobex.campusm.MapsTest.advance;
import static com.pelnobex.campusm.MapsTest.hubTab;
import static com.pelnobex.campusm.MapsTest.locate;
import static com.pelnobex.campusm.MapsTest.metres;
import static com.pelnobex.campusm.MapsTest.tabs;
import static com.pelnobex.campusm.MapsTest.text;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.MapsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

/** The rules the maps rest on: distance units, the order of the maps, the overlay's pixels. */
@RunWith(RobolectricTestRunner.class)
public class MapsRulesTest {
	@Before
	public void startServer() throws Exception {
		StandInServer.start();
		MapsTest.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Favourites are cleared first, so the only favourites present are the ones a test adds
		// itself.
		Launcher.app().positionsFavourites.clear();
	}

	/** The distance a position's screen shows, opened by its link, with the device at this place. */
	private static String distance(FragmentHolder home, double lat, double lng) {
		locate(lat, lng);
		// The app's current location is updated after the simulated fix, so the shown distance is
		// measured from this place.
		Launcher.app().updateCurrentLocation();
		// Opens position P120 through its campusm link, the same way a tapped link would.
		home.performAction(new ActionBroker(home).parseUrlAction("campusm://uniloc?posCode=P120"));
		advance(600);
		String text = text(Launcher.screen(home).getView(), R.id.distance);
		// Going back returns to the home screen, so the next call opens the position afresh.
		home.onBackPressed();
		advance(100);
		return text;
	}

	/**
	 * The near point is about 56 m from the position and the far one several kilometres away, so
	 * the test expects whole feet or metres for the first and miles or kilometres to one decimal
	 * for the second. With no unit in the defaults, imperial units are shown. Setting distanceUnit
	 * to Km switches to metric, and setting distanceSetting to Miles brings feet back even though
	 * distanceUnit is still Km.
	 */
	@Test
	public void distanceIsShownInTheUnitOfTheDefaults() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		cmApp app = Launcher.app();
		float near = metres(45.6755, -111.0500, "45.6750", "-111.0500");
		float far = metres(45.7000, -111.0000, "45.6750", "-111.0500");
		DecimalFormat whole = new DecimalFormat("0");
		DecimalFormat tenths = new DecimalFormat("0.0");

		// For example, about 55.6 m times 3.28084 gives about 182 ft, formatted without decimals.
		assertEquals(whole.format(near * 3.28084f) + " ft", distance(home, 45.6755, -111.0500));
		assertEquals(tenths.format(far / 1000 * 0.62137119223733f) + " mi", distance(home, 45.7000, -111.0000));
		app.defaults.setProperty("distanceUnit", "Km");
		assertEquals(whole.format(near) + " m", distance(home, 45.6755, -111.0500));
		assertEquals(tenths.format(far / 1000) + " km", distance(home, 45.7000, -111.0000));
		app.defaults.setProperty("distanceSetting", "Miles");
		assertEquals(whole.format(near * 3.28084f) + " ft", distance(home, 45.6755, -111.0500));
	}

	/**
	 * Collects each map's "code" entry in list order; every element must be a HashMap, or the cast
	 * fails.
	 */
	private static List<Object> codes(ArrayList<?> maps) {
		List<Object> codes = new ArrayList<>();
		for (Object map : maps) {
			codes.add(((HashMap<?, ?>) map).get("code"));
		}
		return codes;
	}

	/**
	 * With no known location, the maps keep the order CAMPUS then CITY. Once the device is nearer
	 * the city, City centre leads the tabs. Marking Main campus as the default stores its code in
	 * the startup data, and after a restart that default comes first even though the location
	 * still favours the city.
	 */
	@Test
	public void mapsAreOfferedDefaultFirstThenNearestFirst() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		cmApp app = Launcher.app();
		cmApp.currentLocation = null;
		assertEquals(List.of("CAMPUS", "CITY"), codes(MapsHelper.sortMapsByLocation(app.dh.getMaps("101"), app)));

		locate(45.6800, -111.0300);
		View campus = hubTab(home, "Main campus").getView();
		assertEquals(List.of("City centre", "Main campus", "Favourites", "Around me"), tabs(home));
		campus.findViewById(R.id.btnDefault).performClick();
		// The tab order after the restart depends on this stored code, so the test waits for it
		// before restarting.
		Launcher.waitUntil(() -> "CAMPUS".equals(app.dh.getStartupData("101").get("defaultMapCode")));
		assertEquals("default_map_checked", campus.findViewById(R.id.btnDefault).getContentDescription());

		Launcher.restart();
		home = (FragmentHolder) Launcher.launch();
		hubTab(home, "Main campus");
		assertEquals(List.of("Main campus", "City centre", "Favourites", "Around me"), tabs(home));
	}

	/**
	 * Each pin's tip, the middle of its bottom edge, must sit where its coordinates fall on the
	 * drawn image, within 1.5 pixels.
	 */
	@Test
	public void campusMapPutsEachPinTipOnItsCoordinates() {
		FragmentHolder home = Launcher.firstStart("Visitors");
		MapsTest.favourites("P100", "P110");
		hubTab(home, "Favourites").getView().findViewById(R.id.showOnMap).performClick();
		advance(300);
		ViewGroup root = (ViewGroup) Launcher.screen(home).getView().findViewById(R.id.rootView);
		ImageView viewer = (ImageView) root.findViewById(R.id.campusMap);
		float[] m = new float[9];
		viewer.getImageMatrix().getValues(m);
		// The drawn size is the intrinsic size times the matrix scale; pin positions are compared
		// against it with the matrix translation taken off.
		float width = viewer.getDrawable().getIntrinsicWidth() * m[Matrix.MSCALE_X];
		float height = viewer.getDrawable().getIntrinsicHeight() * m[Matrix.MSCALE_Y];
		List<View> pins = MapsTest.pins(root);
		// The expected coordinates of the two favourites, in the order they were added.
		String[][] coordinates = {{"45.6760", "-111.0520"}, {"45.6740", "-111.0480"}};
		for (int i = 0; i < 2; i++) {
			View pin = pins.get(i);
			// Longitude runs linearly from -111.06 at the left edge to -111.04 at the right, and
			// latitude from 45.68 at the top to 45.668 at the bottom. For the first pin, x = 0.008
			// / 0.02 × width = 0.4 × width and y = -0.004 / -0.012 × height = height / 3; for the
			// second pin they are 0.6 × width and 0.5 × height.
			float x = (Float.parseFloat(coordinates[i][1]) - -111.0600f) / (-111.0400f - -111.0600f) * width;
			float y = (Float.parseFloat(coordinates[i][0]) - 45.6800f) / (45.6680f - 45.6800f) * height;
			assertEquals(x, pin.getX() + pin.getWidth() / 2f - m[Matrix.MTRANS_X], 1.5f);
			assertEquals(y, pin.getY() + pin.getHeight() - m[Matrix.MTRANS_Y], 1.5f);
		}
	}
}
