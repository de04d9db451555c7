package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * STAND-IN for the merge adapter library, which no registry serves: one list adapter made of
 * pieces shown one after the other, each an adapter or a single view (such as a header). A
 * single view can't be selected. Rows are not recycled across pieces.
 */
public class MergeAdapter extends BaseAdapter {
	private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * Unlike MergeAdapter, addAdapter here never merges the pieces' view types, so no row is
	 * recycled.
	 */
	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public void addView(View view) {
		addAdapter(new SingleView(view));
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	/** The piece holding the position; position[0] becomes the position within it. */
	private ListAdapter pieceAt(int[] position) {
		for (ListAdapter piece : pieces) {
			if (position[0] < piece.getCount()) {
				return piece;
			}
			position[0] -= piece.getCount();
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public Object getItem(int position) {
		int[] local = {position};
		return pieceAt(local).getItem(local[0]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] local = {position};
		return pieceAt(local).isEnabled(local[0]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = {position};
		// convertView is dropped; MergeAdapter passes it to the piece.
		return pieceAt(local).getView(local[0], null, parent);
	}

	private static class SingleView extends BaseAdapter {
		private final View view;

		SingleView(View view) {
			this.view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}
	}
}
