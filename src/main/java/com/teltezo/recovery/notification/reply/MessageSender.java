/*
 * Fills a notification action's reply fields with text and fires its PendingIntent, as if the user
 * had replied from the notification.
 */
package com.teltezo.recovery.notification.reply;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends a reply through a notification's reply action: the text goes into every RemoteInput of
 * the action and the action's PendingIntent is sent with it.
 */
public class MessageSender {

    private final Notification.Action action;

    public MessageSender(Notification.Action action) {
        this.action = action;
    }

    public void send(Context context, String text) throws PendingIntent.CanceledException {
        RemoteInput[] remoteInputs = action.getRemoteInputs();
        Bundle results = new Bundle();
        for (RemoteInput remoteInput : remoteInputs) {
            results.putCharSequence(remoteInput.getResultKey(), text);
        }
        Intent fillInIntent = new Intent();
        // addResultsToIntent attaches the results in the form that the receiver reads back through
        // RemoteInput.
        RemoteInput.addResultsToIntent(remoteInputs, fillInIntent, results);
        // Request code 0 is used. send throws CanceledException when the PendingIntent has been
        // cancelled, and that exception reaches the caller.
        action.actionIntent.send(context, 0, fillInIntent);
    }
}
