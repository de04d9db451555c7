package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;

/**
 * Shows a file of the app's file store in a web view, with a button that closes it.
 */
public class FileViewer extends DialogFragment {

	/** The viewer of the file at the store path. */
	public static FileViewer newInstance(String path) {
		FileViewer viewer = new FileViewer();
		Bundle args = new Bundle();
		// Kept in the arguments, so the path survives the fragment being recreated.
		args.putString("path", path);
		viewer.setArguments(args);
		return viewer;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		File file = ((cmApp) getActivity().getApplication()).getFileManager().getFile(getArguments().getString("path"));
		WebView webView = new WebView(getActivity());
		// Needed for the file address loaded next.
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(Uri.fromFile(file).toString());
		return new AlertDialog.Builder(getActivity())
				.setTitle(file.getName())
				.setView(webView)
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_fm_close)), new FileViewerDismissListener(this))
				.create();
	}
}
