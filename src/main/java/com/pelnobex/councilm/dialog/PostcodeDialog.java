/*
 * Shows a postcode field, a find button, a locate button and a list of addresses. Find and the
 * postcode that AutomaticPostCodeDialog acquires both run findAddresses, which asks the council
 * service on a worker thread and replaces the list on the UI thread. Tapping an address passes it
 * and its postcode to the listener, if one is set, and closes the dialog.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.object.CouncilAddress;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the council's addresses of a postcode (typed, or the postcode of where the device is)
 * and hands on the one the user taps, with the postcode.
 */
public class PostcodeDialog extends DialogFragment {
	/**
	 * Set by setOnPostcodeSelectedListener. It may stay null, and then a tap only closes the
	 * dialog.
	 */
	private OnPostcodeSelectedListener postcodeListener;
	private EditText postcodeField;
	private ArrayAdapter<CouncilAddress> adapter;
	private TextView emptyView;

	public abstract static class OnPostcodeSelectedListener {
		public abstract void onPostcodeSelected(CouncilAddress address, String postcode);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must run before the dialog's content is added, so the dialog has no title bar.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View rootView = inflater.inflate(R.layout.dialog_postcode, null);
		postcodeField = (EditText) rootView.findViewById(R.id.etPostcode);
		postcodeField.setHint(DataHelper.getDatabaseString(getString(R.string.lp_postcode)));
		ListView list = (ListView) rootView.findViewById(R.id.lvAddresses);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		// Until the first search sets its text, the empty view shows what the layout gives it.
		list.setEmptyView(emptyView);
		adapter = new ArrayAdapter<CouncilAddress>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<CouncilAddress>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (postcodeListener != null) {
					CouncilAddress address = adapter.getItem(position);
					// The postcode comes from the chosen address, not from the field.
					postcodeListener.onPostcodeSelected(address, address.getPostcode());
				}
				dismiss();
			}
		});

		Button findButton = (Button) rootView.findViewById(R.id.btnFind);
		findButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_find)));
		findButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findAddresses(postcodeField.getText().toString());
			}
		});
		Button locateButton = (Button) rootView.findViewById(R.id.btnLocate);
		locateButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_use_my_location)));
		locateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AutomaticPostCodeDialog automaticDialog = new AutomaticPostCodeDialog();
				automaticDialog.setOnPostcodeAcquiredListener(new AutomaticPostCodeDialog.OnPostcodeAcquiredListener() {
					public void onPostcodeAcquired(String postcode) {
						postcodeField.setText(postcode);
						findAddresses(postcode);
					}
				});
				// Shown through the child fragment manager so it belongs to this dialog. Its
				// postcode fills the field and searches, just as Find does.
				automaticDialog.show(getChildFragmentManager(), "_AUTOPOSTCODE");
			}
		});
		return rootView;
	}

	/** Lists the council's addresses of the postcode, from the app's server. */
	void findAddresses(final String postcode) {
		final cmApp app = (cmApp) getActivity().getApplication();
		new Thread(new Runnable() {
			public void run() {
				// The three nulls leave out a service URL, user and password, unlike
				// SchoolDialog's call. A null reply leaves the list empty, the same as a postcode
				// with no addresses.
				HashMap<String, Object> response = app.callCouncilService(null, null, null, "getAddressesForPostcode", "postcode", postcode);
				final ArrayList<CouncilAddress> addresses = new ArrayList<CouncilAddress>();
				if (response != null) {
					for (HashMap<String, Object> row : DataHelper.rows(response.get("addresses"))) {
						addresses.add(new CouncilAddress((String) row.get("address"), (String) row.get("postcode")));
					}
				}
				// The dialog may be detached by the time the reply arrives, and then the result is
				// dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Each search replaces the previous results instead of adding to them.
							adapter.clear();
							adapter.addAll(addresses);
							// The empty view gets its message only here, so an empty list before
							// any search does not say that no addresses were found.
							emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_no_addresses_found)));
						}
					});
				}
			}
		}, "councilAddresses").start();
	}

	public void setOnPostcodeSelectedListener(OnPostcodeSelectedListener postcodeListener) {
		this.postcodeListener = postcodeListener;
	}
}
