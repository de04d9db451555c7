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
	static final String NAMESPACE = "http://campusm.gw.com/campusm";

	public static final String INSIGHT_HIT_PAGE = "PAGE";
	public static final String INSIGHT_HIT_SESSION = "SESSION";
	public static final String INSIGHT_HIT_BIOMETRICS = "BIOMETRICS";
	public static final String INSIGHT_HIT_MAP = "MAP";

	/** The device's last known location, or null. */
	public static Location currentLocation;
	private static boolean downloadingInBackground;

	/** The app's shipped defaults (res/raw/defaults.properties). */
	public Properties defaults;
	public DataHelper dh;
	public RecentManager recentManager;

	// The current profile and its data.
	public String profileId;
	public ArrayList<Object> profileGroups = new ArrayList<Object>();
	public HashMap<String, String> startupData = new HashMap<String, String>();
	/** Profiles whose start-up download has run, with its time. */
	public HashMap<String, Long> profileDoneStartup = new HashMap<String, Long>();
	public ArrayList<String> userAppRoles = new ArrayList<String>();
	public Object availableFeeds;
	public long availableFeedsLUD;

	// The person in the current profile.
	public String personId;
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
		defaults = new Properties();
		try (InputStream in = getResources().openRawResource(R.raw.defaults)) {
			defaults.load(in);
		} catch (IOException e) {
			Dbg.e(TAG, "defaults: " + e);
		}
		dh = new DataHelper(this);
		recentManager = new RecentManager(dh);
		refreshState();
		startupData = dh.getStartupData(profileId);
		switchLanguagePack();
	}

	// ---- Organisation and server ----

	public static String getOrgCode(Context context) {
		return app(context).defaults.getProperty("orgCode");
	}

	public static String getMasterOrgCode(Context context) {
		return app(context).defaults.getProperty("masterOrgCode");
	}

	public static String getMasterOrgPassword(Context context) {
		return app(context).defaults.getProperty("masterOrgPassword");
	}

	public static String getBaseUrl(Context context) {
		return app(context).defaults.getProperty("baseURL");
	}

	public static String getWebHost(cmApp app) {
		return app.startupData.get("webHost");
	}

	private static cmApp app(Context context) {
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
		for (int i = 0; i < namesAndValues.length; i += 2) {
			NetworkHelper.createdom4jElementWithContent(root, namesAndValues[i], namesAndValues[i + 1]);
		}
		ServiceConnect sc = new ServiceConnect(this, defaults.getProperty("baseURL") + "/" + operation);
		sc.dom4jpayload = doc;
		return sc;
	}

	/** The reply's response for the operation, or null after a fault, an error status or no reply. */
	private HashMap<String, Object> response(HashMap<String, Object> reply, String operation) {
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
		if (password == null || password.isEmpty()) {
			password = UUID.randomUUID().toString();
		}
		HashMap<String, Object> response = response(serviceCall("setupPerson", "orgCode", getOrgCode(this),
				"profileId", profileId, "firstName", firstName, "surname", surname, "email", email, "password", password,
				"rolesLoadFailed", String.valueOf(rolesLoadFailed)).callService(), "setupPerson");
		if (response == null) {
			return false;
		}
		this.personId = (String) response.get("personId");
		this.email = (String) response.get("email");
		this.firstName = (String) response.get("firstName");
		this.surname = (String) response.get("surname");
		this.password = password;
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
			dh.storeStartup(profileId, response);
			startupData = dh.getStartupData(profileId);
			switchLanguagePack();
			profileDoneStartup.put(profileId, System.currentTimeMillis());
			if (logUpdate) {
				dh.insertLastUpdate(profileId, getProfileDescriptionByProfileID(profileId));
			}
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
			final int progress = (i + 1) * 100 / urls.size();
			if (dialog != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setProgress(progress);
					}
				});
			}
		}
	}

	/** Makes the language pack of the current profile's language the one that texts are read from. */
	public void switchLanguagePack() {
		dh.loadLanguagePack(getLanguageIDByProfileID(profileId));
	}

	// ---- Profiles ----

	/** The profile group holding the profile, or null. */
	public HashMap<String, Object> getProfileGroupByProfileID(String profileId) {
		for (Object group : profileGroups) {
			for (HashMap<String, Object> profile : DataHelper.rows(((HashMap<String, Object>) group).get("profiles"))) {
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
		SharedPreferences prefs = context.getSharedPreferences("cmCredentials", MODE_PRIVATE);
		if (!prefs.contains(serviceAccessId + ".username")) {
			return null;
		}
		HashMap<String, String> creds = new HashMap<String, String>();
		creds.put("username", prefs.getString(serviceAccessId + ".username", null));
		creds.put("password", prefs.getString(serviceAccessId + ".password", null));
		return creds;
	}

	public void setCredentialsForServiceWithUserId(String serviceAccessId, String username, String password) {
		getSharedPreferences("cmCredentials", MODE_PRIVATE).edit()
				.putString(serviceAccessId + ".username", username)
				.putString(serviceAccessId + ".password", password)
				.apply();
	}

	// ---- Recording, dates, location ----

	/** Records an insight (analytics) hit of a type for the current profile. */
	public void addHitToInsight(String type, String desc) {
		dh.insertInsightHit(profileId, type, desc);
	}

	/** The date in the pattern that the defaults give under the key. */
	public String getDateFormat(String key, Date date, Context context) {
		return new SimpleDateFormat(defaults.getProperty(key, "dd MMM yyyy HH:mm")).format(date);
	}

	/** Takes the newest last known location of the device's providers as currentLocation. */
	public void updateCurrentLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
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
		HashMap<String, Object> state = readState();
		state.put("profileId", profileId);
		state.put("profileGroups", profileGroups);
		state.put("profileDoneStartup", profileDoneStartup);
		if (profileId != null) {
			state.put("profile." + profileId, personState());
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), STATE_FILE)))) {
			out.writeObject(state);
		} catch (IOException e) {
			Dbg.e(TAG, "saveState: " + e);
		}
	}

	/** Reloads the saved state: the app's, when no profile is current, and the current profile's person. */
	public void refreshState() {
		HashMap<String, Object> state = readState();
		if (profileId == null) {
			profileId = (String) state.get("profileId");
			if (state.containsKey("profileGroups")) {
				profileGroups = (ArrayList<Object>) state.get("profileGroups");
				profileDoneStartup = (HashMap<String, Long>) state.get("profileDoneStartup");
			}
		}
		HashMap<String, Object> person = (HashMap<String, Object>) state.get("profile." + profileId);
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
		return person;
	}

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
	// ---- Login, profiles and device unlock (issue 4) ----

	// ---- Settings, feedback, share and logout (issue 5) ----

	// ---- News, alerts, recents, directory and previous updates (issue 6) ----

	// ---- Browser, web apps and file store (issue 7) ----

	private com.pelnobex.campusm.filemanager.FileManager fileManager;

	/** The app's file store. */
	public com.pelnobex.campusm.filemanager.FileManager getFileManager() {
		if (fileManager == null) {
			fileManager = new com.pelnobex.campusm.filemanager.FileManager(this);
		}
		return fileManager;
	}

	// ---- Maps, positions and favourites (issue 8) ----

	// ---- Timetable (issue 9) ----

	// ---- Attendance, upload queue and event logger (issue 10) ----

	// ---- Council services (issue 11) ----

}
