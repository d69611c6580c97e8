/*
 * Static helpers with no state of their own. The delete pair works together: deleteFiles acts on
 * disk and reports, then removeDeleted matches the shown list to what is left on disk.
 */
package com.teltezo.recovery.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.teltezo.recovery.callbacks.OperationCallback;

import java.io.File;
import java.util.List;

/**
 * Actions shared by the media pages and the viewer: confirm, delete, share text, empty view.
 */
public class FileActionUtils {

    /**
     * Both buttons report to the same listener; it tells them apart by which
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         String positive, String negative, boolean cancelable,
                                         boolean cancelOnTouchOutside,
                                         DialogInterface.OnClickListener listener) {
        // Dismissing with back or an outside tap calls neither button listener.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
    }

    /**
     * Deletes every file that exists, then reports whether all of them are gone.
     */
    public static void deleteFiles(Context context, List<File> files, OperationCallback callback) {
        boolean success = true;
        for (File file : files) {
            // A file that is already missing counts as deleted, and an empty list reports success.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        // The callback runs on the caller's thread before deleteFiles returns.
        callback.onComplete(success, success ? "Files deleted successfully."
                : "Some files could not be deleted.");
    }

    /**
     * Drops from shown the selected files that are gone from disk, keeping those still there;
     * reports whether all of them are gone.
     */
    public static boolean removeDeleted(List<File> selected, List<File> shown) {
        boolean allDeleted = true;
        for (File file : selected) {
            // Existence is checked on disk again, so the result reflects deletes done by any path.
            // File.equals compares paths, so shown must hold File objects with the same paths.
            if (file.exists()) {
                allDeleted = false;
            } else {
                shown.remove(file);
            }
        }
        return allDeleted;
    }

    /**
     * The "no files" text shows only while the list is empty.
     */
    public static void updateEmptyView(int count, TextView textView) {
        // Example: count 0 shows the text, while count 3 hides it and frees its space.
        textView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    public static String getShareText() {
        return "Shared from my recovered media files.";
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A BitmapDrawable that has a bitmap is returned as it is, without drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so each side is clamped to at least 1
        // pixel; a ColorDrawable thus becomes a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set to the canvas size, or the drawable draws at its previous bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
