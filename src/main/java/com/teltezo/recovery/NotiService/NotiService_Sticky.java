/*
 * Listens to every posted notification and records chats from the packages named in the
 * "lockedApps" preference. Each post first restarts the NewfileReciever service. Title, text and
 * large icon are then pulled into instance fields, and the WhatsApp path and the other-apps path
 * both read those fields, so they must be filled first. For WhatsApp, the title and body are
 * rewritten into a chat name and a "sender: text" line. The chat and message are then stored
 * through DatabaseHelper with an unread count, and a reply handle is cached. A message reading
 * "This message was deleted" raises the app's own notification. Each path ends by sending an
 * app-specific broadcast.
 */
package com.teltezo.recovery.NotiService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.teltezo.recovery.AppActivities.OpenSingleChatActivity;
import com.teltezo.recovery.BackgroundService.NewfileReciever;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.database.DatabaseHelper;
import com.teltezo.recovery.notification.NotificationParser;
import com.teltezo.recovery.notification.reply.MessageSender;
import com.teltezo.recovery.utils.FileActionUtils;
import common.debug.log.LogConstants;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotiService_Sticky extends NotificationListenerService {

    /**
     * The channel is created lazily on the first deleted-message alert on Android O and later.
     */
    private static final String GEN_NOTIFICATION_CHANNEL_ID = "foreground_channel_id_whats_delete";

    String title;

    /**
     * Reset by processWhatsAppNotification and overwritten from the first word of the text; not
     * otherwise read in this class.
     */
    int counter = 0;
    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    Context appContext;

    /**
     * Static and keyed by trimmed chat title, so a later notification for the same chat replaces
     * the earlier sender.
     */
    public  static HashMap<String, MessageSender> notificationCache = new HashMap<>();
    /**
     * Its "pkgName" string is matched with contains, so "com.whatsapp" also matches any package
     * whose name holds it.
     */
    public SharedPreferences lockedAppsPrefs;
    private NotificationManager notificationManager;

    /**
     * Per-notification state shared between onNotificationPosted and processWhatsAppNotification;
     * each post overwrites it. ticker is only replaced when the new ticker text is non-null, so an
     * old value can carry over.
     */
    Bundle extras;
    Bitmap icon;
    int unreadCount;
    String body = "", ticker = "";
    DatabaseHelper database;
    SharedPreferences chatHistoryPrefs;
    CharSequence text;




    /**
     * Posts a high-priority alert that opens OpenSingleChatActivity for the chat when tapped. It
     * always uses id 84000997, so each new alert replaces the one before.
     */
    private void showDeletedNotification(String title, Bitmap largeIcon, String result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(GEN_NOTIFICATION_CHANNEL_ID) == null) {


                CharSequence channelName = getString(R.string.text_value_radio_notification);  // The user-visible name of the channel.

                NotificationChannel channel = new NotificationChannel(GEN_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }



        }

        Intent intent;


        intent = new Intent(this, OpenSingleChatActivity.class);


        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("title", title.trim());
        // This path matches where getIconFile writes the icon, so the activity can load the
        // picture saved for the same title.
        intent.putExtra("user_icon", Environment.getExternalStorageDirectory()+"/WhatsDelete/.cache/"+title.trim()+".png");
        Log.e("Check_Icon_Log", Environment.getExternalStorageDirectory()+"/Android/data/com.whatsdelete.view.deleted.message.recovery/.cache/"+title.trim()+".png");
        intent.putExtra("Check_Back", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras always
        // hold the newest chat title.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {




            builder = new NotificationCompat.Builder(this, GEN_NOTIFICATION_CHANNEL_ID);

        } else {



            builder = new NotificationCompat.Builder(this);

        }





        builder.setContentTitle(title);
        builder.setContentText("Click here to see deleted message");




        // Above KitKat, the vector logo and the sender's large icon are used; older releases get
        // only the bitmap logo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {


            builder.setSmallIcon(R.drawable.svg_logo);
            builder.setLargeIcon(largeIcon);
            builder.setAutoCancel(true);
        }

        else {

            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.logo); };

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        builder.setContentIntent(pIntent);

        if (notificationManager != null) {

            try {

                notificationManager.notify(84000997, builder.build());

            } catch (Exception e) {
            }
        }



    }



    /**
     * Returns cacheDir/<title>.png, creating the cache folder if needed, or null when the folder
     * can't be made or the resolved path escapes it. For example, the title "../x" resolves to
     * WhatsDelete/x.png, which is outside .cache/, so the result is null.
     */
    private File getIconFile(String title) {

        if (!StoragePaths.cacheDir.exists()) {


            if (!(StoragePaths.cacheDir.mkdirs())) {

                return null;
            }}


        File iconFile = new File(StoragePaths.cacheDir.getPath() + File.separator + title.trim() + ".png");
        try {
            String basePath = StoragePaths.cacheDir.getCanonicalPath() + File.separator;
            if (!iconFile.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        return iconFile;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void processWhatsAppNotification (StatusBarNotification sbn) {
        counter = 0;

        try {

            if(sbn.getNotification().tickerText != null) {



                ticker = sbn.getNotification().tickerText.toString();
            }


            Log.e("WHATSDELETE_Package", sbn.getPackageName());
            Log.e("WHATSDELETE_Ticker",ticker);
            Log.e("WHATSDELETE_Title",title);
            Log.e("WHATSDELETE_Text", body);



            chatHistoryPrefs = appContext.getSharedPreferences("chat_history", Context.MODE_PRIVATE);
            boolean chatHistoryResult = chatHistoryPrefs.getBoolean("checked_1",true);



            if (title.endsWith(": \u200B")){


                title = title.substring(0, title.length() - 3);
            }

            if (title.contains(": ")){



                String[] words = title.split (": ");


                if (words.length>0){

                    try {
                        String sender = words[words.length-1].trim();


                        title = title.replace(sender,"").trim();

                        title = title.substring(0, title.length() - 1);

                        body = sender.concat (":\u200B "+ body.trim());

                    }catch (Exception ignored){


                    }
                }
            }

                // Strips a trailing "(N messages)" count, e.g. "Family (3 messages)" becomes
                // "Family ", and later trim calls remove the space.
                if (title.contains("(")){

                    String[] words = title.split ("\\(");

                    if (words.length>0){

                        try {


                            String countPart = words[words.length-1];


                            if (countPart.contains("messages")) {



                                String messageReplaceable = "(" + countPart;
                                title = title.replace(messageReplaceable, "");
                            }
                        }catch (Exception ignored){

                        }
                    }
                }




            // Handles "sender @ group" titles: "Bob @ Family" removes "Family" to leave "Bob @ ",
            // cuts 3 characters to get "Bob", and gives the body "Bob: hi" and the title "Family".
            // This form uses a plain ": " with no zero-width space.
            if (title.contains("@")){


                String[] words = title.split ("@");


                if (words.length>0){

                    try {
                        String group = words[words.length-1].trim();


                        String remainingTitle = title.replace(group,"");

                        body = remainingTitle.substring(0, remainingTitle.length() - 3).concat (": "+ body.trim());

                        title = group;
                    }catch (Exception ignored){


                    }
                }



            }


            try {

                // Only an exact body match raises the alert, and only when a large icon is present
                // to show with it.
                if (!(title.trim().equals(""))&& icon!=null&& body.equals("This message was deleted")) {
                    showDeletedNotification(title.trim(), icon, body);
                }
            }catch (Exception ignored){

            }

            try {
                // Refreshes the stored icon on every notification that carries one, except the
                // user's own "You" title and missed-call summaries.
                if (!title.trim().equals("You")&&!title.trim().contains("missed calls") && !title.trim().contains("missed voice call") && icon!= null) {
                    saveIcon(icon, title.trim());
                }

                // New titles are stored only when they are not status or call texts; a title
                // already known just gets its date refreshed.
                if (!database.hasChat(title.trim())){

                    if (!(title.trim().contains("Deleting messages..."))&&!(title.trim().equals("You"))&& !title.trim().contains("WhatsApp")&&!title.trim().contains("calling")) {

                        if (!title.trim().contains("ringing")){

                            Log.e("Check_Ringing", title+"....."+body);

                            if (!title.trim().contains("Missed voice call")&&!title.trim().contains("missed voice calls")){

                                database.insertChatTitle(title.trim(), dateFormat.format(new Date()));
                            }


                        }


                    }
                } else {

                    database.updateChatTitleDate(dateFormat.format(new Date()), title.trim());
                }

            } catch (Exception ignored) {

            }



            try {

                if (!(title.trim().equals("")) && !body.equals("") && !(body.contains("Checking for new messages")) && !(body.contains("new messages")) && !body.contains("Missed voice call")&& !body.contains("messages from") && !title.trim().contains("missed voice call") &&   !title.trim().contains("missed calls") &&!body.equals(database.getLastChatText(title.trim()) ) && ! body.startsWith("You:\u200B ")) {
                    database.insertChat(title.trim(), body,"0");

                    // The new unread count is the stored count plus one, e.g. a stored 2 becomes
                    // 3.
                    unreadCount = 0;

                    unreadCount+=database.getUnreadCount(title.trim());


                    unreadCount = unreadCount+1;




                    if (!database.hasUnread(title.trim())) {

                        database.insertUnread(title.trim(), unreadCount);
                    } else {


                        database.updateUnread(title.trim(), unreadCount);
                    }

                    // Keeps a sender parsed from this notification so a reply can later be sent
                    // for the chat.
                    notificationCache.put(title.trim(), NotificationParser.parseSender(sbn.getNotification(), sbn.getPackageName()));






                }


            } catch (Exception ignored) {

            }


        } catch (Exception ignored) {

        }





    }


    private void sendWhatsAppBroadcast(){

        Log.e("BC_", "SENT");


        // Sent after every handled WhatsApp notification, whether or not anything was stored.
        Intent intent = new Intent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION");


        sendBroadcast(intent);
    }



    private void sendOtherBroadcast(){

        Log.e("BC_", "SENT");


        Intent intent = new Intent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_OTHER");


        sendBroadcast(intent);
    }




    /**
     * Writes the bitmap as <title>.png in the cache folder, replacing any earlier file; PNG is
     * lossless, so the quality argument of 100 has no effect.
     */
    private void saveIcon(Bitmap icon, String title) {

        File pictureFile = getIconFile(title.trim());
        if (pictureFile == null) {
            Log.d(LogConstants.TAG,"Error creating media file, check storage permissions: ");
            return;
        }


        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(LogConstants.TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(LogConstants.TAG, "Error accessing file: " + e.getMessage());
        }





    }




    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        database = new DatabaseHelper(this);



        lockedAppsPrefs = getSharedPreferences("lockedApps", Context.MODE_PRIVATE);



        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted (StatusBarNotification sbn)
    {

        // Runs on every post, so the file service is restarted as long as notifications keep
        // arriving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, NewfileReciever.class));
        } else {
            startService(new Intent(this, NewfileReciever.class));
        }
        counter++;

        String pack = sbn.getPackageName();
        extras = sbn.getNotification().extras;



        try{

            text = extras.getCharSequence("android.text");
            // If reading the extras or the icon throws, the fields keep their values from the
            // previous notification.
            title = extras.getString("android.title");


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (sbn.getNotification().getLargeIcon()!=null){

                    icon = (FileActionUtils.drawableToBitmap(sbn.getNotification().getLargeIcon().loadDrawable(appContext)));
                } else {
                    icon = null;
                }


            }

            else {

                icon = sbn.getNotification().largeIcon;
            }






        }catch (Exception e){ }

        // A numeric first word, as in "3 new messages", becomes the counter; any other text leaves
        // it unchanged.
        if (text != null) {
            body = text.toString();

            String[] parts = body.split(" ");

            try {
                counter = Integer.parseInt(parts[0]);
            }catch (NumberFormatException ignored){

            }
        } else {
            body = "";
        }


        // A WhatsApp notification whose package is not in the pref falls to the else branch, skips
        // the storage steps there, and still sends the "other" broadcast.
        if (pack.contains("com.whatsapp") && lockedAppsPrefs.getString("pkgName", "").contains("com.whatsapp")) {

            processWhatsAppNotification(sbn);


            sendWhatsAppBroadcast();

        }

        else {
            if (!pack.contains("com.whatsapp")) {

                try {
                    if (lockedAppsPrefs.getString("pkgName", "").contains(pack)) {

                        try {if (title != null && !title.equals("")&& !title.contains("Missed video call") && icon!= null) {


                            saveIcon(icon, title.trim());
                        }

                            // The else also runs for empty or filtered titles. A null title throws
                            // there and the exception is swallowed.
                            if (title != null && !title.equals("")&&!database.hasOtherAppTitle(title.trim())&& !title.trim().contains("WhatsApp")&&!title.trim().contains("Usb debugging connected")&&!title.trim().contains("Connected as a media device")&&!title.trim().contains("using battery")&&!title.trim().contains("chat heads")&&!title.trim().contains("Messenger is displaying over other apps")) {


                                database.insertOtherAppTitle(title.trim(), dateFormat.format(new Date()));

                            } else { database.updateOtherAppTitleDate(dateFormat.format(new Date()), title.trim()); } }catch (Exception ignored){

                        }

                    }

                } catch (Exception ignored) {

                }






                try{

                    if (!pack.contains("com.whatsapp") && lockedAppsPrefs.getString("pkgName", "").contains(pack) && title != null && !title.equals("") && !title.trim().contains("WhatsApp")) {


                        // Only text that differs from the last stored message for this title is
                        // saved; the null check runs after equals has already used body.
                        if (!body.equals(database.getLastOtherAppMessage(title.trim())) && body != null && !body.equals("")) {

                            database.insertOtherAppMessage(title.trim(), body.trim());




                        }
                    }

                }catch (Exception ignored){

                }


            }
            // Sent for every notification that does not take the WhatsApp path, including packages
            // the user did not choose.
            sendOtherBroadcast();
        }
    }

    @Override
    public void onNotificationRemoved (StatusBarNotification sbn) {

    }


}
