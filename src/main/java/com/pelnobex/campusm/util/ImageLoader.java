package com.pelnobex.campusm.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.pelnobex.campusm.Dbg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into the image cache and shows them. A cached file is named by the hash code of
 * its URL (large map images: of the URL followed by "XL"), in cmImageCacheDir on external storage
 * when it is mounted, else in the app's cache folder.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private final Activity activity;
	/** Images are decoded at about this size in pixels. */
	private final int size;
	private final int placeholderRes;
	private final File cacheDir;

	public ImageLoader(Activity activity, int size) {
		this(activity, size, 0);
	}

	public ImageLoader(Activity activity, int size, int placeholderRes) {
		this.activity = activity;
		this.size = size;
		this.placeholderRes = placeholderRes;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "cmImageCacheDir");
		} else {
			cacheDir = activity.getCacheDir();
		}
		cacheDir.mkdirs();
	}

	/** The cache file of a key: a URL, or a URL followed by "XL". */
	public File getCacheFile(String key) {
		// URLs with equal hash codes share one file.
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	public boolean isImageOnCache(String url) {
		return getCacheFile(url).exists();
	}

	/** The cached image of the URL, or null. */
	public Bitmap getBitMapImage(String url) {
		return decode(getCacheFile(url), size);
	}

	/** The image of the URL, from the cache or downloaded into it. Blocking. */
	public Bitmap LoadImage(String url, int requiredSize) {
		File file = getCacheFile(url);
		// A file already cached is used as it is. Only a missing one is downloaded.
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		return decode(file, requiredSize);
	}

	/** Shows the URL's image in the view once it is loaded, unless the view's tag has changed meanwhile. */
	public void DisplayImage(final String url, Activity activity, final ImageView imageView) {
		if (placeholderRes != 0) {
			imageView.setImageResource(placeholderRes);
		}
		// The tag marks the latest URL asked for this view. A reused view given another URL
		// meanwhile ignores the older result at the check below.
		imageView.setTag(url);
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = LoadImage(url, size);
				if (bitmap != null) {
					// Views may be changed only on the UI thread. This uses the loader's activity,
					// not the one passed in.
					ImageLoader.this.activity.runOnUiThread(new Runnable() {
						public void run() {
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		}).start();
	}

	/** Downloads the URL into the file. */
	public boolean download(String url, File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// A stalled connection or read fails after 30 s with an IOException, which is caught
			// below.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Any status other than 200 writes nothing and counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Writing to ".part" and renaming means the cache file appears only when complete.
			// Exists checks never see half an image. A failed read leaves the ".part" file, and
			// the next download overwrites it.
			File part = new File(file.getPath() + ".part");
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			return part.renameTo(file);
		} catch (IOException e) {
			Dbg.e(TAG, "download " + url + ": " + e);
			return false;
		}
	}

	/** Decodes the file, sampled down by powers of two while it stays at least the required size. */
	static Bitmap decode(File file, int requiredSize) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		// Example: a 1000x800 image with required size 300 gives scale 2 (500x400). At 4, 250 is
		// below 300. An unreadable file leaves the bounds negative, so scale stays 1 and the
		// decode returns null.
		while (bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/** Downloads a pin image into the cache, then draws the position's map preview again. Blocking. */
	public void downloadPinImage(String url, com.pelnobex.campusm.fragment.map.PositionDetailFragment fragment) {
		// The map is redrawn only if the download succeeded and the fragment is still attached.
		if (download(url, getCacheFile(url)) && fragment.isAdded()) {
			fragment.setupMapSection();
		}
	}

	/** Downloads a pin image into the cache, then sets the campus map up again with its pins. Blocking. */
	public void downloadPinImageFromCampusmMapFragment(String url, com.pelnobex.campusm.fragment.map.CampusMapFragment fragment) {
		if (download(url, getCacheFile(url)) && fragment.isAdded()) {
			fragment.resetupMapOnMainThread();
		}
	}
}
