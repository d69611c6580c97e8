/*
 * Asks for external storage access when Next is pressed. The check looks only at write permission.
 * If it is granted, the app's folders are created and the static pager in StartupScreenActivity
 * moves to index 2. Otherwise read and write access are requested with request code 0. The result
 * is handled in onRequestPermissionsResult, which either proceeds, points the user to Settings, or
 * asks again.
 */
package com.teltezo.recovery.chats;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teltezo.recovery.AppActivities.StartupScreenActivity;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.whatsdelete.view.deleted.message.recovery.R;

public class StoragePermissionFragment extends Fragment {
    private Button nextButton;

    private void setupNextButton(View view) {
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null context from a detached fragment makes hasStoragePermission return false,
                // so the tap leads to a request instead.
                if (hasStoragePermission(getContext())) {
                    proceedToNextPage();
                } else {
                    requestStoragePermission(getContext());
                }
            }
        });
    }

    /**
     * Creates the same folder list as NotificationAccessFragment.createAppDirectories, and only
     * the folders that do not exist yet.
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

    private void proceedToNextPage() {
        createAppDirectories();
        // Index 2 is the third page of the static pager that StartupScreenActivity publishes; that
        // field must be set before this runs.
        StartupScreenActivity.viewPager.setCurrentItem(2);
    }

    private void requestStoragePermission(Context context) {
        // Only write permission is checked here, so if write access has been granted, a second
        // call asks for nothing even when read access is still missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions is called on the fragment, so the answer comes back to this
            // fragment's onRequestPermissionsResult under code 0.
            requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen2, container, false);
        setupNextButton(view);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, for read access, decides the branch. If it is denied and the
        // system will no longer show the prompt, a toast points to Settings. Otherwise the request
        // is made again. An interrupted request brings empty arrays: a cancellation, answered with
        // nothing.
        switch (requestCode) {
            case 0:
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceedToNextPage();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !shouldShowRequestPermissionRationale(permissions[0])) {
                    Toast.makeText(getContext(),
                            "Go to Settings and Grant the permission to use this feature.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Asks again through the same write-permission check, so a prompt appears only
                    // while write access is still missing.
                    requestStoragePermission(getContext());
                }
        }
    }

    /**
     * A null context, which getContext returns once the fragment is detached, counts as not
     * granted.
     */
    public boolean hasStoragePermission(Context context) {
        return context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
