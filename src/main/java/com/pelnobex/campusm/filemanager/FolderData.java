package com.pelnobex.campusm.filemanager;

/**
 * One entry of the app's file store: a folder, or a file in a folder. Its path is the store's
 * path ("/Lectures/notes.txt"); the store's root folder is "".
 */
public class FolderData {
	public final String name;
	public final String path;
	public final boolean isFolder;

	/**
	 * This is package-private, so entries come only from this package.
	 */
	FolderData(String name, String path, boolean isFolder) {
		this.name = name;
		this.path = path;
		this.isFolder = isFolder;
	}

	/** The name, as the store's lists show it. */
	@Override
	public String toString() {
		return name;
	}
}
