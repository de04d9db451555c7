package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * STAND-IN for the drag-sort list view library, which no registry serves: a ListView whose rows,
 * while dragging is enabled, are dragged by a touch and dropped where the touch ends. A drop on
 * another row tells the DropListener the row's position and the position it was dropped on; the
 * listener moves the item in the adapter.
 */
public class DragSortListView extends ListView {

	/** Told of each drop: the dragged row's position and the position it was dropped on. */
	public interface DropListener {
		void drop(int from, int to);
	}

	private boolean dragEnabled = true;
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragEnabled && dropListener != null) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				dragFrom = position;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				int from = dragFrom;
				dragFrom = INVALID_POSITION;
				if (from != INVALID_POSITION && position != INVALID_POSITION && position != from) {
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					dropListener.drop(from, position);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
