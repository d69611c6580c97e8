/*
 * Passes whether the operation fully succeeded, together with a message text describing the
 * result.
 */
package com.teltezo.recovery.callbacks;

/**
 * Reports the end of a file operation (a delete from a grid or from the viewer) to the page that
 * asked for it.
 */
public interface OperationCallback {
    void onComplete(boolean success, String message);
}
