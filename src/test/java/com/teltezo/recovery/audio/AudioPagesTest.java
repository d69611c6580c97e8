/*
 * Tests the audio page (pager page 5) and the voice-note page (page 4): playing, stopping, failing
 * to play, long-press selection with deletion, and reload broadcasts. AsyncTask work goes to a
 * paused executor, so deletion runs only when the test calls runAll. ShadowMediaPlayer is told per
 * file path whether preparing succeeds or throws. The adapter's private mediaPlayer field shows
 * the playback state: null after a stop or a failed start.
 */
package com.teltezo.recovery.audio;

import static android.os.Looper.getMainLooper;
import static com.teltezo.recovery.Pages.file;
import static com.teltezo.recovery.Pages.page;
import static com.teltezo.recovery.Pages.press;
import static com.teltezo.recovery.Pages.clickText;
import static com.teltezo.recovery.Pages.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.recovery.LClasses.StoragePaths;
import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.adapters.AudioFileAdapter;
import com.teltezo.recovery.utils.FileLoader;
import com.whatsdelete.view.deleted.message.recovery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The audio (page 5) and voice-note (page 4) lists play, stop, select and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioPagesTest {

    /**
     * Background work queues here and runs only at runAll, so a test controls exactly when a
     * deletion happens.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        // This must be set before any page is built so that every AsyncTask the pages start lands
        // in this executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        // shutdownNow stops the executor and drops whatever a test left queued.
        executor.shutdownNow();
    }

    private static File playable(File dir, String name, long modified) throws Exception {
        File file = file(dir, name, modified);
        // Without registered info ShadowMediaPlayer cannot prepare the source. MediaInfo takes a
        // duration of 60000 ms and a preparation delay of 0, so playback starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    private static MediaPlayer player(RecyclerView list) throws Exception {
        return (MediaPlayer) field(list.getAdapter(), "mediaPlayer");
    }

    private static TextView button(RecyclerView list, int row) {
        // getChildAt counts laid-out rows. With one or two files all rows are laid out, so child 0
        // is the newest file.
        return list.getChildAt(row).findViewById(R.id.btn_audio_play);
    }

    @Test
    public void audioPagePlaysAFileAndStopsOnItsButtonAndOnLeavingThePage() throws Exception {
        playable(StoragePaths.audioDir, "song.mp3", 2000);
        RecyclerView list = page(5).getView().findViewById(R.id.recycler_view);
        assertEquals("song.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.tv_audio_name)).getText().toString());

        // A hold of 0 is a tap on the play button, which starts playback and relabels the button.
        press(list, button(list, 0), 0);
        assertTrue(player(list).isPlaying());
        assertEquals("Stop", button(list, 0).getText().toString());
        // A second tap on the same button stops playback and the adapter drops its player.
        press(list, button(list, 0), 0);
        assertNull(player(list));
        assertEquals("Play", button(list, 0).getText().toString());

        press(list, button(list, 0), 0);
        assertTrue(player(list).isPlaying());
        // Leaving the page is enough to stop and release the player.
        MainActivity.viewPager.setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        assertNull(player(list));
    }

    @Test
    public void aFileThatCannotBePlayedGivesAToast() throws Exception {
        // The only file sits in the hidden folder, so row 0 also shows that hidden files are
        // listed.
        File broken = file(StoragePaths.hiddenAudioDir, "broken.mp3", 2000);
        // addException makes setting this path as the data source throw, which the page reports
        // with a toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("bad"));
        RecyclerView list = page(5).getView().findViewById(R.id.recycler_view);

        press(list, button(list, 0), 0);
        assertNull(player(list));
        assertEquals("Play", button(list, 0).getText().toString());
        assertEquals("This file can't be played.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voicePageLongPressStopsPlaybackAndDeletesTheSelectedNoteAfterConfirming() throws Exception {
        // Modified at 2000 against 1000, the kept note is row 0 and the chosen one from the hidden
        // folder is row 1.
        File kept = playable(StoragePaths.voiceNotesDir, "PTT-kept.opus", 2000);
        File chosen = playable(StoragePaths.hiddenVoiceNotesDir, "PTT-chosen.opus", 1000);
        View page = page(4).getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        press(list, button(list, 0), 0);
        assertTrue(player(list).isPlaying());

        // Holding past the long-press timeout on row 1 selects that note and must also stop the
        // playback started on row 0.
        press(list, list.getChildAt(1).findViewById(R.id.tv_audio_name), ViewConfiguration.getLongPressTimeout() + 100);
        assertNull(player(list));
        assertTrue(clickText(page.getRootView(), "Delete"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first idle lets the confirmation start its AsyncTask and runAll performs the file
        // deletion. The second idle delivers the result to the main thread, where the list and
        // toast update.
        shadowOf(getMainLooper()).idle();
        executor.runAll();
        shadowOf(getMainLooper()).idle();

        assertFalse(chosen.exists());
        assertTrue(kept.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Voice Notes deleted successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsRemadeByThePagerKeepOneReloadReceiverEachAndTheVoicePageReloadsItsNotes() throws Exception {
        // The audio page needs a file here; it is removed at the end of the test.
        File tune = file(StoragePaths.audioDir, "tune.mp3", 1000);
        Fragment voice = page(4);
        FragmentManager pages = voice.getParentFragmentManager();
        // The main pager detaches a page that leaves its window and attaches it on return.
        for (Fragment page : new Fragment[]{voice, pages.findFragmentByTag("android:switcher:" + R.id.main_pager + ":5")}) {
            pages.beginTransaction().detach(page).commitNow();
            pages.beginTransaction().attach(page).commitNow();
        }
        String reload = "com.whatsdelete.view.deleted.message.recovery_reload_data";
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(reload)) receivers++;
        }
        // Two receivers, one per page, means the first registrations were removed when the views
        // went away.
        assertEquals(2, receivers);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(reload));
        shadowOf(getMainLooper()).idle();
        RecyclerView list = voice.getView().findViewById(R.id.recycler_view);
        // ArrayList.equals compares element by element and File.equals compares paths. The adapter
        // must therefore hold exactly a fresh loadFiles result in the same order.
        assertEquals(FileLoader.loadFiles(StoragePaths.voiceNotesDir.getAbsolutePath(),
                StoragePaths.hiddenVoiceNotesDir.getAbsolutePath()), ((AudioFileAdapter) list.getAdapter()).files);
        tune.delete();
    }
}
