/*
 * Lets a signed-in user change first name, surname, email and password, sending only the fields
 * they filled in to the updatePerson service. onCreateView shows the stored values as hints and,
 * for LDAP or OAuth profiles, locks every field. onResume installs done and discard actions and
 * blanks the inputs and the remembered current password. submitUpdate checks the inputs, asks for
 * the current password when a new one is typed (re-entering itself from that dialog), then runs
 * saveProfile on a background thread under a progress dialog. saveProfile reports back by posting
 * to the handler, so its results reach the UI on the main thread.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SettingsProfile extends Fragment
{
    /**
     * Application object holding the signed-in user's names, email, personId and password; set in
     * onCreateView and read by the save.
     */
    cmApp app;
    /**
     * Shown by submitUpdate while saveProfile runs; clearProgressDialog sets it back to null.
     */
    ProgressDialog progressDialog = null;
    /**
     * Current password typed into the prompt; null means the prompt has not been answered since
     * the last onResume.
     */
    String enteredPassword = null;
    private View rootView;
    /**
     * Created in onCreateView on the main thread, so work posted to it from saveProfile's worker
     * thread runs on the main thread.
     */
    Handler handler;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_profile_editor, null);
        app = (cmApp) getActivity().getApplication();
        handler = new Handler();

        // Stored values are only hints, so an untouched field reads as empty text and is left out
        // of the update.
        EditText firstnameEditText = rootView.findViewById(R.id.firstname);
        firstnameEditText.setHint(app.firstName);
        EditText lastnameEditText = rootView.findViewById(R.id.lastname);
        lastnameEditText.setHint(app.surname);
        EditText emailEditText = rootView.findViewById(R.id.email);
        emailEditText.setHint(app.email);
        EditText newPasswordEditText = rootView.findViewById(R.id.newpassword);
        newPasswordEditText.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_new_password)));

        ((TextView) rootView.findViewById(R.id.tvSettingProfileEditName)).setText(DataHelper.getDatabaseString(getString(R.string.lp_changeName)));
        ((TextView) rootView.findViewById(R.id.tvSettingProfileEditEmail)).setText(DataHelper.getDatabaseString(getString(R.string.lp_changeEmail)));
        ((TextView) rootView.findViewById(R.id.changePasswordTv)).setText(DataHelper.getDatabaseString(getString(R.string.lp_changePassword)));

        // LDAP and OAuth profiles cannot be edited here: the password field is hidden, a notice is
        // shown and the other fields are disabled, so a submit sees only empty text and shows the
        // nothing-to-update alert.
        if(app.hasUsedLDAPProfile || app.hasUsedOAuthProfile)
        {
            newPasswordEditText.setVisibility(View.INVISIBLE);
            TextView readonlyNotice = rootView.findViewById(R.id.tvReadonly);
            readonlyNotice.setVisibility(View.VISIBLE);
            readonlyNotice.setText(DataHelper.getDatabaseString(getString(R.string.lp_profile_cannotBe_edited)));
            disableField(firstnameEditText);
            disableField(lastnameEditText);
            disableField(emailEditText);

            rootView.findViewById(R.id.changePasswordTv).setVisibility(View.GONE);
        }

        //report page hit
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Person Details");

        return rootView;
    }

    /**
     * Hides the keyboard using the first-name field's window token, then has the activity restore
     * its action bar, replacing the done/discard bar set in onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        //hide the keyboard
        EditText firstnameEditText = rootView.findViewById(R.id.firstname);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(firstnameEditText.getApplicationWindowToken(), 0);
        ((FragmentHolder)getActivity()).resetActionBar();
    }

    /**
     * Runs on every return to the page: reinstalls the done/discard actions and clears all inputs
     * and enteredPassword, so a returning user starts blank and is asked for the current password
     * again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        DoneAction doneAction = new DoneAction(this);
        DiscardAction discardAction = new DiscardAction(this);
        ((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneAction, discardAction);

        ((EditText)rootView.findViewById(R.id.firstname)).setText("");
        ((EditText)rootView.findViewById(R.id.lastname)).setText("");
        ((EditText)rootView.findViewById(R.id.email)).setText("");
        ((EditText)rootView.findViewById(R.id.newpassword)).setText("");
        enteredPassword = null;
    }

    /**
     * Only a view whose tag is the UPDATE string starts a submit; other clicks are ignored.
     */
    public void onClick(View view)
    {
        if(view.getTag() == "UPDATE")
        {
            submitUpdate();
        }
    }

    /**
     * Checks run in this order: all four fields empty shows an alert; a new password with no
     * answered prompt opens the prompt; a new password whose prompt answer differs from the stored
     * password reopens it as a retry; otherwise the save starts if online, else an offline alert
     * shows. Example: a new password is typed and the prompt is answered wrongly, so the third
     * branch fires. The password checks apply only when a new password is given.
     */
    final void submitUpdate()
    {
        String firstname = ((EditText)rootView.findViewById(R.id.firstname)).getText().toString();
        String lastname = ((EditText)rootView.findViewById(R.id.lastname)).getText().toString();
        EditText emailEditText = rootView.findViewById(R.id.email);
        String email = emailEditText.getText().toString();
        String newpassword = ((EditText)rootView.findViewById(R.id.newpassword)).getText().toString();

        // The keyboard is hidden before any of the dialogs below appear.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getApplicationWindowToken(), 0);

        if(firstname.equals("") && lastname.equals("") && email.equals("") && newpassword.equals(""))
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(DataHelper.getDatabaseString(this.getString(R.string.lp_nothing_to_update)))
                    .setPositiveButton(DataHelper.getDatabaseString(this.getString(R.string.lp_OK)), null)
                    .show();
        }
        else if(!newpassword.equals("") && enteredPassword == null)
        {
            showPasswordPrompt(false);
        }
        else if(!newpassword.equals("") && !enteredPassword.equals(app.password))
        {
            showPasswordPrompt(true);
        }
        else if(NetworkHelper.isNetworkConnected(getActivity()))
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    saveProfile(SettingsProfile.this);
                }
            };
            // The request runs off the main thread. The progress dialog is assigned right after
            // start, and because saveProfile's final HideProgressTask is posted to the main
            // thread's queue, it cannot run before this method returns and the dialog exists.
            Thread thread =  new Thread(null, runnable, "updateBackground");
            thread.start();

            this.progressDialog = ProgressDialog.show(getActivity(),
                    DataHelper.getDatabaseString(SettingsProfile.this.getString(R.string.lp_pleaseWait)),
                    DataHelper.getDatabaseString(SettingsProfile.this.getString(R.string.lp_updating)),
                    true);
        }
        else
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_not_Connected)))
                    .setMessage(DataHelper.getDatabaseString(this.getString(R.string.lp_mustBeOnline_toUpdatProfile)))
                    .setPositiveButton(DataHelper.getDatabaseString(this.getString(R.string.lp_OK)), null)
                    .show();
        }
    }

    /**
     * Builds an updatePerson XML request in the service namespace and calls the service at the
     * base URL plus /updatePerson. Results go out through the handler: a faultstring posts
     * ErrorReporter, a returnStatus of type E posts ErrorResponseHandler, type S posts
     * SaveSuccessHandler with each submitted value and its field, and any exception posts
     * ErrorReporter with the connection-error fault. A response carrying both a faultstring and a
     * returnStatus posts two reports.
     */
    static void saveProfile(SettingsProfile profile)
    {
        try 
        {
            EditText firstnameEditText = profile.rootView.findViewById(R.id.firstname);
            String firstname = firstnameEditText.getText().toString();
            EditText lastnameEditText = profile.rootView.findViewById(R.id.lastname);
            String lastname = lastnameEditText.getText().toString();
            EditText emailEditText = profile.rootView.findViewById(R.id.email);
            String email = emailEditText.getText().toString();
            EditText newpasswordEditText = profile.rootView.findViewById(R.id.newpassword);
            String newpassword = newpasswordEditText.getText().toString();
            
            ServiceConnect connection = new ServiceConnect();
            Document payload = DocumentHelper.createDocument();
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
            Element updatePersonElement = payload.addElement(new QName("updatePerson",ns));
            NetworkHelper.createdom4jElementWithContent(updatePersonElement, "personId", profile.app.personId);
            // The stored password is sent as currentPassword; the prompt answer only gates the
            // request locally in submitUpdate.
            NetworkHelper.createdom4jElementWithContent(updatePersonElement, "currentPassword", profile.app.password);
            // Empty fields are left out rather than sent blank, so the request names only the
            // fields being changed.
            if(!newpassword.equals(""))
            {
                NetworkHelper.createdom4jElementWithContent(updatePersonElement, "newPassword", newpassword);
            }
            if(!email.equals(""))
            {
                NetworkHelper.createdom4jElementWithContent(updatePersonElement, "emailAddress", email);
            }
            if(!firstname.equals(""))
            {
                NetworkHelper.createdom4jElementWithContent(updatePersonElement, "firstName", firstname);
            }
            if(!lastname.equals(""))
            {
                NetworkHelper.createdom4jElementWithContent(updatePersonElement, "surname", lastname);
            }
            connection.app = profile.app;
            connection.dom4jpayload = payload;
            connection.url = cmApp.getBaseUrl(profile.app) + "/" + "updatePerson";
            HashMap map = connection.callService();
            
            if(map.get("faultstring") != null)
            {
                profile.handler.post(new ErrorReporter(profile, map));
            }
            if(map.get("returnStatus") != null)
            {
                
                // type is read from the nested returnStatus map; a type other than E or S posts
                // nothing except the final HideProgressTask.
                if(((HashMap)map.get("returnStatus")).get("type").equals("E"))
                {
                    profile.handler.post(new ErrorResponseHandler(profile, map));
                }
                else if(((HashMap)map.get("returnStatus")).get("type").equals("S"))
                {
                    //store updated value
                    profile.handler.post(new SaveSuccessHandler(
                            profile,
                            newpassword,
                            newpasswordEditText,
                            email,
                            emailEditText,
                            firstname,
                            firstnameEditText,
                            lastname,
                            lastnameEditText));
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            profile.handler.post(new ErrorReporter(profile, ServiceConnect.connectionErrorFault(profile.app)));
        }
        
        // Outside the try, so it is posted after success, service error and exception alike, and
        // queues behind any report posted above.
        profile.handler.post(new HideProgressTask(profile));
    }

    // clears the stored progress dialog
    static ProgressDialog clearProgressDialog(SettingsProfile profile, ProgressDialog dialog)
    {
        profile.progressDialog = null;
        return null;
    }

    /**
     * Asks for the current password; tryAgain picks the title saying the previous entry was wrong.
     * OK stores the entry in enteredPassword and calls submitUpdate again, which re-reads the form
     * and either saves or reopens this prompt. Cancel leaves enteredPassword unchanged, so the
     * next submit asks again.
     */
    private void showPasswordPrompt(boolean tryAgain)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        if(tryAgain)
            alert.setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_currentPasswordIncorrect_tryAgain)));
        else
            alert.setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_enterCurrentPassword)));

        final EditText passwordField = new EditText(getActivity());
        // Masks the typed characters; the content description labels this field, which has no
        // visible label of its own.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setContentDescription(DataHelper.getDatabaseString(this.getString(R.string.lp_current_password)));
        alert.setView(passwordField);

        alert.setPositiveButton(DataHelper.getDatabaseString(this.getString(R.string.lp_OK)), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {

                // hide keyboard if okay is clicked
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);

                enteredPassword = passwordField.getText().toString();
                submitUpdate();
            }
        });

        alert.setNegativeButton(DataHelper.getDatabaseString(this.getString(R.string.lp_Cancel)), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // cancelled
                // don't need to do anything here
            }
        });

        alert.show();
    }

    /**
     * Disabling, removing focus and blocking clicks together stop the field from taking input or
     * raising the keyboard.
     */
    private void disableField(EditText editText)
    {
        editText.setEnabled(false);
        editText.setFocusable(false);
        editText.setClickable(false);
    }
}
