package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private StandInServer server;
	private FragmentHolder home;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	/** Taps the home menu item with this description. */
	static void openMenuItem(FragmentHolder home, String desc) {
		GridView grid = (GridView) home.findViewById(R.id.gvMenu);
		for (int i = 0; i < grid.getCount(); i++) {
			if (desc.equals(((HashMap<?, ?>) grid.getItemAtPosition(i)).get("desc"))) {
				grid.performItemClick(null, i, i);
				Launcher.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + desc);
	}

	/** What the server answers at the address, fetched as the web view would. */
	static byte[] fetch(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	static String page(String address) throws IOException {
		return new String(fetch(address), StandardCharsets.UTF_8);
	}

	static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	private WebView webView() {
		return (WebView) home.findViewById(R.id.fragment_container).findViewById(R.id.webview);
	}

	private WebViewClient client() {
		return Shadows.shadowOf(webView()).getWebViewClient();
	}

	private WebChromeClient chrome() {
		return Shadows.shadowOf(webView()).getWebChromeClient();
	}

	/** The library's page, opened from its home menu item. */
	private String openLibrary() {
		home = Launcher.firstStart("Visitors");
		openMenuItem(home, "Library");
		return Shadows.shadowOf(webView()).getLastLoadedUrl();
	}

	/** Plays the web view's part in loading the page: the page's callbacks and its script's title alert. */
	private void loadPage(String url) throws IOException {
		String html = page(url);
		client().onPageStarted(webView(), url, null);
		Shadows.shadowOf(webView()).pushEntryToHistory(url);
		client().onPageFinished(webView(), url);
		assertTrue(Shadows.shadowOf(webView()).getLastLoadedUrl().contains("TITLEBACK::"));
		chrome().onJsAlert(webView(), url, "TITLEBACK::" + find("<title>(.*?)</title>", html), new JsResult(result -> { }));
		Launcher.idle();
	}

	@Test
	public void libraryMenuItemShowsItsPageFromTheServerWithItsTitle() throws Exception {
		String url = openLibrary();
		assertEquals(server.find("//menuItem[@code='LIB']").attributeValue("url"), url);
		View spinner = home.findViewById(R.id.pbLoading);
		client().onPageStarted(webView(), url, null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals("STOP", home.findViewById(R.id.stoprefresh).getTag());
		loadPage(url);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals("Big Sky Library", home.getTitle());
		assertEquals("REFRESH", home.findViewById(R.id.stoprefresh).getTag());
	}

	@Test
	public void pullingThePageDownReloadsIt() throws Exception {
		home = Launcher.firstStart("Visitors");
		SwipeRefreshLayout pull = (SwipeRefreshLayout) home.findViewById(R.id.pull_to_refresh);
		drag(pull);
		assertFalse(pull.isRefreshing());
		openMenuItem(home, "Library");
		String url = Shadows.shadowOf(webView()).getLastLoadedUrl();
		drag(pull);
		assertTrue(pull.isRefreshing());
		assertEquals(1, Shadows.shadowOf(webView()).getReloadInvocations());
		loadPage(url);
		assertFalse(pull.isRefreshing());
	}

	/** Pulls the layout down, as a finger would, from the top of the screen. */
	private static void drag(SwipeRefreshLayout view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 20; y <= 400; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, 400, 0));
		Launcher.idle();
		// The layout tells its listener at the end of the spinner's animation, which runs as it is drawn.
		if (view.isRefreshing()) {
			ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
		}
	}

	@Test
	public void aRotatedBrowserKeepsItsPage() throws Exception {
		String url = openLibrary();
		loadPage(url);
		FragmentHolder rotated = home;
		rotated.recreate();
		Launcher.idle();
		for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (activity instanceof FragmentHolder && activity != rotated && !activity.isFinishing()) {
				home = (FragmentHolder) activity;
			}
		}
		assertEquals(url, Shadows.shadowOf(webView()).getLastLoadedUrl());
	}
}
