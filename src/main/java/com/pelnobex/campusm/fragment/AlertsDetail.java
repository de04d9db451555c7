/*
 * Shows a single alert, taken from the fragment arguments either as a serialized object or as a
 * code looked up in app.dh. The view fills in the title and date, renders the message as HTML in a
 * WebView, and wraps it in a link when the alert carries an action. When the alert is unread and
 * the device is online, it is marked read locally and a background ReadAlertTask is started.
 * deleteAlert removes the alert locally, finishes the removal on a background thread, and returns
 * to the previous screen.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlertsDetail extends Fragment{
	/**
	 * Stays null if the arguments carry neither key, in which case the view is returned with no
	 * content bound.
	 */
	Alert alert;
	cmApp app;
	/**
	 * Starts empty so the action bar and analytics hit still get a title when no alert was found.
	 */
	private String title = "";
	private View rootView;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater,container,savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_alert_detail, null);
		
	    app = (cmApp)getActivity().getApplication();
	    
	    // the alert comes either as an object or as a code to look up
	    if (getArguments()!=null)
	    {
	    	if (getArguments().containsKey("alert"))
	    	{
	    		alert = (Alert)getArguments().getSerializable("alert");
	    	}
	    	
	    	// Checked after "alert", so when both keys are present the looked-up alert replaces
	    	// the serialized one.
	    	if (getArguments().containsKey("selectedCode"))
	    	{
	    		alert = app.dh.getAlert(getArguments().getString("selectedCode"));
	    	}
	    }
	    
	    if (alert != null)
	    {
	    	title = alert.getTitle();
	    	com.pelnobex.campusm.control.TextView msgtitle = (com.pelnobex.campusm.control.TextView)rootView.findViewById(R.id.msgtitle);
	    	if (msgtitle!=null)
	    	{
	    		msgtitle.setText(alert.getTitle());
	    	}
	    	com.pelnobex.campusm.control.TextView msgdate = (com.pelnobex.campusm.control.TextView)rootView.findViewById(R.id.msgdate);
	    	if (msgdate!=null)
	    	{
	        	Calendar gc = DateHelper.getCalFromStringIncludeTimeZone(alert.getFormattedDate());
	        	Date date = new Date(gc.getTimeInMillis());
	        	String dateTime = app.getDateFormat("timeDateFormat",date,getActivity().getBaseContext());
	    		msgdate.setText(dateTime);
	    	}
	    	ImageButton deleteAlertButton = (ImageButton)rootView.findViewById(R.id.deletealert);
	    	if (deleteAlertButton!=null)
	    	{
	    		deleteAlertButton.setTag("DEL");
	    		deleteAlertButton.setOnClickListener(new DeleteClickListener(this));
	    		deleteAlertButton.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_deleteAlert)));
	    	}

	    	
	    	WebView webView = (WebView) rootView.findViewById(R.id.webview);
	    	
	    	WebSettings wSettings = webView.getSettings();
	    	wSettings.setSupportZoom(true);
	    	// JavaScript and zoom are enabled for the message HTML; mixed-content compatibility
	    	// mode and third-party cookies are enabled on this WebView too.
	    	wSettings.setJavaScriptEnabled(true);
	    	webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

	    	wSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    	CookieManager mCookieManager = CookieManager.getInstance();
	    	mCookieManager.setAcceptThirdPartyCookies(webView,true);

	    	// A fixed style header is prepended so the message renders with the screen's
	    	// background colour and font.
	    	String msg = "<head><style>body {background-color:#f2f2f2; font-family:Helvetica,sans-serif;vertical-align: middle;}</style></head>";

	    	String action = alert.getAction();
	    	String message = alert.getMessage();
	    	String loadMessage;
	    	// With an action, for example action "x" and message "Hi", the body becomes the header
	    	// followed by <a href='x'>Hi</a>; without one it is the header followed by the raw
	    	// message.
	    	if (action!=null){
	    		loadMessage = msg + "<a href='"+action+"'>"+message+"</a>";
	    	}else{
	    		loadMessage = msg + message;
	    	}

	        // The base URL gives relative links in the message a host to resolve against; the
	        // empty last argument is the history URL.
	        webView.loadDataWithBaseURL("http://www.alerts-host.example", loadMessage, "text/html", "UTF-8", "");

	    	if (!alert.isRead())
	    	{
		    	// Offline, the alert is left unread, so it is retried the next time it is opened.
		    	if (NetworkHelper.isNetworkConnected(getActivity())){
			    	alert.setRead(true);

			    	ArrayList<Alert> updateList = new ArrayList<Alert>();
			    	updateList.add(alert);

			    	// The read flag is saved locally and the count refreshed before the background
			    	// task starts, so the list shows it as read at once.
			    	app.dh.updateAlerts(updateList);
			    	app.doRefreshUpdateAlertsCount();
			    	
					readRunnable = new ReadAlertTask(this);
					Thread t = new Thread(null, readRunnable, "ReadAlertBackground");
					t.start();
		    	}
	    	}

	    	// Set after the load call; it takes the fragment so link handling can refer back to
	    	// it.
	    	webView.setWebViewClient(new AlertWebViewClient(this));
	    }

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
    	return rootView;
    }

    public void onResume(){
        super.onResume();
        ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
    }

	private Runnable readRunnable;
	private Runnable deleteRunnable;

	/**
	 * Does nothing but log under a UI monkey, shows a dialog when offline, and otherwise deletes
	 * and navigates back.
	 */
	public void deleteAlert()
	{
		if (ActivityManager.isUserAMonkey())
		{
        	Dbg.e("ALERTS", "User is a UI Monkey. Do not delete alert.");
		}
		else
		{
	    	if (NetworkHelper.isNetworkConnected(getActivity())){
	    		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"DeleteAlert");
				ArrayList<Alert> arrayList = new ArrayList<Alert>();
				arrayList.add(alert);
				// The local copy is removed on the calling thread before the background work
				// starts.
				app.dh.removeAlerts(arrayList);
				// Runs app.deleteAlert and then saveState, in that order, so the saved state
				// reflects the deletion.
				deleteRunnable = new Runnable()
				{   
			    	public void run()
					{
						app.deleteAlert(alert);
						app.saveState();
	                }
		        };

				Thread t = new Thread(null, deleteRunnable, "DeleteAlertBackground");
				t.start();

				FragmentHolder parent = (FragmentHolder)getActivity();
	            // Navigates back right after starting the thread, without waiting for it to
	            // finish.
	            parent.onBackPressed();
	    	}else{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	    			.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_connected)))
					.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connectedtoInternet_toDeleteAlerts)))
	    			.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)),null);
	    		builder.show();
	    	}
		}
	}
}
