/*
 * Checks that files in the messenger's media folders reach the app's own folders. scan() builds
 * the system's media-scan broadcast, finds the single receiver the manifest declares for it, and
 * calls that receiver directly. It then runs the copy tasks, which setUp has routed to a paused
 * executor, so copies happen only when the test calls runAll. Preferences in btnimage, btncheckbox
 * and btnhidedata turn copying off, turn a copy into a move, or send files to the hidden folders.
 * A second path starts the NewfileReciever service and feeds its folder observers MOVED_TO events
 * by hand, again running the queued copy after each one.
 */
package com.teltezo.recovery.media;

import static android.os.Looper.getMainLooper;
import static com.teltezo.recovery.Pages.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;


import com.teltezo.recovery.BackgroundService.NewfileReciever;
import com.teltezo.recovery.BroadcastClasses.My_B_Receiver;
import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** The messenger's media, voice notes and statuses land in the app's folders. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaSavingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tasks queue here until runAll; tearDown's shutdownNow drops any that a test left unrun.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        // AsyncTask work goes to this executor instead of running on its own thread, which keeps
        // the order of copies under the test's control.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private static File messengerFile(String folder, String name) throws Exception {
        // Builds the path under the emulated external storage root in the messenger's media
        // layout. Each file's content is its own name, so assertCopied can check a copy's bytes
        // even after a move has removed the source.
        File dir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private void setPref(String file, String key, boolean value) {
        // commit writes synchronously, so the receiver reads the new value during the very next
        // scan.
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /** The system's scan broadcast to the receiver the manifest names; then the copy tasks run. */
    private void scan(File file) throws Exception {
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        // The lookup goes through the manifest, and the assertion demands exactly one receiver for
        // this action and file URI.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(scan, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, scan);
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private static void assertCopied(File source, File dir) throws Exception {
        File copy = new File(dir, source.getName());
        assertTrue(copy + " missing", copy.exists());
        // The expected bytes come from the name, not from reading the source, because a move
        // leaves no source to read.
        assertArrayEquals(source.getName().getBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void imageScanCopiesIntoImagesFolderAndStartsTheWatcherService() throws Exception {
        File image = messengerFile("WhatsApp Images", "IMG-copy.jpg");
        scan(image);

        assertCopied(image, StoragePaths.imagesDir);
        // A plain copy leaves the messenger's file in place.
        assertTrue(image.exists());
        // The scan also starts the watcher service; getNextStartedService returns the oldest
        // recorded start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NewfileReciever.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void duplicationMovesAndHideDataCopiesIntoHiddenFolder() throws Exception {
        // checked7 turns a copy into a move: the file must appear in imagesDir and vanish from the
        // messenger's folder.
        setPref("btncheckbox", "checked7", true);
        File moved = messengerFile("WhatsApp Images", "IMG-move.jpg");
        scan(moved);
        assertTrue(new File(StoragePaths.imagesDir, "IMG-move.jpg").exists());
        assertFalse(moved.exists());

        setPref("btncheckbox", "checked7", false);
        // With checked8 on, the file goes only to the hidden folder, never to the visible one.
        setPref("btnhidedata", "checked8", true);
        File hidden = messengerFile("WhatsApp Images", "IMG-hide.jpg");
        scan(hidden);
        assertCopied(hidden, StoragePaths.hiddenImagesDir);
        assertFalse(new File(StoragePaths.imagesDir, "IMG-hide.jpg").exists());

        // a folder of the same name outside the messenger's media is not the messenger's
        setPref("btnhidedata", "checked8", false);
        // Move is switched back on, so if this file were wrongly taken it would leave its folder,
        // and the first assertion would catch that.
        setPref("btncheckbox", "checked7", true);
        // A folder with the messenger's folder name but under Download must be ignored: the file
        // stays and no copy appears.
        File own = Pages.file(new File(Environment.getExternalStorageDirectory(), "Download/WhatsApp Images"), "IMG-own.jpg", 0);
        scan(own);
        assertTrue(own.exists());
        assertFalse(new File(StoragePaths.imagesDir, "IMG-own.jpg").exists());
    }

    @Test
    public void scanIsSavedWhenTheSystemRefusesTheServiceStart() throws Exception {
        File image = messengerFile("WhatsApp Images", "IMG-late.jpg");
        // The wrapper throws what the platform throws for a foreground-service start from the
        // background on Android 12 and later. The copy must still be made.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("app is in the background");
            }
        };
        // The receiver is built directly rather than through scan(), because it has to receive the
        // wrapper as its context.
        new My_B_Receiver().onReceive(background, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)));
        executor.runAll();
        assertCopied(image, StoragePaths.imagesDir);
    }

    @Test
    public void imageSwitchOffCopiesNothing() throws Exception {
        // With checked1 off, an image scan touches nothing: no copy in either folder, and the
        // source stays.
        setPref("btnimage", "checked1", false);
        File image = messengerFile("WhatsApp Images", "IMG-off.jpg");
        scan(image);

        assertFalse(new File(StoragePaths.imagesDir, "IMG-off.jpg").exists());
        assertFalse(new File(StoragePaths.hiddenImagesDir, "IMG-off.jpg").exists());
        assertTrue(image.exists());
    }

    @Test
    public void videoGifDocumentAndAudioGoToTheirFolders() throws Exception {
        File video = messengerFile("WhatsApp Video", "VID-1.mp4");
        // Files from the animated GIFs folder go to the videos folder, like ordinary videos.
        File gif = messengerFile("WhatsApp Animated Gifs", "VID-2.mp4");
        File document = messengerFile("WhatsApp Documents", "report.pdf");
        File audio = messengerFile("WhatsApp Audio", "AUD-1.mp3");
        // Each scan runs its own queued tasks before the next scan begins.
        scan(video);
        scan(gif);
        scan(document);
        scan(audio);

        assertCopied(video, StoragePaths.videosDir);
        assertCopied(gif, StoragePaths.videosDir);
        assertCopied(document, StoragePaths.documentsDir);
        assertCopied(audio, StoragePaths.audioDir);
    }

    /** The folder's own observer, once the service's watcher thread has registered it. */
    @SuppressWarnings("unchecked")
    private static FileObserver observerOf(NewfileReciever service, String watcher, String dir) throws Exception {
        // The service registers its observers on its own watcher thread, so this polls up to 500
        // times at 10 ms, about five seconds, before failing with an AssertionError.
        for (int i = 0; i < 500; i++) {
            // The watcher may still be null before that thread has run.
            Object fileWatcher = field(service, watcher);
            if (fileWatcher != null) {
                Map<String, FileObserver> observers = (Map<String, FileObserver>) field(fileWatcher, "observers");
                // The lock matches the watcher thread, which may be adding entries to the map at
                // the same moment.
                synchronized (observers) {
                    if (observers.get(dir) != null) {
                        return observers.get(dir);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no watcher on " + dir);
    }

    /** Android's callback for a file moved into a watched folder; then the copy task runs. */
    private void moveIn(FileObserver observer, File file) {
        // The platform passes a path relative to the watched folder, so only the file name is
        // given.
        observer.onEvent(FileObserver.MOVED_TO, file.getName());
        executor.runAll();
    }

    @Test
    public void watchersCopyMovedVoiceNotesAndStatuses() throws Exception {
        File voiceNote = messengerFile("WhatsApp Voice Notes", "PTT-1.opus");
        File status = messengerFile(".Statuses", "status1.jpg");
        File hiddenStatus = messengerFile(".Statuses", "status2.jpg");
        // The messenger's business folders too: each of the four watched folders exists.
        new File(Environment.getExternalStorageDirectory(), "WhatsApp Business/Media/WhatsApp Business Voice Notes").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "WhatsApp Business/Media/.Statuses").mkdirs();
        // The service is started as the system would start it, with flags 0 and start id 1. It
        // must post a foreground notification.
        NewfileReciever service = Robolectric.buildService(NewfileReciever.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        String media = Environment.getExternalStorageDirectory() + "/WhatsApp/Media/";
        moveIn(observerOf(service, "voiceNotesWatcher", media + "WhatsApp Voice Notes"), voiceNote);
        FileObserver statuses = observerOf(service, "statusWatcher", media + ".Statuses");
        moveIn(statuses, status);
        // The preference changes between two events on the same observer. Hiding must apply to the
        // second file only, so the setting is read on each event, not at start.
        setPref("btnhidedata", "checked8", true);
        moveIn(statuses, hiddenStatus);

        assertCopied(voiceNote, StoragePaths.voiceNotesDir);
        assertCopied(status, StoragePaths.statusDir);
        assertCopied(hiddenStatus, StoragePaths.hiddenStatusDir);
        // The hidden status must not also land in the visible status folder.
        assertFalse(new File(StoragePaths.statusDir, "status2.jpg").exists());
    }
}
