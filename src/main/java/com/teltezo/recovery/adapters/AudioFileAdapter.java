/*
 * Lists audio files as rows with a play/stop toggle and plays the chosen file through one
 * MediaPlayer owned by the adapter. playingFile marks the row that shows Stop, and every start or
 * stop redraws all rows so that only that row shows it. The player is released only in
 * stopPlayback, which also runs when a track ends.
 */
package com.teltezo.recovery.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.whatsdelete.view.deleted.message.recovery.R;

import java.io.File;
import java.util.List;

/**
 * Audio and voice-note rows: name and a play/stop button. Rows come from audioFiles by position
 * and the selection colour from files at that same position, so both lists must stay
 * index-aligned. One file plays at a time.
 */
public class AudioFileAdapter extends RecyclerView.Adapter<AudioFileAdapter.AudioViewHolder> {

    private List<File> audioFiles;
    public List<File> files;
    public List<File> selectedFiles;
    private MediaPlayer mediaPlayer;
    private File playingFile;
    Context context;

    public AudioFileAdapter(Context context, List<File> audioFiles, List<File> files, List<File> selectedFiles) {
        this.context = context;
        this.audioFiles = audioFiles;
        this.files = files;
        this.selectedFiles = selectedFiles;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_file, parent, false);
        return new AudioViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // The row count follows audioFiles alone.
        return audioFiles.size();
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, int position) {
        final File file = audioFiles.get(position);
        holder.name.setText(file.getName());
        // Labels come from playingFile rather than from the row, so recycled rows show the right
        // state after any redraw.
        holder.playButton.setText(file.equals(playingFile) ? "Stop" : "Play");
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is read before stopping, because stopPlayback clears playingFile. Example:
                // A plays and B is tapped, so A stops and B starts; tapping B again only stops it.
                boolean wasPlaying = file.equals(playingFile);
                stopPlayback();
                if (!wasPlaying) {
                    play(file);
                }
            }
        });
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, selectedFiles.contains(files.get(position)) ? R.color.list_item_selected_state : R.color.list_item_normal_state));
    }

    private void play(File file) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare runs synchronously, so a file that cannot be read or decoded fails here and
            // lands in the catch.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });
            mediaPlayer.start();
            // playingFile is set only after start succeeds, so a failing file never shows Stop.
            playingFile = file;
            notifyDataSetChanged();
        } catch (Exception e) {
            // Releases the half-set-up player, so no MediaPlayer is left open after a failure.
            stopPlayback();
            Toast.makeText(context, "This file can't be played.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player, if any, and turns every row's button back to "Play".
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            // release frees the native player. The reference is cleared so later calls skip it,
            // and play always builds a fresh player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingFile = null;
        notifyDataSetChanged();
    }

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        Button playButton;

        AudioViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_audio_name);
            playButton = itemView.findViewById(R.id.btn_audio_play);
        }
    }
}
