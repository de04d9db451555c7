/*
 * Shows the user's recently used menu items for each recent profile. A spinner lists the recent
 * profiles with the current one first, and a grid lists the selected profile's recent items behind
 * a synthetic Home entry. Tapping an item opens it through FragmentHolder with its code. If the
 * spinner's profile differs from app.profileId, the app first switches to that profile. When that
 * profile has not finished startup, setup and startup run on a background thread and the item is
 * opened through the main-thread handler. Both adapters read lists owned by the fragment: the grid
 * reads menuItems directly, and the spinner holds a reference that refreshItems reassigns.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.helpers.text.TextAndDataHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;

public class Recents extends Fragment {
    cmApp app;
    /**
     * reloadProfiles replaces this list. The spinner adapter keeps its own reference, so a new
     * list reaches the spinner only when it is copied into profileAdapter.profiles.
     */
    ArrayList<RecentProfile> profiles = new ArrayList<RecentProfile>();
    /**
     * loadMenuItems replaces this list. After a successful load, index 0 is always the Home entry
     * with code "_HOME", so a loaded list is never empty.
     */
    ArrayList<RecentMenuItem> menuItems = new ArrayList<RecentMenuItem>();
    private View rootView;
    private GridView itemsGrid;
    private RecentManager recentManager;
    private MenuItemGridAdapter gridAdapter;
    private ProfileSpinnerAdapter profileAdapter;
    private ImageButton discardButton;
    /**
     * Shown by switchProfile and closed through dismissProgress, which several paths call.
     */
    ProgressDialog progressDialog;
    private ImageLoader imageLoader;
    /**
     * Created on the main thread in onCreateView, so runnables posted from the startup and image
     * threads run on the UI thread.
     */
    private Handler handler;
    /**
     * Set at the end of onCreateView. Both adapters use it only in getView, which runs after the
     * view has been returned.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recents, null);
        Dbg.d("RECENTS", "Starting recents...");
        handler = new Handler();
        recentManager = ((cmApp) getActivity().getApplication()).getRecentManager();
        app = (cmApp) getActivity().getApplication();
        imageLoader = new ImageLoader(getActivity(), 100);
        // If spinner setup fails, the error is printed and the grid is still built. loadMenuItems
        // then fails inside its own catch.
        try {
            setupSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }

        itemsGrid = (GridView) rootView.findViewById(R.id.gvItems);
        gridAdapter = new MenuItemGridAdapter();
        itemsGrid.setAdapter(gridAdapter);
        itemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // The profile comes from the spinner selection, not from the tapped item.
                // String.matches treats app.profileId as a regular expression; for ids without
                // regex metacharacters, this amounts to an exact whole-string comparison.
                String profileId = ((RecentProfile) profileAdapter.getItem(profileSpinner.getSelectedItemPosition())).getProfileID();
                if (!profileId.matches(app.profileId)) {
                    switchProfile(profileId, false, menuItems.get(position));
                } else {
                    openMenuItem(menuItems.get(position));
                }
            }

        });
        // menuItems is still empty here, so the empty text shows until loadMenuItems refills the
        // list and calls updateEmptyView again.
        updateEmptyView();
        loadMenuItems();
        this.inflater = LayoutInflater.from(getContext());
        return rootView;
    }

    private boolean autoSelect = true;

    /**
     * Reloads the profiles, pushes the new list into the spinner adapter and redraws it.
     * autoSelect is set true right before it is tested, so every call also reloads the grid.
     */
    public void refreshItems() {
        autoSelect = true;
        reloadProfiles();
        profileAdapter.profiles = profiles;
        profileAdapter.notifyDataSetChanged();
        Dbg.e("RECENTS", "SpinnerItems size: " + profiles.size());
        if (autoSelect) {
            loadMenuItems();
        }
    }

    /**
     * Guarded on null and isShowing, so it can be called more than once.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sets app.profileId first, so every later call here works on the new profile. The profile is
     * recorded as a recent profile with a fresh date. Its startup data and language pack are
     * loaded, the cached feed list and its timestamp are cleared, and a session hit is logged.
     */
    private void switchProfile(final String profileId, final boolean initialProfile, final RecentMenuItem menuItem) {
        app.profileId = profileId;
        RecentProfile newProfile = new RecentProfile();
        TextAndDataHelpers.setProfileIdAndDate(newProfile, app.profileId);
        newProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(newProfile);

        app.startupData = app.dh.getStartupData(app.profileId);
        app.switchLanguagePack();
        app.availableFeeds = null;
        app.availableFeedsLUD = 0;
        app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
        progressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
        // profileDoneStartup holding the id means the profile has already been started. In that
        // case its state is refreshed and saved, and the item opens at once. Otherwise the full
        // setup runs on the background thread "setupStartupBackground", carrying initialProfile
        // and the item through.
        if (app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)) {
            app.refreshState();
            app.saveState();
        }
        if (app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)) {
            dismissProgress();
            openMenuItem(menuItem);
        } else {
            Runnable startupRunnable = new Runnable() {
                @Override
                public void run() {
                    startProfileSetup(Recents.this, app.firstName, app.surname, app.email, app.password, initialProfile, menuItem);
                }
            };
            Thread startupThread = new Thread(null, startupRunnable, "setupStartupBackground");
            startupThread.start();
        }
    }

    /**
     * Runs on a background thread and reaches the fragment only through the recents argument. The
     * item opens only when the network is connected, doSetup succeeds and doStartup succeeds;
     * opening is posted to the handler. If the network check or setup fails, the locally stored
     * startup data and language pack are reloaded, and a toast is posted when there is no network.
     * If doStartup alone fails, nothing opens. Every path ends with dismissProgress.
     */
    static void startProfileSetup(final Recents recents, final String firstName, final String surname, final String email, final String password, final boolean initialProfile,
                                  final RecentMenuItem menuItem) {
        if (NetworkHelper.isNetworkConnected(recents.getActivity()) && recents.app.doSetup(recents.getActivity(), firstName, surname, email, password, initialProfile, false)) {
            if (recents.app.doStartup(recents.getActivity(), true, true)) {
                recents.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recents.openMenuItem(menuItem);
                    }
                });
            }
        } else {
            recents.app.startupData = recents.app.dh.getStartupData(recents.app.profileId);
            recents.app.switchLanguagePack();
            if (!NetworkHelper.isNetworkConnected(recents.getActivity())) {
                recents.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(recents.getActivity(), "Could not Refresh, No Network Connection", Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
        recents.dismissProgress();
    }

    /**
     * Moves the current profile to index 0, so the spinner's first position is the profile the app
     * is using.
     */
    private void reloadProfiles() {
        ArrayList<RecentProfile> tempProfiles = recentManager.getAllRecentProfiles();
        // reorder list with current profile on top
        RecentProfile selectedProfile = null;
        String selectedProfileId = app.profileId;

        for (int i = 0; i < tempProfiles.size(); i++) {
            if (tempProfiles.get(i).getProfileID().equals(selectedProfileId)) {
                selectedProfile = tempProfiles.get(i);
                tempProfiles.remove(i);
            }
        }
        if (selectedProfile != null) {
            tempProfiles.add(0, selectedProfile);
        }

        // Only the field is replaced; callers must hand the list to the adapter themselves.
        profiles = tempProfiles;
    }

    private void updateEmptyView() {
        if (menuItems.size() <= 0) {

            ((TextView) rootView.findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.tvEmpty)).setText(DataHelper.getDatabaseString(getString(R.string.lp_no_recent_items)));

        } else {
            ((TextView) rootView.findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the user's app roles and then launches FragmentHolder with the item's code as
     * "launchCode"; the Home entry passes "_HOME". Finishing the hosting activity removes Recents
     * from the back stack.
     */
    final void openMenuItem(final RecentMenuItem menuItem) {
        dismissProgress();
        ((cmApp) getActivity().getApplication()).updateUserAppRoles();
        Intent intent = new Intent(getActivity(), FragmentHolder.class);
        intent.putExtra("launchCode", menuItem.getMCode());
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    Spinner profileSpinner;

    private void setupSpinner() {
        discardButton = (ImageButton) rootView.findViewById(R.id.ibDiscard);
        profileSpinner = (Spinner) rootView.findViewById(R.id.spnProfile);
        reloadProfiles();
        profileAdapter = new ProfileSpinnerAdapter(profiles);

        profileSpinner.setAdapter(profileAdapter);
        // Choosing a profile hides the discard button, rebuilds the grid for that profile and
        // clears autoSelect.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                discardButton.setVisibility(View.GONE);
                loadMenuItems();
                autoSelect = false;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    /**
     * Marks the selected profile as recently used and fetches its items. The list is reversed and
     * the Home entry is prepended, then the grid is invalidated so it redraws from the new list.
     * With no profiles the selected position is -1, profileAdapter.getItem throws, and the catch
     * leaves both the grid and the empty text as they were.
     */
    final void loadMenuItems() {
        try {
            RecentProfile selectedProfile = (RecentProfile) profileAdapter.getItem(profileSpinner.getSelectedItemPosition());
            if (selectedProfile != null) {
                recentManager.replaceRecentProfileDate(selectedProfile.getProfileID());
                menuItems = recentManager.getRecentMenuItemByProfileID(selectedProfile.getProfileID());
                Collections.reverse(menuItems); // order in last in first out
                RecentMenuItem homeItem = new RecentMenuItem();
                homeItem.setDesc(DataHelper.getDatabaseString(getString(R.string.lp_home)));
                homeItem.setMCode("_HOME");
                menuItems.add(0, homeItem);

                gridAdapter.notifyDataSetInvalidated();

            }
            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the outer menuItems field on every call, so reassigning the list in loadMenuItems
     * takes effect on the next notify.
     */
    private class MenuItemGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(final int position) {
            // Returns null for a position outside the list instead of throwing.
            Object item = null;
            try {
                item = menuItems.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Reuses recycled views through GridItemHolder, so inflation happens only when convertView
         * is null.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            GridItemHolder holder;
            View v;
            final RecentMenuItem menuItem = menuItems.get(position);
            if (convertView == null) {
                holder = new GridItemHolder();
                v = inflater.inflate(R.layout.griditem_sidebar, null);
                holder.icon = (ImageView) v.findViewById(R.id.ivImage);
                holder.title = (TextView) v.findViewById(R.id.tvTitle);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (GridItemHolder) v.getTag();
            }
            final GridItemHolder captured = holder;
            // A recycled view gets its icon tag overwritten here, so any earlier load still
            // running for that view fails the identity check and drops its bitmap.
            holder.icon.setTag(menuItem);
            holder.title.setText(menuItem.getDesc());
            // The Home entry uses a built-in drawable. Items without a grid image URL get the
            // placeholder, and items with one keep whatever the recycled icon showed until their
            // bitmap arrives.
            if (menuItem.getMCode().equals("_HOME")) {
                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_home_default));

            } else if (menuItem.getGridImage() != null && !menuItem.getGridImage().isEmpty()) {

                // Loads the image off the main thread. Recycled views do not cancel earlier loads,
                // so a late bitmap is set only while the row still shows its item.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final Bitmap bitmap = imageLoader.LoadImage(menuItem.getGridImage(), 100);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (captured.icon.getTag() == menuItem)
                                    captured.icon.setImageBitmap(bitmap);
                            }

                        });
                    }

                });
                thread.start();
            } else {
                holder.icon.setImageResource(R.drawable.recents_item_placeholder);
            }
            return v;
        }

    }

    private class SpinnerItemHolder {
        public TextView title;
    }

    private class GridItemHolder {
        public TextView title;
        public ImageView icon;
    }

    /**
     * The closed spinner uses the white layout and the dropdown rows use the plain layout. Both
     * show only the profile description.
     */
    private class ProfileSpinnerAdapter extends BaseAdapter {
        /**
         * Replaced by the constructor and again by refreshItems, so it points at whatever list the
         * fragment last assigned.
         */
        ArrayList<RecentProfile> profiles = new ArrayList<RecentProfile>();

        public ProfileSpinnerAdapter(final ArrayList<RecentProfile> profiles) {
            this.profiles = profiles;
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public Object getItem(final int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            SpinnerItemHolder holder;
            View v;
            final RecentProfile item = profiles.get(position);
            if (convertView == null) {
                holder = new SpinnerItemHolder();
                v = inflater.inflate(R.layout.spinneritem_simple, null);
                holder.title = (TextView) v.findViewById(R.id.tvTitle);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (SpinnerItemHolder) v.getTag();
            }
            holder.title.setText(item.getDesc());
            return v;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            SpinnerItemHolder holder;
            View v;
            final RecentProfile item = profiles.get(position);
            if (convertView == null) {
                holder = new SpinnerItemHolder();
                v = inflater.inflate(R.layout.spinneritem_simple_white, null);
                holder.title = (TextView) v.findViewById(R.id.tvTitle);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (SpinnerItemHolder) v.getTag();
            }
            holder.title.setText(item.getDesc());
            return v;
        }

    }

}
