/*
 * Robolectric tests of the in-app browser screen, reached from the Library home menu item and run
 * against a local HTTP server that is started before each test. Robolectric's WebView loads
 * nothing, so the helpers fetch pages themselves with HttpURLConnection. They then play the web
 * view's part by calling the WebViewClient and WebChromeClient that the browser set on the shown
 * WebView. The field home holds the current FragmentHolder, and rotate swaps it for the recreated
 * activity, so every helper looks the web view up through home again. The download tests install a
 * DownloadManager subclass on the base context, then replay enqueue, completion and the file
 * importer.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.fragment.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Started before every test; the tests read expected values from its XML through XPath with
	 * find, and build addresses from its base.
	 */
	private StandInServer server;
	/**
	 * The activity under test, set by openLibrary or firstStart and replaced by rotate with the
	 * recreated activity.
	 */
	private FragmentHolder home;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
	}

	/** Taps the home menu item with this description. */

	/** What the server answers at the address, fetched as the web view would. */
	static byte[] fetch(String address) throws IOException {
		// getInputStream throws an IOException when the server answers with an error status, so a
		// missing page fails the test instead of yielding an error body.
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the stream in 8 KiB chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			// Runs in finally, so the connection is released even when reading throws.
			connection.disconnect();
		}
	}

	static String page(String address) throws IOException {
		// Decoded as UTF-8 so that the page's title and links can be matched as strings.
		return new String(fetch(address), StandardCharsets.UTF_8);
	}

	static String find(String regex, String text) {
		// Returns the first capture group of the first match, so a pattern without a group throws.
		// The assertion, with the regex as its message, fails the test when nothing matches,
		// before group is called. For example, find("<title>(.*?)</title>", "<title>A</title>")
		// gives "A".
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	private WebView webView() {
		// The view is looked up afresh on each call, because navigation and rotation replace the
		// fragment and its views.
		return (WebView) home.findViewById(R.id.fragment_container).findViewById(R.id.webview);
	}

	private WebViewClient client() {
		// The clients are read back from Robolectric's shadow so that tests can call their
		// callbacks the way WebView would.
		return Shadows.shadowOf(webView()).getWebViewClient();
	}

	private WebChromeClient chrome() {
		return Shadows.shadowOf(webView()).getWebChromeClient();
	}

	/** The library's page, opened from its home menu item. */
	private String openLibrary() {
		// Returns the URL the browser asked the web view to load, which Robolectric records
		// without loading it.
		home = Launcher.firstStart("Visitors");
		Launcher.openMenuItem(home, "Library");
		return Shadows.shadowOf(webView()).getLastLoadedUrl();
	}

	/** Plays the web view's part in loading the page: the page's callbacks and its script's title alert. */
	private void loadPage(String url) throws IOException {
		// The HTML is fetched first because the title alert below needs the page's title text.
		String html = page(url);
		client().onPageStarted(webView(), url, null);
		// Puts the page into the web view's history, as a real load would, before the page is
		// reported finished.
		Shadows.shadowOf(webView()).pushEntryToHistory(url);
		client().onPageFinished(webView(), url);
		// On finishing, the browser loads a URL that carries the TITLEBACK:: marker; this checks
		// that request went out before the alert that answers it is played.
		assertTrue(Shadows.shadowOf(webView()).getLastLoadedUrl().contains("TITLEBACK::"));
		// Answers as the page's script would, with an alert whose message is the marker followed
		// by the page's title, from which the browser takes its screen title. The JsResult gets a
		// receiver that does nothing.
		chrome().onJsAlert(webView(), url, "TITLEBACK::" + find("<title>(.*?)</title>", html), new JsResult(result -> { }));
		// Runs pending main-looper work, so the title and toolbar changes are in place before the
		// callers assert.
		Launcher.idle();
	}

	@Test
	public void libraryMenuItemShowsItsPageFromTheServerWithItsTitle() throws Exception {
		String url = openLibrary();
		// The browser loads exactly the url attribute of the LIB menu item in the server's XML.
		assertEquals(server.find("//menuItem[@code='LIB']").attributeValue("url"), url);
		View spinner = home.findViewById(R.id.pbLoading);
		// While the page loads, the spinner shows and the stop/refresh button is tagged STOP.
		// After loadPage the spinner is gone, the title is the page's own and the tag is REFRESH.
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
		// On the home screen a pull leaves the layout not refreshing.
		drag(pull);
		assertFalse(pull.isRefreshing());
		Launcher.openMenuItem(home, "Library");
		String url = Shadows.shadowOf(webView()).getLastLoadedUrl();
		drag(pull);
		// On the library page the same pull starts a refresh and calls the web view's reload once.
		assertTrue(pull.isRefreshing());
		assertEquals(1, Shadows.shadowOf(webView()).getReloadInvocations());
		loadPage(url);
		// Finishing the reloaded page ends the refresh indicator.
		assertFalse(pull.isRefreshing());
	}

	/** Pulls the layout down, as a finger would, from the top of the screen. */
	private static void drag(SwipeRefreshLayout view) {
		// Every event shares one down time. The moves go from y 20 to 400 in 20-pixel steps, each
		// timed y milliseconds after the down, and the finger lifts at 400 after 500 ms.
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
			// Robolectric draws nothing, so the private mListener is read by reflection and called
			// directly, and only when the pull did start a refresh.
			ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
		}
	}

	@Test
	public void aRotatedBrowserKeepsItsPage() throws Exception {
		String url = openLibrary();
		loadPage(url);
		// Twice: the second time, home lies restored without its view under the browser.
		rotate();
		rotate();
		// After both recreations, the newest activity's web view still has the loaded page's URL
		// as its last load.
		assertEquals(url, Shadows.shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void aBrowserRotatedWhileItsPageLoadsLoadsItAgain() throws Exception {
		String url = openLibrary();
		// Rotating before loadPage, while the page is still loading, makes the new browser request
		// the same URL again.
		rotate();
		assertEquals(url, Shadows.shadowOf(webView()).getLastLoadedUrl());
	}

	/** Recreates home's activity, as a rotation does, and goes on in the new one. */
	private void rotate() {
		// The old activity is kept so it can be told apart from the one that recreate makes.
		FragmentHolder rotated = home;
		rotated.recreate();
		Launcher.idle();
		// Picks a resumed FragmentHolder that is not the recreated one and is not finishing. If
		// several match, the last one wins; if none match, home keeps the old activity.
		for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			if (activity instanceof FragmentHolder && activity != rotated && !activity.isFinishing()) {
				home = (FragmentHolder) activity;
			}
		}
	}

	@Test
	public void moodleSignInLinkKeepsItsTokenAndGoesBack() throws Exception {
		String url = openLibrary();
		String moodle = find("href=\"([^\"]*moodle[^\"]*)\"", page(url));
		String link = find("href=\"(campusm://token=[^\"]*)\"", page(moodle));
		// True means the browser handles the link itself instead of letting the web view navigate
		// to it.
		assertTrue(client().shouldOverrideUrlLoading(webView(), link));
		Launcher.idle();
		// The token is stored as moodleToken in the private cmTokens preferences, equal to the
		// server's value. A toast confirms it, and the back stack is emptied, leaving the browser.
		assertEquals(server.find("/organisation/moodleTokens/moodleToken").attributeValue("value"),
				home.getSharedPreferences("cmTokens", Context.MODE_PRIVATE).getString("moodleToken", null));
		assertEquals(home.getString(R.string.lp_moodle_signed_in), ShadowToast.getTextOfLatestToast());
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void pageLinksGoToTheAppOrScreenOfTheirScheme() throws Exception {
		String url = openLibrary();
		String html = page(url);
		// The shadow records the activities started from home in order; each
		// getNextStartedActivity call takes the oldest one not yet taken.
		ShadowActivity activity = Shadows.shadowOf(home);

		// A mailto link becomes ACTION_SEND, with the address in EXTRA_EMAIL.
		assertTrue(client().shouldOverrideUrlLoading(webView(), find("href=\"(mailto:[^\"]*)\"", html)));
		Intent mail = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"library@bigsky.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A tel link becomes ACTION_DIAL with the same URI as its data.
		String tel = find("href=\"(tel:[^\"]*)\"", html);
		assertTrue(client().shouldOverrideUrlLoading(webView(), tel));
		Intent dial = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse(tel), dial.getData());

		// A vnd.youtube link is turned into a web watch URL that keeps the id and drops the link's
		// query.
		assertTrue(client().shouldOverrideUrlLoading(webView(), "vnd.youtube:dQw4w9WgXcQ?autoplay=1"));
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=dQw4w9WgXcQ"), activity.getNextStartedActivity().getData());

		assertTrue(client().shouldOverrideUrlLoading(webView(), server.base + "/web/talk.mp3"));
		assertEquals("audio/*", activity.getNextStartedActivity().getType());

		assertTrue(client().shouldOverrideUrlLoading(webView(), "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		assertNull(activity.getNextStartedActivity());
		assertEquals(home.getString(R.string.lp_appNotInstalled), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The page's own address is not overridden; the web view loads it itself.
		assertFalse(client().shouldOverrideUrlLoading(webView(), url));

		String open = find("href=\"(openURL:[^\"]*)\"", html);
		// An openURL: link opens the rest of the link in a new browser screen, pushed so that the
		// back stack holds two entries, with wide viewport turned on.
		assertTrue(client().shouldOverrideUrlLoading(webView(), open));
		Launcher.idle();
		assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(open.substring("openURL:".length()), Shadows.shadowOf(webView()).getLastLoadedUrl());
		assertTrue(webView().getSettings().getUseWideViewPort());
	}

	@Test
	public void anAppLinkAfterOpenURLOpensItsMenuItem() throws Exception {
		String link = find("href=\"(openURL:campusm://[^\"]*)\"", page(openLibrary()));
		assertTrue(client().shouldOverrideUrlLoading(webView(), link));
		Launcher.idle();
		assertTrue(Launcher.screen(home) instanceof com.pelnobex.campusm.fragment.News);
	}

	/**
	 * The library's download link, handed to the download listener as the web view does. The
	 * download manager also tells the type of a downloaded file, which Robolectric's does not.
	 */
	private String startDownload() throws Exception {
		String url = openLibrary();
		Context base = home.getBaseContext();
		// Unwraps every ContextWrapper layer down to the ContextImpl, whose shadow holds the
		// system services, so the manager set there is the one getSystemService returns.
		while (base instanceof ContextWrapper) {
			base = ((ContextWrapper) base).getBaseContext();
		}
		// Installed before the link is handed over, so the browser's enqueue goes to this
		// instance.
		Shadow.<ShadowContextImpl>extract(base).setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(home) {
			@Override
			public String getMimeTypeForDownloadedFile(long id) {
				return Shadows.shadowOf(Shadows.shadowOf(this).getRequest(id)).getMimeType().toString();
			}
		});
		// The page's link whose address contains hours is the file; its real length is passed as
		// the content length.
		String file = find("href=\"([^\"]*hours[^\"]*)\"", page(url));
		// The content disposition carries the file name that the request's title is checked
		// against.
		Shadows.shadowOf(webView()).getDownloadListener().onDownloadStart(file, "Mozilla/5.0",
				"attachment; filename=\"opening-hours.txt\"", "text/plain", fetch(file).length);
		return file;
	}

	/** Plays the download manager's part: fetches the file, then tells that the download is complete. */
	private byte[] completeDownload(String file) throws Exception {
		// An unfiltered query whose first row is taken, so this relies on the startDownload
		// request being the first one.
		DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = manager.query(new DownloadManager.Query());
		assertTrue(cursor.moveToFirst());
		long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		byte[] bytes = fetch(file);
		// Marks the request successful and registers the fetched bytes as the content behind the
		// download's URI, so the app can read the file once it hears of the completion.
		Shadows.shadowOf(Shadows.shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Shadows.shadowOf(home.getContentResolver()).registerInputStream(manager.getUriForDownloadedFile(id), new ByteArrayInputStream(bytes));
		// The broadcast carries the download's id in EXTRA_DOWNLOAD_ID.
		home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Launcher.idle();
		return bytes;
	}

	@Test
	public void aDownloadLinkGoesToTheDownloadManagerAndItsFileIsOfferedForMyFiles() throws Exception {
		String file = startDownload();
		ShadowDownloadManager manager = Shadows.shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request is enqueued, for the link's URI, titled with the name from the
		// content disposition and carrying the web view's user agent as a header.
		assertEquals(1, manager.getRequestCount());
		Cursor cursor = ((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
		cursor.moveToFirst();
		ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(manager.getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
		assertEquals(Uri.parse(file), request.getUri());
		assertEquals("opening-hours.txt", request.getTitle().toString());
		assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", webView().getSettings().getUserAgentString())));
		// Registers an activity that views text/plain, so an app able to open the file exists when
		// the download completes.
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextViewer");
		Shadows.shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW);
		texts.addCategory(Intent.CATEGORY_DEFAULT);
		texts.addDataType("text/plain");
		Shadows.shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, texts);
		completeDownload(file);
		// On completion the app starts ACTION_VIEW on the downloaded file's URI with the type the
		// manager reports, and also shows the FileImporterDialog tagged fileImporter.
		Intent open = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals(((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(request.getId()), open.getData());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("fileImporter") instanceof FileImporterDialog);
	}

	/** The first view of the type under the view. */
	static <T extends View> T viewOf(View view, Class<T> type) {
		// Depth-first: the view itself is checked before its children, in child order, and null
		// comes back when nothing under it matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = viewOf(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aDownloadSavedInANewFolderOpensFromMyFiles() throws Exception {
		byte[] bytes = completeDownload(startDownload());
		View importer = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fileImporter")).getView();
		// New folder asks for a name in an alert dialog; the first EditText in that dialog is
		// filled in and confirmed.
		importer.findViewById(R.id.btnNewFolder).performClick();
		Launcher.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		viewOf(ask.getWindow().getDecorView(), EditText.class).setText("Lectures");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		ListView folders = (ListView) importer.findViewById(R.id.lvFiles);
		// The new folder is listed first, and tapping it moves the importer's path to My
		// files/Lectures.
		assertEquals("Lectures", folders.getItemAtPosition(0).toString());
		folders.performItemClick(null, 0, 0);
		assertEquals("My files/Lectures", ((TextView) importer.findViewById(R.id.tvPath)).getText().toString());
		importer.findViewById(R.id.btnOk).performClick();
		Launcher.idle();
		final File saved = Launcher.app().getFileManager().getFile("/Lectures/opening-hours.txt");
		// Waits until the saved file reaches the downloaded length before its bytes are compared.
		Launcher.waitUntil(() -> saved.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		// Pressing OK has closed the importer.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("fileImporter"));

		// Back on home, My files lists the folder and then its file. Tapping the file opens the
		// fileViewer dialog, whose web view loads the saved file's file URI, and its positive
		// button closes the dialog.
		home.onBackPressed();
		Launcher.idle();
		Launcher.openMenuItem(home, "My files");
		View browser = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fileBrowser")).getView();
		ListView entries = (ListView) browser.findViewById(R.id.lvFiles);
		assertEquals("Lectures", entries.getItemAtPosition(0).toString());
		entries.performItemClick(null, 0, 0);
		assertEquals("opening-hours.txt", entries.getItemAtPosition(0).toString());
		entries.performItemClick(null, 0, 0);
		Launcher.idle();
		Dialog viewer = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fileViewer")).getDialog();
		assertEquals(Uri.fromFile(saved).toString(), Shadows.shadowOf(viewOf(viewer.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		((AlertDialog) viewer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		assertFalse(viewer.isShowing());
	}

	@Test
	public void aFileChosenForThePageIsHandedToIt() throws Exception {
		openLibrary();
		// A one-element array, so that the lambda can store the chosen URIs.
		final Uri[][] chosen = new Uri[1][];
		// FileChooserParams is abstract, so the test supplies one that asks for any type in open
		// mode. A true result means the browser takes the request.
		assertTrue(chrome().onShowFileChooser(webView(), value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
			public int getMode() {
				return MODE_OPEN;
			}
			public String[] getAcceptTypes() {
				return new String[] {"*/*"};
			}
			public boolean isCaptureEnabled() {
				return false;
			}
			public CharSequence getTitle() {
				return null;
			}
			public String getFilenameHint() {
				return null;
			}
			public Intent createIntent() {
				return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
			}
		}));
		// The picker is started for a result with the browser's request code. The result's data
		// URI is then handed to the page's callback as a one-element array.
		ShadowActivity.IntentForResult picker = Shadows.shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Browser.FILE_CHOOSER_SELECT_FILE, picker.requestCode);
		Uri picked = Uri.parse("content://media/external/file/7");
		Shadows.shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Launcher.idle();
		assertArrayEquals(new Uri[] {picked}, chosen[0]);
	}

	@Test
	public void anHttpLoginIsAnsweredWithWhatIsEnteredOrRefused() throws Exception {
		openLibrary();
		final List<String> answers = new ArrayList<>();
		// Records each answer in order: username:password on proceed, and "cancel" on cancel.
		HttpAuthHandler handler = new HttpAuthHandler() {
			public void proceed(String username, String password) {
				answers.add(username + ":" + password);
			}
			public void cancel() {
				answers.add("cancel");
			}
		};
		// The first request is answered through the login alert's fields and its positive button;
		// the second, with the same handler, is refused with the negative button.
		client().onReceivedHttpAuthRequest(webView(), handler, "127.0.0.1", "Staff");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.etUsername)).setText("jsmith");
		((EditText) login.findViewById(R.id.etPassword)).setText("Sunrise-42");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		client().onReceivedHttpAuthRequest(webView(), handler, "127.0.0.1", "Staff");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.idle();
		assertEquals(Arrays.asList("jsmith:Sunrise-42", "cancel"), answers);
		// Neither answer leaves anything on the back stack.
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Answers the permission request as the platform does; no results: the user broke it off. */
	static void answer(FragmentHolder home, ShadowActivity.PermissionsRequest request, int[] results) {
		Intent data = results == null ? null : new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// The "@android:requestPermissions:" who makes Activity route the result to its
		// permission-result handling rather than to onActivityResult.
		Shadows.shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
		Launcher.idle();
	}

	@Test
	public void aPageAskingForTheLocationGetsTheAnswerOfThePermissionRequest() throws Exception {
		openLibrary();
		final List<String> answers = new ArrayList<>();
		// The prompt first asks the activity for fine location, and the page hears nothing until
		// the result arrives.
		chrome().onGeolocationPermissionsShowPrompt(server.base, (origin, allow, retain) -> answers.add(origin + " " + allow));
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
		assertTrue(answers.isEmpty());
		// Granted on the shadow app as well, so that permission checks agree with the result
		// handed back.
		Shadows.shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		answer(home, request, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Arrays.asList(server.base + " true"), answers);
	}
}
