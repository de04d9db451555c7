package com.pelnobex.campusm.filemanager;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's file store: folders and the files imported into them, kept in the app's own storage.
 * Paths are the store's paths: "" is the root folder, "/Lectures" a folder in it.
 */
public class FileManager {
	private final File root;

	public FileManager(Context context) {
		// This runs on every construction, and an existing folder is left as it is.
		root = new File(context.getFilesDir(), "filestore");
		root.mkdirs();
	}

	/** The file or folder of a store path. */
	public File getFile(String path) {
		// "" gives the root itself, and "/Lectures" resolves inside the root.
		return new File(root, path);
	}

	/**
	 * Creates the folder of the path in the parent folder. An existing folder counts as created
	 * unless mustBeNew; false also when the parent is no folder of the store.
	 */
	public boolean createFolder(String path, String parentPath, boolean mustBeNew) {
		File folder = getFile(path);
		if (folder.exists()) {
			// An existing plain file of that name never counts as a created folder.
			return !mustBeNew && folder.isDirectory();
		}
		// mkdir, not mkdirs: a missing parent is not created.
		return getFile(parentPath).isDirectory() && folder.mkdir();
	}

	/**
	 * The folders in the folder of the path, by name, and the files in it that the filter accepts
	 * (none without a filter); null when the path is no folder.
	 */
	public ArrayList<FolderData> getAllFolderByPath(String path, FilenameFilter files) {
		File[] children = getFile(path).listFiles();
		if (children == null) {
			return null;
		}
		// Files sort by path, which within one folder means by name.
		Arrays.sort(children);
		ArrayList<FolderData> entries = new ArrayList<FolderData>();
		for (File child : children) {
			if (child.isDirectory() || (files != null && files.accept(child.getParentFile(), child.getName()))) {
				// "" and "Lectures" give "/Lectures", so a path always starts with "/".
				entries.add(new FolderData(child.getName(), path + "/" + child.getName(), child.isDirectory()));
			}
		}
		return entries;
	}
}
