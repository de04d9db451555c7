/*
 * Collects a username and password for one profile group, sends them as an XML login request on a
 * background thread, and routes the reply. onCreate picks the group from the application's
 * profileGroups by the intent's profileGroupIndex and reads its authAccess map, which supplies the
 * service id, endpoint and basic-auth values. onClick checks both fields, stores the credentials
 * in the application under the ldapServiceAccess id, shows a progress dialog and starts
 * performLogin, which reads them back. performLogin posts runnables to the UI thread: an error
 * dialog with dismissProgressRunnable, or profileChooserRunnable after it fills userAttributes and
 * userRoles, which ProfileChooser and SetupTask read.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class HomeViewSetupUniversityCredentials extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Shared with ProfileChooser and SetupTask; every dismissal in these classes sets it back to
	 * null, so a second dismiss attempt is skipped.
	 */
	ProgressDialog progressDialog=null;
	
	/**
	 * Guards against a second login while one runs. onClick sets it, and it is cleared by the
	 * onClick validation exits, dismissProgressRunnable and ProfileChooser.run.
	 */
	boolean loginBusy = false;
	/**
	 * Hides the action bar and reveals the splash container; SetupTask posts it after a successful
	 * setup, before it shows its configuring dialog.
	 */
	Runnable showSplashRunnable = new Runnable(){
		public void run(){
			HomeViewSetupUniversityCredentials.this.getSupportActionBar().hide();
			HomeViewSetupUniversityCredentials.this.findViewById(R.id.rlSplashContainer).setVisibility(View.VISIBLE);
		}
	};
	
	private Runnable loginRunnable;
	
	/**
	 * Read from intent extras; ProfileChooser shows errorMessage only when no profile matches and
	 * showError equals "Y", ignoring case.
	 */
	String showError, errorMessage;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The chosen group's map, read later by ProfileChooser for its profiles and type entries.
	 */
	HashMap<String, Object> profileGroup;
	/**
	 * userAttributes maps attribute display names to values from the login reply, plus the added
	 * randompassword and rolesLoadFailed entries.
	 */
	HashMap<String, String> authAccess, userAttributes;
	ArrayList<String> userRoles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_login);
		
		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
		
		cmApp app= (cmApp)this.getApplication();
		
		// getInt gives 0 when the key is absent, which selects the first group.
		Integer profileGroupIndex = this.getIntent().getExtras().getInt("profileGroupIndex");
		
		profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
		

		// Falls back to an empty map so later get calls return null instead of throwing on a
		// missing or non-map entry.
		if (profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap){
			authAccess = (HashMap) profileGroup.get("authAccess");	
		} else {
			authAccess = new HashMap();
		}
		
		if (this.getIntent().getExtras() != null){
			showError = this.getIntent().getExtras().getString("showError");
			errorMessage = this.getIntent().getExtras().getString("errorMsg");
		}
		
		Button login = findViewById(R.id.login);
		
		// onClick acts only on views carrying this tag.
		login.setTag("CONTINUE");
		login.setOnClickListener(this);
		
		final LinearLayout mLoginExtras = findViewById(R.id.llLoginExtras);
		mLoginExtras.setVisibility(View.GONE);
		EditText email = findViewById(R.id.email);
		// User-facing strings here all pass through DataHelper.getDatabaseString before display.
		email.setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));

	}
	
	/**
	 * Ends a failed or finished attempt: closes the dialog and clears loginBusy so the button
	 * works again; dismiss errors, such as a window already gone, are swallowed.
	 */
	private Runnable dismissProgressRunnable = new Runnable(){
		public void run(){
			if(progressDialog != null){
				try{
					progressDialog.dismiss();
					progressDialog = null;
				} catch(Exception e){} //Do nothing	
			}
			loginBusy = false;
		}
	};
	
	/**
	 * Built once with this activity; performLogin posts it to the UI thread after a complete login
	 * reply.
	 */
	private Runnable profileChooserRunnable = new ProfileChooser(this);
	/**
	 * Runs on the background thread started in onClick and touches the UI only through
	 * runOnUiThread; credentials come back from the application under the same ldapServiceAccess
	 * key onClick stored them with.
	 */
	static void performLogin(HomeViewSetupUniversityCredentials homeViewSetupUniversityCredentials) {
		cmApp app = (cmApp) homeViewSetupUniversityCredentials.getApplication();
		HashMap<String,String> creds = app.getCredentialsForServiceWithUserId(homeViewSetupUniversityCredentials.authAccess.get("ldapServiceAccess"), homeViewSetupUniversityCredentials);
		// There is no return here, so a null creds falls through and the creds.get call below
		// throws; the catch ends the attempt.
		if(creds == null){
			homeViewSetupUniversityCredentials.runOnUiThread(new ShowCredentialsError(homeViewSetupUniversityCredentials));
			homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.dismissProgressRunnable);
		}
		try {
			ServiceConnect conn = new ServiceConnect();
			Document doc = DocumentHelper.createDocument();
			// The request is a login root in the campusm namespace with username and password
			// child elements.
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			Element root = doc.addElement(new QName("login",ns));
			NetworkHelper.createdom4jElementWithContent(root, "username", creds.get("username"));
			NetworkHelper.createdom4jElementWithContent(root, "password", creds.get("password"));

			conn.app = app;
			conn.dom4jpayload = doc;
			// Endpoint and basic-auth values come from authAccess; any missing key gives null
			// here.
			conn.url=homeViewSetupUniversityCredentials.authAccess.get("authEndpoint");
			conn.basicAuthUser = homeViewSetupUniversityCredentials.authAccess.get("authUsername");
			conn.basicAuthPassword = homeViewSetupUniversityCredentials.authAccess.get("authPassword");

			conn.serviceAccessId = homeViewSetupUniversityCredentials.authAccess.get("ldapServiceAccess");

			// The parsed reply is checked for faultstring, then returnStatus, then loginResponse.
			HashMap profileData =  conn.callService();

			// The fault check does not end the method: returnStatus and loginResponse are still
			// examined below, so one reply can post more than one runnable.
			if (profileData.get("faultstring")!= null){
				homeViewSetupUniversityCredentials.runOnUiThread(new ShowFaultDialog(homeViewSetupUniversityCredentials, profileData));
				homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.dismissProgressRunnable);
			}

			// A returnStatus with type "E" picks a dialog: desc "Not authorised" or "password is
			// empty" gives the not-authorised dialog, any other desc the generic one; any other
			// type shows nothing and only ends the attempt.
			if (profileData.get("returnStatus")!= null){
				if (((HashMap)profileData.get("returnStatus")).get("type").equals("E")){
					if (((HashMap)profileData.get("returnStatus")).get("desc").equals("Not authorised") || ((HashMap)profileData.get("returnStatus")).get("desc").equals("password is empty")){
						homeViewSetupUniversityCredentials.runOnUiThread(new ShowNotAuthorisedDialog(homeViewSetupUniversityCredentials));
					} else {
						homeViewSetupUniversityCredentials.runOnUiThread(new ShowReturnStatusDialog(homeViewSetupUniversityCredentials, profileData));
					}
				}
				homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.dismissProgressRunnable);
			} else  if (profileData.get("loginResponse") != null) {
				HashMap loginResponse = (HashMap)profileData.get("loginResponse");
				ArrayList userAttributesArray;
				// attrs may be a list or a single map holding one attributeitem; for example
				// {attributeitem: {attributeDisplayName: mail, attributeValue: a@b}} becomes a
				// one-element list. Anything else gives an empty list, which then fails the mail
				// check.
				if (loginResponse.get("attrs") instanceof java.util.ArrayList){
					userAttributesArray = (ArrayList<HashMap<String, String>>)loginResponse.get("attrs");
				} else if (loginResponse.get("attrs") instanceof java.util.HashMap){
					userAttributesArray = new ArrayList<HashMap<String, String>>();
					userAttributesArray.add(((HashMap)loginResponse.get("attrs")).get("attributeitem"));
				} else {
					userAttributesArray = new ArrayList(); //use this to check for missing email
				}
				homeViewSetupUniversityCredentials.userAttributes = new HashMap<String, String>();
				// A repeated display name overwrites the earlier value.
				for (int i=0; i<userAttributesArray.size(); i++){
					((HashMap) homeViewSetupUniversityCredentials.userAttributes).put(((HashMap)userAttributesArray.get(i)).get("attributeDisplayName"), ((HashMap<String, String>)userAttributesArray.get(i)).get("attributeValue"));
				}
				// A mail value is required; without one no profile is chosen.
				if (!homeViewSetupUniversityCredentials.userAttributes.containsKey("mail") || homeViewSetupUniversityCredentials.userAttributes.get("mail").equals("")){
					homeViewSetupUniversityCredentials.runOnUiThread(new ShowMissingMailDialog(homeViewSetupUniversityCredentials));
					homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.dismissProgressRunnable);
				} else {
					// Missing or empty names are set to "" so readers in ProfileChooser and
					// SetupTask get a non-null string.
					if (!homeViewSetupUniversityCredentials.userAttributes.containsKey("first_name") || homeViewSetupUniversityCredentials.userAttributes.get("first_name").equals("")){
						homeViewSetupUniversityCredentials.userAttributes.put("first_name","");
					}
					if (!homeViewSetupUniversityCredentials.userAttributes.containsKey("last_name") || homeViewSetupUniversityCredentials.userAttributes.get("last_name").equals("")){
						homeViewSetupUniversityCredentials.userAttributes.put("last_name","");
					}
					// The application's password is passed on as randompassword to doSetup and to
					// the profile list screen.
					homeViewSetupUniversityCredentials.userAttributes.put("randompassword", app.password);
					String rolesLoadFailed = "false";
					// Stored as the string "true" or "false"; readers turn it back with
					// Boolean.valueOf.
					if (loginResponse.containsKey("rolesLoadFailed") && loginResponse.get("rolesLoadFailed").equals("true")) rolesLoadFailed = "true";
					homeViewSetupUniversityCredentials.userAttributes.put("rolesLoadFailed", rolesLoadFailed);
					// roleNames may be a list or a single map with one roleName, for example
					// {roleName: staff} gives [staff]; any other value gives an empty list.
					if (loginResponse.get("roleNames") instanceof ArrayList){
						homeViewSetupUniversityCredentials.userRoles = (ArrayList<String>)loginResponse.get("roleNames");								
					} else {
						homeViewSetupUniversityCredentials.userRoles = new ArrayList<String>();
						if (loginResponse.get("roleNames") instanceof HashMap){
							Object roleNamesString = ((HashMap)loginResponse.get("roleNames")).get("roleName");
							((ArrayList) homeViewSetupUniversityCredentials.userRoles).add(roleNamesString);
						}
					}
					// The progress dialog stays open here; ProfileChooser closes or replaces it.
					homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.profileChooserRunnable);
				}
			} else {
				// A reply with none of the expected keys just ends the attempt.
				homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.dismissProgressRunnable);
			}

		}catch (Exception e) {
			e.printStackTrace();
			homeViewSetupUniversityCredentials.runOnUiThread(homeViewSetupUniversityCredentials.dismissProgressRunnable);
		} 

	}
	/**
	 * Closes any dialog, clears the application's history list and starts FragmentHolder with
	 * CLEAR_TOP and NEW_TASK, then finishes this activity.
	 */
	private Runnable openHomeRunnable = new Runnable() {
		public void run() {

			if(progressDialog != null){
				try{
					progressDialog.dismiss();
					progressDialog = null;
				} catch(Exception e){} //Do nothing	
			}
			
			((cmApp)getApplication()).clearHistoryList();
			Intent intent = new Intent(HomeViewSetupUniversityCredentials.this, FragmentHolder.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Runs the image pre-seeding with the current progress dialog on the calling thread, then
	 * posts openHomeRunnable to the UI thread.
	 */
	public void doPreSeed(){
		((cmApp)getApplication()).doPreSeedImages(this, progressDialog);
		runOnUiThread(openHomeRunnable);
	}

	@Override
	public void onClick(View v) {
		EditText email;
		cmApp app= (cmApp)this.getApplication();
		// Compared by identity; it matches because onCreate sets the tag from the same string
		// literal.
		if (v.getTag()=="CONTINUE"){
			// loginBusy is set before validation, so each early return below has to clear it.
			if (loginBusy)return;

			loginBusy = true;
			email= findViewById(R.id.email);
			String emailStr = email.getText().toString();
			if (emailStr == null || emailStr.equals("")){
				new AlertDialog.Builder(HomeViewSetupUniversityCredentials.this)
				.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_name)))
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
				.show();
				loginBusy = false;
				return;
			}


			EditText pass= findViewById(R.id.password);
			String passStr= pass.getText().toString();
			if (passStr == null || passStr.equals("")){
				new AlertDialog.Builder(HomeViewSetupUniversityCredentials.this)
				.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_password)))
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
				.show();
				loginBusy = false;
				return;
			}
			
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0); //hide keyboard

			// Stored before the network check, so they are saved whether or not a login starts;
			// performLogin reads them back by the same key.
			app.setCredentialsForServiceWithUserId(authAccess.get("ldapServiceAccess"), emailStr, passStr);
			
				
			if(NetworkHelper.isNetworkConnected(this)){
				// Indeterminate dialog, closed by dismissProgressRunnable or ProfileChooser, or
				// replaced by SetupTask.
				progressDialog = ProgressDialog.show(HomeViewSetupUniversityCredentials.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
				loginRunnable = new Runnable() {
					public void run() {
						performLogin(HomeViewSetupUniversityCredentials.this);
					}
				};
				// The service call does network I/O, which Android does not allow on the main
				// thread.
				Thread thread = new Thread(null, loginRunnable, "MagentoBackground");
				thread.start();

			} else {
				new AlertDialog.Builder(HomeViewSetupUniversityCredentials.this)
				.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toRegisterFor_thisProfile)))
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
				.show();
				loginBusy = false;
			}
		}   
	}

}
