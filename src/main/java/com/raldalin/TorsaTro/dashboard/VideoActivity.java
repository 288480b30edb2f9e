/*
 * Plays the video whose Uri arrives as the starting Intent's data, with a play/pause button and a
 * seek bar. Once the VideoView reports it is prepared, playback starts on its own and a runnable
 * posted on the seek bar copies the current position to the bar every 500 ms for as long as the
 * video plays. The button toggles pause and start and restarts that updater when needed; dragging
 * the bar seeks the video. The bar's maximum is set to the video duration in milliseconds, so
 * progress values map straight to seekTo positions.
 */
package com.raldalin.TorsaTro.dashboard;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.raldalin.TorsaTro.R;

public class VideoActivity extends AppCompatActivity {
    private Runnable updateRunnable;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        final Intent i = getIntent();
        // Without a data Uri there is nothing to play, so the activity finishes and shows a short
        // toast; the return keeps the rest of setup from running with a null path.
        if (i == null || i.getData() == null) {
            finish();
            Toast.makeText(this, "Не могу воспроизвести видео!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Uri path = i.getData();
        final VideoView video = (VideoView) findViewById(R.id.video_view);
        final ImageButton playButton = (ImageButton) findViewById(R.id.playButton);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.seek);
        assert playButton != null;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assert video != null;
                if (video.isPlaying()) {
                    video.pause();
                    playButton.setImageResource(R.drawable.play_while);
                } else {
                    video.start();
                    playButton.setImageResource(R.drawable.pause_white);
                    // The pause ended the seek bar updater, so it starts again with playback.
                    if (updateRunnable == null)
                        setUpdateRunnable(seekBar, video);
                }
            }
        });
        assert video != null;
        // On prepare, playback starts, the seek bar updater begins and the button shows the pause
        // icon; the listener is set before setVideoURI hands the path to the view.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                video.start();
                setUpdateRunnable(seekBar, video);
                playButton.setImageResource(R.drawable.pause_white);
            }
        });
        video.setVideoURI(path);
        assert seekBar != null;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by the updater also lands here with
                // fromUser false and must not seek.
                if (fromUser) {
                    boolean needStart = false;
                    // A playing video is paused around seekTo and started again after, so it keeps
                    // playing from the new position; a paused video stays paused.
                    if (video.isPlaying()) {
                        needStart = true;
                        video.pause();
                    }
                    video.seekTo(progress);
                    if (needStart) {
                        video.start();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Sets the bar's range to the duration in milliseconds, so a progress of 30000 means 30 s into
     * the video, then posts the loop on the bar's UI thread. The runnable is kept in
     * updateRunnable, which the click handler checks so it starts a new loop only when none is
     * running.
     */
    private void setUpdateRunnable(final SeekBar seekBar, final VideoView video) {
        seekBar.setMax(video.getDuration());
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends as soon as the video is not playing, whether paused or finished;
                // the play button starts it again.
                if (!video.isPlaying()) {
                    updateRunnable = null;
                } else {
                    seekBar.setProgress(video.getCurrentPosition());
                    // Reposts the same field, so the loop repeats every 500 ms until the video
                    // stops playing.
                    seekBar.postDelayed(updateRunnable, 500);
                }
            }

        };
        seekBar.post(updateRunnable);
    }
}
