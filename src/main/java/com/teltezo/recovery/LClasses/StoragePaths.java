/*
 * Holds fixed File locations on external storage that the receiver and notification listener read
 * and write. All values are built once, in the static initializer, when the class is first loaded,
 * so later changes to the storage directory are not seen. Visible media folders sit under the
 * WhatsDelete root. Each hidden folder uses the same name with a leading dot, which media scanners
 * usually skip. Only paths are built here; no folder is created.
 */
package com.teltezo.recovery.LClasses;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static final File rootDir;
    public static final File imagesDir;
    public static final File videosDir;
    public static final File documentsDir;
    public static final File audioDir;
    public static final File voiceNotesDir;
    public static final File statusDir;
    /**
     * Holds one PNG per chat title for notification icons; the listener writes here and also
     * points its tapped-notification intent at files here.
     */
    public static final File cacheDir;

    /**
     * Dot-prefixed twins of the visible folders, written by the receiver's copy path that sends no
     * scan broadcast.
     */
    public static final File hiddenImagesDir;
    public static final File hiddenVideosDir;
    public static final File hiddenDocumentsDir;
    public static final File hiddenAudioDir;
    public static final File hiddenVoiceNotesDir;
    public static final File hiddenStatusDir;



    public static final File whatsAppStatusesDir;


    static {
        rootDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete");
        imagesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Images");
        videosDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Videos");
        documentsDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Documents");
        audioDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Audio");
        voiceNotesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Voice Notes");
        statusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/WhatsDelete Status");
        cacheDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.cache");


        hiddenImagesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Images");
        hiddenVideosDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Videos");
        hiddenDocumentsDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Documents");
        hiddenAudioDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Audio");
        hiddenVoiceNotesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Voice Notes");
        hiddenStatusDir = new File(Environment.getExternalStorageDirectory() + "/WhatsDelete/.WhatsDelete Status");

        // Points inside the messenger's own media tree rather than under the WhatsDelete root.
        whatsAppStatusesDir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");

    }
}
