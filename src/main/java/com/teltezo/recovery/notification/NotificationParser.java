/*
 * Finds the action in a notification that accepts typed input and wraps it for replying. Direct
 * actions are searched first, and the wearable extender's only when none of them qualifies; the
 * first action with at least one RemoteInput wins.
 */
package com.teltezo.recovery.notification;

import android.app.Notification;

import com.teltezo.recovery.notification.reply.MessageSender;

import java.util.Arrays;
import java.util.List;

public class NotificationParser {

    /**
     * Returns a sender for the notification's reply action (an action with RemoteInputs), looked
     * for in its actions and then in its wearable-extender actions; null when there is none.
     */
    public static MessageSender parseSender(Notification notification, String packageName) {
        if (notification.actions != null) {
            MessageSender sender = findReplyAction(Arrays.asList(notification.actions));
            if (sender != null) {
                return sender;
            }
        }
        // The extender's action list is empty when no wearable actions were set, and the loop then
        // returns null.
        return findReplyAction(new Notification.WearableExtender(notification).getActions());
    }

    private static MessageSender findReplyAction(List<Notification.Action> actions) {
        for (Notification.Action action : actions) {
            if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) {
                return new MessageSender(action);
            }
        }
        return null;
    }
}
