/*
 * Shows one folder of the file store at a time as a list: open() replaces the entries with the
 * folder's listing and redraws the path label, tapping a folder opens it, tapping a file shows it
 * in FileViewer, and tapping the path goes up one level. currentPath and entries are shared by
 * every handler, and the adapter reads entries directly.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.fragment.FileViewer;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Browses the app's file store: a folder opens, a file shows in the file viewer; the path goes
 * back up a folder.
 */
public class FileBrowserDialog extends DialogFragment {
	/**
	 * Accepts every name, so the listing holds files as well as folders; a null filter would list
	 * folders only.
	 */
	private static final FilenameFilter ALL_FILES = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return true;
		}
	};

	private cmApp app;
	private String currentPath = "";
	private final ArrayList<FolderData> entries = new ArrayList<FolderData>();
	private ArrayAdapter<FolderData> adapter;
	private TextView pathView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (cmApp) getActivity().getApplication();
		View view = inflater.inflate(R.layout.dialog_file_store, container, false);
		getDialog().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_fm_my_files)));
		pathView = (TextView) view.findViewById(R.id.tvPath);
		pathView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!currentPath.isEmpty()) {
					// Cuts the path at its last slash: "/Lectures/Week1" becomes "/Lectures", and
					// "/Lectures" becomes "", the root.
					open(currentPath.substring(0, currentPath.lastIndexOf('/')));
				}
			}
		});
		adapter = new ArrayAdapter<FolderData>(getActivity(), android.R.layout.simple_list_item_1, entries);
		ListView list = (ListView) view.findViewById(R.id.lvFiles);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				FolderData entry = entries.get(position);
				if (entry.isFolder) {
					open(entry.path);
				} else {
					FileViewer.newInstance(entry.path).show(getParentFragmentManager(), "fileViewer");
				}
			}
		});
		// The layout is shared with the importer; browsing creates no folders, so its button is
		// hidden.
		view.findViewById(R.id.btnNewFolder).setVisibility(View.GONE);
		Button close = (Button) view.findViewById(R.id.btnOk);
		close.setText(DataHelper.getDatabaseString(getString(R.string.lp_fm_close)));
		close.setOnClickListener(new FileBrowserCloseListener(this));
		// Runs last because open() uses both the adapter and pathView, which are only set above.
		open(currentPath);
		return view;
	}

	private void open(String path) {
		currentPath = path;
		entries.clear();
		entries.addAll(app.getFileManager().getAllFolderByPath(path, ALL_FILES));
		adapter.notifyDataSetChanged();
		pathView.setText(DataHelper.getDatabaseString(getString(R.string.lp_fm_my_files)) + currentPath);
	}
}
