/*
 * Keeps a recursive watch on one folder tree and copies media files that are moved into it.
 * startWatching walks the tree and registers one DirectoryWatcher per folder in the shared
 * observers map. Each DirectoryWatcher adds a watcher when a subfolder is created and drops itself
 * when its folder is deleted, then forwards every event through dispatchEvent. When a listener is
 * set, dispatchEvent calls it and hands any MOVED_TO file to handleMovedFile. handleMovedFile
 * picks a voice-note or status target from saved switches and copies the file on a background
 * task, with or without a media scan. stopWatching tears all watchers down.
 */
package com.teltezo.recovery.BackgroundService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.chats.NotificationAccessFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FileWatcher extends FileObserver {
    /**
     * Mask each DirectoryWatcher is built with. CREATE and DELETE_SELF are always added, so the
     * tree can follow new and removed folders even if the caller's mask leaves them out.
     */
    private int eventMask;
    private FileEventListener listener;
    /**
     * One watcher per absolute folder path, the root included. It is reached from the walking
     * thread and from event threads, so addObserver, removeObserver and stopWatching each hold its
     * lock.
     */
    private final Map<String, FileObserver> observers = new HashMap<String, FileObserver>();
    private String watchedPath;
    /**
     * Set only by the constructor that takes a Context. handleMovedFile and the copy tasks read
     * it, so a watcher built with the other constructor has it null.
     */
    private Context context;
    private SharedPreferences voicePrefs;
    private SharedPreferences statusPrefs;
    private SharedPreferences checkboxPrefs;
    private SharedPreferences hideDataPrefs;

    /**
     * Asks for every event type.
     */
    public FileWatcher(final Context context, final String watchedPath, final FileEventListener listener) {
        this(watchedPath, ALL_EVENTS, listener);
        this.context = context;
    }

    public FileWatcher(final String watchedPath, int eventMask, final FileEventListener listener) {

        // The base observer gets the mask, but the overridden startWatching never starts it. The
        // root folder is watched by its own DirectoryWatcher instead.
        super(watchedPath, eventMask);
        this.watchedPath = watchedPath;

        this.eventMask = eventMask | FileObserver.CREATE | FileObserver.DELETE_SELF;
        this.listener = listener;
    }

    /**
     * Rereads the switches on every move, so a change takes effect without restarting the watcher.
     * Voice-note folder names are tested first. If the voice switch is off, the status test still
     * runs.
     */
    private void handleMovedFile(File file) {
        String path = file.getAbsolutePath();
        Log.e("MovedFile007", path);
        NotificationAccessFragment.createAppDirectories();

        voicePrefs = context.getSharedPreferences("btnvoice", Context.MODE_PRIVATE);
        // With no saved value, voice and status copying are on and hiding is off.
        boolean voicechecboxvalue = voicePrefs.getBoolean("checked5", true);
        statusPrefs = context.getSharedPreferences("btnstatus", Context.MODE_PRIVATE);
        boolean statuscheckboxvalue = statusPrefs.getBoolean("checked6", true);
        checkboxPrefs = context.getSharedPreferences("btncheckbox", Context.MODE_PRIVATE);
        boolean chatscheckboxvalue = checkboxPrefs.getBoolean("checked7", false);
        hideDataPrefs = context.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE);
        boolean hidedata = hideDataPrefs.getBoolean("checked8", false);

        if ((path.contains("WhatsApp Business Voice Notes") || path.contains("WhatsApp Voice Notes")) && voicechecboxvalue) {
            // Keeps only the last path segment: for .../WhatsApp Voice Notes/a/b.opus the copy is
            // named b.opus, so same-named files from different subfolders land on one target name.
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            // Hidden copies get no media scan. Visible ones are announced to the media scanner
            // after copying.
            if (hidedata) {
                copyFile(context, path, fileName, StoragePaths.hiddenVoiceNotesDir.getPath());
            } else {
                copyAndScan(context, path, fileName, StoragePaths.voiceNotesDir.getPath());
            }
        } else if (path.contains(".Statuses") && statuscheckboxvalue) {
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            if (hidedata) {
                copyFile(context, path, fileName, StoragePaths.hiddenStatusDir.getPath());
            } else {
                copyAndScan(context, path, fileName, StoragePaths.statusDir.getPath());
            }
        }
    }

    /**
     * Passes the event to the registered listener.
     */
    private void dispatchEvent(int event, File file) {
        // With no listener nothing happens, not even the copy.
        if (listener != null) {
            // Masking strips flag bits, such as the directory flag, that can be ORed into the
            // event, so the comparison below matches a plain MOVED_TO.
            int realEvent = event & ALL_EVENTS;
            listener.onFileEvent(realEvent, file);
            if (realEvent == FileObserver.MOVED_TO) {
                handleMovedFile(file);
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    private void copyAndScan(Context context, String sourcePath, String fileName, String directory) {
        // Runs the copy off the event thread. The task holds the context until it finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    try (InputStream fis = new FileInputStream(sourcePath);
                         OutputStream fos = new FileOutputStream(directory + "/" + fileName)) {
                        // Copies 1024 bytes at a time until read returns -1. A zero-byte source
                        // yields an empty file.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int length = fis.read(buffer);
                            if (length == -1) {
                                break;
                            }
                            fos.write(buffer, 0, length);
                        }
                        fos.flush();
                    }

                    // On KitKat and later only the new file is scanned. Older releases get a mount
                    // broadcast for all of external storage. The file-scan broadcast below is sent
                    // in both cases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(directory + "/" + fileName));
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(directory + "/" + fileName))));
                    return null;
                } catch (FileNotFoundException e) {
                    Log.e("tag", e.getMessage());
                    return null;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                    return null;
                }
            }


        }.execute();
    }


    /**
     * Same copy as copyAndScan but with no broadcast afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyFile(Context context, String sourcePath, String fileName, String directory) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    try (InputStream fis = new FileInputStream(sourcePath);
                         OutputStream fos = new FileOutputStream(directory + "/" + fileName)) {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int length = fis.read(buffer);
                            if (length == -1) {
                                break;
                            }
                            fos.write(buffer, 0, length);
                        }
                        fos.flush();
                    }

                } catch (FileNotFoundException e) {
                    Log.e("tag", e.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }


        }.execute();
    }

    /**
     * Starts a {@link DirectoryWatcher} for the given path.
     */
    private void addObserver(String path) {
        // Replacing an existing entry rather than skipping it means a repeated CREATE for the same
        // path leaves exactly one running watcher.
        synchronized (observers) {
            FileObserver existingObserver = observers.remove(path);
            if (existingObserver != null) {
                existingObserver.stopWatching();
            }

            FileObserver observer = new DirectoryWatcher(path, eventMask);
            observer.startWatching();
            observers.put(path, observer);
        }
    }

    /**
     * Stops a {@link DirectoryWatcher} for the given path.
     */
    private void removeObserver(String path) {
        // A path with no watcher is ignored.
        synchronized (observers) {
            FileObserver observer = observers.remove(path);
            if (observer != null) {
                observer.stopWatching();
            }
        }
    }

    /**
     * Watch directories only.
     */
    private boolean isWatchableDir(final File file) {
        final String name = file.getName();
        // Only directories get watchers. "." and ".." are excluded so the walk cannot loop on
        // them.
        return file.isDirectory() && !name.equals(".") && !name.equals("..");
    }


    /**
     * Resolves event names against the root. The overridden startWatching never starts this base
     * observer, so events arrive through DirectoryWatcher.onEvent.
     */
    @Override
    public void onEvent(int event, String path) {
        File file;
        if (path == null) {
            file = new File(watchedPath);
        }
        else {
            file = new File(watchedPath, path);
        }
        dispatchEvent(event, file);
    }


    @Override
    public void startWatching() {
        // Walks the tree depth first with an explicit stack, registering each folder before
        // listing it. listFiles gives null for a folder it cannot list; that folder is skipped but
        // stays registered.
        Stack<String> stack = new Stack<String>();
        stack.push(watchedPath);

        while (!stack.empty()) {
            String parent = stack.pop();
            addObserver(parent);
            File path = new File(parent);
            File[] files = path.listFiles();

            if (files == null) {
                continue;
            }
            for (final File file : files) {
                if (isWatchableDir(file)) {
                    stack.push(file.getAbsolutePath());
                }

            }
        }
    }

    @Override
    public void stopWatching() {
        // Clearing the map lets a later startWatching rebuild the whole tree.
        synchronized (observers) {
            for (FileObserver fileObserver : observers.values()) {
                fileObserver.stopWatching();
            }
            observers.clear();
        }

    }

    /**
     * FileEvent listener class.
     */
    public interface FileEventListener {
        void onFileEvent(int event, File file);
    }

    /**
     * Internal class used for watching subdirectories of the watched directory.
     */
    private class DirectoryWatcher extends FileObserver {

        private String directory;


        /**
         * Event names from this watcher are resolved against dir.
         */
        public DirectoryWatcher(final String dir, int eventMask) {
            super(dir, eventMask);
            directory = dir;
        }

        @Override
        public void onEvent(int event, String path) {
            File file;
            // A null name means the event concerns this folder itself, as with DELETE_SELF.
            if (path == null) {
                file = new File(directory);
            } else {
                file = new File(directory, path);
            }

            switch (event & ALL_EVENTS) {
                // A new subfolder gets its own watcher, so files placed in it are seen too.
                case FileObserver.CREATE:
                    if (isWatchableDir(file)) {
                        addObserver(file.getAbsolutePath());
                    }
                    break;
                case FileObserver.DELETE_SELF:
                    // Drops the watcher for this folder once the folder itself is deleted.
                    removeObserver(directory);
                    break;
                default:
                    break;
            }
            // Every event is forwarded after the tree is updated, CREATE and DELETE_SELF included.
            dispatchEvent(event, file);
        }


    }
}
