package com.pelnobex.campusm;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.universalApp.MinionOrg;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The app: its defaults, the current profile and person, the downloaded data, and the calls that set
 * a person up for a profile and download the profile's data. The state is kept across restarts.
 */
public class cmApp extends Application {
	private static final String TAG = "cmApp";
	private static final String STATE_FILE = "cmState";
	/**
	 * serviceCall puts every request's operation element in this namespace.
	 */
	static final String NAMESPACE = "http://campusm.gw.com/campusm";

	public static final String INSIGHT_HIT_PAGE = "PAGE";
	public static final String INSIGHT_HIT_SESSION = "SESSION";
	public static final String INSIGHT_HIT_BIOMETRICS = "BIOMETRICS";
	public static final String INSIGHT_HIT_MAP = "MAP";

	/** The device's last known location, or null. */
	public static Location currentLocation;
	/**
	 * Set only for the length of a doStartup call, and cleared even when it throws. It is a single
	 * flag, so with two downloads at once the first to end clears it.
	 */
	private static boolean downloadingInBackground;

	/** The app's shipped defaults (res/raw/defaults.properties). */
	public Properties defaults;
	public DataHelper dh;
	public RecentManager recentManager;

	// The current profile and its data.
	public String profileId;
	/**
	 * Group rows, each with "profiles" rows keyed by profileId. They are written by saveState, so
	 * every row must be Serializable.
	 */
	public ArrayList<Object> profileGroups = new ArrayList<Object>();
	/**
	 * The current profile's data as the database holds it. It is replaced by each start-up
	 * download and written back by saveState.
	 */
	public HashMap<String, String> startupData = new HashMap<String, String>();
	/** Profiles whose start-up download has run, with its time. */
	public HashMap<String, Long> profileDoneStartup = new HashMap<String, Long>();
	public ArrayList<String> userAppRoles = new ArrayList<String>();
	public Object availableFeeds;
	public long availableFeedsLUD;

	// The person in the current profile.
	public String personId;
	/**
	 * Sent with the person's calls and kept in the state file under the profile.
	 */
	public String password;
	public String email;
	public String firstName;
	public String surname;
	public String configId;
	public String authType;
	public String eid;
	public boolean hasUsedLDAPProfile;
	public boolean hasUsedOAuthProfile;

	public String appName;
	/** Objects handed between screens under a name. */
	public HashMap<String, Object> tbd = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		appName = getString(R.string.app_name);
		// Must be loaded before refreshState, whose readSettings writes distanceSetting into these
		// defaults.
		defaults = new Properties();
		try (InputStream in = getResources().openRawResource(R.raw.defaults)) {
			defaults.load(in);
		} catch (IOException e) {
			// A failed read leaves the defaults empty, so getOrgCode and getBaseUrl fall back to
			// null.
			Dbg.e(TAG, "defaults: " + e);
		}
		// Set up before anything asks for the selected organisation.
		UniversalAppMinionsManager.INSTANCE.init(this);
		dh = new DataHelper(this);
		recentManager = new RecentManager(dh);
		// Sets profileId and profileGroups, which the next two lines need. On a first start
		// profileId stays null.
		refreshState();
		startupData = dh.getStartupData(profileId);
		switchLanguagePack();
	}

	// ---- Organisation and server ----

	/** The chosen organisation's code while one is chosen (UniversalAppMinionsManager), else the defaults'. */
	public static String getOrgCode(Context context) {
		MinionOrg org = UniversalAppMinionsManager.INSTANCE.getSelectedOrg();
		return org != null ? org.getOrgCode() : app(context).defaults.getProperty("orgCode");
	}

	public static String getMasterOrgCode(Context context) {
		return app(context).defaults.getProperty("masterOrgCode");
	}

	public static String getMasterOrgPassword(Context context) {
		return app(context).defaults.getProperty("masterOrgPassword");
	}

	/** The chosen organisation's server (dcUrl) while one is chosen, else the defaults' baseURL. */
	public static String getBaseUrl(Context context) {
		MinionOrg org = UniversalAppMinionsManager.INSTANCE.getSelectedOrg();
		return org != null ? org.getDcUrl() : app(context).defaults.getProperty("baseURL");
	}

	public static String getWebHost(cmApp app) {
		return app.startupData.get("webHost");
	}

	private static cmApp app(Context context) {
		// This cast holds only while cmApp is the manifest's application class. Otherwise it
		// throws ClassCastException.
		return (cmApp) context.getApplicationContext();
	}

	/** True while a download of the profile's data runs. */
	public static boolean isDownloadingInBackground() {
		return downloadingInBackground;
	}

	/** A call to the server: the operation's element in the app's namespace, with text children. */
	private ServiceConnect serviceCall(String operation, String... namesAndValues) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(new QName(operation, new Namespace("", NAMESPACE)));
		// Names and values alternate, so an odd count throws at i + 1. Example: ("getAlerts",
		// "personId", "p1") gives a getAlerts element with a personId child "p1".
		for (int i = 0; i < namesAndValues.length; i += 2) {
			NetworkHelper.createdom4jElementWithContent(root, namesAndValues[i], namesAndValues[i + 1]);
		}
		// The operation name is also the last path segment, so "getAlerts" goes to the base URL +
		// "/getAlerts".
		ServiceConnect sc = new ServiceConnect(this, getBaseUrl(this) + "/" + operation);
		sc.dom4jpayload = doc;
		return sc;
	}

	/** The reply's response for the operation, or null after a fault, an error status or no reply. */
	private HashMap<String, Object> response(HashMap<String, Object> reply, String operation) {
		// A faultstring or returnStatus counts as failure even when a response is present. The
		// response key is the operation + "Response", such as "getAlertsResponse". A value there
		// that isn't a HashMap also fails.
		if (reply == null || reply.get("faultstring") != null || reply.get("returnStatus") != null
				|| !(reply.get(operation + "Response") instanceof HashMap)) {
			Dbg.e(TAG, operation + " failed: " + reply);
			return null;
		}
		return (HashMap<String, Object>) reply.get(operation + "Response");
	}

	/** Downloads the organisation's profile groups. Blocking. */
	public boolean doPreSetup() {
		HashMap<String, Object> response = response(serviceCall("getProfileGroups", "orgCode", getOrgCode(this)).callService(), "getProfileGroups");
		if (response == null) {
			return false;
		}
		// On failure nothing is replaced or saved.
		profileGroups = new ArrayList<Object>(DataHelper.rows(response.get("profileGroups")));
		saveState();
		return true;
	}

	/**
	 * Sets the person up for the current profile on the server, with a generated password when the
	 * app has none yet. Blocking.
	 */
	public boolean doSetup(Activity activity, String firstName, String surname, String email, String password,
			boolean initialProfile, boolean rolesLoadFailed) {
		// The generated password is kept only when the call succeeds. A retry after a failure
		// generates another.
		if (password == null || password.isEmpty()) {
			password = UUID.randomUUID().toString();
		}
		HashMap<String, Object> response = response(serviceCall("setupPerson", "orgCode", getOrgCode(this),
				"profileId", profileId, "firstName", firstName, "surname", surname, "email", email, "password", password,
				"rolesLoadFailed", String.valueOf(rolesLoadFailed)).callService(), "setupPerson");
		if (response == null) {
			return false;
		}
		// The server's values replace the fields; the names and email passed in only went into the
		// request.
		this.personId = (String) response.get("personId");
		this.email = (String) response.get("email");
		this.firstName = (String) response.get("firstName");
		this.surname = (String) response.get("surname");
		this.password = password;
		// Nothing is saved here, so the person is lost on restart unless saveState runs after.
		return true;
	}

	/**
	 * Downloads the current profile's data into the database and makes it current. Blocking.
	 * logUpdate adds the download to the profile's last-update log; keepState saves the app's state.
	 */
	public boolean doStartup(Activity activity, boolean logUpdate, boolean keepState) {
		downloadingInBackground = true;
		try {
			HashMap<String, Object> response = response(serviceCall("getStartup", "orgCode", getOrgCode(this),
					"profileId", profileId, "personId", personId, "password", password).callService(), "getStartup");
			if (response == null) {
				return false;
			}
			// Stored first, then read back, so startupData matches the database rather than the
			// raw reply.
			dh.storeStartup(profileId, response);
			startupData = dh.getStartupData(profileId);
			// The language id comes from profileGroups, not from this download.
			switchLanguagePack();
			// Recorded only on success. doLogout deletes the data of every profile keyed here.
			profileDoneStartup.put(profileId, System.currentTimeMillis());
			if (logUpdate) {
				dh.insertLastUpdate(profileId, getProfileDescriptionByProfileID(profileId));
			}
			// With keepState false, profileDoneStartup and startupData stay unsaved until a later
			// saveState.
			if (keepState) {
				saveState();
			}
			return true;
		} finally {
			downloadingInBackground = false;
		}
	}

	/** Downloads the current profile's menu images into the image cache, counting them on the dialog. */
	public void doPreSeedImages(Activity activity, final ProgressDialog dialog) {
		ImageLoader loader = new ImageLoader(activity, 100);
		List<String> urls = new ArrayList<String>();
		for (HashMap<String, String> item : dh.getMenuItems(profileId)) {
			if (item.get("img") != null && !item.get("img").isEmpty()) {
				urls.add(item.get("img"));
			}
		}
		for (int i = 0; i < urls.size(); i++) {
			loader.LoadImage(urls.get(i), 100);
			// Integer percent, for example 3 images give 33, 66, 100. With no images the loop
			// never runs, so there is no division by zero.
			final int progress = (i + 1) * 100 / urls.size();
			if (dialog != null) {
				// The dialog is touched only on the UI thread, since this loop may run on another.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setProgress(progress);
					}
				});
			}
		}
		// Map images come after and aren't counted in the progress.
		preSeedMapImages(loader);
	}

	/** Makes the language pack of the current profile's language the one that texts are read from. */
	public void switchLanguagePack() {
		// With no current profile, or one missing from profileGroups, the id passed is null.
		dh.loadLanguagePack(getLanguageIDByProfileID(profileId));
	}

	// ---- Profiles ----

	/** The profile group holding the profile, or null. */
	public HashMap<String, Object> getProfileGroupByProfileID(String profileId) {
		for (Object group : profileGroups) {
			for (HashMap<String, Object> profile : DataHelper.rows(((HashMap<String, Object>) group).get("profiles"))) {
				// Every profile row must have a profileId, or this throws. The first group holding
				// the profile wins.
				if (profile.get("profileId").equals(profileId)) {
					return (HashMap<String, Object>) group;
				}
			}
		}
		return null;
	}

	/** The profile's entry in its group, or null. */
	public HashMap<String, Object> getProfileByProfileID(String profileId) {
		HashMap<String, Object> group = getProfileGroupByProfileID(profileId);
		if (group != null) {
			for (HashMap<String, Object> profile : DataHelper.rows(group.get("profiles"))) {
				if (profile.get("profileId").equals(profileId)) {
					return profile;
				}
			}
		}
		return null;
	}

	private String profileValue(String profileId, String key) {
		HashMap<String, Object> profile = getProfileByProfileID(profileId);
		// The value must be a String or null, or the cast throws.
		return profile == null ? null : (String) profile.get(key);
	}

	public String getProfileDescriptionByProfileID(String profileId) {
		return profileValue(profileId, "description");
	}

	public String getSplashURLByProfileID(String profileId) {
		return profileValue(profileId, "splashURL");
	}

	public String getLanguageIDByProfileID(String profileId) {
		return profileValue(profileId, "languageId");
	}

	public String getPGTutorialRootCodeByProfileID(String profileId) {
		return profileValue(profileId, "pgTutorialRootCode");
	}

	public RecentManager getRecentManager() {
		return recentManager;
	}

	// ---- Credentials per service ----

	public HashMap<String, String> getCredentialsForServiceWithUserId(String serviceAccessId, Context context) {
		return savedForService(serviceAccessId, "username", "password");
	}

	public void setCredentialsForServiceWithUserId(String serviceAccessId, String username, String password) {
		saveForService(serviceAccessId, "username", username, "password", password);
	}

	/** Two values saved for a service access, by their names; null when the first was never saved. */
	private HashMap<String, String> savedForService(String serviceAccessId, String first, String second) {
		// Keys are the service access id, a dot and the name, such as "sa1.username". Only the
		// first name's presence decides; the second may come back null.
		SharedPreferences prefs = getSharedPreferences("cmCredentials", MODE_PRIVATE);
		if (!prefs.contains(serviceAccessId + "." + first)) {
			return null;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(first, prefs.getString(serviceAccessId + "." + first, null));
		values.put(second, prefs.getString(serviceAccessId + "." + second, null));
		return values;
	}

	private void saveForService(String serviceAccessId, String first, String firstValue, String second, String secondValue) {
		// apply writes to disk later, but reads in this process see the values at once. putString
		// with null removes the key, so saving a null first value makes savedForService return
		// null.
		getSharedPreferences("cmCredentials", MODE_PRIVATE).edit()
				.putString(serviceAccessId + "." + first, firstValue)
				.putString(serviceAccessId + "." + second, secondValue)
				.apply();
	}

	// ---- Recording, dates, location ----

	/** Records an insight (analytics) hit of a type for the current profile. */
	public void addHitToInsight(String type, String desc) {
		dh.insertInsightHit(profileId, type, desc);
	}

	/** The date in the pattern that the defaults give under the key. */
	public String getDateFormat(String key, Date date, Context context) {
		// A new formatter each call, in the device's locale and time zone. It falls back to the
		// pattern given when the key is missing.
		return new SimpleDateFormat(defaults.getProperty(key, "dd MMM yyyy HH:mm")).format(date);
	}

	/** Takes the newest last known location of the device's providers as currentLocation. */
	public void updateCurrentLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Keeps the previous value across calls and replaces it only with a newer fix.
				if (location != null && (currentLocation == null || location.getTime() > currentLocation.getTime())) {
					currentLocation = location;
				}
			}
		} catch (SecurityException e) {
			Dbg.e(TAG, "updateCurrentLocation: " + e);
		}
	}

	// ---- State kept across restarts ----

	/** Saves the app's state and the current person's, which is kept per profile. */
	public void saveState() {
		// Read first so that other profiles' person entries survive the rewrite of the whole file.
		HashMap<String, Object> state = readState();
		state.put("profileId", profileId);
		state.put("profileGroups", profileGroups);
		state.put("profileDoneStartup", profileDoneStartup);
		saveSettings(state);
		state.put("currentBgRetryTimeLength", currentBgRetryTimeLength);
		if (profileId != null) {
			// Kept under "profile." + id, such as "profile.42"; nothing is written while no
			// profile is current.
			state.put("profile." + profileId, personState());
		}
		// Every value, down to the rows in profileGroups and positionsFavourites, must be
		// Serializable, or writeObject throws and is logged here.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), STATE_FILE)))) {
			out.writeObject(state);
		} catch (IOException e) {
			Dbg.e(TAG, "saveState: " + e);
		}
		if (profileId != null) {
			// startupData goes to the database, not to the state file.
			dh.saveStartupData(profileId, startupData);
		}
	}

	/** Reloads the saved state: the app's, when no profile is current, and the current profile's person. */
	public void refreshState() {
		HashMap<String, Object> state = readState();
		// The app's part loads only when no profile is current. After a switch in memory, only the
		// person of the new profile is read.
		if (profileId == null) {
			profileId = (String) state.get("profileId");
			if (state.containsKey("profileGroups")) {
				profileGroups = (ArrayList<Object>) state.get("profileGroups");
				// Always saved alongside profileGroups, so it is read only when they are.
				profileDoneStartup = (HashMap<String, Long>) state.get("profileDoneStartup");
			}
			readSettings(state);
			if (state.containsKey("currentBgRetryTimeLength")) {
				currentBgRetryTimeLength = (Long) state.get("currentBgRetryTimeLength");
			}
		}
		// With profileId null the key is "profile.null", which saveState never writes.
		HashMap<String, Object> person = (HashMap<String, Object>) state.get("profile." + profileId);
		// With no saved person, the person fields keep their current values and aren't cleared.
		if (person != null) {
			personId = (String) person.get("personId");
			password = (String) person.get("password");
			email = (String) person.get("email");
			firstName = (String) person.get("firstName");
			surname = (String) person.get("surname");
			configId = (String) person.get("configId");
			authType = (String) person.get("authType");
			eid = (String) person.get("eid");
			userAppRoles = (ArrayList<String>) person.get("userAppRoles");
			hasUsedLDAPProfile = Boolean.TRUE.equals(person.get("hasUsedLDAPProfile"));
			hasUsedOAuthProfile = Boolean.TRUE.equals(person.get("hasUsedOAuthProfile"));
			positionsFavourites = (ArrayList<Object>) person.get("positionsFavourites");
		}
	}

	private HashMap<String, Object> personState() {
		HashMap<String, Object> person = new HashMap<String, Object>();
		person.put("personId", personId);
		person.put("password", password);
		person.put("email", email);
		person.put("firstName", firstName);
		person.put("surname", surname);
		person.put("configId", configId);
		person.put("authType", authType);
		person.put("eid", eid);
		person.put("userAppRoles", userAppRoles);
		person.put("hasUsedLDAPProfile", hasUsedLDAPProfile);
		person.put("hasUsedOAuthProfile", hasUsedOAuthProfile);
		person.put("positionsFavourites", positionsFavourites);
		return person;
	}

	/**
	 * A missing, unreadable or changed file gives an empty map, so callers see a first start.
	 */
	private HashMap<String, Object> readState() {
		File file = new File(getFilesDir(), STATE_FILE);
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (HashMap<String, Object>) in.readObject();
			} catch (Exception e) {
				Dbg.e(TAG, "readState: " + e);
			}
		}
		return new HashMap<String, Object>();
	}
	// ---- Login, profiles and device unlock ----

	/**
	 * Forgets the screens visited before home opens after a login. The screens' history is the
	 * back stack of each FragmentHolder, which home's CLEAR_TOP start ends, so nothing else is kept.
	 */
	public void clearHistoryList() {
	}

	// ---- Settings, feedback, share and logout ----

	/** The person's choice of notifications (NotificationSoundSettting): those of attendance, and the others. */
	public boolean isAttendNotifcationEnable = true;
	public boolean isGeneralNotificationEnable = true;
	/** getBeaconAccessState: the device has no Bluetooth LE, so it can't look for the attendance beacons. */
	public static final int BEACON_ACCESS_UNSUPPORTED = 3;

	/** Settings' choices, kept in the app's state: the notifications, and the distance unit (the defaults' distanceSetting). */
	void saveSettings(HashMap<String, Object> state) {
		// Keys must match readSettings'; renaming one loses the saved choice.
		state.put("isAttendNotifcationEnable", isAttendNotifcationEnable);
		state.put("isGeneralNotificationEnable", isGeneralNotificationEnable);
		state.put("distanceSetting", defaults.getProperty("distanceSetting"));
	}

	void readSettings(HashMap<String, Object> state) {
		// A missing value means on.
		isAttendNotifcationEnable = !Boolean.FALSE.equals(state.get("isAttendNotifcationEnable"));
		isGeneralNotificationEnable = !Boolean.FALSE.equals(state.get("isGeneralNotificationEnable"));
		// The choice lives in defaults. When nothing was saved, the shipped value stays.
		if (state.get("distanceSetting") != null) {
			defaults.setProperty("distanceSetting", (String) state.get("distanceSetting"));
		}
	}

	/**
	 * No screen of this build sets a listener that sends the app home (nothing calls one), so there
	 * is none to remove before Settings opens another activity.
	 */
	public void removeGoHomeListener() {
	}

	/** BEACON_ACCESS_UNSUPPORTED when the device has no Bluetooth LE, else 0. */
	public int getBeaconAccessState() {
		return getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE) ? 0 : BEACON_ACCESS_UNSUPPORTED;
	}

	/**
	 * Logs the person out: the data of the profiles downloaded for them and their saved state go
	 * (Settings' choices stay), and the app starts again as on its first start.
	 */
	public void doLogout(Activity activity) {
		// profileId may already be a key, or null; both reach deleteProfileData.
		ArrayList<String> profileIds = new ArrayList<String>(profileDoneStartup.keySet());
		profileIds.add(profileId);
		for (String id : profileIds) {
			dh.deleteProfileData(id);
		}
		// Deleted first so that saveState below starts from an empty map.
		new File(getFilesDir(), STATE_FILE).delete();
		// This also removes the saved tokens, which share these preferences.
		getSharedPreferences("cmCredentials", MODE_PRIVATE).edit().clear().apply();
		profileId = null;
		personId = null;
		password = null;
		email = null;
		firstName = null;
		surname = null;
		configId = null;
		authType = null;
		eid = null;
		userAppRoles = new ArrayList<String>();
		hasUsedLDAPProfile = false;
		hasUsedOAuthProfile = false;
		positionsFavourites = new ArrayList<Object>();
		profileDoneStartup = new HashMap<String, Long>();
		startupData = new HashMap<String, String>();
		// profileGroups aren't cleared, so the new file keeps them with Settings' choices. With
		// profileId null, no person entry and no startup data are saved.
		saveState();
		switchLanguagePack();
		android.content.Intent intent = new android.content.Intent(activity, com.pelnobex.campusm.activity.FragmentHolder.class);
		// CLEAR_TASK ends every activity of the task, so back can't return to the logged-in
		// screens.
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * The person cancelled the device's unlock on start-up and would not log out (LogoutDialog): the
	 * unlock is asked for again.
	 */
	public void createPasswordPromptForStartupNotAuthorising(Activity activity) {
		activity.startActivity(new android.content.Intent(activity, com.pelnobex.campusm.security.BiometricActivity.class));
	}

	// ---- News, alerts, recents, directory and previous updates ----

	/** The news feeds that News lists: the current profile's feeds that the person shows, in order. */
	public ArrayList<HashMap<String, String>> feeds = new ArrayList<HashMap<String, String>>();
	/** The directory entry that DirectoryDetail shows. */
	public HashMap<String, Object> dirPass = new HashMap<String, Object>();
	private com.pelnobex.campusm.object.AlertUpdateListener alertListener;
	/** The alerts changed while no list was listening. */
	private boolean alertsChanged;

	/** The alert list to tell of changes; it is told at once of a change that no list has heard of. */
	public synchronized void setAlertListUpdateListener(com.pelnobex.campusm.object.AlertUpdateListener listener) {
		alertListener = listener;
		// A pending change goes once, to the next listener set, which must not be null.
		if (alertsChanged) {
			alertsChanged = false;
			listener.onAlertUpdate();
		}
	}

	public synchronized void removeAlertListListener() {
		alertListener = null;
	}

	private synchronized void alertsChanged() {
		// Called from the alerts thread, so onAlertUpdate runs there and not on the UI thread.
		if (alertListener != null) {
			alertListener.onAlertUpdate();
		} else {
			alertsChanged = true;
		}
	}

	/**
	 * Downloads the person's alerts of the current profile into the database in the background,
	 * then tells the alert list.
	 */
	public void doRefreshUpdateAlertsCount() {
		// Each call starts its own thread; overlapping calls both store.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> response = response(serviceCall("getAlerts", "personId", personId,
						"password", password).callService(), "getAlerts");
				if (response != null) {
					// Stored before the list is told, so it reads the new alerts.
					dh.storeAlerts(DataHelper.rows(response.get("alerts")));
					alertsChanged();
				}
			}
		}, "alerts").start();
	}

	/** Deletes the person's alert on the server. Blocking. */
	public boolean deleteAlert(com.pelnobex.campusm.object.Alert alert) {
		return alertCall("deleteAlert", alert);
	}

	/** Tells the server that the person has read the alert. Blocking. */
	public boolean readAlert(com.pelnobex.campusm.object.Alert alert) {
		return alertCall("readAlert", alert);
	}

	private boolean alertCall(String operation, com.pelnobex.campusm.object.Alert alert) {
		return response(serviceCall(operation, "personId", personId, "password", password,
				"code", alert.getCode()).callService(), operation) != null;
	}

	/** Sends the codes of the person's news feeds, in their order, to the server. Blocking. */
	public boolean sendFeeds() {
		StringBuilder codes = new StringBuilder();
		for (HashMap<String, String> feed : feeds) {
			// Comma-joined in the feeds' order, such as "a,b"; no feeds give "". A missing code
			// appends "null".
			codes.append(codes.length() == 0 ? "" : ",").append(feed.get("code"));
		}
		return response(serviceCall("saveFeeds", "personId", personId, "password", password,
				"profileId", profileId, "feeds", codes.toString()).callService(), "saveFeeds") != null;
	}

	/** The items of a news feed of the current profile, or null when they can't be had. Blocking. */
	public List<HashMap<String, Object>> getFeedItems(String feedCode) {
		HashMap<String, Object> response = response(serviceCall("getFeedItems", "profileId", profileId,
				"feedCode", feedCode).callService(), "getFeedItems");
		return response == null ? null : DataHelper.rows(response.get("items"));
	}

	/** The directory's people whose first or last name starts with the text, or null when they can't be had. Blocking. */
	public List<HashMap<String, Object>> searchDirectory(String text) {
		HashMap<String, Object> response = response(serviceCall("searchDirectory", "personId", personId,
				"password", password, "search", text).callService(), "searchDirectory");
		return response == null ? null : DataHelper.rows(response.get("people"));
	}

	/** Makes the saved roles of the current profile's person the current roles. */
	public void updateUserAppRoles() {
		// Read from the file, so roles set in memory but not saved are replaced. With no saved
		// roles they stay.
		HashMap<String, Object> person = (HashMap<String, Object>) readState().get("profile." + profileId);
		if (person != null && person.get("userAppRoles") != null) {
			userAppRoles = (ArrayList<String>) person.get("userAppRoles");
		}
	}

	// ---- Browser, web apps and file store ----

	private com.pelnobex.campusm.filemanager.FileManager fileManager;

	/** The app's file store. */
	public com.pelnobex.campusm.filemanager.FileManager getFileManager() {
		if (fileManager == null) {
			// Made on first use and kept for the app's life.
			fileManager = new com.pelnobex.campusm.filemanager.FileManager(this);
		}
		return fileManager;
	}

	// ---- Maps, positions and favourites ----

	/** The person's favourite positions (position rows), kept with the person's state. */
	public ArrayList<Object> positionsFavourites = new ArrayList<Object>();

	/** Adds (addFavourite) or removes (removeFavourite) one of the person's favourite positions on the server. Blocking. */
	public boolean updateFavourite(String operation, String posCode, String mapCode) {
		return response(serviceCall(operation, "orgCode", getOrgCode(this), "profileId", profileId, "personId", personId,
				"password", password, "posCode", posCode, "mapCode", mapCode).callService(), operation) != null;
	}

	/** Downloads the current profile's map images into the image cache as large map images (URL + "XL"). */
	void preSeedMapImages(ImageLoader loader) {
		for (Object map : dh.getMaps(profileId)) {
			String img = (String) ((HashMap<?, ?>) map).get("img");
			// The cache key is the URL + "XL", such as "m.png" giving "m.pngXL". The plain URL is
			// downloaded into that file, and images already cached are skipped.
			if (img != null && !img.isEmpty() && !loader.isImageOnCache(img + "XL")) {
				loader.download(img, loader.getCacheFile(img + "XL"));
			}
		}
	}

	// ---- Timetable ----

	/** Attendance V2: the timetable's events are copied for it and its reminders set. */
	public boolean ATM2_ENABLED;

	public boolean isATM2_ENABLED() {
		return ATM2_ENABLED;
	}

	/** The settings of one of the current profile's services (its serviceDetails row); empty when it has none. */
	public HashMap<String, String> getDetailsForService(String serviceName) {
		HashMap<String, String> details = new HashMap<String, String>();
		// String.valueOf turns a null profileId into the text "null". With several rows, later
		// rows overwrite earlier keys.
		for (HashMap<String, String> row : dh.query("serviceDetails", "profileId = ? AND serviceName = ?", String.valueOf(profileId), serviceName)) {
			for (Map.Entry<String, String> entry : row.entrySet()) {
				// Drops the key columns and empty values, leaving only the service's settings.
				if (entry.getValue() != null && !entry.getKey().equals("profileId") && !entry.getKey().equals("serviceName")) {
					details.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return details;
	}

	/**
	 * The username and password for a service: those saved for its service access, else (a service
	 * of the app's own server) the person's id and app password; null when there are none.
	 */
	public HashMap<String, String> getCredentialsForService(String serviceName) {
		String serviceAccessId = getDetailsForService(serviceName).get("serviceAccessId");
		// A service with a service access but no saved credentials gives null, with no fall back
		// to the person's id.
		if (serviceAccessId != null) {
			return getCredentialsForServiceWithUserId(serviceAccessId, this);
		}
		if (personId == null) {
			return null;
		}
		HashMap<String, String> creds = new HashMap<String, String>();
		creds.put("username", personId);
		creds.put("password", password);
		return creds;
	}

	/** The sign-in token saved for a service access, with its expiryDate; null when there is none. */
	public HashMap<String, String> getCMAUTHToken(String serviceAccessId) {
		return savedForService(serviceAccessId, "token", "expiryDate");
	}

	public void setCMAUTHToken(String serviceAccessId, String token, String expiryDate) {
		saveForService(serviceAccessId, "token", token, "expiryDate", expiryDate);
	}

	// ---- Attendance, upload queue and event logger ----

	/** The upload queue's wait before its next try, in ms (UploadQueueService); kept with the app's state. */
	public long currentBgRetryTimeLength;
	/**
	 * What the debug-event logger reads about the session (and then drops): the service accesses signed in to (their
	 * tokens are kept by setCMAUTHToken), the start-up time and when the roles and profiles were last updated.
	 */
	public HashMap<String, Object> CMAUTHTokens = new HashMap<String, Object>();
	public long startupTime;
	public Date rolesLastUpdated;
	public Date profilesLastUpdated;
	private final ArrayList<org.altbeacon.beacon.Beacon> interactiveBeacons = new ArrayList<org.altbeacon.beacon.Beacon>();
	/**
	 * Made once per process, so each start of the app gets a new id.
	 */
	private static final String clientSessionId = UUID.randomUUID().toString();

	/** The beacons that the person has checked in at; none here, as nothing scans for beacons. */
	public ArrayList<org.altbeacon.beacon.Beacon> getInteractiveBeacons() {
		return interactiveBeacons;
	}

	/** This run of the app. */
	public static String getCurrentClientSessionId() {
		return clientSessionId;
	}

	// ---- Council services ----

	/**
	 * A council call: the operation posted to the app's server, or to the url with its HTTP user and
	 * password when one is given; the operation's response, or null. Blocking.
	 */
	public HashMap<String, Object> callCouncilService(String url, String user, String password, String operation,
			String... namesAndValues) {
		ServiceConnect sc = serviceCall(operation, namesAndValues);
		if (url != null) {
			// The url replaces the whole address, operation path included.
			sc.url = url;
		}
		// The password here is the parameter, not the person's app password. User and password are
		// set whatever the url.
		sc.basicAuthUser = user;
		sc.basicAuthPassword = password;
		return response(sc.callService(), operation);
	}

	/** True when the profile's start-up download offers council services (flows). */
	public boolean hasStartupFlow() {
		return !dh.getStartupFlowIds().isEmpty();
	}

}
