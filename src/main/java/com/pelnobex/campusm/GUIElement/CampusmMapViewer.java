package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.pelnobex.campusm.fragment.map.ICampusMapClickListener;

/**
 * The campus map image: pinch to zoom, drag to pan. It starts centred on a point of the image at a
 * saved scale, never lets the image leave the view, and tells its listener of every new matrix so
 * the pins can follow.
 */
public class CampusmMapViewer extends ImageView {
	private static final float MAX_SCALE = 5f;

	private final Matrix matrix = new Matrix();
	private final float minScale = 1f;
	private float saveScale = 1f;
	private Point startCenterPoint;
	private ICampusMapClickListener mapClickInterface;
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public CampusmMapViewer(Context context) {
		super(context);
		init(context);
	}

	public CampusmMapViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(minScale, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
				matrix.postScale(scale / saveScale, scale / saveScale, detector.getFocusX(), detector.getFocusY());
				saveScale = scale;
				apply();
				return true;
			}
		});
	}

	public void setMapClickInterface(ICampusMapClickListener listener) {
		mapClickInterface = listener;
	}

	/** The point of the image (in its pixels) that the view centres on. */
	public void setStartCenterPoint(Point point) {
		startCenterPoint = point;
		centre();
	}

	public void setSaveScale(float scale) {
		saveScale = Math.max(minScale, Math.min(MAX_SCALE, scale));
		centre();
	}

	public float getSaveScale() {
		return saveScale;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
		float[] values = new float[9];
		matrix.getValues(values);
		saveScale = values[Matrix.MSCALE_X];
		apply();
	}

	/** Pans so that the point (image pixels at the current scale) is in view with its icon. */
	public void panToCurrentLocation(int x, int y, int iconWidth, int iconHeight) {
		float[] values = new float[9];
		matrix.getValues(values);
		float screenX = x + values[Matrix.MTRANS_X];
		float screenY = y + values[Matrix.MTRANS_Y];
		if (screenX < iconWidth || screenX > getWidth() - iconWidth || screenY < iconHeight || screenY > getHeight()) {
			matrix.postTranslate(getWidth() / 2f - screenX, getHeight() / 2f - screenY);
			apply();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centre();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					apply();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
				lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
				break;
			default:
				break;
		}
		return true;
	}

	private void centre() {
		if (startCenterPoint == null || getWidth() == 0 || getDrawable() == null) {
			return;
		}
		matrix.setScale(saveScale, saveScale);
		matrix.postTranslate(getWidth() / 2f - startCenterPoint.x * saveScale, getHeight() / 2f - startCenterPoint.y * saveScale);
		apply();
	}

	/** Keeps the image over the view (centred on an axis where it is smaller), shows it and tells the listener. */
	private void apply() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			float[] values = new float[9];
			matrix.getValues(values);
			matrix.postTranslate(fix(values[Matrix.MTRANS_X], drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X], getWidth()),
					fix(values[Matrix.MTRANS_Y], drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y], getHeight()));
		}
		setImageMatrix(matrix);
		if (mapClickInterface != null) {
			mapClickInterface.adjustPan(getImageMatrix());
		}
	}

	/** How far to move an image edge at offset, of this size, into a view of this size. */
	private static float fix(float offset, float size, float view) {
		if (size <= view) {
			return (view - size) / 2 - offset;
		}
		if (offset > 0) {
			return -offset;
		}
		if (offset + size < view) {
			return view - offset - size;
		}
		return 0;
	}
}
