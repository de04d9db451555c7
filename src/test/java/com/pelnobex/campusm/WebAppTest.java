/*
 * Robolectric tests of a home menu item that shows a web app in a WebView inside the home
 * activity's fragment container. The setup only starts the server, so each test first launches the
 * app in a group and sets home, and then opens the guide. The tests call the WebView's chrome
 * client callbacks directly, as a page would. They check the page that was loaded, the back stack,
 * the permissions the activity requests, and the answers passed back to the page.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
	/**
	 * Started before every test; the first test stops it partway through to reach the page shown
	 * when the web app cannot be loaded.
	 */
	private StandInServer server;
	/**
	 * Set by each test's first start; openGuide, webView and chrome all read it, so they work only
	 * after that call.
	 */
	private FragmentHolder home;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	/** The campus guide's web app, opened from its home menu item; its page once it has one. */
	private ShadowWebView.LoadDataWithBaseURL openGuide() {
		Launcher.openMenuItem(home, "Campus guide");
		final ShadowWebView view = Shadows.shadowOf(webView());
		// The lambda reads the shadow's last recorded loadDataWithBaseURL call each time it is
		// evaluated, so a page loaded after the tap is seen; on a second open it returns the
		// newest recording.
		Launcher.waitUntil(() -> view.getLastLoadDataWithBaseURL() != null);
		return view.getLastLoadDataWithBaseURL();
	}

	private WebView webView() {
		// The WebView is looked up under the fragment container on every call, so the chrome
		// client is taken from the view on screen now and not from one shown earlier.
		return BrowserTest.viewOf(home.findViewById(R.id.fragment_container), WebView.class);
	}

	private WebChromeClient chrome() {
		// The tests call this client's alert and permission callbacks directly rather than through
		// page script.
		return Shadows.shadowOf(webView()).getWebChromeClient();
	}

	@Test
	public void campusGuideShowsItsWebAppOrItsOfflinePage() throws Exception {
		home = Launcher.firstStart("Visitors");
		// The expected URL comes from the GUIDE menu item's url attribute in the server's data, so
		// the assertions follow whatever the server serves.
		String url = server.find("//menuItem[@code='GUIDE']").attributeValue("url");
		ShadowWebView.LoadDataWithBaseURL page = openGuide();
		// The web app is loaded as data with its own URL as the base, and the data must equal what
		// BrowserTest.page gives for that URL.
		assertEquals(url, page.baseUrl);
		assertEquals(BrowserTest.page(url), page.data);
		assertEquals("Campus guide", home.getSupportActionBar().getTitle());

		// The page raises an alert whose message is NOBACK and whose result callback does nothing;
		// after the looper runs, the fragment back stack must still be empty.
		chrome().onJsAlert(webView(), url, "NOBACK", new JsResult(result -> { }));
		Launcher.idle();
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

		// With the server stopped, reopening the guide keeps the same base URL, but the data now
		// holds the not-connected text.
		StandInServer.stop();
		page = openGuide();
		assertEquals(url, page.baseUrl);
		assertTrue(page.data.contains(home.getString(R.string.lp_webapp_not_connected)));
	}

	@Test
	public void campusGuideAsksForTheLocationAndTheMicrophone() throws Exception {
		home = Launcher.firstStart("Visitors");
		openGuide();
		ShadowActivity activity = Shadows.shadowOf(home);
		final List<String> answers = new ArrayList<>();
		// The geolocation callback records the origin and the allow flag, so later assertions show
		// what the page was told.
		chrome().onGeolocationPermissionsShowPrompt(server.base, (origin, allow, retain) -> answers.add(origin + " " + allow));
		ShadowActivity.PermissionsRequest location = activity.getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, location.requestedPermissions);
		// A request that the user breaks off comes back with no results.
		BrowserTest.answer(home, location, null);
		AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.permissions_location_failure), Shadows.shadowOf(denied).getMessage());
		// Pressing the negative button of the location failure dialog answers the page's prompt
		// with allow false.
		denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.idle();
		assertEquals(Arrays.asList(server.base + " false"), answers);

		// A page request for audio capture; grant and deny write to answers, so the test sees
		// which one was called and with which resources.
		PermissionRequest microphone = new PermissionRequest() {
			public Uri getOrigin() {
				return Uri.parse(server.base);
			}
			public String[] getResources() {
				return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
			}
			public void grant(String[] resources) {
				answers.add("granted " + Arrays.toString(resources));
			}
			public void deny() {
				answers.add("denied");
			}
		};
		chrome().onPermissionRequest(microphone);
		ShadowActivity.PermissionsRequest audio = activity.getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, audio.requestedPermissions);
		// The permission is granted in the app before the result is delivered, so a check made
		// after the result finds it granted.
		Shadows.shadowOf(Launcher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		BrowserTest.answer(home, audio, new int[] {PackageManager.PERMISSION_GRANTED});
		// Index 1, because answers[0] already holds the location answer.
		assertEquals("granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]", answers.get(1));
	}

	@Test
	public void aPageAskingForTheMicrophoneAndTheCameraGetsTheMicrophoneAlone() throws Exception {
		home = Launcher.firstStart("Visitors");
		openGuide();
		// RECORD_AUDIO is granted beforehand, so the request for audio and video is answered at
		// once, with only the audio resource granted and no deny call.
		Shadows.shadowOf(Launcher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		final List<String> answers = new ArrayList<>();
		chrome().onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() {
				return Uri.parse(server.base);
			}
			public String[] getResources() {
				return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
			}
			public void grant(String[] resources) {
				answers.add("granted " + Arrays.toString(resources));
			}
			public void deny() {
				answers.add("denied");
			}
		});
		assertEquals(Arrays.asList("granted [" + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]"), answers);
	}
}
