/*
 * Wraps a VideoView in a layout that adds a title and a control bar. It keeps the bar's label and
 * visibility, and the window's keep-screen-on flag, in step with playback. All state changes go
 * through start and pause, which the play/pause button, the prepared and completion listeners and
 * reset call; previous and next are passed on to VideoPlayerActivity. attachWindow must be called
 * before the first start or pause, because both use the window without a null check.
 */
package com.teltezo.recovery.VideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.teltezo.recovery.AppActivities.VideoPlayerActivity;
import com.whatsdelete.view.deleted.message.recovery.R;

/**
 * A VideoView with a title and a bar of previous, play/pause and next buttons. A tap on the
 * player shows or hides the bar; with hideControlsOnPlay the bar hides when playback starts.
 * titleView is static so that VideoPlayerActivity's static playNext and playPrevious can set it.
 */
public class BetterVideoPlayer extends RelativeLayout {
    /**
     * Each new player overwrites it, so it refers to the title of the last player inflated.
     */
    public static TextView titleView;
    private VideoView videoView;
    private View controls;
    private Button playPauseButton;
    private boolean autoPlay;
    private boolean hideControlsOnPlay;
    private Window window;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.better_video_player, this);
        videoView = findViewById(R.id.bvp_video);
        titleView = findViewById(R.id.bvp_title);
        controls = findViewById(R.id.bvp_controls);
        playPauseButton = findViewById(R.id.bvp_play_pause);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reads the VideoView's state, not its own label, to decide which way
                // to toggle.
                if (videoView.isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
        findViewById(R.id.bvp_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.playPrevious();
            }
        });
        findViewById(R.id.bvp_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.playNext();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Without autoPlay, a prepared video waits for a press of the play button.
                if (autoPlay) {
                    start();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a video the bar reappears, the button reads Play again and the
                // screen may turn off.
                pause();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the layout toggles the bar. INVISIBLE keeps the bar's space in the
                // layout, so nothing around it moves.
                controls.setVisibility(controls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
            }
        });
    }

    public void setSource(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    /**
     * The window is kept awake while a video plays.
     */
    public void attachWindow(Window window) {
        this.window = window;
    }

    public void start() {
        videoView.start();
        playPauseButton.setText("Pause");
        // Only with hideControlsOnPlay does starting hide the bar, while pause always shows it.
        if (hideControlsOnPlay) {
            controls.setVisibility(INVISIBLE);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void pause() {
        videoView.pause();
        playPauseButton.setText("Play");
        controls.setVisibility(VISIBLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stops the current video before another source is set.
     */
    public void reset() {
        // stopPlayback ends the current stream. pause then restores the Play label, shows the bar
        // and clears the keep-screen-on flag.
        videoView.stopPlayback();
        pause();
    }
}
