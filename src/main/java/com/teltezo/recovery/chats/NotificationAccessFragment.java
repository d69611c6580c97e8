/*
 * Lets the user move on only once notification-listener access is on. The Next button, and every
 * resume after a trip to the system settings screen, look for the app's package in the secure
 * setting that lists enabled listeners. If the package is there, the app's storage folders are
 * created and the host activity is replaced by AppListActivity. If not, a dialog that cannot be
 * dismissed offers to open the listener settings. awaitingSettingsResult links the two halves:
 * onResume repeats the check only after openNotificationSettings has set it, so an ordinary resume
 * before any settings trip shows nothing.
 */
package com.teltezo.recovery.chats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.teltezo.recovery.AppActivities.AppListActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.whatsdelete.view.deleted.message.recovery.R;

public class NotificationAccessFragment extends Fragment { // Notification listener access

    private Button nextButton;
    /**
     * Set just before the user is sent to settings, so onResume rechecks access only after that trip.
     */
    private boolean awaitingSettingsResult = false;

    private void showNotificationDialog(final Context context) {
        AlertDialog.Builder builder;
        // Lollipop and later use the platform's Material light alert theme; older releases fall
        // back to the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        // The title is built from an HTML font tag so it shows as a coloured span. The dialog has
        // only a positive button, which leads to the listener settings.
        builder.setTitle(Html.fromHtml("<font color='#075E54'>Notification Listener Service</font>"))
                .setMessage("WhatsDelete need Notification Service access for recover your deleted Text Messages. Enable it now?")
                .setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openNotificationSettings(context);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Back-press and outside-touch dismissal are turned off after show(), so the single button
        // is the only way to close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Raises the flag before anything else, so the next onResume repeats the access check. The
     * settings screen is opened only when the package is not yet listed, and a failed launch is
     * only logged, which leaves the user on this page.
     */
    private void openNotificationSettings(Context context) {
        awaitingSettingsResult = true;
        String notificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        // A null setting means no listener is enabled at all, and it is handled the same way as
        // the package being absent from the list.
        if (notificationListeners == null || !notificationListeners.contains(packageName)) {
            try {
                context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates each StoragePaths folder that does not exist yet and leaves existing ones untouched,
     * so calling it again only creates what is still missing. mkdirs also builds any missing
     * parent folders.
     */
    public static void createAppDirectories() {
        if (!StoragePaths.rootDir.exists()) {
            StoragePaths.rootDir.mkdirs();
        }
        if (!StoragePaths.imagesDir.exists()) {
            StoragePaths.imagesDir.mkdirs();
        }
        if (!StoragePaths.videosDir.exists()) {
            StoragePaths.videosDir.mkdirs();
        }
        if (!StoragePaths.documentsDir.exists()) {
            StoragePaths.documentsDir.mkdirs();
        }
        if (!StoragePaths.audioDir.exists()) {
            StoragePaths.audioDir.mkdirs();
        }
        if (!StoragePaths.voiceNotesDir.exists()) {
            StoragePaths.voiceNotesDir.mkdirs();
        }
        if (!StoragePaths.statusDir.exists()) {
            StoragePaths.statusDir.mkdirs();
        }
        if (!StoragePaths.cacheDir.exists()) {
            StoragePaths.cacheDir.mkdirs();
        }
        if (!StoragePaths.hiddenImagesDir.exists()) {
            StoragePaths.hiddenImagesDir.mkdirs();
        }
        if (!StoragePaths.hiddenVideosDir.exists()) {
            StoragePaths.hiddenVideosDir.mkdirs();
        }
        if (!StoragePaths.hiddenDocumentsDir.exists()) {
            StoragePaths.hiddenDocumentsDir.mkdirs();
        }
        if (!StoragePaths.hiddenAudioDir.exists()) {
            StoragePaths.hiddenAudioDir.mkdirs();
        }
        if (!StoragePaths.hiddenVoiceNotesDir.exists()) {
            StoragePaths.hiddenVoiceNotesDir.mkdirs();
        }
        if (!StoragePaths.hiddenStatusDir.exists()) {
            StoragePaths.hiddenStatusDir.mkdirs();
        }
    }

    /**
     * Makes sure the storage folders exist before leaving this screen, then starts the app list
     * with the int extra From_Main_Activity.
     */
    private void openAppList() {
        createAppDirectories();
        Intent appListIntent = new Intent(getContext(), AppListActivity.class);
        appListIntent.putExtra("From_Main_Activity", 1000);
        // The host activity is finished so this screen does not stay on the back stack beneath the
        // app list.
        getActivity().finish();
        startActivity(appListIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the flag, the first onResume after the page appears would pop the dialog before
        // the user ever pressed Next.
        if (awaitingSettingsResult) {
            if (isNotificationAccessEnabled(getContext())) {
                openAppList();
            } else {
                showNotificationDialog(getContext());
            }
        }
    }

    private void setupNextButton(View view) {
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same check that onResume makes, so both paths lead either to the app
                // list or to the dialog.
                if (isNotificationAccessEnabled(getContext())) {
                    openAppList();
                } else {
                    showNotificationDialog(getActivity());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen3, container, false);
        setupNextButton(view);
        return view;
    }

    /**
     * Tests whether the package name occurs anywhere in the listener setting, for example
     * "com.example" inside "com.example/.Listener:other.pkg/.Svc". A null setting yields false.
     */
    public boolean isNotificationAccessEnabled(Context context) {
        String notificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String packageName = context.getPackageName();
        return notificationListeners != null && notificationListeners.contains(packageName);
    }
}
