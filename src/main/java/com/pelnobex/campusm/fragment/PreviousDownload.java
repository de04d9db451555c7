/*
 * Lists past content downloads for the current profile, grouped by download day with the newest
 * day first. Rows from getLastUpdateTable are put into buckets keyed by their "downloaddate"
 * string. The keys are then sorted by their parsed date. For each day, a title view and a
 * PreviousDownloadAdapter for that day's rows are added in turn to one MergeAdapter, so the
 * ListView shows each header directly above its rows.
 */
package com.pelnobex.campusm.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PreviousDownload extends Fragment {
    private cmApp app;
    private ListView listView;
    /**
     * onCreateView replaces this instance with a fresh one, so each new view starts from an empty
     * adapter.
     */
    private MergeAdapter mergeAdapter = new MergeAdapter();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_predownload, null);
        view.setBackgroundColor(Color.WHITE);
        listView = (ListView) view.findViewById(R.id.lvList);
        mergeAdapter = new MergeAdapter();
        listView.setAdapter(mergeAdapter);
        app = (cmApp) getActivity().getApplication();
        // Each row map is read here for "downloaddate" and later, in the adapter, for "lastupdate"
        // and "desc".
        ArrayList<HashMap<String, String>> lastUpdateList = app.dh.getLastUpdateTable(app.profileId);
        HashMap<String, ArrayList<HashMap<String, String>>> lastUpdateMapByDate = new HashMap<String, ArrayList<HashMap<String, String>>>();
        // Rows with the same date string share one list and keep the order in which the table
        // returned them.
        for (HashMap<String, String> lastUpdateMapItem : lastUpdateList) {
            String date = lastUpdateMapItem.get("downloaddate");
            if (lastUpdateMapByDate.containsKey(date)) {
                lastUpdateMapByDate.get(date).add(lastUpdateMapItem);
            } else {
                ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
                itemList.add(lastUpdateMapItem);
                lastUpdateMapByDate.put(date, itemList);
            }
        }
        String[] keys = lastUpdateMapByDate.keySet().toArray(new String[0]);
        // Both keys are parsed as "dd MMM yyyy" and compared as date2 against date1, giving a
        // descending order; a key for the 12th of a month sorts ahead of the 10th of that month.
        // If either key fails to parse, the pair counts as equal (0).
        Arrays.sort(keys, new Comparator<String>() {
            public int compare(String s1, String s2) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                try {
                    Date date1 = sdf.parse(s1);
                    Date date2 = sdf.parse(s2);
                    return date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        for (String key : keys) {
            View dateView = inflater.inflate(R.layout.listitem_title, null);
            // This localized prefix plus the raw key is only the fallback title. When the key
            // parses, the title is replaced by "UPDATED " followed by the app's "dateFormat"
            // rendering of the date.
            String title = DataHelper.getDatabaseString(getString(R.string.lp_updated)) + key;
            SimpleDateFormat parseFormat = new SimpleDateFormat("dd MMM yyyy");
            try {
                Date date = parseFormat.parse(key);
                title = "UPDATED " + app.getDateFormat("dateFormat", date, getActivity().getBaseContext());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The title is upper-cased with the device locale, so the fallback prefix is
            // upper-cased too.
            String displayTitle = title.toUpperCase(Locale.getDefault());
            ((TextView) dateView.findViewById(R.id.title)).setText(displayTitle);
            mergeAdapter.addView(dateView);
            // The resource id -1 is never used, because getView inflates its own row layout.
            mergeAdapter.addAdapter(new PreviousDownloadAdapter(getActivity(), -1, lastUpdateMapByDate.get(key)));
        }
        // Records a page hit for this screen in the app's insight tracking.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Previous Updates");
        return view;
    }

    /**
     * Builds a new row view for every position, without reusing convertView. Each row shows the
     * item's desc, the localized version label and its "lastupdate" time formatted with the app's
     * "timeDateFormat".
     */
    private class PreviousDownloadAdapter extends ArrayAdapter<HashMap<String, String>> {
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> items;

        public PreviousDownloadAdapter(Context context, int resource, ArrayList<HashMap<String, String>> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = objects;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View listItem = inflater.inflate(R.layout.listitem_previous_download_item, null);
            HashMap<String, String> item = items.get(position);
            TextView textview = (TextView) listItem.findViewById(R.id.item);
            // "lastupdate" is parsed with the UK locale, so English month abbreviations are
            // expected whatever the device locale. If parsing fails, date stays null and is passed
            // to getDateFormat as null.
            SimpleDateFormat parseFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
            Date date = null;
            try {
                date = parseFormat.parse(item.get("lastupdate"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String timeDate = app.getDateFormat("timeDateFormat", date, getActivity().getBaseContext());
            textview.setText(item.get("desc") + " " + DataHelper.getDatabaseString(getString(R.string.lp_Version)) + " " + timeDate);
            return listItem;
        }
    }
}
