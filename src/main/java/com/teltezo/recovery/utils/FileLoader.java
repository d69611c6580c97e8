/*
 * Gathers the plain files of a folder and of its hidden counterpart into one list, ordered by
 * last-modified time with the newest first. A folder that is missing or cannot be listed makes
 * listFiles return null and is skipped, so the result can be empty but is never null.
 */
package com.teltezo.recovery.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the files of a media folder together with those of its hidden twin.
 */
public class FileLoader {

    /**
     * The files (not sub-folders) of both folders, newest first. A folder that does not exist adds
     * nothing.
     */
    public static ArrayList<File> loadFiles(String dir, String hiddenDir) {
        ArrayList<File> files = new ArrayList<>();
        for (String path : new String[]{dir, hiddenDir}) {
            File[] listed = new File(path).listFiles();
            if (listed == null) {
                continue;
            }
            for (File file : listed) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a gives descending order, so a file modified at 2000 sorts
                // ahead of one modified at 1000.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        return files;
    }
}
