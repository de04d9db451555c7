/*
 * Lets the user pick a folder of the file store and copies a content URI's file into it. The list
 * shows folders only; tapping one opens it, tapping the path goes up, the new-folder button asks
 * for a name, and the OK button is handed to FileImporterOkListener. startCopy() reads the URI and
 * name from the arguments set by newInstance and writes the copy on a background thread into
 * currentPath.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Saves a copy of a file (a finished download) in the app's file store: the user opens a folder,
 * or creates one, and saves the file there under its name.
 */
public class FileImporterDialog extends DialogFragment {
	private static final String TAG = "FileImporterDialog";

	cmApp app;
	/**
	 * The store path of the open folder; "" is the root, where the dialog starts.
	 */
	String currentPath = "";
	final ArrayList<FolderData> folders = new ArrayList<FolderData>();
	ArrayAdapter<FolderData> adapter;
	private TextView pathView;

	/** The dialog that saves the file of the URI under the name. */
	public static FileImporterDialog newInstance(Uri uri, String name) {
		FileImporterDialog dialog = new FileImporterDialog();
		Bundle args = new Bundle();
		// Kept in the fragment's arguments, which the platform restores when it recreates the
		// dialog, unlike fields set on the instance.
		args.putParcelable("uri", uri);
		args.putString("name", name);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (cmApp) getActivity().getApplication();
		View view = inflater.inflate(R.layout.dialog_file_store, container, false);
		getDialog().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_fm_save_copy)));
		pathView = (TextView) view.findViewById(R.id.tvPath);
		pathView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!currentPath.isEmpty()) {
					// Goes up one folder by cutting at the last slash; at the root nothing
					// happens.
					open(currentPath.substring(0, currentPath.lastIndexOf('/')));
				}
			}
		});
		adapter = new ArrayAdapter<FolderData>(getActivity(), android.R.layout.simple_list_item_1, folders);
		ListView list = (ListView) view.findViewById(R.id.lvFiles);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				open(folders.get(position).path);
			}
		});
		Button newFolder = (Button) view.findViewById(R.id.btnNewFolder);
		newFolder.setText(DataHelper.getDatabaseString(getString(R.string.lp_fm_new_folder)));
		newFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askFolderName();
			}
		});
		Button ok = (Button) view.findViewById(R.id.btnOk);
		ok.setText(DataHelper.getDatabaseString(getString(R.string.lp_fm_save_here)));
		ok.setOnClickListener(new FileImporterOkListener(this));
		open(currentPath);
		return view;
	}

	private void open(String path) {
		currentPath = path;
		folders.clear();
		// A null filter lists folders only, so every entry can be opened.
		folders.addAll(app.getFileManager().getAllFolderByPath(path, null));
		adapter.notifyDataSetChanged();
		updatePathView();
	}

	void updatePathView() {
		// Prefixes the path with the store's localized name; at the root only the name shows.
		pathView.setText(DataHelper.getDatabaseString(getString(R.string.lp_fm_my_files)) + currentPath);
	}

	private void askFolderName() {
		EditText input = new EditText(getActivity());
		// The entered text goes to CreateFolderListener along with this dialog; cancel hands the
		// dialog to EmptyClickListener.
		new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_fm_new_folder)))
				.setView(input)
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new CreateFolderListener(this, input))
				.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.generic_cancel)), new EmptyClickListener(this))
				.show();
	}

	/** Copies the file into the current folder, in the background. */
	void startCopy() {
		final Uri uri = getArguments().getParcelable("uri");
		// The target sits in the open folder under the given name: at the root with name
		// "notes.pdf" this is "/notes.pdf" below the store's root folder.
		final File target = app.getFileManager().getFile(currentPath + "/" + getArguments().getString("name"));
		final ContentResolver resolver = app.getContentResolver();
		// The URI, target and resolver are fixed before the thread starts, so the copy does not
		// touch the fragment while it runs.
		new Thread(new Runnable() {
			public void run() {
				// Both streams close on every path; FileOutputStream replaces any file of that
				// name.
				try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					// A failed copy is only logged; the dialog gets no result.
					Dbg.e(TAG, "startCopy " + uri + ": " + e);
				}
			}
		}, "fileImport").start();
	}
}
