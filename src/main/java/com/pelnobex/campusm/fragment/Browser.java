package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.dialog.HttpLoginDialog;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.iaap.TokenManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

/**
 * This is an internal browser to load URLs requested from the server.
 * The URL is passed in the argument "url"; if the argument "post_params"
 * is given as well, it gets sent using a post request.
 * 
 */
public class Browser extends Fragment implements View.OnClickListener, DownloadListener {
	
	/**
	 * Argument key for the address to load. Only the part before the first '?' is percent-decoded,
	 * by decodeURL.
	 */
	public static final String ARG_URL = "url";
	
	/**
	 * Request code the chooser client passes to startActivityForResult when it opens the file
	 * picker.
	 */
	public static final int FILE_CHOOSER_SELECT_FILE = 1020;
	
	private static final String TAG = Browser.class.getSimpleName();

	private View rootView;
	private WebView webView;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton stopRefreshButton;
	private ImageButton shareButton;
	private LinearLayout toolbar;
	private ProgressBar progressBar;
	private Handler handler;
	private String url;
	private boolean hideSpinner = false;
	private boolean insightHitSent = false;
	/**
	 * The file-chooser callback the page is waiting on. BrowserChromeClient answers any previous
	 * one with null before replacing it, so only one is pending at a time.
	 */
	ValueCallback<Uri[]> filePathCallback;
	/**
	 * Registered with FragmentHolder while the file picker is open. It is removed on the next
	 * chooser request or in onDestroy.
	 */
	FragmentHolder.OnActivityResultListener activityResultListener = null;
	
	/**
	 * Set once any youtube.com resource loads, and never reset. Only then are the fragment's
	 * onPause/onResume forwarded to the WebView.
	 */
	private boolean webViewPausable = false;

	private boolean useWideViewPort = false;
	String noAndroidToolbar = "N";
	//download manager for the file download 
	String downloadFileName;
	/**
	 * Id of the most recently enqueued download. Starting a new download overwrites it, so only
	 * the latest one is opened on completion.
	 */
	long downloadId;
	DownloadManager downloadManager = null;
	DownloadManager.Request downloadRequest = null;
	
	/**
	 * Registered on the application context, so it hears completions of every DownloadManager
	 * download, not just ours. Hence the id check below.
	 */
	public BroadcastReceiver onDownloadFileComplete= new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        try {
				if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())){
					// A broadcast without the extra yields 0, which is not an id enqueue returns,
					// so it is ignored.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					if(downloadId != Browser.this.downloadId){
						return;
					}else{
						//Set the filter id to that of our download id
						DownloadManager.Query filter = new DownloadManager.Query();
						filter.setFilterById(downloadId);
		
						downloadManager = (DownloadManager) Browser.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
						Cursor c = downloadManager.query(filter);
						
						// moveToFirst is false if the download has since been removed. Failed or
						// pending downloads are never opened.
						if (c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
						    final Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
						    String mime = downloadManager.getMimeTypeForDownloadedFile(downloadId);
		
						    PackageManager packageManager = getActivity().getPackageManager();
						    Intent appIntent = new Intent(Intent.ACTION_VIEW);
						    // Lets the viewing app read the content URI returned by
						    // DownloadManager.
						    appIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						    appIntent.setDataAndType(uri, mime);
		
						    if (appIntent.resolveActivity(packageManager) != null)
						    	startActivity(appIntent);
						    else
						    	Toast.makeText(context, DataHelper.getDatabaseString(getActivity().getString(R.string.lp_cannot_find_app_to_open_file_type)), Toast.LENGTH_SHORT).show();
						    //offer to keep a copy in the app's file store
						    FileImporterDialog.newInstance(uri, downloadFileName).show(getActivity().getSupportFragmentManager(), "fileImporter");
						}
					}
				}
			} catch (Exception e) {
				TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""), "Browser : onReceive : " );
			}
	    }
	}; 

	/**
	 * Cancelling the HTTP auth dialog leaves the page by acting as a back press.
	 */
	private OnLoginDialogActionListener loginDialogListener = new OnLoginDialogActionListener(){

		@Override
		public void onCancel() 
		{
			getActivity().onBackPressed();

		}
	};

	@Override
	public void onClick(View toolbarButton) {
		// The tag, not the view id, picks the action. The stop/refresh button changes its tag
		// between STOP and REFRESH in onPageStarted and onPageFinished.
		if(toolbarButton.getTag().equals("BACK")){
			webView.goBack();
		}else if(toolbarButton.getTag().equals("FORWARD")){
			webView.goForward();
		}else if(toolbarButton.getTag().equals("STOP")){
			webView.stopLoading();
		}else if(toolbarButton.getTag().equals("REFRESH")){
			webView.reload();
		}else if(toolbarButton.getTag().equals("SHARE")){
			// Falls back in order: current URL, then the page's original URL, then the URL this
			// fragment was opened with.
			String urlToShare = webView.getUrl();
			
			//if current url is null or empty
			if(urlToShare == null || urlToShare.equals(""))
				//use the original url of the current page
				urlToShare = webView.getOriginalUrl();
			
			//if current url is still null or empty
			if(urlToShare == null || urlToShare.equals(""))
				//load the url that was used to load this view
				urlToShare = this.url;
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share"));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_browser, null);

		handler = new Handler();
		webView = (WebView) rootView.findViewById(R.id.webview);
		backButton = (ImageButton) rootView.findViewById(R.id.back);
		forwardButton = (ImageButton) rootView.findViewById(R.id.forward);
		stopRefreshButton = (ImageButton) rootView.findViewById(R.id.stoprefresh);
		shareButton = (ImageButton) rootView.findViewById(R.id.share);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);
		useWideViewPort = false;
		String postParams = null;
		String hideLoadingSpinner = null;
		//register download receiver on the app, where the one unregister in onDestroy ends it for every view
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		this.getActivity().getApplicationContext().registerReceiver(onDownloadFileComplete,filter);

		//check  if we have extra ActionBroker.SET_USE_WIDE_VIEW_PORT set to true so we can load zoomed 
		if(this.getArguments() != null && this.getArguments().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT) != null && this.getArguments().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT).equals("true"))
			useWideViewPort = true;

		if(this.getArguments() != null){
			this.url = this.getArguments().getString(ARG_URL);
			//decode the part of the url before the query
			this.url = decodeURL(url);
			
			if(this.getArguments().containsKey("post_params"))
				postParams = this.getArguments().getString("post_params");

			//have we been given any other arguments?
			if(this.getArguments().containsKey("noAndroidToolbar"))
				noAndroidToolbar = this.getArguments().getString("noAndroidToolbar");
			
			if(this.getArguments().containsKey("hideLoadingSpinner"))
				hideLoadingSpinner = this.getArguments().getString("hideLoadingSpinner");

		}
		//setup and load the webview
		this.setupWebView();

		//hide the toolbar if required
		if(noAndroidToolbar != null && noAndroidToolbar.equalsIgnoreCase("Y")) 
			toolbar.setVisibility(View.GONE);
		
		//if we need to hide the loading dots
		if(hideLoadingSpinner != null && hideLoadingSpinner.equalsIgnoreCase("Y")) 
		hideSpinner = true;

		// YouTube addresses go to an outside viewer. The back press is posted so it runs after
		// onCreateView has returned.
		if(this.url.contains("youtube.com"))
		{
			//youtube links are opened outside of this browser.
			startActivity(new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse(this.url)));
			//and fire off a back command once this all finishes.
			handler.post(new Runnable(){
				@Override
				public void run() {
					try{
						
						getActivity().onBackPressed();
					}catch(Exception e){
						e.printStackTrace();
					}
				}			
			});
		}
		
		// restoreState returns null when the bundle holds no WebView state. Only then is the URL
		// loaded afresh.
		if(savedInstanceState == null || webView.restoreState(savedInstanceState) == null){
			//Load the URL in the webView if is a new view, or if its saved state holds no page
			
			if(this.url != null && !this.url.equals(""))
				if(postParams != null)
					webView.postUrl(this.url, EncodingUtils.getBytes(postParams, "base64"));
				else
					webView.loadUrl(this.url);
		}

		this.setRetainInstance(true);

		return rootView;
	}
	
	/**
	 * Percent-decodes only the part before the first '?'; every following part is rejoined
	 * untouched with '?'. Trailing empty parts are dropped by split, so "a?" becomes "a". An
	 * unsupported encoding leaves the URL unchanged.
	 */
	public static String decodeURL(String url){
		try {
			String split[] = url.split("\\?");
			url = URLDecoder.decode(split[0], "utf8");
			
			if(split.length > 1)
				for(int i=1; i< split.length; i++)
					url = url+"?"+split[i];
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return url;
	}

	@Override  
	public void onDestroy()  {
		super.onDestroy();
		//clean the results listener if exists
		if(activityResultListener != null){
			((FragmentHolder) getActivity()).removeOnActivityResultListener(activityResultListener);
			activityResultListener = null;
		}
		// Unregisters from the same application context the receiver was registered on in
		// onCreateView.
		getActivity().getApplicationContext().unregisterReceiver(onDownloadFileComplete);
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype,
			long contentLength) {
		try {
			// Downloading
			//get the file name from the response url or from the response headers.
			downloadFileName = URLUtil.guessFileName(url,contentDisposition,mimetype);

			downloadRequest = new DownloadManager.Request(Uri.parse(url)); 
			downloadRequest.setTitle(downloadFileName)
			.setMimeType(mimetype)
			.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
			.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName)
			//set the user agent to match the browser user agent..
			.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString())
			.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			//Set the cookie for the download request
			String cookie = CookieManager.getInstance().getCookie(url);
			if(cookie!=null && cookie.length() > 0)
				downloadRequest.addRequestHeader("Cookie", cookie);

			downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			// Overwrites any earlier id. A download still running from before will no longer
			// trigger the viewer.
			downloadId = downloadManager.enqueue(downloadRequest);

		} catch (Exception e) {
			TextAndDataHelpers.logExceptionMessage(e, TextAndDataHelpers.newBuilderOf(""), "Browser : onDownloadStart : ");
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// The WebView is paused only after YouTube content was seen; other pages keep running
		// while the fragment is paused.
		if(webViewPausable)
			webView.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		if(webViewPausable && webView != null)
			webView.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)  {
		try{
			webView.saveState(outState);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	//show dialog to user that an application to resolve the link can not be found
	private void showDialogAppNotInstalled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(DataHelper.getDatabaseString(getContext(), R.string.lp_appNotInstalled));
		builder.setPositiveButton(DataHelper.getDatabaseString(getContext(), R.string.lp_OK), null);
		builder.show();
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void setupWebView(){
		//set up the brower
		WebSettings webSettings = webView.getSettings();
		
		//enable zooming
		webSettings.setSupportZoom(true);
		//enable javascript!
		webSettings.setJavaScriptEnabled(true);

		//check where the call is from and if we should load zoomed
		if(this.useWideViewPort)
			webSettings.setUseWideViewPort(true);
		else
			webSettings.setUseWideViewPort(false);

		//if there's no toolbar then let's hide the zoom controls too
		if(noAndroidToolbar.equals("N"))
			webSettings.setBuiltInZoomControls(true);
		else
			webSettings.setBuiltInZoomControls(false);

		//enable local storage
		webSettings.setDomStorageEnabled(true);
		// Allows some HTTP subresources on HTTPS pages, as a browser in compatibility mode would.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		//Set up our button links so that we do stuff when pressed!		
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
		stopRefreshButton.setEnabled(false);
		backButton.setAlpha(.5f);
		forwardButton.setAlpha(.5f);
		stopRefreshButton.setAlpha(.5f);
		backButton.setTag("BACK");
		backButton.setOnClickListener(this);
		forwardButton.setTag("FORWARD");
		forwardButton.setOnClickListener(this);
		// Starts as REFRESH; onPageStarted switches it to STOP while a page loads.
		stopRefreshButton.setTag("REFRESH");
		stopRefreshButton.setImageResource(R.drawable.ic_refresh);
		stopRefreshButton.setOnClickListener(this);
		shareButton.setTag("SHARE");
		shareButton.setOnClickListener(this);

		//set the download listener for the webView
		webView.setDownloadListener(this);

		//Add a WebViewClient so we can override onPageFinished
		webView.setWebViewClient(new WebViewClient(){
			//once youtube content is loaded the web view gets paused and resumed with the fragment
			@Override

			public void onLoadResource (final WebView view, String url){
				super.onLoadResource(view,url);
				// Matches any resource URL containing the text, including query strings.
				if(url.contains("youtube.com")){
					webViewPausable = true;
				}
			}
			//this is where a page load is finished
			@Override
			public void onPageFinished(final WebView view, String url) {
				if (webView.canGoBack()) {
					// enable back button
					backButton.setEnabled(true);
					backButton.setAlpha(1.0f);
				} else {
					backButton.setEnabled(false);
					backButton.setAlpha(.5f);
				}

				if (webView.canGoForward()) {
					// enable forward button
					forwardButton.setEnabled(true);
					forwardButton.setAlpha(1.0f);
				} else {
					forwardButton.setEnabled(false);
					forwardButton.setAlpha(.5f);
				}
				// enable and reset refresh button
				stopRefreshButton.setEnabled(true);
				stopRefreshButton.setAlpha(255);
				stopRefreshButton.setTag("REFRESH");
				stopRefreshButton.setImageResource(R.drawable.ic_refresh);

				//we pass the title back to android using alert
				webView.loadUrl("javascript:(function() {alert('TITLEBACK::' + document.title);})()");

				// stop the swipy refresh
				try{
					((FragmentHolder)getActivity()).setPullToRefreshComplete();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// remove progress bar
				progressBar.setVisibility(View.GONE);
				
				try {
					if (webView.getTitle() != null)
						((FragmentHolder) getActivity()).getSupportActionBar().setTitle(webView.getTitle());
					//send an insight hit so we know a page was loaded
					if(!insightHitSent){
						((cmApp) (getActivity().getApplication())).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, webView.getTitle());
						insightHitSent = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon)
			{
				stopRefreshButton.setEnabled(true);
				stopRefreshButton.setAlpha(1.0f);
				stopRefreshButton.setTag("STOP");
				stopRefreshButton.setImageResource(R.drawable.ic_cancel);
				
				// add progress bar
				if(!hideSpinner)
					progressBar.setVisibility(View.VISIBLE);

			}
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
			{
				if (getContext() == null)
				{
					Log.e(TAG, "onReceivedHttpAuthRequest: Null Context");
				}
				// The dialog answers the auth handler. Cancelling it runs loginDialogListener,
				// which goes back.
				HttpLoginDialog loginDialog = new HttpLoginDialog(getContext(), loginDialogListener);
				loginDialog.showLoginDialog(handler);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Stores the token, tells the holder, then sends a back key down event to close
				// this page. Returning true keeps the WebView from loading the scheme.
				if (url.contains("campusm://token="))
				{
					//there is special url we need to listen for back from moodle so read it and treat as login
					new TokenManager().saveMoodleToken(getActivity().getApplicationContext(), url);
					((FragmentHolder)getActivity()).notifyMoodleTokenSaved();
					getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
					return true;
				}
				//let's handle some URI schemes..
				else if (url.startsWith("openURL:"))
				{
					//we're opening a url or action
					ActionBroker broker = new ActionBroker(getActivity());
					ActionBroker.ActionInstance action = broker.parseUrlAction(url);
					
					((FragmentHolder) getActivity()).performAction(action);
					
					return true;
				}
				else if (url.startsWith("intent:"))
				{
					PackageManager manager = getContext().getPackageManager();
					
					Intent intent;
					try
					{
						
						// Clearing component and selector and adding BROWSABLE means only
						// activities that accept browsable intents can match. The page cannot
						// target a named component.
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						
						if (intent.resolveActivity(manager) != null)
						{
							//there's an activity that can resolve this url so lets just allow the app to deal with it
							getActivity().startActivity(intent);
						}
						else
						{
							//show dialog to user that an application to resolve the link can not be found 
							showDialogAppNotInstalled();
						}
						
						return true;
					}
					catch (URISyntaxException e)
					{
						// A malformed intent URI falls through to return false, so the WebView
						// tries to load it itself.
						e.printStackTrace();
					}
				}
				else if (url.startsWith("mailto:"))
				{
					//open a mail app
					String email = url.replaceFirst("mailto:", "").trim();

					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					
					startActivity(mailIntent);
					
					return true;
				}
				else if (url.startsWith("tel:"))
				{
					Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					
					startActivity(telIntent);
					
					return true;
				}
				else if (url.startsWith("vnd.youtube:"))
				{
					int pos = url.indexOf("?");
					
					if (pos > 0)
					{
						// 12 is the length of "vnd.youtube:". For example,
						// "vnd.youtube:abc123?x=1" gives "abc123". Without a '?' nothing opens,
						// but the load is still swallowed.
						String videoId = url.substring(12, pos);
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/watch?v=%s", videoId)));
					
						startActivity(intent);
					}
					
					return true;
				}
				else if (url.endsWith(".mp3"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);   
					intent.setDataAndType(Uri.parse(url), "audio/*"); 
					
					startActivity(intent);
					
					return true;
				}
				// Everything not handled above, such as http and https, is loaded by the WebView.
				return false;
			}
			
		});
		//handles file upload, geolocation prompts and alerts
		webView.setWebChromeClient(new BrowserChromeClient(this));
		//give the web view the focus
		webView.requestFocus(View.FOCUS_DOWN);
	}
}
