/*
 * Runs a sticky background service that keeps four FileWatcher trees alive: the status and
 * voice-note folders of WhatsApp and WhatsApp Business under external storage. On Android O and
 * later it runs in the foreground with an ongoing, low-priority notification. Each start command
 * launches a thread for every watcher field still null. That thread builds the watcher and walks
 * its tree under the service lock; on failure it resets the field and reruns the start command.
 * The watchers' listeners are empty, so all copying happens inside FileWatcher on MOVED_TO.
 * Removing the app's task schedules a restart five seconds later.
 */
package com.teltezo.recovery.BackgroundService;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.teltezo.recovery.MainActivity;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;

public class NewfileReciever extends Service {

    /**
     * Each watcher field is written by its own start thread while holding the service lock, and
     * read by onStartCommand and onDestroy.
     */
    private FileWatcher statusWatcher;
    private FileWatcher voiceNotesWatcher;
    private FileWatcher businessStatusWatcher;
    private FileWatcher businessVoiceWatcher;
    /**
     * Set only in onCreate on Android O and later, the only case in which buildNotification runs.
     */
    private NotificationManager notificationManager;

    private Notification buildNotification() {
        // The channel id is looked up first, so the channel is created on the first call and
        // reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("foreground_channel_id") == null) {
            String channelName = getString(R.string.text_value_radio_notification);
            NotificationChannel notificationChannel = new NotificationChannel("foreground_channel_id", channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification starts MainActivity in a fresh task, clearing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Before O the builder is made without a channel.
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this, "foreground_channel_id") : new NotificationCompat.Builder(this);
        builder.setContentTitle("WhatsDelete");
        builder.setContentText("WhatsDelete service is running");
        builder.setSmallIcon(R.drawable.svg_logo);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Before O the service is never moved to the foreground and no notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // startForeground needs a nonzero id; posting again with the same id would replace
            // this notification.
            startForeground(99988303, buildNotification());
        }
    }

    @Override
    public void onDestroy() {
        // Fields still null, such as a watcher whose thread has not finished, are skipped.
        for (FileWatcher watcher : new FileWatcher[]{statusWatcher, voiceNotesWatcher, businessStatusWatcher, businessVoiceWatcher}) {
            if (watcher != null) {
                watcher.stopWatching();
            }
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start threads also call this method after a failure, so it runs on any thread and
        // may repeat. Each null check only launches a thread, and that thread rechecks the field
        // under the lock.
        super.onStartCommand(intent, flags, startId);
        if (voiceNotesWatcher == null) {
            // Paths are relative to the external storage root; the start threads append them to
            // it.
            startVoiceNotesWatcher("/WhatsApp/Media/WhatsApp Voice Notes", intent, flags, startId);
        }
        if (statusWatcher == null) {
            startStatusWatcher("/WhatsApp/Media/.Statuses", intent, flags, startId);
        }
        if (businessVoiceWatcher == null) {
            startBusinessVoiceWatcher("/WhatsApp Business/Media/WhatsApp Business Voice Notes", intent, flags, startId);
        }
        if (businessStatusWatcher == null) {
            startBusinessStatusWatcher("/WhatsApp Business/Media/.Statuses", intent, flags, startId);
        }
        // START_STICKY has the system recreate the service after it is killed and call this again,
        // possibly with a null intent, which is only passed along.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedules this service to start again five seconds after the task is swiped away.
        // Request code 1 with FLAG_ONE_SHOT makes the pending intent usable once.
        Intent restartServiceIntent = new Intent(getApplicationContext(), NewfileReciever.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device when the alarm is
        // due.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000L,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Builds the watcher and walks the folder tree off the main thread, under the service's lock: a
     * thread that finds the field already set by an earlier start command's thread leaves it. On
     * any exception the field is reset to null and onStartCommand runs again from this worker
     * thread, which retries every watcher still null. Each failure triggers another attempt
     * immediately.
     */
    private void startStatusWatcher(final String relativePath, final Intent intent, final int flags, final int startId) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (NewfileReciever.this) {
                            if (NewfileReciever.this.statusWatcher != null) {
                                return;
                            }
                            // The listener is empty; copying of moved files happens in
                            // FileWatcher.dispatchEvent.
                            NewfileReciever.this.statusWatcher = new FileWatcher(NewfileReciever.this, Environment.getExternalStorageDirectory() + relativePath, new FileWatcher.FileEventListener() {
                                @Override
                                public void onFileEvent(int event, File file) {
                                }
                            });
                            NewfileReciever.this.statusWatcher.startWatching();
                        }
                    } catch (Exception e) {
                        NewfileReciever.this.statusWatcher = null;
                        NewfileReciever.this.onStartCommand(intent, flags, startId);
                    }
                }
            }).start();
    }

    /**
     * Same pattern as startStatusWatcher for the voice-notes field: checked under the service
     * lock, built and walked, and on failure reset to null with the start command run again.
     */
    private void startVoiceNotesWatcher(final String relativePath, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (NewfileReciever.this) {
                        if (NewfileReciever.this.voiceNotesWatcher != null) {
                            return;
                        }
                        NewfileReciever.this.voiceNotesWatcher = new FileWatcher(NewfileReciever.this, Environment.getExternalStorageDirectory() + relativePath, new FileWatcher.FileEventListener() {
                            @Override
                            public void onFileEvent(int event, File file) {
                            }

                        });
                        NewfileReciever.this.voiceNotesWatcher.startWatching();
                    }
                } catch (Exception e) {
                    NewfileReciever.this.voiceNotesWatcher = null;
                    NewfileReciever.this.onStartCommand(intent, flags, startId);
                }
            }
        }).start();
    }

    /**
     * Same pattern as startStatusWatcher, applied to the WhatsApp Business status folder and its
     * field.
     */
    private void startBusinessStatusWatcher(final String relativePath, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (NewfileReciever.this) {
                        if (NewfileReciever.this.businessStatusWatcher != null) {
                            return;
                        }
                        NewfileReciever.this.businessStatusWatcher = new FileWatcher(NewfileReciever.this, Environment.getExternalStorageDirectory() + relativePath, new FileWatcher.FileEventListener() {
                            @Override
                            public void onFileEvent(int event, File file) {
                            }
                        });
                        NewfileReciever.this.businessStatusWatcher.startWatching();
                    }
                } catch (Exception e) {
                    NewfileReciever.this.businessStatusWatcher = null;
                    NewfileReciever.this.onStartCommand(intent, flags, startId);
                }
            }
        }).start();
    }

    /**
     * Same pattern as startStatusWatcher, applied to the WhatsApp Business voice-notes folder and
     * its field.
     */
    private void startBusinessVoiceWatcher(final String relativePath, final Intent intent, final int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (NewfileReciever.this) {
                        if (NewfileReciever.this.businessVoiceWatcher != null) {
                            return;
                        }
                        NewfileReciever.this.businessVoiceWatcher = new FileWatcher(NewfileReciever.this, Environment.getExternalStorageDirectory() + relativePath, new FileWatcher.FileEventListener() {
                            @Override
                            public void onFileEvent(int event, File file) {
                            }
                        });
                        NewfileReciever.this.businessVoiceWatcher.startWatching();
                    }
                } catch (Exception e) {
                    NewfileReciever.this.businessVoiceWatcher = null;
                    NewfileReciever.this.onStartCommand(intent, flags, startId);
                }
            }
        }).start();
    }
}
