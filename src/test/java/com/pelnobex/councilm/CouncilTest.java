/*
 * Robolectric tests of council services reached from the home menu. They cover a report form whose
 * rows open dialogs for text, photos and an address, and a postcode lookup that stores the
 * profile's address. They also cover a school-closures service with its notification prompt and
 * school list. Before each test the server is started and the app makes its first start in the
 * Residents group. Dialogs are found by fragment tag, and the tests wait for each dialog's view
 * before touching it. Pictures are written to the app's files and handed back through the gallery
 * or camera result path. The server's data and its recorded requests show what the app sent.
 */
package com.pelnobex.councilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.Launcher;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.Home;
import com.pelnobex.councilm.fragment.FlowServiceDetailForSchool;
import com.pelnobex.councilm.object.ReportItem;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

/** The council services, from the app's start in the council's profile (group Residents). */
@RunWith(RobolectricTestRunner.class)
public class CouncilTest {
	/**
	 * Both fields are set in start before every test; home is the activity in which every screen
	 * and dialog is opened.
	 */
	private StandInServer server;
	private FragmentHolder home;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		home = Launcher.firstStart("Residents");
	}



	/** The dialog shown under this tag, once it is up. */
	private static DialogFragment dialog(final FragmentManager manager, final String tag) {
		// A dialog fragment can be registered under its tag before its view exists, so the wait
		// checks both; the cast fails if the tag belongs to a fragment that is not a
		// DialogFragment.
		Launcher.waitUntil(() -> manager.findFragmentByTag(tag) != null && ((DialogFragment) manager.findFragmentByTag(tag)).getView() != null);
		return (DialogFragment) manager.findFragmentByTag(tag);
	}

	private static void click(View view) {
		// Idling after the click lets the main looper run whatever the click posted before the
		// test inspects the result.
		view.performClick();
		Launcher.idle();
	}

	private static void tapRow(ListView list, int position) {
		// No row view is passed, and the position also serves as the row id.
		list.performItemClick(null, position, position);
		Launcher.idle();
	}

	private static void tapRow(final ListView list, final String text) {
		// Rows may arrive after a lookup, so the wait repeats the search until the text is
		// present, and then the position is searched again for the tap.
		Launcher.waitUntil(() -> position(list, text) >= 0);
		tapRow(list, position(list, text));
	}

	/**
	 * Items are matched through String.valueOf, that is by their toString; the first match wins,
	 * and -1 means no match, which includes an empty list.
	 */
	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
				return i;
			}
		}
		return -1;
	}

	private static String rowValue(ListView list, int position) {
		// A fresh row view is built from the adapter instead of reading an on-screen child, so any
		// position can be read whether or not it is laid out; the value is the row's tvValue text.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tvValue)).getText().toString();
	}

	/** A JPEG picture in the app's files, with the GPS position when one is given. */
	private File photo(String name, double[] latLong) throws Exception {
		File file = new File(home.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 8 by 8 picture, compressed as JPEG at quality 90.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// With null coordinates no GPS tags are written, so the picture carries no position.
		if (latLong != null) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(latLong[0]));
			// The sign goes into the reference tag and dms takes the absolute value; for example,
			// longitude -2.5878 becomes reference W with the value of 2.5878.
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latLong[0] < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(latLong[1]));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latLong[1] < 0 ? "W" : "E");
			exif.saveAttributes();
		}
		return file;
	}

	private static String dms(double value) {
		// Builds an EXIF degrees, minutes, seconds rational string. For 51.4546: degrees 51;
		// 0.4546 times 60 is 27.276, so minutes 27; 0.276 times 60 is 16.56 seconds, times 10000
		// rounds to 165600; the result is 51/1,27/1,165600/10000.
		value = Math.abs(value);
		int degrees = (int) value;
		int minutes = (int) ((value - degrees) * 60);
		long seconds = Math.round(((value - degrees) * 60 - minutes) * 60 * 10000);
		return degrees + "/1," + minutes + "/1," + seconds + "/10000";
	}

	/** In the report's photo dialog: Add photo, Gallery, and the gallery's answer with this picture. */
	private void addPhotoFromGallery(DialogFragment photoDialog, File picture) {
		click(photoDialog.getView().findViewById(R.id.btnAddPhoto));
		DialogFragment chooser = dialog(photoDialog.getChildFragmentManager(), "_CAMERAIMAGESELECTOR");
		click(chooser.getView().findViewById(R.id.btnGallery));
		// The gallery tap must have started an ACTION_PICK for a result. The reply goes back on
		// that same intent with RESULT_OK and the file's URI as data. Callers grant storage first,
		// so no permission request comes ahead of the pick.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		Shadows.shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Launcher.idle();
	}

	@Test
	public void reportWithDescriptionPhotosAndAddressPassesSubmit() throws Exception {
		// Storage is granted up front so the gallery opens without a permission prompt.
		Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		ListView rows = (ListView) report.getView().findViewById(R.id.lvItems);

		// In this form row 0 takes the description, row 1 the photos and row 2 the address, as the
		// assertions on each row's value show.
		tapRow(rows, 0);
		DialogFragment text = dialog(report.getChildFragmentManager(), "_TEXTINPUT");
		((EditText) text.getView().findViewById(R.id.etText)).setText("Broken street light");
		click(text.getView().findViewById(R.id.btnDone));
		assertEquals("Broken street light", rowValue(rows, 0));

		tapRow(rows, 1);
		DialogFragment photos = dialog(report.getChildFragmentManager(), "_PHOTOINPUT");
		addPhotoFromGallery(photos, photo("one.jpg", null));
		addPhotoFromGallery(photos, photo("two.jpg", null));
		click(photos.getView().findViewById(R.id.btnOK));
		// Two pictures were added, so the photo row shows 2 Photos.
		assertEquals("2 Photos", rowValue(rows, 1));

		tapRow(rows, 2);
		DialogFragment postcode = dialog(report.getChildFragmentManager(), "_POSTCODE");
		((EditText) postcode.getView().findViewById(R.id.etPostcode)).setText("bs1 4aa");
		click(postcode.getView().findViewById(R.id.btnFind));
		tapRow((ListView) postcode.getView().findViewById(R.id.lvAddresses), "3 Meadow Lane, Big Sky");
		assertEquals("3 Meadow Lane, Big Sky", rowValue(rows, 2));

		View submit = report.getView().findViewById(R.id.btnSubmit);
		click(submit);
		// Once submit is accepted, the button is hidden and the progress bar is shown.
		assertEquals(View.GONE, submit.getVisibility());
		assertEquals(View.VISIBLE, report.getView().findViewById(R.id.pbSubmit).getVisibility());
		// Advances the main looper's clock by two seconds, running the tasks due in that time,
		// after which the thanks view must be visible.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, report.getView().findViewById(R.id.tvThanks).getVisibility());
	}

	@Test
	public void reportMissingAMandatoryRowIsRefused() {
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		ListView rows = (ListView) report.getView().findViewById(R.id.lvItems);
		// Only the description row is filled, so the submit attempt must give the mandatory-fields
		// toast and leave the button up with no progress bar.
		tapRow(rows, 0);
		DialogFragment text = dialog(report.getChildFragmentManager(), "_TEXTINPUT");
		((EditText) text.getView().findViewById(R.id.etText)).setText("Fly-tipping");
		click(text.getView().findViewById(R.id.btnDone));

		View submit = report.getView().findViewById(R.id.btnSubmit);
		click(submit);
		assertEquals("Please complete all mandatory fields", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, submit.getVisibility());
		assertEquals(View.GONE, report.getView().findViewById(R.id.pbSubmit).getVisibility());
	}

	@Test
	public void cameraPhotoAfterTheCameraIsAllowed() {
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		ListView rows = (ListView) report.getView().findViewById(R.id.lvItems);
		tapRow(rows, 1);
		DialogFragment photos = dialog(report.getChildFragmentManager(), "_PHOTOINPUT");
		click(photos.getView().findViewById(R.id.btnAddPhoto));
		click(dialog(photos.getChildFragmentManager(), "_CAMERAIMAGESELECTOR").getView().findViewById(R.id.btnCamera));
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
		// The camera asks for both permissions in one request, in this order.
		assertEquals(Arrays.asList("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"), Arrays.asList(request.requestedPermissions));
		Shadows.shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
		// The shadow app is granted the permissions first, and then the result is delivered
		// through the activity's own callback with both granted.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		Launcher.idle();

		ShadowActivity.IntentForResult camera;
		// Earlier started activities are skipped until the IMAGE_CAPTURE one; assertNotNull fails
		// if the queue runs out without one.
		do {
			camera = Shadows.shadowOf(home).getNextStartedActivityForResult();
		} while (camera != null && !"android.media.action.IMAGE_CAPTURE".equals(camera.intent.getAction()));
		assertNotNull(camera);
		// The camera is expected to write to the URI in the output extra; the result carries no
		// data, so that URI alone stands for the photo.
		Uri output = camera.intent.getParcelableExtra("output");
		Shadows.shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Launcher.idle();

		// A second photo that the camera also returns as data is added once.
		click(photos.getView().findViewById(R.id.btnAddPhoto));
		click(dialog(photos.getChildFragmentManager(), "_CAMERAIMAGESELECTOR").getView().findViewById(R.id.btnCamera));
		camera = Shadows.shadowOf(home).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Uri second = camera.intent.getParcelableExtra("output");
		// This time the result's data equals the output URI, and the photo list must hold each URI
		// once: output first, then second.
		Shadows.shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(second));
		Launcher.idle();
		click(photos.getView().findViewById(R.id.btnOK));
		assertEquals(Arrays.asList(output, second), ((ReportItem) rows.getItemAtPosition(1)).getData());
	}

	private String alertMessage() {
		// Message of the most recently shown AlertDialog; it fails if no dialog has been shown.
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void refusedFileAccessPointsToTheAppSettings() {
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		tapRow((ListView) report.getView().findViewById(R.id.lvItems), 1);
		DialogFragment photos = dialog(report.getChildFragmentManager(), "_PHOTOINPUT");
		click(photos.getView().findViewById(R.id.btnAddPhoto));
		click(dialog(photos.getChildFragmentManager(), "_CAMERAIMAGESELECTOR").getView().findViewById(R.id.btnGallery));
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		// Storage is denied, so the files failure alert must appear.
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		Launcher.idle();
		String files = home.getString(R.string.permissions_file_failure);
		assertEquals(files, alertMessage());

		// Drains the activities started so far, so the final assertNull concerns only the second
		// gallery attempt.
		while (Shadows.shadowOf(home).getNextStartedActivityForResult() != null) {
			// what was started so far
		}
		click(photos.getView().findViewById(R.id.btnAddPhoto));
		click(dialog(photos.getChildFragmentManager(), "_CAMERAIMAGESELECTOR").getView().findViewById(R.id.btnGallery));
		// A second gallery tap after the refusal shows the same alert again and starts no
		// activity.
		assertEquals(files, alertMessage());
		assertNull(Shadows.shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void photoWithCoordinatesGivesTheReportsPostcode() throws Exception {
		Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		ListView rows = (ListView) report.getView().findViewById(R.id.lvItems);
		tapRow(rows, 1);
		DialogFragment photos = dialog(report.getChildFragmentManager(), "_PHOTOINPUT");
		// The photo carries these coordinates in its EXIF tags; adding it raises a prompt, and its
		// positive button fills the address row with the postcode found for them.
		addPhotoFromGallery(photos, photo("street.jpg", new double[] {51.4546, -2.5878}));

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("BS1 4AA", rowValue(rows, 2));
	}

	@Test
	public void aLargePhotoIsShownInTheGridSampledDown() throws Exception {
		Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		tapRow((ListView) report.getView().findViewById(R.id.lvItems), 1);
		DialogFragment photos = dialog(report.getChildFragmentManager(), "_PHOTOINPUT");
		File picture = new File(home.getFilesDir(), "large.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 3000 by 2000 picture, which the grid must not show at full size.
			Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		addPhotoFromGallery(photos, picture);
		GridView grid = (GridView) photos.getView().findViewById(R.id.gvGrid);
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		Launcher.waitUntil(() -> cell.getDrawable() != null);
		// The cell's bitmap must be narrower than a quarter of the source width, which is under
		// 750 pixels.
		assertTrue(((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() < 3000 / 4);
	}

	@Test
	public void photoWithoutAPostcodeOffersToEnterOne() throws Exception {
		Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		Launcher.openMenuItem(home, "Report it");
		DialogFragment report = (DialogFragment) Launcher.screen(home);
		ListView rows = (ListView) report.getView().findViewById(R.id.lvItems);
		tapRow(rows, 1);
		DialogFragment photos = dialog(report.getChildFragmentManager(), "_PHOTOINPUT");
		// A position for which the server gives no postcode; the first prompt is accepted so that
		// the lookup runs.
		addPhotoFromGallery(photos, photo("faraway.jpg", new double[] {40.0, -105.0}));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Could not find a postcode from this location. Would you like to enter one manually?", alertMessage());
		click(manual.getButton(DialogInterface.BUTTON_POSITIVE));
		// The manual selector opens under the photo dialog's child manager, not under the
		// report's.
		DialogFragment postcode = dialog(photos.getChildFragmentManager(), "_MANUAL_POSTCODESELECTOR");
		((EditText) postcode.getView().findViewById(R.id.etPostcode)).setText("BS2 8CW");
		click(postcode.getView().findViewById(R.id.btnFind));
		tapRow((ListView) postcode.getView().findViewById(R.id.lvAddresses), "The Old Mill, Canyon Way, Big Sky");
		assertEquals("The Old Mill, Canyon Way, Big Sky", rowValue(rows, 2));
	}

	@Test
	public void addressesOfAPostcodeAndOneKeptAsTheProfilesAddress() {
		// No address is stored for the profile before the test.
		assertNull(Launcher.app().dh.getProfileAddress(Launcher.app().profileId));
		Launcher.openMenuItem(home, "My address");
		DialogFragment postcode = dialog(home.getSupportFragmentManager(), "_POSTCODE");
		ListView addresses = (ListView) postcode.getView().findViewById(R.id.lvAddresses);
		EditText field = (EditText) postcode.getView().findViewById(R.id.etPostcode);

		// A postcode with no addresses: the empty view gets text and the list stays at zero rows.
		field.setText("ZZ9 9ZZ");
		click(postcode.getView().findViewById(R.id.btnFind));
		TextView empty = (TextView) postcode.getView().findViewById(R.id.tvEmpty);
		Launcher.waitUntil(() -> empty.getText().length() > 0);
		assertEquals(0, addresses.getCount());

		field.setText("BS1 4AA");
		click(postcode.getView().findViewById(R.id.btnFind));
		// A known postcode yields two addresses; tapping one stores it as the profile's address.
		Launcher.waitUntil(() -> addresses.getCount() == 2);
		assertEquals("1 Meadow Lane, Big Sky", addresses.getItemAtPosition(0).toString());
		tapRow(addresses, "3 Meadow Lane, Big Sky");
		assertEquals("3 Meadow Lane, Big Sky", Launcher.app().dh.getProfileAddress(Launcher.app().profileId).getAddress());
	}

	@Test
	public void postcodeOfWhereIAmListsItsAddresses() throws Exception {
		// Fine location is granted and the network provider is enabled, so the automatic postcode
		// dialog can receive fixes.
		Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Launcher.openMenuItem(home, "My address");
		DialogFragment postcode = dialog(home.getSupportFragmentManager(), "_POSTCODE");
		click(postcode.getView().findViewById(R.id.btnLocate));
		DialogFragment automatic = dialog(postcode.getChildFragmentManager(), "_AUTOPOSTCODE");

		Shadows.shadowOf(locations).simulateLocation(location(51.4613, -2.6012));
		// A second fix starts no second lookup, and closing the dialog stops the updates.
		Shadows.shadowOf(locations).simulateLocation(location(51.4546, -2.5878));
		TextView found = (TextView) automatic.getView().findViewById(R.id.tvPostcode);
		Launcher.waitUntil(() -> found.getText().length() > 0);
		// The pause and idle give a late second lookup time to reach the server before the
		// requests are counted.
		Thread.sleep(500);
		Launcher.idle();
		int lookups = 0;
		// The server's lock is held while its recorded requests are iterated; only
		// getPostcodeFromLocation requests are counted.
		synchronized (server) {
			for (StandInServer.Request request : server.requests) {
				lookups += request.operation.equals("getPostcodeFromLocation") ? 1 : 0;
			}
		}
		assertEquals(1, lookups);
		assertEquals("BS1 5RQ", found.getText().toString());
		click(automatic.getView().findViewById(R.id.btnOK));
		// After OK there are no location listeners left, the postcode field holds the found
		// postcode, and tapping an address stores that postcode for the profile.
		assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertEquals("BS1 5RQ", ((EditText) postcode.getView().findViewById(R.id.etPostcode)).getText().toString());
		ListView addresses = (ListView) postcode.getView().findViewById(R.id.lvAddresses);
		tapRow(addresses, "12 Ridge Road, Big Sky");
		assertEquals("BS1 5RQ", Launcher.app().dh.getProfileAddress(Launcher.app().profileId).getPostcode());
	}

	private static Location location(double lat, double lon) {
		// A fix from the network provider, stamped with the current time.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The flow service's screen, its push prompt answered No. */
	private ListView openSchools() {
		Launcher.openMenuItem(home, "School closures");
		// The push prompt is answered No, so the school list is shown without any subscription.
		click(dialog(home.getSupportFragmentManager(), "_FLOWPROMPT").getView().findViewById(R.id.btnNo));
		return (ListView) Launcher.screen(home).getView().findViewById(R.id.lvList);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String title(ListView list, int position) {
		TextView title = (TextView) row(list, position).findViewById(R.id.tvTitle);
		// Returns null for rows whose layout has no tvTitle.
		return title == null ? null : title.getText().toString();
	}

	@Test
	public void schoolAddedAndRemoved() {
		ListView list = openSchools();
		// The list starts with four rows; the add button is on row 3.
		assertEquals(4, list.getCount());
		click(row(list, 3).findViewById(R.id.addSchool));
		DialogFragment schools = dialog(home.getSupportFragmentManager(), "_SCHOOLDIALOG");
		tapRow((ListView) schools.getView().findViewById(R.id.lvSchools), "Ridge Road Academy");

		assertEquals("Ridge Road Academy", Launcher.app().dh.getFlowSchools().get(0).getName());
		// After one school is added, row 2 is the selected-schools header, row 3 the school and
		// row 4 the header that invites a choice from the list.
		assertEquals("SELECTED SCHOOLS", title(list, 2));
		assertEquals("Ridge Road Academy", title(list, 3));
		assertEquals("SELECT YOUR SCHOOLS FROM THE LIST", title(list, 4));

		click(row(list, 3).findViewById(R.id.removeSchool));
		assertTrue(Launcher.app().dh.getFlowSchools().isEmpty());
		// Removing the school empties the stored list and leaves five rows.
		assertEquals(5, list.getCount());
	}

	@Test
	public void schoolsNearestTheLastLocationFirst() {
		Shadows.shadowOf(home.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ListView list = openSchools();
		click(row(list, 3).findViewById(R.id.addSchool));
		DialogFragment schools = dialog(home.getSupportFragmentManager(), "_SCHOOLDIALOG");
		ListView found = (ListView) schools.getView().findViewById(R.id.lvSchools);
		// Before any fix, the three schools come with the first school at the top; a fix near the
		// other school moves it to the top.
		Launcher.waitUntil(() -> found.getCount() == 3);
		assertEquals("Meadow Lane Primary School", found.getItemAtPosition(0).toString());

		Shadows.shadowOf(locations).simulateLocation(location(51.4700, -2.5500));
		Launcher.waitUntil(() -> "Canyon Way Secondary School".equals(found.getItemAtPosition(0).toString()));
		// The fix's latitude is kept as a float under _LAT in the SchoolDialog preferences, so it
		// is compared with a small tolerance.
		assertEquals(51.47f, home.getSharedPreferences("SchoolDialog", Context.MODE_PRIVATE).getFloat("_LAT", 0), 0.0001f);
	}

	private Element subscription(String flowId) {
		// The XPath picks this person's subscription to the given flow; null when the server holds
		// none.
		return server.find("/organisation/flowSubscriptions/flowSubscription[@personId='" + Launcher.app().personId
				+ "' and @flowId='" + flowId + "']");
	}

	@Test
	public void pushPromptYesAsksForAnEmailAddressAndTurnsNotificationsOnAndOff() {
		Launcher.openMenuItem(home, "School closures");
		DialogFragment prompt = dialog(home.getSupportFragmentManager(), "_FLOWPROMPT");
		assertEquals("Would you like to receive notifications from this service?",
				((TextView) prompt.getView().findViewById(R.id.tvMessage)).getText().toString());
		click(prompt.getView().findViewById(R.id.btnYes));

		DialogFragment email = dialog(home.getSupportFragmentManager(), "_FLOWEMAIL");
		// Done with an empty email field keeps the dialog showing.
		click(email.getView().findViewById(R.id.btnDone));
		assertTrue(email.getDialog().isShowing());
		((EditText) email.getView().findViewById(R.id.etEmailAddress)).setText("pat@example.org");
		click(email.getView().findViewById(R.id.btnDone));
		// The subscription is created with enabled Y and the email that was entered.
		Launcher.waitUntil(() -> subscription("SCHOOLS") != null);
		assertEquals("Y", subscription("SCHOOLS").attributeValue("enabled"));
		assertEquals("pat@example.org", subscription("SCHOOLS").attributeValue("email"));

		ListView list = (ListView) Launcher.screen(home).getView().findViewById(R.id.lvList);
		((CompoundButton) row(list, 1).findViewById(R.id.cbPush)).setChecked(false);
		Launcher.waitUntil(() -> "N".equals(subscription("SCHOOLS").attributeValue("enabled")));
		Launcher.idle();
		assertTrue(Launcher.screen(home) instanceof Home);
	}

	@Test
	public void neverAskAgainStopsThePushPrompt() {
		Launcher.openMenuItem(home, "School closures");
		// Never is chosen, so after going back and reopening, the service screen opens directly
		// with no prompt and no subscription is created.
		click(dialog(home.getSupportFragmentManager(), "_FLOWPROMPT").getView().findViewById(R.id.btnNever));
		home.onBackPressed();
		Launcher.idle();
		Launcher.openMenuItem(home, "School closures");
		assertTrue(Launcher.screen(home) instanceof FlowServiceDetailForSchool);
		assertNull(home.getSupportFragmentManager().findFragmentByTag("_FLOWPROMPT"));
		assertNull(subscription("SCHOOLS"));
	}
}
