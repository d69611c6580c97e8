package com.teltezo.recovery.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.teltezo.recovery.VideoPlayer.BetterVideoPlayer;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.List;

/**
 * Full-screen player for one entry of a shared file list. The list, position and player are static
 * so that the static playNext and playPrevious can reach them without an instance.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    public static BetterVideoPlayer videoPlayer;
    public static int index;
    public static List<File> files;
    ImageView rotationButton;
    File currentFile;

    /**
     * Stores the list and position before launching, because onCreate reads files.get(index). A
     * position outside the list makes onCreate throw. A failed launch is ignored.
     */
    public static void start(Context context, List<File> fileList, int position) {
        files = fileList;
        index = position;
        if (context != null) {
            try {
                context.startActivity(new Intent(context, VideoPlayerActivity.class));
            } catch (Exception e) {

            }
        }
    }

    // Moves forward to the next mp4 in the list
    public static void playNext() {
        // Does nothing on the last entry. Otherwise it walks forward past names not ending in
        // "mp4" and plays the first match. If no later entry matches, index stays on the old
        // position and the current video keeps playing.
        if (files.size() != index + 1) {
            index++;
            if (index < files.size() && index > 0) {
                for (int i = index; i < files.size(); i++) {
                    if (files.get(i).getName().endsWith("mp4")) {
                        if (files.get(i).getName().endsWith("mp4")) {
                            videoPlayer.reset();
                            videoPlayer.setSource(Uri.fromFile(files.get(i)));
                            BetterVideoPlayer.titleView.setText(files.get(i).getName());
                            index = i;
                        }
                        return;
                    }
                }
            }
            index--;
        }
    }

    // Moves back to the previous mp4 in the list
    public static void playPrevious() {
        // Mirror of playNext walking backwards. It does nothing at position 0, and index is moved
        // onto an entry only when that entry matches.
        if (index != 0) {
            index--;
            if (index < files.size() && index >= 0) {
                for (int i = index; i >= 0; i--) {
                    if (files.get(i).getName().endsWith("mp4")) {
                        if (files.get(i).getName().endsWith("mp4")) {
                            videoPlayer.reset();
                            videoPlayer.setSource(Uri.fromFile(files.get(i)));
                            BetterVideoPlayer.titleView.setText(files.get(i).getName());
                            index = i;
                        }
                        return;
                    }
                }
            }
            index++;
        }
    }


    private void sendPlayerAction() {
        Log.e("BC_", "SENT");
        this.sendBroadcast(new Intent("com.whatsdelete.view.deleted.message.recovery.USER_ACTION_Player"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // This static field must be set before playNext or playPrevious runs, since both call it
        // directly.
        videoPlayer = findViewById(R.id.bvp);
        rotationButton = findViewById(R.id.imageview_rotation);
        // Depends on start() having filled files and index. Launching the activity any other way,
        // such as the system restoring it after the process died, leaves files null: it closes.
        if (files == null) {
            finish();
            return;
        }
        this.currentFile = files.get(index);
        videoPlayer.setAutoPlay(true);
        videoPlayer.setSource(Uri.fromFile(this.currentFile));
        BetterVideoPlayer.titleView.setText(this.currentFile.getName());
        this.rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.this.sendPlayerAction();
                // Toggle between portrait and landscape
                int orientation = VideoPlayerActivity.this.getResources().getConfiguration().orientation;
                int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                setRequestedOrientation(requestedOrientation);
            }


        });

        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.attachWindow(getWindow());

    }

    @Override
    public void onPause() {
        videoPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static player and its title hold this screen's views: they are let go with it,
        // unless a newer player screen has already taken them.
        if (videoPlayer == findViewById(R.id.bvp)) {
            videoPlayer = null;
            BetterVideoPlayer.titleView = null;
        }
        super.onDestroy();
    }


}
