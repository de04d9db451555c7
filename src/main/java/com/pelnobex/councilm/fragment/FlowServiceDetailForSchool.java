/*
 * Shows the schools chosen for a flow service, plus its push notification switch, as one ListView.
 * onCreateView builds the items list in display order: a header, the push toggle, a
 * selected-schools header with one row per stored school (only when there is at least one),
 * another header and the add-school button. SchoolListAdapter hands each position to its ListItem,
 * which inflates or reuses its own row. The add button opens a SchoolDialog fed from the startup
 * flow's first service. A school row's remove button deletes that school from storage and from the
 * list.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

public class FlowServiceDetailForSchool extends Fragment {

    /**
     * Rows in display order; the adapter reads this list directly, so every change must be
     * followed by notifyDataSetChanged.
     */
    ArrayList<FlowServiceDetailForSchool.ListItem> items;
    FlowServiceDetailForSchool.SchoolListAdapter adapter;
    ListView listView;
    /**
     * Kept from onCreateView because the adapter's getView has no inflater of its own.
     */
    LayoutInflater inflater;
    String flowId;
    String flowComponent;
    FlowServicePushNotifications pushNotifications;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
        // It can be created before items exists because it reads items only once set on the
        // ListView at the end of this method.
        this.adapter = this.new SchoolListAdapter();
        this.listView = (ListView) rootView.findViewById(R.id.lvList);
        this.inflater = inflater;
        this.items = new ArrayList();
        this.items.add(this.new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_push_notification))));
        this.items.add(this.new PushItem());
        this.selectedSchoolsHeader = this.new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_SELECTED_SCHOOLS)));

        ArrayList<School> schools = ((cmApp) this.getActivity().getApplication()).dh.getFlowSchools();
        if(schools.size() > 0) {
            this.items.add(this.selectedSchoolsHeader);
            for(School school: schools) {
                this.items.add(this.new SchoolItem(school));
            }
        }

        this.items.add(this.new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_SELECT_YOUR_SCHOOLS_FROM_LIST))));
        this.items.add(this.new AddSchoolItem());
        Bundle bundle = this.getArguments();
        // Arguments with these keys must be set before the fragment is shown; a null bundle would
        // throw here.
        this.flowComponent = bundle.getString("flowcomponent");
        this.flowId = bundle.getString("flowid");
        // Created after the rows, but rows use it only from click and check listeners that fire
        // later.
        this.pushNotifications = new FlowServicePushNotifications(this.getActivity(), this.getFragmentManager(), this.flowId);
        this.listView.setAdapter(this.adapter);
        return rootView;
    }

    /**
     * Held as a field although it is added to items only when at least one school is stored.
     */
    HeaderItem selectedSchoolsHeader;

    /**
     * Each row kind supplies its own view and the view type the adapter reports; types must stay
     * within 0 to 2 to match getViewTypeCount.
     */
    private abstract class ListItem {
        public abstract View getRowView(LayoutInflater inflater, View convertView);

        public abstract int getViewType();
    }

    private class AddSchoolItem extends FlowServiceDetailForSchool.ListItem {
        private AddSchoolItem() {
            super();
        }

        /**
         * Shares type 0 with SchoolItem, so a recycled view passed here may be a school row.
         */
        public int getViewType() {
            return 0;
        }

        public View getRowView(LayoutInflater inflater, View convertView) {
            View rowView;
            if(convertView == null) {
                rowView = inflater.inflate(R.layout.listitem_add_school_button, null);
            } else {
                rowView = convertView;
            }

            // Recycled views of the same view type may be school rows, so re-inflate when the button is missing
            Button add = (Button)rowView.findViewById(R.id.addSchool);
            if(add == null) {
                rowView = inflater.inflate(R.layout.listitem_add_school_button, null);
                add = (Button)rowView.findViewById(R.id.addSchool);
            }

            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the first service of the startup flow; an empty service list would
                    // throw here.
                    FlowService flowService = pushNotifications.getStartupFlow().getFlowServices().get(0);

                    Dbg.d("FindSchool",flowService.getServiceURL()) ;
                    String serviceUrl = flowService.getServiceURL() ;
                    String serviceUser = flowService.getHttpUsername() ;
                    String servicePassword = flowService.getHttpPassword() ;
                    SchoolDialog schoolDialog = new SchoolDialog() ;
                    schoolDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

                    // The dialog receives the service URL and HTTP credentials as arguments;
                    // SchoolSelectedListener gets this fragment to handle the chosen school.
                    Bundle bundle = new Bundle();
                    bundle.putString("_serviceUrl", serviceUrl);
                    bundle.putString("_serviceUser", serviceUser);
                    bundle.putString("_servicePass", servicePassword);
                    schoolDialog.setArguments(bundle);

                    schoolDialog.setOnSchoolSelectedListener(new SchoolSelectedListener(FlowServiceDetailForSchool.this));
                    schoolDialog.show(FlowServiceDetailForSchool.this.getFragmentManager(), "_SCHOOLDIALOG");
                }
            });
            return rowView;
        }
    }

    /**
     * Plain title row, the only one of view type 1.
     */
    class HeaderItem extends FlowServiceDetailForSchool.ListItem {
        String text;

        public HeaderItem(String text) {
            super();
            this.text = text;
        }

        public int getViewType() {
            return 1;
        }

        public View getRowView(LayoutInflater inflater, View convertView) {
            View rowView;
            FlowServiceDetailForSchool.HeaderItem.HeaderHolder holder;
            if(convertView == null) {
                holder = new FlowServiceDetailForSchool.HeaderItem.HeaderHolder();
                rowView = inflater.inflate(R.layout.listitem_reportit_header, null);
                holder.title = (TextView)rowView.findViewById(R.id.tvTitle);
                rowView.setTag(holder);
            } else {
                // A recycled view without a HeaderHolder tag is replaced by a fresh header row
                // instead of being reused.
                holder = (FlowServiceDetailForSchool.HeaderItem.HeaderHolder) convertView.getTag();
                if(holder == null) {
                    holder = new FlowServiceDetailForSchool.HeaderItem.HeaderHolder();
                    rowView = inflater.inflate(R.layout.listitem_reportit_header, null);
                    holder.title = (TextView)rowView.findViewById(R.id.tvTitle);
                    rowView.setTag(holder);
                } else {
                    rowView = convertView;
                }
            }

            holder.title.setText(this.text);
            return rowView;
        }

        /**
         * Caches the title view so recycled header rows skip findViewById.
         */
        private class HeaderHolder {
            public TextView title;

            private HeaderHolder() {
            }
        }
    }

    class SchoolItem extends FlowServiceDetailForSchool.ListItem {
        private School school;

        public SchoolItem(School school) {
            super();
            this.school = school;
        }

        /**
         * Same type 0 as AddSchoolItem, so convertView may be the button row.
         */
        public int getViewType() {
            return 0;
        }

        public View getRowView(LayoutInflater inflater, View convertView) {
            View rowView;
            if(convertView == null) {
                rowView = inflater.inflate(R.layout.listitem_school_address_item, null);
            } else {
                rowView = convertView;
            }

            android.widget.TextView title = (TextView)rowView.findViewById(R.id.tvTitle);
            // A recycled view without tvTitle is replaced by a freshly inflated school layout.
            if(title == null) {
                rowView = inflater.inflate(R.layout.listitem_school_address_item, null);
                title = (TextView)rowView.findViewById(R.id.tvTitle);
            }

            title.setText(this.school.getName());
            Button remove =  (Button)rowView.findViewById(R.id.removeSchool);
            // The listener is set again on each bind so it always refers to the school this row
            // now shows.
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((cmApp) FlowServiceDetailForSchool.this.getActivity().getApplication()).dh.removeFlowSchool(SchoolItem.this.school);
                    FlowServiceDetailForSchool.this.items.remove(SchoolItem.this);
                    FlowServiceDetailForSchool.this.adapter.notifyDataSetChanged();
                }
            });
            return rowView;
        }
    }

    private class PushItem extends FlowServiceDetailForSchool.ListItem {
        public PushItem() {
            super();
        }

        /**
         * Only row of type 2, so a recycled view here always carries a PushHolder tag.
         */
        public int getViewType() {
            return 2;
        }

        public View getRowView(LayoutInflater inflater, View convertView) {
            View rowView;
            FlowServiceDetailForSchool.PushItem.PushHolder holder;
            if(convertView == null) {
                holder = new FlowServiceDetailForSchool.PushItem.PushHolder();
                rowView = inflater.inflate(R.layout.listitem_startupflow_item, null);
                TextView title = (TextView)rowView.findViewById(R.id.tvTitle);
                title.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));
                holder.checkBox = (CheckBox)rowView.findViewById(R.id.cbPush);
                // Checked before the listener is attached, so starting checked does not call
                // tickbox.
                holder.checkBox.setChecked(true);
                rowView.setTag(holder);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            // Ticking calls tickbox with the flow component, the startup flow and
                            // its position; unticking switches the service off and leaves the
                            // screen through onBackPressed.
                            pushNotifications.tickbox(flowComponent, pushNotifications.getStartupFlow(), pushNotifications.getFlowPos(), false);
                        } else {
                            pushNotifications.switchoffservice();
                            getActivity().onBackPressed();
                        }

                    }
                });
            } else {
                // A recycled push row is returned as it is, keeping its checkbox state and
                // listener.
                holder = (FlowServiceDetailForSchool.PushItem.PushHolder) convertView.getTag();
                rowView = convertView;
            }

            return rowView;
        }

        private class PushHolder {
            public CheckBox checkBox;

            private PushHolder() {
            }
        }
    }

    /**
     * Feeds items to the ListView, with each row's position as its id.
     */
    class SchoolListAdapter extends BaseAdapter {
        private SchoolListAdapter() {
        }

        public int getCount() {
            return FlowServiceDetailForSchool.this.items.size();
        }

        public Object getItem(int position) {
            return FlowServiceDetailForSchool.this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            return FlowServiceDetailForSchool.this.items.get(position).getViewType();
        }

        public int getViewTypeCount() {
            // Three row types are in use (0, 1 and 2); ListView requires every getItemViewType
            // result to be below this count.
            return 3;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Passing the fragment's inflater lets each item inflate its own layout.
            return FlowServiceDetailForSchool.this.items.get(position).getRowView(FlowServiceDetailForSchool.this.inflater, convertView);
        }
    }
}
