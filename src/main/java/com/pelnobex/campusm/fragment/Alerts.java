/*
 * Lists the stored alerts, opens one on tap, and lets the user multi-select alerts to delete them.
 * The alerts field is the single list the adapter draws from; it is loaded from app.dh when the
 * view is built and reloaded whenever the app reports an alert update. While the fragment is
 * resumed it registers that update listener and the modal multi-choice mode; onPause removes both
 * and refreshes the app's alert count. Deletion goes through deleteAlerts, which hands work to a
 * background DeleteAlertTask and reports whether it started, so local rows are removed only then.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Alerts extends Fragment{

    /**
     * Inner, not static, so it reads the enclosing fragment's alerts, inflater and app fields
     * directly; it must not be used before onCreateView has set them.
     */
    public class AlertAdapter extends BaseAdapter {
    	/**
    	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
    	 */
    	private class ViewHolder {
    		public com.pelnobex.campusm.control.TextView titleView;
    		public com.pelnobex.campusm.control.TextView dateView;
    		public ImageView iconView;
    	}
        
        public int getCount() {
            return alerts.size();
        }

        public Object getItem(int position) {
            return alerts.get(position);
        }

        /**
         * The id is just the position, so ids shift when alerts are removed.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row: title, a formatted date, and a read or unread style chosen from the
         * alert's read flag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	Alert item = alerts.get(position);
        	
        	// A null convertView means a fresh row: inflate it and attach a new holder; otherwise
        	// the holder stored in the tag is reused.
        	if (convertView == null)
        	{
        		holder = new ViewHolder();
        		convertView = inflater.inflate(R.layout.listitem_alert, null);
        		holder.titleView = (com.pelnobex.campusm.control.TextView) convertView.findViewById(R.id.tvTitle);
        		holder.dateView = (com.pelnobex.campusm.control.TextView) convertView.findViewById(R.id.tvDate);
        		holder.iconView = (ImageView) convertView.findViewById(R.id.ivImage);
        		convertView.setTag(holder);
        	}else{
        		holder = (ViewHolder) convertView.getTag();
        	}
        	
        	holder.titleView.setText(item.getTitle());
        	// The alert's formatted date string is parsed with its time zone, then reformatted
        	// with the app's "timeDateFormat" pattern for display.
        	Calendar gc = DateHelper.getCalFromStringIncludeTimeZone(item.getFormattedDate());
        	Date date = new Date(gc.getTimeInMillis());
        	String dateTime = app.getDateFormat("timeDateFormat",date,getActivity().getBaseContext());
        	holder.dateView.setText(dateTime);

            // Both branches set typeface, colours and icon, so a recycled row never keeps the
            // style of the alert it showed before.
            if (item.isRead())
            {
            	holder.titleView.setTypeface(holder.titleView.getTypeface(),Typeface.ITALIC);
            	holder.titleView.setTextColor(getResources().getColor(R.color.grey_middark));
            	holder.dateView.setTextColor(getResources().getColor(R.color.grey_middark));
            	holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_read));
            }else{
            	holder.titleView.setTypeface(holder.titleView.getTypeface(),Typeface.BOLD);
            	holder.titleView.setTextColor(getResources().getColor(R.color.black));
            	holder.dateView.setTextColor(getResources().getColor(R.color.black));
            	holder.iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_unread));
            }
        	
            return convertView;
        }
    }

    private View rootView;
    private ListView listView;

    /**
     * Replaced, not mutated, on each update, and shrunk in place after a successful delete; the
     * adapter always reads the current reference.
     */
    private ArrayList<Alert> alerts;
    private AlertAdapter adapter;
    private LayoutInflater inflater;
    cmApp app;
    /**
     * Looked up once per fragment instance; onActionItemClicked compares menu titles against these
     * same fields.
     */
    private final String selectAllLabel = DataHelper.getDatabaseString("Select all");
    private final String unselectAllLabel = DataHelper.getDatabaseString("Unselect all");
	private final String deleteLabel = DataHelper.getDatabaseString("Delete");
	
    /**
     * Builds the list, wires taps and multi-select, sets the empty-state text, registers for alert
     * updates and clears the app's notifications.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater,container,savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_alerts, null);
	    this.inflater = inflater;

        app = (cmApp)getActivity().getApplication();
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,
                DataHelper.getDatabaseString(getString(R.string.lp_alerts)));
        alerts = app.dh.getAlerts(null);
        adapter = new AlertAdapter();

        listView = (ListView) rootView.findViewById(R.id.lvList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Long-press starts a contextual action mode in which taps toggle checked rows.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Invalidating forces onPrepareActionMode to rebuild the menu, so the first item flips
            // between the select-all and unselect-all labels as the count changes.
            public void onItemCheckedStateChanged(android.view.ActionMode actionMode, int i, long l, boolean b) {
                actionMode.setTitle(listView.getCheckedItemCount() + " selected");
                actionMode.invalidate();
            }

            public boolean onCreateActionMode(final android.view.ActionMode actionMode, Menu menu) {
                menu.clear();
                // For example, with 4 alerts and all 4 checked, item 1 reads the unselect-all
                // label; with 3 checked it reads the select-all label.
                boolean allSelected = listView.getCheckedItemCount() == listView.getCount();
                menu.add(Menu.NONE,1,Menu.NONE,allSelected?unselectAllLabel:selectAllLabel);
                menu.add(Menu.NONE,2,Menu.NONE,deleteLabel);
                return true;
            }

            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                menu.clear();
                boolean allSelected = listView.getCheckedItemCount() == listView.getCount();
                menu.add(Menu.NONE,1,Menu.NONE,allSelected?unselectAllLabel:selectAllLabel);
                menu.add(Menu.NONE,2,Menu.NONE,deleteLabel);
                return true;
            }

            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {

                // The action is chosen by comparing the clicked item's title to the three label
                // fields rather than by item id.
                if (menuItem.getTitle()==unselectAllLabel){

                    SparseBooleanArray positions = listView.getCheckedItemPositions();

                    for(int i=0;i<listView.getCount();i++) {
                        if (positions.get(i)){
                            listView.setItemChecked(i,false);
                        }

                    }


                } else if (menuItem.getTitle()==selectAllLabel){
                    for(int i=0;i<listView.getCount();i++) {
                        listView.setItemChecked(i,true);
                    }
                } else if (menuItem.getTitle()==deleteLabel) {

                    //delete items and close bar
                    SparseBooleanArray positions = listView.getCheckedItemPositions();
                    // Positions are walked in ascending order, so itemsToDelete keeps list order.
                    ArrayList<Alert> itemsToDelete = new ArrayList<Alert>();
                    for(int i=0;i<listView.getCount();i++) {
                        if (positions.get(i)){
                            itemsToDelete.add(alerts.get(i));
                        }

                    }
                    // Only when deleteAlerts started the background delete are the rows dropped
                    // locally; offline or under a monkey the list is left unchanged, but the bar
                    // still closes.
                    if (deleteAlerts(Alerts.this, itemsToDelete)) {
        	    /* Remove each item */
                    for(Alert alert : itemsToDelete) {
                        alerts.remove(alert);
                    }
                    }

        	    /* Notify the list that things have changed */
                    adapter.notifyDataSetChanged();
                    actionMode.finish();
                }
                // Runs for every action, so the checkmarks redraw after a select-all or
                // unselect-all.
                listView.invalidate();
                return true;
            }

            public void onDestroyActionMode(android.view.ActionMode actionMode) {

            }
        });
        // The empty view is shown by the ListView whenever the adapter reports zero alerts.
        TextView emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
        listView.setEmptyView(emptyView);
        emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_noAlerts)));

    	app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,
                DataHelper.getDatabaseString(getString(R.string.lp_alerts)));

    	// Updates may arrive off the main thread, so the reload and adapter refresh are posted to
    	// the main looper before touching the list.
    	app.setAlertListUpdateListener(new AlertUpdateListener(){

			public void onAlertUpdate() {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable(){

					@Override
					public void run() {
						Dbg.i("ALERTS","onAlertUpdate called");
						alerts = app.dh.getAlerts(null);
						refreshList();
					}
					
				});
			}
			
		});

    	// Opening the list clears every notification this app has posted.
    	NotificationManager nm = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    	return rootView;
    }
    private AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            Bundle arguments = new Bundle();
            // The alert is passed as a Serializable argument under "alert", the key AlertsDetail
            // reads first.
            arguments.putSerializable("alert", alerts.get(position));
            ((FragmentHolder) getActivity()).navigate(15, arguments);
        }
    };

    /**
     * Undoes onResume: stops listening for updates and leaves multi-select mode before the
     * fragment goes to the background.
     */
    public void onPause(){
        super.onPause();
        app.removeAlertListListener();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // Lets the app recount alerts after the user has read or deleted some here.
        app.doRefreshUpdateAlertsCount();
        ((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Re-registers the update listener removed in onPause and restores multi-select mode, then
     * redraws rows in case read flags changed while the detail screen was open.
     */
    public void onResume(){
        super.onResume();

    	app.setAlertListUpdateListener(new AlertUpdateListener(){

			public void onAlertUpdate() {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable(){

					@Override
					public void run() {
						Dbg.i("ALERTS","onAlertUpdate called");
						alerts = app.dh.getAlerts(null);
						refreshList();
					}
					
				});
			}
			
		});
    	adapter.notifyDataSetChanged();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_alerts)));
    }

    /**
     * Only notifies the adapter; callers must have already swapped or edited the alerts field.
     */
    public void refreshList(){
    	adapter.notifyDataSetChanged();
    }

    /** Deletes the alerts, and tells whether it did: not offline, nor for a monkey. */
    static boolean deleteAlerts(Alerts fragment, ArrayList<Alert> toDelete) {
        // Under a UI monkey test nothing is deleted and false is returned.
        if (ActivityManager.isUserAMonkey()) {
            Dbg.e("ALERTS", "User is a UI Monkey. Do not delete alert.");
        } else {
            if (NetworkHelper.isNetworkConnected(fragment.getActivity())) {
                fragment.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DeleteAlert");
                FragmentHolder parent = (FragmentHolder) fragment.getActivity();
                // The delete itself runs on a new thread, so true means the task was started, not
                // that it finished.
                final DeleteAlertTask dat = new DeleteAlertTask(fragment, toDelete, parent);
                Thread t = new Thread(null, dat, "DeleteAlertBackground");
                t.start();
                return true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(DataHelper.getDatabaseString(fragment.getString(R.string.lp_not_connected)))
                        .setMessage(DataHelper.getDatabaseString(fragment.getString(R.string.lp_mustBe_connectedtoInternet_toDeleteAlerts)))
                        .setPositiveButton(DataHelper.getDatabaseString(fragment.getString(R.string.lp_OK)), null);
                builder.show();
            }
        }
        // Reached in both the monkey case and the offline case, after the offline dialog is shown.
        return false;
    }
}
