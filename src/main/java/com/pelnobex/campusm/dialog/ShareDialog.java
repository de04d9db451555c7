/*
 * Dialog fragment that shares either the app or a screenshot of the current screen, by email or
 * through a social channel. The first step picks what to share and sets shareMode; sharing the
 * screen first needs write access to external storage. showMessageTypes then swaps to the second
 * step, where the channel buttons set messageChannel and shareValueType and call shareAppContent
 * or shareScreenshot. Both read message rows for that value type from the app's data helper,
 * launch a send chooser and post a task that dismisses the dialog. An ARG_SKIPTO argument opens
 * the dialog directly on the second step.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareDialog extends DialogFragment{

    /**
     * Argument key: ARG_SKIPTO_SCREEN or ARG_SKIPTO_APP opens the channel step with that share
     * mode already chosen; any other value, or no value, starts at the first step.
     */
    public static final String ARG_SKIPTO = "skipToAction";
    public static final int ARG_SKIPTO_SCREEN = 0;
    public static final int ARG_SKIPTO_APP = 1;

    /**
     * Values for messageChannel: email looks up subject and body rows by code, while social uses
     * only the first row's content.
     */
    public static final int MESSAGE_SOCIAL = 0;
    public static final int MESSAGE_EMAIL = 1;

    /**
     * Values for shareMode, which decides whether a channel button calls shareAppContent or
     * shareScreenshot.
     */
    public static final int TYPE_APP = 0;
    public static final int TYPE_SCREEN = 1;

    private View contentView;
    private cmApp app;
    private Button shareScreenButton;
    private Button shareAppButton;
    private Button messageSocialButton;
    private Button messageEmailButton;

    /**
     * Created in onCreateView, so it posts to the main thread; the share methods use it to dismiss
     * the dialog after the chooser has been started.
     */
    private Handler handler;
    /**
     * Defaults to app sharing, so the channel buttons share the app unless the screen button or a
     * skip argument has changed it.
     */
    private int shareMode = TYPE_APP;
    private int messageChannel = MESSAGE_SOCIAL;

    /**
     * Value type used to fetch message rows; it stays empty until a channel button sets it to
     * EMAIL_APP, EMAIL_PAGE, TWITTER_APP or TWITTER_PAGE.
     */
    private String shareValueType = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        contentView = inflater.inflate(R.layout.dialog_share, null);
        // app and handler are stored on the instance because the static share methods read them
        // through the dialog they are passed.
        app = ((cmApp) getActivity().getApplication());
        handler = new Handler();

        // Remove the dialog title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        shareScreenButton = contentView.findViewById(R.id.btnShareScreen);
        shareScreenButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_screen)));
        shareScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receives the user's answer when the permission helper has to ask for storage
                // access.
                OnPermissionRequestListener requestListener = new OnPermissionRequestListener() {

                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                        // Clearing the flag means that a later tap made without the permission
                        // takes the settings-alert branch below.
                        SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage", false);

                        // If the permission is granted, show next screen
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Even after a grant, write access is checked again; if it is still
                            // missing, nothing happens and the dialog stays on the first step.
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // Show the next screen
                                shareMode = TYPE_SCREEN;
                                showMessageTypes();
                            }
                        } else {
                            // The permission has been denied. Display and Alert and the option to go and check the permission.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.permission_denied))
                                    .setMessage(getString(R.string.permission_storage_failure))
                                    .setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((FragmentHolder) getActivity()).launchAppSettingsIntent();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .show();
                            return;
                        }

                    }

                };

                // checkPermissions gets the preference key, the rationale text and the listener,
                // and reports whether access is already held; if it is not, the listener above may
                // receive the answer later.
                boolean hasStoragePermission = PermissionsHelper.checkPermissions(getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "_shouldCheckStorage",
                        getString(R.string.file_default_permission_rationale),
                        requestListener);

                // With access, the screen share moves straight to the channel step. Without it,
                // the settings alert appears only once the _shouldCheckStorage flag is false;
                // otherwise the pending request is left for the listener to handle.
                if (hasStoragePermission) {
                    // Show the next screen
                    shareMode = TYPE_SCREEN;
                    showMessageTypes();
                } else if (!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckStorage")) {
                    // The permission has been denied. Display and Alert and the option to go and check the permission.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.permission_denied))
                            .setMessage(getString(R.string.permissions_file_failure))
                            .setPositiveButton(getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((FragmentHolder) getActivity()).launchAppSettingsIntent();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                    return;
                }
            }
        });

        shareAppButton = contentView.findViewById(R.id.btnShareApp);
        shareAppButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_app)));
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // App sharing needs no permission, so it goes straight to the channel step.
                    shareMode = TYPE_APP;
                    showMessageTypes();
            }
        });

        messageEmailButton = contentView.findViewById(R.id.btnMessageEmail);
        messageEmailButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_via_mail)));
        messageEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel and value type are set before the share call because both share methods
                // read them from the dialog; for example, email in screen mode gives EMAIL_PAGE
                // and the screenshot path.
                messageChannel = MESSAGE_EMAIL;
                if(shareMode==TYPE_APP){
                    shareValueType = "EMAIL_APP";
                    shareAppContent(ShareDialog.this);
                }else {
                    shareValueType = "EMAIL_PAGE";
                    shareScreenshot(ShareDialog.this);
                }
            }
        });

        messageSocialButton = contentView.findViewById(R.id.btnMessageSocial);
        messageSocialButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_via_social_network)));
        messageSocialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Social sharing uses the TWITTER_ value types, whose first row supplies the
                // message text.
                messageChannel = MESSAGE_SOCIAL;
                if(shareMode==TYPE_APP){
                    shareValueType = "TWITTER_APP";
                    shareAppContent(ShareDialog.this);
                }else{
                    shareValueType = "TWITTER_PAGE";
                    shareScreenshot(ShareDialog.this);
                }
            }
        });

        // -1 matches neither skip constant, so without arguments or without the key the dialog
        // opens on the first step.
        int skipTo = -1;
        if(getArguments()!=null){
            skipTo = getArguments().getInt(ARG_SKIPTO,skipTo);
        }

        // Because the skip only changes mode and visibility, it can run here before the view is
        // returned.
        if(skipTo==ARG_SKIPTO_SCREEN){
            // Show the next screen
            shareMode = TYPE_SCREEN;
            showMessageTypes();
        }

        if(skipTo==ARG_SKIPTO_APP){
            // Show the next screen
            shareMode = TYPE_APP;
            showMessageTypes();
        }
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Share with others");
        return contentView;
    }

    /**
     * Moves to the second step by hiding the share-type layout and showing the channel layout;
     * only visibility changes, so the mode set by the caller is kept.
     */
    private void showMessageTypes(){
        contentView.findViewById(R.id.llMessage).setVisibility(View.GONE);
        contentView.findViewById(R.id.llMessageType).setVisibility(View.VISIBLE);
    }

    /**
     * Builds a send intent for sharing the app. For email it scans every row for the
     * EM_APP_SUBJECT and EM_APP_BODY codes, turns the HTML body into plain text and uses the
     * message/rfc822 type. For social it sends the first row's content as text/plain with an empty
     * subject, so that branch expects at least one row. Rows that are not found leave the subject
     * or body empty.
     */
    static void shareAppContent(ShareDialog dialog){

        ArrayList<HashMap<String, String>> messageDefinition = dialog.app.dh.getValidValueByType(dialog.shareValueType);

        String bodyContent;
        String emailSubject = "";
        String mimeType;

        if(dialog.messageChannel == MESSAGE_EMAIL){
            // Prepare the Email Share
            mimeType = "message/rfc822";
            bodyContent = "";
            for(int i = 0; i<messageDefinition.size(); i++){
                HashMap<String, String> row = messageDefinition.get(i);
                // When a code appears in more than one row, the last matching row wins.
                if(row.get("valuecode").equals("EM_APP_SUBJECT")) {
                    emailSubject = row.get("content");
                }
                if(row.get("valuecode").equals("EM_APP_BODY")) {
                    bodyContent = Html.fromHtml(row.get("content")).toString();
                }
            }
        }else{
            // Prepare the Social Share
            mimeType = "text/plain";
            bodyContent = messageDefinition.get(0).get("content");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, bodyContent);
        shareIntent.setType(mimeType);
        // The chooser title is the lp_share string passed through the database string lookup.
        dialog.startActivity(Intent.createChooser(shareIntent, DataHelper.getDatabaseString(dialog.getString(R.string.lp_share))));

        // The dismiss is posted instead of run at once, so it happens after the chooser has been
        // started and the click handler has returned.
        dialog.handler.post(new ShareAppDismissTask(dialog));
    }

    /**
     * Shares a picture of the holder activity's root view; if no bitmap is available nothing
     * happens and the dialog is not dismissed. Otherwise it picks subject and body as
     * shareAppContent does, using the EM_PAGE codes. It writes the bitmap as a JPEG file in
     * external storage, adds that file to the media store and sends the returned URI through an
     * image/jpeg chooser. Then it deletes the temporary file.
     */
    static void shareScreenshot(ShareDialog dialog){
        if(((FragmentHolder) dialog.getActivity()).getRootViewBitmap()!=null) {
            try {
                ArrayList<HashMap<String, String>> messageDefinition = dialog.app.dh.getValidValueByType(dialog.shareValueType);

                String bodyContent;
                String emailSubject = "";

                if(dialog.messageChannel == MESSAGE_EMAIL){
                    // Prepare the Email Share
                    bodyContent = "";
                    for(int i = 0; i<messageDefinition.size(); i++){
                        HashMap<String, String> row = messageDefinition.get(i);
                        // The last matching row wins; the body stays HTML here and is converted
                        // only when it is put into the intent.
                        if(row.get("valuecode").equals("EM_PAGE_SUBJECT")) {
                            emailSubject = row.get("content");
                        }
                        if(row.get("valuecode").equals("EM_PAGE_BODY")) {
                            bodyContent = row.get("content");
                        }
                    }
                }else{
                    // Prepare the Social Share
                    bodyContent = messageDefinition.get(0).get("content");
                }

                Bitmap image = ((FragmentHolder) dialog.getActivity()).getRootViewBitmap();

                // The temporary file sits at the root of external storage, which is why the screen
                // button asks for write access first.
                String root = Environment.getExternalStorageDirectory().getAbsolutePath();
                File myDir = new File(root);

                // No separator is added, so the name is the app name followed directly by
                // screen.jpg.
                String fname = dialog.app.appName+"screen.jpg";

                File file = new File(myDir, fname);
                FileOutputStream out = new FileOutputStream(file.getAbsolutePath());

                // Quality 100 is the highest JPEG quality, so the screenshot is saved with the
                // least loss.
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

                // insertImage copies the file into the media store with a title of the app name,
                // _screen_ and the current time in milliseconds, and returns a content URI string
                // that is used as both the intent data and the stream.
                String path = MediaStore.Images.Media.insertImage(dialog.getActivity().getContentResolver(), file.getAbsolutePath(), dialog.app.appName+"_screen_"+System.currentTimeMillis(), "Screenshot of the "+dialog.app.appName+" app.");

                final Intent shareScreenshotIntent = new Intent(Intent.ACTION_SEND, Uri.parse(path));

                shareScreenshotIntent.setType("image/jpeg");
                shareScreenshotIntent.putExtra(Intent.EXTRA_STREAM,  Uri.parse(path));
                shareScreenshotIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                // The body is converted from HTML when it is added, so the text extra is styled
                // text and not the raw markup.
                shareScreenshotIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyContent));
                // NEW_TASK lets the chosen app start in its own task.
                shareScreenshotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialog.startActivity(Intent.createChooser(shareScreenshotIntent,  DataHelper.getDatabaseString(dialog.getString(R.string.lp_share))));

                // The temporary file can be removed once the media store holds its copy; a failed
                // delete is only logged.
                if (file.delete()) {
                    Dbg.d("SHARE", "Temporary file deleted.");
                } else {
                    Dbg.d("SHARE", "Temporary file NOT deleted.");
                }
            } catch (Exception e) {
                // Any failure, from reading the message rows to launching the chooser, ends in
                // this toast instead of a crash.
                Toast.makeText(dialog.getActivity(), "Could not share your screen.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }finally {
                // Posted in finally, so the dialog is dismissed whether the share worked or
                // failed.
                dialog.handler.post(new ShareScreenDismissTask(dialog));
            }
        }
    }
}
