package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A menu item's web app: its page (the item's url) is downloaded and shown with the page's address
 * as its base; without the page, the not connected page shows. WebAppChromeClient answers the
 * page's alerts and its location and microphone requests.
 */
public class WebApp extends Fragment {
	private static final String TAG = "WEBAPP";

	WebView webView;
	String baseUrl;
	/**
	 * Created on the UI thread, so posts from the download thread run there.
	 */
	private final Handler handler = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebAppChromeClient(this));
		baseUrl = getArguments().getString("url");
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(getArguments().getString("title"));
		new Thread(new Runnable() {
			public void run() {
				// Fetched here rather than loaded by address, so a failure can show the not
				// connected page.
				final String serviceResults = download(baseUrl);
				handler.post(serviceResults == null ? new LoadHtmlTask(WebApp.this) : new Runnable() {
					public void run() {
						// baseUrl as the base resolves the page's relative links and scripts
						// against its own address.
						webView.loadDataWithBaseURL(baseUrl, serviceResults, "text/html", "utf-8", null);
					}
				});
			}
		}, "webApp").start();
		return webView;
	}

	/** The page at the address, or null when it can't be had. */
	private static String download(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				// Status 400 and above count as no page, and the error body is not read.
				if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					return null;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream. With a non-empty buffer it never
					// returns 0.
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				}
				// Decoded as UTF-8 whatever the server says, matching the encoding passed to the
				// web view.
				return bytes.toString("UTF-8");
			} finally {
				// Runs on every path, including the early null return.
				connection.disconnect();
			}
		} catch (IOException e) {
			Dbg.e(TAG, "download " + address + ": " + e);
			return null;
		}
	}

	/** The page shown when the web app can't be had. */
	String getNotConnectedMessage() {
		return "<html><body><p>" + DataHelper.getDatabaseString(getString(R.string.lp_webapp_not_connected)) + "</p></body></html>";
	}

	/** The page asks to leave the web app. */
	void performBackPress() {
		getActivity().onBackPressed();
	}
}
