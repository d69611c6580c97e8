/*
 * Watches media-scanner broadcasts for new files in the messenger's media folders and keeps a copy
 * of each one under the app's own storage folders. onReceive reads the user's switches from shared
 * preferences on every broadcast. It picks a category (images, video, documents, audio) from the
 * folder name in the path, then hands the file to one of three helpers. The helpers move, copy and
 * rescan, or quietly copy the file. Each helper returns at once and does its I/O on an AsyncTask,
 * so a failure there is only logged and never reaches onReceive.
 */
package com.teltezo.recovery.BroadcastClasses;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.teltezo.recovery.BackgroundService.NewfileReciever;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.chats.NotificationAccessFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class My_B_Receiver extends BroadcastReceiver {

    /**
     * Filled again on every onReceive and read only inside that call, so they hold no state
     * between broadcasts.
     */
    SharedPreferences imagePrefs,videoPrefs,audioPrefs, documentPrefs,checkboxPrefs,hideDataPrefs;


    @SuppressLint("StaticFieldLeak")
    private void moveFileAndScan(Context context, String sourcePath, String fileName, String destinationPath) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Move the file
                    try (InputStream in = new FileInputStream(sourcePath);
                         OutputStream out = new FileOutputStream(destinationPath + "/" + fileName)) {
                        // Streams in 1 KB chunks, e.g. a 2500-byte file takes reads of 1024, 1024
                        // and 452 bytes before read returns -1.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                    // Reached only after both streams closed without an exception; the boolean
                    // result of delete is ignored, so a failed delete leaves two copies.
                    new File(sourcePath).delete();

                    // Trigger media scan for the old and new file locations
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(new File(sourcePath)));
                        context.sendBroadcast(mediaScanIntent);
                        mediaScanIntent.setData(Uri.fromFile(new File(destinationPath + "/" + fileName)));
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }

                    // Trigger media scan for the destination file
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(destinationPath + "/" + fileName)));
                    context.sendBroadcast(scanFileIntent);

                } catch (FileNotFoundException fnfe1) {
                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }
        }.execute();
    }


    @SuppressLint("StaticFieldLeak")
    private void copyFileAndScan(Context context, String sourcePath, String fileName, String destinationPath) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Copy the file
                    try (InputStream in = new FileInputStream(sourcePath);
                         OutputStream out = new FileOutputStream(destinationPath + "/" + fileName)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }

                    // Trigger media scan for the new file location
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(new File(destinationPath + "/" + fileName)));
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }

                    // Trigger media scan for the destination file
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(destinationPath + "/" + fileName)));
                    context.sendBroadcast(scanFileIntent);

                } catch (Exception e) {
                    Log.e("tag", "copy failed", e);
                }
                return null;
            }
        }.execute();
    }


    @SuppressLint("StaticFieldLeak")
    private void copyFile(Context context, String sourcePath, String fileName, String destinationPath) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Copy the file
                    try (InputStream in = new FileInputStream(sourcePath);
                         OutputStream out = new FileOutputStream(destinationPath + "/" + fileName)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }

                } catch (FileNotFoundException fnfe1) {
                    Log.e("tag", fnfe1.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /** True only for a file inside the messenger's own media folders. */
    private static boolean isMessengerMedia(String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links first, so a path such as root +
        // "/WhatsApp/Media/../../x" fails the prefix test.
        String file = new File(path).getCanonicalPath();
        String root = Environment.getExternalStorageDirectory().getCanonicalPath();
        // The trailing slash in each prefix stops a sibling folder such as "/WhatsApp/MediaX" from
        // matching.
        return file.startsWith(root + "/WhatsApp/Media/") || file.startsWith(root + "/WhatsApp Business/Media/");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception from here on, such as a null action or data URI or a canonical-path
        // IOException, ends handling silently and the file is not saved.
        try {
            // A refused start (e.g. from the background) still lets this scan's file be saved.
            try {
                // From Android O a background start must go through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, NewfileReciever.class));
                } else {
                    context.startService(new Intent(context, NewfileReciever.class));
                }
            } catch (Exception ignored) {
            }

            imagePrefs = context.getSharedPreferences("btnimage", Context.MODE_PRIVATE);
            // The four category switches default to on; the move switch (checked7) and the hide
            // switch (checked8) default to off.
            boolean imageResult = imagePrefs.getBoolean("checked1", true);

            videoPrefs = context.getSharedPreferences("btnvideo", Context.MODE_PRIVATE);
            boolean videoResult = videoPrefs.getBoolean("checked2", true);

            audioPrefs = context.getSharedPreferences("btnaudio", Context.MODE_PRIVATE);
            boolean audioResult = audioPrefs.getBoolean("checked3", true);

            documentPrefs = context.getSharedPreferences("btndocument", Context.MODE_PRIVATE);
            boolean documentResult = documentPrefs.getBoolean("checked4", true);

            checkboxPrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
            boolean  checkboxResult = checkboxPrefs.getBoolean("checked7", false);

            hideDataPrefs = context.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE);
            boolean hideResult = hideDataPrefs.getBoolean("checked8", false);

            // The helpers open a FileOutputStream on the destination folder, which fails if that
            // folder does not exist, so the app folders are requested before any copy starts.
            NotificationAccessFragment.createAppDirectories();
            // Only scan-file broadcasts for paths inside the messenger media folders go further;
            // anything else is ignored.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) && isMessengerMedia(intent.getData().getPath())) {
                NotificationAccessFragment.createAppDirectories();
                // Categories are tested in order, and a disabled category falls through to the
                // next test. For example, an image path with images turned off matches none of the
                // later names, so nothing is saved.
                if ((intent.getData().getPath().contains("WhatsApp Business Images") || intent.getData().getPath().contains("WhatsApp Images"))&&imageResult) {

                    String fullFilePath = intent.getData().getPath();
                    // Takes the text after the last '/', e.g. ".../WhatsApp Images/IMG-1.jpg"
                    // gives "IMG-1.jpg"; with no slash, lastIndexOf is -1 and the whole path is
                    // used.
                    String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);






                    // The move switch wins over the hide switch. With move on, the file goes to
                    // the visible folder and the source is deleted. With only hide on, a scan-free
                    // copy goes to the hidden folder. With neither, a scanned copy goes to the
                    // visible folder.
                    if (checkboxResult){

                        moveFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.imagesDir.getPath());


                    }
                    else {

                        if (hideResult) {

                            copyFile(context, intent.getData().getPath(),fileName, StoragePaths.hiddenImagesDir.getPath());

                        }
                        else {

                            copyFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.imagesDir.getPath());

                        }
                    }





                }

                else  if ((intent.getData().getPath().contains("WhatsApp Business Video") || intent.getData().getPath().contains("WhatsApp Video")||intent.getData().getPath().contains("WhatsApp Animated Gifs")) && videoResult) {


                    String fullFilePath = intent.getData().getPath();
                    String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);






                    if (checkboxResult){


                        moveFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.videosDir.getPath());


                    }
                    else {

                        if (hideResult) {



                            copyFile(context, intent.getData().getPath(),fileName, StoragePaths.hiddenVideosDir.getPath());


                        }
                        else {

                            copyFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.videosDir.getPath());

                        }
                    }
                }

                else  if ((intent.getData().getPath().contains("WhatsApp Business Documents") || intent.getData().getPath().contains("WhatsApp Documents")) && documentResult) {




                    String fullFilePath = intent.getData().getPath();
                    String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);






                    if (checkboxResult){


                        moveFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.documentsDir.getPath());


                    }
                    else {

                        if (hideResult) {



                            copyFile(context, intent.getData().getPath(),fileName, StoragePaths.hiddenDocumentsDir.getPath());


                        }
                        else {
                            copyFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.documentsDir.getPath());
                        }
                    }







                }

                else  if ((intent.getData().getPath().contains("WhatsApp Business Audio") || intent.getData().getPath().contains("WhatsApp Audio")) && audioResult) {







                    String fullFilePath = intent.getData().getPath();
                    String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);




                    if (checkboxResult){


                        moveFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.audioDir.getPath());


                    }
                    else {
                        if (hideResult) {



                            copyFile(context, intent.getData().getPath(),fileName, StoragePaths.hiddenAudioDir.getPath());


                        }
                        else {
                            copyFileAndScan(context, intent.getData().getPath(),fileName, StoragePaths.audioDir.getPath());

                        }
                    }





                }

            }
        } catch (Exception ignored) {
            
        }

    }



}
