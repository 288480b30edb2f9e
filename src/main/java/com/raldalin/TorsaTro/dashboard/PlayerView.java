/*
 * Holds the widgets of one audio player row and hands them out through getters, so callers can
 * fill in the title, time, progress and image. parseView builds it from an inflated layout by
 * looking up each child by id. The play button's icon switches between play and pause drawables,
 * and setVisible shows the row's main view or removes it from layout.
 */
package com.raldalin.TorsaTro.dashboard;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldalin.TorsaTro.R;
import com.raldalin.utils.RoundedImageView;

public class PlayerView {
    private SeekBar progressBar;
    private TextView title;
    private TextView time;
    private ImageButton playButton;
    private View mainView;
    private ImageView audioImage;

    public PlayerView(SeekBar progressBar, TextView title, ImageView imageView, TextView time, ImageButton playButton, View mainView) {
        this.progressBar = progressBar;
        this.title = title;
        this.time = time;
        this.playButton = playButton;
        this.mainView = mainView;
        this.audioImage = imageView;
    }

    public SeekBar getProgressBar() {
        return progressBar;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getTime() {
        return time;
    }

    public ImageButton getPlayButton() {
        return playButton;
    }

    public void setPlayImage() {
        playButton.setImageResource(R.drawable.play);
    }

    public void setPauseImage() {
        playButton.setImageResource(R.drawable.pause);
    }

    /**
     * Each child is looked up by its id under v; the casts expect the layout to hold these widget
     * types, including a RoundedImageView under R.id.imageView, whose corners get radius 3.
     */
    public static PlayerView parseView(View v) {
        RoundedImageView image = (RoundedImageView) v.findViewById(R.id.imageView);
        image.setRadius(3);
        TextView title = (TextView) v.findViewById(R.id.title);
        ImageButton playButton = (ImageButton) v.findViewById(R.id.playButton);
        SeekBar progressBar = (SeekBar) v.findViewById(R.id.progress);
        TextView time = (TextView) v.findViewById(R.id.time);
        View mainView = v.findViewById(R.id.mainView);
        return new PlayerView(progressBar, title, image, time, playButton, mainView);
    }

    public ImageView getAudioImage() {
        return audioImage;
    }

    public View getMainView() {
        return mainView;
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden row takes no space in its parent.
        mainView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
