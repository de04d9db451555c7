/*
 * Keeps state between touch events. savedMatrix is the matrix as it was at the start of the
 * gesture, and each move rebuilds imageMatrix from it. One tracked pointer id and start point
 * drive the drag, while the start spacing and start zoom drive the pinch. A lifted finger rebases
 * the gesture on the finger that stays down.
 */
package com.pelnobex.campusm.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the full map with one finger and zooms it with two, around the fingers' midpoint; after
 * each move the map is kept over the view and the markers follow.
 */
class MapTouchListener implements View.OnTouchListener {
	/**
	 * Zoom is clamped to the range from 1 to 4.
	 */
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;

	private final TouchMap map;
	private float startX, startY;
	private float startSpacing;
	private float startZoom;

	MapTouchListener(TouchMap map) {
		this.map = map;
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				map.savedMatrix.set(map.imageMatrix);
				map.pointerId = event.getPointerId(0);
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startSpacing = TouchMap.spacing(event);
				startZoom = map.zoom;
				TouchMap.midPoint(map.lastMidPoint, event);
				map.savedMatrix.set(map.imageMatrix);
				break;
			case MotionEvent.ACTION_MOVE:
				map.imageMatrix.set(map.savedMatrix);
				// startSpacing is 0 after a POINTER_UP. This keeps the code from dividing by zero
				// and from pinching until a new finger goes down.
				if (event.getPointerCount() > 1 && startSpacing > 0) {
					TouchMap.midPoint(map.midPoint, event);
					// Example: with startZoom 2 and the spacing going from 100 to 300, the zoom is
					// 6, which the clamp cuts to 4. The scale applied is then 4/2 = 2, around the
					// first midpoint, followed by a shift by the midpoint's movement.
					float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, startZoom * TouchMap.spacing(event) / startSpacing));
					map.imageMatrix.postScale(zoom / startZoom, zoom / startZoom, map.lastMidPoint.x, map.lastMidPoint.y);
					map.imageMatrix.postTranslate(map.midPoint.x - map.lastMidPoint.x, map.midPoint.y - map.lastMidPoint.y);
					map.zoom = zoom;
				} else if (event.getPointerId(0) == map.pointerId) {
					map.imageMatrix.postTranslate(event.getX() - startX, event.getY() - startY);
				}
				TouchMap.constrainBounds(map);
				map.mapImageView.setImageMatrix(map.imageMatrix);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger that remains takes over as the tracked pointer. It is index 1 if
				// index 0 lifted, otherwise index 0.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				map.pointerId = event.getPointerId(remaining);
				map.savedMatrix.set(map.imageMatrix);
				startX = event.getX(remaining);
				startY = event.getY(remaining);
				startSpacing = 0;
				break;
			default:
				break;
		}
		// Every event is consumed.
		return true;
	}
}
