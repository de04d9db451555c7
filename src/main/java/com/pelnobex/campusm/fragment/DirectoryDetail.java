/*
 * Shows the detail screen for one directory entry, using the map shared through the application
 * object as app.dirPass. onCreateView first rewrites the address, phone and email groups of that
 * map in place so that each is a list. It then fills the name and position headers and adds one
 * card per group that has real entries, handing each row's map to a listener object. The
 * add-contact menu item, onOptionsItemSelected and onClick all call addContact, which reads those
 * same lists and so depends on onCreateView having rewritten them. createButton, createPersonView
 * and the inner adapter build standalone list rows from the same data.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds no state of its own beyond views and the shared map; everything shown is rebuilt from
 * passData each time onCreateView runs.
 */
public class DirectoryDetail extends Fragment{
	private View rootView;
	private cmApp app;
	private LayoutInflater inflater;
	/**
	 * The same map object as app.dirPass, not a copy, so the group normalisation in onCreateView
	 * is visible to every other holder of app.dirPass.
	 */
	private HashMap<String, Object> passData;
	/**
	 * Receives the address, phone and email cards in that order, each only when it has at least
	 * one row.
	 */
	private LinearLayout cardHolder;


	/**
	 * Inflates the add-contact row and tags its button "ADD", which is the tag onClick checks
	 * before calling addContact; the label is a string resource passed through
	 * DataHelper.getDatabaseString.
	 */
	public View createButton() {
		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listItem = layoutInflater.inflate(R.layout.listitem_directory_add_contact, null);


		Button theAddButton = (Button) listItem.findViewById(R.id.addcontact);


		// If the layout lacks the button, the row is still returned, just without tag or label.
		if (theAddButton!=null){
			theAddButton.setTag("ADD");
			theAddButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_addToContacts)));
		}

		return listItem;
	}
	
	/**
	 * Builds a person row: the full name on top, then one line for each non-empty jobTitle,
	 * company and dept, each placed below the one before inside the row's RelativeLayout.
	 */
	public View createPersonView() {
		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listItem = layoutInflater.inflate(R.layout.listitem_directoryperson, null);

		RelativeLayout main_layout = (RelativeLayout) listItem.findViewById(R.id.mainlayout);

		TextView name_textView = (TextView) listItem.findViewById(R.id.personname);    

		if (name_textView!=null){
			String theName="";

			// Each name part is added only when present and non-empty and is joined with a single
			// space, so title "Dr", firstName "Ann" and lastName "" give "Dr Ann" with no trailing
			// space.
			if (passData.containsKey("title") && !passData.get("title").equals("")) {
				theName = (String) passData.get("title");
			}

			if (passData.containsKey("firstName") && ! passData.get("firstName").equals("")) {
				if (theName.equals("")) {
					theName = (String) passData.get("firstName");
				}
				else {
					theName = theName+" "+passData.get("firstName");
				}
			}

			if (passData.containsKey("lastName") && ! passData.get("lastName").equals("")) {
				if (theName.equals("")) {
					theName = (String) passData.get("lastName");
				}
				else {
					theName = theName+" "+passData.get("lastName");
				}
			}
			name_textView.setTextColor(Color.BLACK);
			name_textView.setText(theName);
		}
		// Gives the name view a fixed id so the first detail line's BELOW rule has an anchor.
		name_textView.setId(R.id.personname);

		// The order of these keys is the order the detail lines appear under the name.
		String keyname[] = { "jobTitle","company","dept" };

		ArrayList<String> itemstoAdd=new ArrayList<String>();

		for (int i=0;i<keyname.length;i++){
			if (passData.containsKey(keyname[i]) && !passData.get(keyname[i]).equals("")) {
				itemstoAdd.add(keyname[i]);
			}
		}


		// Stack each detail line below the previous one
		int lastid=name_textView.getId();
		for (int j=0;j<itemstoAdd.size();j++)
		{
			TextView textView = new TextView(getActivity());     

			textView.setText((String) passData.get(itemstoAdd.get(j)));
			textView.setTextSize(18);
			// Ids 10, 11 and 12 (j+10) let the next line's BELOW rule point at this one; with
			// jobTitle and dept present, jobTitle gets 10 and sits under the name, and dept gets
			// 11 and sits under jobTitle.
			textView.setId(j+10);
			textView.setTextColor(Color.BLACK);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int viewId = textView.getId();
			params.addRule(RelativeLayout.BELOW, lastid);

			// Margins are in pixels: 10 on the left and 10 below each detail line.
			params.setMargins(10, 0, 0, 10);

			main_layout.addView(textView, params);

			lastid=viewId;

		}

		// Adds 15 pixels below the whole row so stacked rows are separated.
		listItem.setPadding(0, 0, 0, 15);
		return listItem;
	}
	
	
	/**
	 * Records an insight hit, then opens the dialler with the number filled in through a tel: URI;
	 * ACTION_DIAL does not place the call itself.
	 */
	public void manageCall(String phoneno){
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryPhone");
		String uri = "tel:" + phoneno;
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
		startActivity(intent);
	}
	
	
	/**
	 * Records an insight hit, then opens a Google Maps search for the address. URLEncoder turns
	 * spaces into "+" and escapes reserved characters so the text fits in the query parameter. Any
	 * exception, including one from startActivity, is printed and swallowed.
	 */
	public void manageMap(String address){
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryMap");
		try{
			String uri="https://www.google.com/maps/search/?api=1&query="+URLEncoder.encode(address, "utf-8")+"";
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		} catch (Exception e) {
		e.printStackTrace();
	}
	}
	
	/**
	 * Records an insight hit, then opens a send chooser with the address given as a one-element
	 * EXTRA_EMAIL array, which is the form that extra takes.
	 */
	public void manageSendEmail(String emailAddress){
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryEmail");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text")
		.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
		startActivity(sendIntent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_directory_details, null);
		this.inflater = inflater;
		app=(cmApp) getActivity().getApplication();
		cardHolder=(LinearLayout) rootView.findViewById(R.id.llCardHolder);
		// From here on the shared map itself is changed, not a local copy.
		passData=app.dirPass;
		// Without this the fragment's onCreateOptionsMenu is never called, so the add-contact
		// action would not appear.
		setHasOptionsMenu(true);
		// Normalise each contact group into a list; missing groups get a single "empty" placeholder
		if (passData.containsKey("addressContacts")){
			// A single entry arrives as a map wrapping it under "addressContact"; it is unwrapped
			// into a one-element list. Any other non-list value, or a missing key, becomes a list
			// holding one {"empty": "Y"} placeholder. The card loops below skip the placeholder
			// because it lacks "address", and addContact skips it by its "empty" key.
			if (passData.get("addressContacts") instanceof HashMap<?, ?>){
				ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
				tempArray.add((HashMap<String, Object>) ((HashMap<String, Object>) passData.get("addressContacts")).get("addressContact"));
				passData.put("addressContacts", tempArray);
			}
			else if (!(passData.get("addressContacts") instanceof ArrayList<?>)){
				ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> tempHash = new HashMap<String, Object>();
				tempHash.put("empty", "Y");
				tempArray.add(tempHash);
				passData.put("addressContacts", tempArray);
			}
		}
		else {
			ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> tempHash = new HashMap<String, Object>();
			tempHash.put("empty", "Y");
			tempArray.add(tempHash);
			passData.put("addressContacts", tempArray);
		}

		if (passData.containsKey("phoneContacts")){
			// Same three-way normalisation as addresses, with the single entry wrapped under
			// "phoneContact".
			if (passData.get("phoneContacts") instanceof HashMap<?, ?>){
				ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
				tempArray.add((HashMap<String, Object>) ((HashMap<String, Object>) passData.get("phoneContacts")).get("phoneContact"));
				passData.put("phoneContacts", tempArray);
			}
			else if (!(passData.get("phoneContacts") instanceof ArrayList<?>)){
				ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> tempHash = new HashMap<String, Object>();
				tempHash.put("empty", "Y");
				tempArray.add(tempHash);
				passData.put("phoneContacts", tempArray);
			}
		}
		else {
			ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> tempHash = new HashMap<String, Object>();
			tempHash.put("empty", "Y");
			tempArray.add(tempHash);
			passData.put("phoneContacts", tempArray);
		}
		
		if (passData.containsKey("emailContacts")){
			// Same three-way normalisation again, with the single entry wrapped under
			// "emailContact".
			if (passData.get("emailContacts") instanceof HashMap<?, ?>){
				ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
				tempArray.add((HashMap<String, Object>) ((HashMap<String, Object>) passData.get("emailContacts")).get("emailContact"));
				passData.put("emailContacts", tempArray);
			}
			else if (!(passData.get("emailContacts") instanceof ArrayList<?>)){
				ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> tempHash = new HashMap<String, Object>();
				tempHash.put("empty", "Y");
				tempArray.add(tempHash);
				passData.put("emailContacts", tempArray);
			}
		}
		else {
			ArrayList<HashMap<String, Object>> tempArray = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> tempHash = new HashMap<String, Object>();
			tempHash.put("empty", "Y");
			tempArray.add(tempHash);
			passData.put("emailContacts", tempArray);
		}

		// Unlike createPersonView, the spaces are attached to the title (after) and the last name
		// (before), so the result depends on which parts are present; all three present, "Dr",
		// "Ann" and "Lee", gives "Dr Ann Lee".
		String name="";
		if (passData.containsKey("title") && !passData.get("title").equals("")) {
			name = name + passData.get("title") + " ";
		}
		if (passData.containsKey("firstName") && !passData.get("firstName").equals("")) {
			name = name + passData.get("firstName");
		}
		if (passData.containsKey("lastName") && !passData.get("lastName").equals("")) {
			name = name + " " + passData.get("lastName");
		}
		// The composed name doubles as the page name recorded for this screen's insight hit.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, name);
		((TextView)rootView.findViewById(R.id.tvContactName)).setText(name);
		
		// jobTitle and dept are joined with ", " only when jobTitle is present: "Lecturer" and
		// "History" give "LECTURER, HISTORY", and dept alone gives "HISTORY". company is not part
		// of this header.
		String position = "";
		String separator = "";
		if (passData.containsKey("jobTitle") && !passData.get("jobTitle").equals("")){
			position = position + passData.get("jobTitle");
			separator = ", ";
		}
		if (passData.containsKey("dept") && !passData.get("dept").equals("")){
			position = position + separator + passData.get("dept");
		}
		// Upper-casing uses UK locale rules so the result does not depend on the device's locale.
		position = position.toUpperCase(Locale.UK);
		((TextView)rootView.findViewById(R.id.tvContactPosition)).setText(position);
		
		// The card is inflated before the loop but added to cardHolder only if a row was added, so
		// a group holding just the placeholder shows no card at all.
		View addressCard = inflater.inflate(R.layout.include_cardcommon, null);
		boolean hasAddress = false;
		ArrayList<HashMap<String, Object>> addresses = (ArrayList<HashMap<String, Object>>) passData.get("addressContacts");
		for (int i = 0; i < addresses.size(); i++){
			HashMap<String, Object> item = addresses.get(i);
			if (item.containsKey("address")){
				String address = (String)item.get("address");
				if (item.containsKey("type")){
					// A non-empty type is shown in brackets after the value, so type "Work" turns
					// the address into "<address> (Work)".
					if (!item.get("type").equals("")){
						address = address + " (" + item.get("type") + ")";
					}
				}
				LinearLayout locationItem = (LinearLayout) inflater.inflate(R.layout.carditem_location, null);
				((TextView)locationItem.findViewById(R.id.tvTitle)).setText(address);
				((LinearLayout)addressCard.findViewById(R.id.llCard)).addView(locationItem);
				ImageButton ibMap = (ImageButton) locationItem.findViewById(R.id.ibMap);
				// The listener gets the entry's whole map, which still holds the address without
				// the bracketed type.
				ibMap.setOnClickListener(new DirectoryAddressMapListener(DirectoryDetail.this, item));
				hasAddress = true;
			}
		}
		if (hasAddress){
			cardHolder.addView(addressCard);
		}
		
		// Phones follow the address pattern, using the generic card row with a phone icon.
		View phoneCard = inflater.inflate(R.layout.include_cardcommon, null);
		boolean hasPhone = false;
		ArrayList<HashMap<String, Object>> phones = (ArrayList<HashMap<String, Object>>) passData.get("phoneContacts");
		for (int i = 0; i < phones.size(); i++){
			HashMap<String, Object> item = phones.get(i);
			if (item.containsKey("telNo")){
				String phone = (String)item.get("telNo");
				if (item.containsKey("type")){
					if (!item.get("type").equals("")){
						phone = phone + " (" + item.get("type") + ")";
					}
				}
				LinearLayout phoneItem = (LinearLayout) inflater.inflate(R.layout.carditem_generic, null);
				((ImageView)phoneItem.findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_phone));
				((TextView)phoneItem.findViewById(R.id.tvTitle)).setText(phone);
				// Makes the whole row respond to taps, not only a child view.
				phoneItem.setClickable(true);
				((LinearLayout)phoneCard.findViewById(R.id.llCard)).addView(phoneItem);
				// As for addresses, the listener receives the raw entry map rather than the
				// displayed text.
				phoneItem.setOnClickListener(new DirectoryPhoneClickListener(DirectoryDetail.this, item));
				hasPhone = true;
			}
		}
		if (hasPhone){
			cardHolder.addView(phoneCard);
		}
		
		// Emails follow the same pattern, with an email icon.
		View emailCard = inflater.inflate(R.layout.include_cardcommon, null);
		boolean hasEmail = false;
		ArrayList<HashMap<String, Object>> emails = (ArrayList<HashMap<String, Object>>) passData.get("emailContacts");
		for (int i = 0; i < emails.size(); i++){
			HashMap<String, Object> item = emails.get(i);
			if (item.containsKey("emailAddress")){
				String email = (String)item.get("emailAddress");
				// As for addresses and phones, the suffix is added only for a non-empty type.
				if (item.containsKey("type") && !item.get("type").equals("")){
						email = email + " (" + item.get("type") + ")";
				}
				LinearLayout emailItem = (LinearLayout) inflater.inflate(R.layout.carditem_generic, null);
				((ImageView)emailItem.findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_email));
				((TextView)emailItem.findViewById(R.id.tvTitle)).setText(email);
				emailItem.setClickable(true);
				emailItem.setOnClickListener(new DirectoryEmailClickListener(DirectoryDetail.this, item));
				((LinearLayout)emailCard.findViewById(R.id.llCard)).addView(emailItem);
				hasEmail = true;
			}
		}
		if (hasEmail){
			cardHolder.addView(emailCard);
		}
		
		return rootView;
	}
	
	
	/**
	 * Opens the system insert-contact screen pre-filled from the entry; nothing is saved until the
	 * user confirms there. Any exception while building or launching the intent, such as a
	 * non-String value in a cast, is printed and swallowed, so the action then does nothing.
	 */
	private void addContact(HashMap<String, Object> passData){
		try {
			Intent intent = new Intent(android.provider.ContactsContract.Intents.Insert.ACTION);
			intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);

			String name = "";
			// Here only presence is checked, not emptiness; an empty title leaves name as "" so
			// the first name still goes in without a leading space.
			if (passData.containsKey("title")){
				name = (String) passData.get("title");
			}
			if (passData.containsKey("firstName")){
				if (!name.equals("")){
					name = name + " " + passData.get("firstName");
				}
				else {
					name = (String)passData.get("firstName");
				}
			}
			if (passData.containsKey("lastName")){
				if (!name.equals("")){
					name = name + " " + passData.get("lastName");
				}
				else {
					name = (String)passData.get("lastName");
				}
			}
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);

			if (passData.containsKey("jobTitle")){
				intent.putExtra(android.provider.ContactsContract.Intents.Insert.JOB_TITLE, (String)passData.get("jobTitle"));
			}

			// With a company, dept goes into the notes; without one, dept takes the company field,
			// so company "Acme" and dept "Sales" give company Acme and notes Sales, while dept
			// "Sales" alone gives company Sales.
			if (passData.containsKey("company")) {
				intent.putExtra(android.provider.ContactsContract.Intents.Insert.COMPANY, (String)passData.get("company"));
				if (passData.containsKey("dept")) {
					intent.putExtra(android.provider.ContactsContract.Intents.Insert.NOTES, (String)passData.get("dept"));
				}
			}
			else if (passData.containsKey("dept")) {
				intent.putExtra(android.provider.ContactsContract.Intents.Insert.COMPANY, (String)passData.get("dept"));
			}

			// Phones are placed by list position: index 0 is the primary phone and flagged as
			// such, index 1 the secondary, and every index from 2 up writes the same tertiary
			// extras, so of several later phones only the last is kept.
			for (int i =0; i < ((ArrayList <HashMap <String,Object>>)passData.get("phoneContacts")).size();i++){
				HashMap<String, Object> cData = ((ArrayList <HashMap <String,Object>>)passData.get("phoneContacts")).get(i);
				// Placeholders from onCreateView carry "empty" and add nothing to the intent.
				if (!cData.containsKey("empty")) {

					if (i==0){
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE,(String)cData.get("telNo"));
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_ISPRIMARY, true);

						if (cData.containsKey("type")) {
							// Only the exact spellings "Work", "work" and "WORK" map to TYPE_WORK,
							// and likewise for home; any other value, such as "Mobile" or "wOrk",
							// or no type at all, gives TYPE_OTHER.
							if (((String) cData.get("type")).equals("Work") || ((String) cData.get("type")).equals("work") || ((String) cData.get("type")).equals("WORK")){
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
							}
							else if (((String) cData.get("type")).equals("Home") || ((String) cData.get("type")).equals("home") || ((String) cData.get("type")).equals("HOME")) {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
							}
							else {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
							}
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						}
					}
					else if (i==1) {
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE,(String)cData.get("telNo"));
						if (cData.containsKey("type")) {
							if (((String) cData.get("type")).equals("Work") || ((String) cData.get("type")).equals("work") || ((String) cData.get("type")).equals("WORK")){
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
							}
							else if (((String) cData.get("type")).equals("Home") || ((String) cData.get("type")).equals("home") || ((String) cData.get("type")).equals("HOME")) {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
							}
							else {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
							}
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						}
					}
					else {
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE,(String)cData.get("telNo"));
						if (cData.containsKey("type")) {
							if (((String) cData.get("type")).equals("Work") || ((String) cData.get("type")).equals("work") || ((String) cData.get("type")).equals("WORK")){
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
							}
							else if (((String) cData.get("type")).equals("Home") || ((String) cData.get("type")).equals("home") || ((String) cData.get("type")).equals("HOME")) {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
							}
							else {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
							}
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						}
					}
				}
			}

			// Emails use the same position rule (0 primary, 1 secondary, 2 and up all tertiary)
			// and the same type matching, but no primary flag is set.
			for (int j =0; j < ((ArrayList <HashMap <String,Object>>)passData.get("emailContacts")).size();j++){
				HashMap<String, Object> eData = ((ArrayList <HashMap <String,Object>>)passData.get("emailContacts")).get(j);
				if (!eData.containsKey("empty")) {
					if (j==0){
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL,(String)eData.get("emailAddress"));
						if (eData.containsKey("type")) {
							if (((String) eData.get("type")).equals("Work") || ((String) eData.get("type")).equals("work") || ((String) eData.get("type")).equals("WORK")){
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
							}
							else if (((String) eData.get("type")).equals("Home") || ((String) eData.get("type")).equals("home") || ((String) eData.get("type")).equals("HOME")) {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
							}
							else {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
							}
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
						}
					}
					else if (j==1) {
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL,(String)eData.get("emailAddress"));
						if (eData.containsKey("type")) {
							if (((String) eData.get("type")).equals("Work") || ((String) eData.get("type")).equals("work") || ((String) eData.get("type")).equals("WORK")){
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
							}
							else if (((String) eData.get("type")).equals("Home") || ((String) eData.get("type")).equals("home") || ((String) eData.get("type")).equals("HOME")) {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
							}
							else {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
							}
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
						}
					}
					else {
						intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL,(String)eData.get("emailAddress"));
						if (eData.containsKey("type")) {
							if (((String) eData.get("type")).equals("Work") || ((String) eData.get("type")).equals("work") || ((String) eData.get("type")).equals("WORK")){
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
							}
							else if (((String) eData.get("type")).equals("Home") || ((String) eData.get("type")).equals("home") || ((String) eData.get("type")).equals("HOME")) {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
							}
							else {
								intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
							}
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
						}
					}
				}

			}

			
			// Only the first address is used. An address list that arrived as a list is kept
			// unchanged and may be empty, which is why the size is checked before get(0).
			if ( ( (ArrayList <HashMap <String,Object>>)passData.get("addressContacts") ).size() > 0)
			{
				HashMap<String, Object> cData =  ((ArrayList <HashMap <String,Object>>)passData.get("addressContacts")).get(0);		
				if (!cData.containsKey("empty")) {
					intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, (String)cData.get("address"));
					if (cData.containsKey("type")) {
						if (((String) cData.get("type")).equals("Work") || ((String) cData.get("type")).equals("work") || ((String) cData.get("type")).equals("WORK")){
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
						}
						else if (((String) cData.get("type")).equals("Home") || ((String) cData.get("type")).equals("home") || ((String) cData.get("type")).equals("HOME")) {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
						}
						else {
							intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
						}
					}
					else {
                        intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
					}
				}
			}

			// The request code is 100.
			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the directory menu and attaches a click listener to the add-contact item. Because
	 * that listener returns true, the click counts as handled there and does not reach
	 * onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.directory_details, menu);
		MenuItem menu_item = menu.findItem(R.id.action_add_contact);
		menu_item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				addContact(passData);
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Acts only on a view carrying the "ADD" tag that createButton sets; other views are ignored.
	 */
	public void onClick(View v) {
		if (v.getTag()=="ADD"){
			addContact(passData);
		}

	}
	
	/**
	 * Reached for the add-contact item only if the listener set in onCreateOptionsMenu does not
	 * handle it; every other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_add_contact:
				addContact(passData);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Adapter that renders one contact entry per row, either a placeholder message or the entry's
	 * type next to its value.
	 */
	public class DirectoryDetailListAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater=null;

		private Activity activity;
		private ArrayList<Object> items;
		public ImageLoader imageLoader;

		public DirectoryDetailListAdapter(Context context, int resource, Activity activity, ArrayList<Object> allItems){
			super(context,resource, allItems);
			items=allItems;
			this.activity = activity;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycling rows avoids inflating a new layout for every position while scrolling.
			View view=convertView; // re-use an existing view, if one is supplied

			if (view==null) // otherwise create a new one
				view = inflater.inflate(R.layout.listitem_directorydetail, null); // view will only be null if we don't already have a fitting view

			// A null entry leaves the row's text as it was, so a recycled view keeps what it last
			// showed.
			HashMap<String, Object> temp = (HashMap<String, Object>) items.get(pos); //extract the current element from the data set

			if (temp!=null){
				TextView typeTextView = (TextView)view.findViewById(R.id.type); //find child text view widget
				TextView itemTextView = (TextView)view.findViewById(R.id.item);

				// Placeholder maps from onCreateView show the "none to display" string with a
				// blank value.
				if (temp.containsKey("empty")){
					typeTextView.setText(DataHelper.getDatabaseString(getString(R.string.lp_noneToDisplay)));
					itemTextView.setText("");
				}
				else{
					typeTextView.setText((String)temp.get("type"));

					// The keys are checked in turn and each match overwrites the text, so if one
					// map held several keys the email would win over the phone and the phone over
					// the address.
					if(temp.containsKey("address")){
						itemTextView.setText((String)temp.get("address"));
					}

					if(temp.containsKey("telNo")){						
						itemTextView.setText((String)temp.get("telNo"));
					}

					if(temp.containsKey("emailAddress")){						
						itemTextView.setText((String)temp.get("emailAddress"));
					}
				}
			}
			return view;
		}
	}
}
