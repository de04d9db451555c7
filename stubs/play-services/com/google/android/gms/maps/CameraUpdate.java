package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * STAND-IN for Google Play services (Maps): a camera move to a point (keeping or setting the zoom)
 * or to fit an area in the map's view.
 */
public final class CameraUpdate {
	private static final double TILE = 256;
	private static final float MAX_ZOOM = 21;

	private final LatLng target;
	private final Float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, from the current one, in a view of this size. */
	CameraPosition apply(CameraPosition current, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target, zoom == null ? current.zoom : zoom);
		}
		if (width <= 0 || height <= 0) {
			throw new IllegalStateException("Map size can't be 0");
		}
		double spanX = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
		double spanY = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
		double fit = Math.min((width - 2 * padding) / (TILE * spanX), (height - 2 * padding) / (TILE * spanY));
		float fitZoom = (float) Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2));
		return new CameraPosition(bounds.getCenter(), fitZoom);
	}

	/** Web Mercator: a longitude and a latitude as fractions of the world's width and height. */
	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
