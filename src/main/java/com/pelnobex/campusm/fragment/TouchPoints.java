/*
 * Shows the touch points recorded for the current profile in a grid, with a scan area that starts
 * a QR scan and an overflow menu whose help item opens a help dialog. onCreateView builds the
 * views, adapter and menu once. onResume then reloads the list from RecentManager by
 * app.profileId, tells the adapter, and shows the empty message when the list has no items. The
 * adapter holds no copy of its own and reads the touchPoints field on each call.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.QRButtonActioner;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentTouchPoint;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.Date;

public class TouchPoints extends Fragment {

	private View rootView;
	private cmApp app;
	private RecentManager recentManager;
	/**
	 * Kept for the adapter's rows and for showHelpDialog, which both need onCreateView to have run
	 * first.
	 */
	private LayoutInflater inflater;
	private GridView gvItems;
	private TouchPointAdapter adapter;
    private PopupMenu popupMenu;
    private ImageButton ibOverflow;
	/**
	 * Replaced wholesale in onResume; the adapter reads this field on every call, so it must
	 * never be null.
	 */
	private ArrayList<RecentTouchPoint> touchPoints = new ArrayList<RecentTouchPoint>();

	/**
	 * Fragments are re-created by the framework through this public no-argument constructor.
	 */
	public TouchPoints(){
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

		// With no parent given, layout attributes on the layout's root element are not applied to
		// it.
		rootView = inflater.inflate(R.layout.fragment_touchpoints, null);
		
		this.inflater = inflater;
	
		app = (cmApp)getActivity().getApplication();
		
		recentManager = app.getRecentManager();
    	
		gvItems = (GridView) rootView.findViewById(R.id.gvItems);
		// Created before any data is loaded, so the grid starts empty until onResume replaces the
		// list.
		adapter = new TouchPointAdapter();
		gvItems.setAdapter(adapter);

		LinearLayout llScan = (LinearLayout)rootView.findViewById(R.id.llScan);
		
		llScan.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
                // don't launch the scanner when running under a monkey test
                if(!ActivityManager.isUserAMonkey()){
				    (new QRButtonActioner(getActivity())).onClick(v);
                }
			}
		});

        // init the overflow menu
        ibOverflow = (ImageButton) rootView.findViewById(R.id.ibOverflow);

        ibOverflow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The menu is assigned further down this method, after this listener is attached.
                if(popupMenu!=null){
                    popupMenu.show();
                }
            }
        });

        popupMenu = new PopupMenu(getActivity(), ibOverflow);
        popupMenu.inflate(R.menu.touchpoint_overflow);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_help) {
                    showHelpDialog(TouchPoints.this);
                }
                // Every menu click is reported as handled, including items other than help.
                return true;
            }
        });

        // set the content description for the overflow button
        ((ImageButton) rootView.findViewById(R.id.ibOverflow)).setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_more_touchPoint_options)));


        return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Loaded on each return to this view, so a touch point stored meanwhile (a scan, whose
		// scanner app covered the app) is listed at once.
		touchPoints = recentManager.getRecentTouchPointByProfileID(app.profileId);
		// Called after the field is replaced, so the grid re-reads its count and rows from the new
		// list.
		adapter.notifyDataSetInvalidated();
		
		if(touchPoints.size()>0){
			
            ((TextView)rootView.findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
		}else{
			((TextView)rootView.findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
			((TextView)rootView.findViewById(R.id.tvEmpty)).setText(DataHelper.getDatabaseString(getString(R.string.lp_noTouchPoints)));
		}
	}

	/**
	 * Caches a row's two text views; stored as the row's tag so a recycled row skips the lookups.
	 */
	private class TouchPointViewHolder{
		private TextView titleView;
		private TextView dateView;
	}
	
	private class TouchPointAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return touchPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return touchPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when the list is reloaded.
			return position;
		}

		/**
		 * Rows are recycled: a new row is inflated and tagged only when none is passed in. The
		 * date is getCreateDate read as epoch milliseconds and formatted with the app's
		 * "timeDateFormat".
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {

			RecentTouchPoint item = touchPoints.get(position);
			
			TouchPointViewHolder holder;
						
			if (view == null) {
				
				holder = new TouchPointViewHolder();
				
				// inflate the layout
				
				view = inflater.inflate(
						R.layout.listitem_touchpoint, null);
				
				// set the title
				holder.titleView = ((TextView) view
						.findViewById(R.id.tvTitle));
				
				holder.dateView = ((TextView) view
						.findViewById(R.id.tvDate));
								
				// set the holder as a tag
				view.setTag(holder);
			} else {
				// just get the holder
				holder = (TouchPointViewHolder) view.getTag();
			}
												
			// update the name
			holder.titleView.setText(item.getLocRef());

			// update the date time
			holder.dateView.setText(app.getDateFormat("timeDateFormat", new Date(item.getCreateDate()), getActivity().getBaseContext()));
			
			return view;
		}		
	}

    /**
     * Uses the fragment's saved inflater, so this must come after its onCreateView; the dialog has
     * no title and a Done button.
     */
    static void showHelpDialog(TouchPoints fragment) {

        View dialogView = fragment.inflater.inflate(R.layout.dialog_help_touchpoints, null);

        new AlertDialog.Builder(fragment.getActivity())
                .setView(dialogView)
                .setTitle(null)
                .setPositiveButton(R.string.generic_done, new DialogOkListener(fragment))
                .create().show();

    }
}
