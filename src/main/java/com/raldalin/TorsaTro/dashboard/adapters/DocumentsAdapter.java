/*
 * Binds a list of documents (audio, video and publications) into rows laid out either as covers or
 * as a list, and drives a shared audio panel. A row click in normal mode marks the document opened
 * on a background thread, then plays an .mp3 through one reused MediaPlayer, hands other media to
 * an external video viewer, or opens a .pdf in MuPDFActivity. In selection mode a click toggles
 * the row in the multi-selection instead. The player field is shared by the click handler, its
 * prepared callback, the play button and a self-reposting progress runnable. stopMediaPlayer
 * releases and nulls the player, so the next .mp3 click builds a new one with fresh listeners.
 */
package com.raldalin.TorsaTro.dashboard.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldalin.TorsaTro.R;
import com.raldalin.TorsaTro.dashboard.PlayerView;
import com.raldalin.utils.Document;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.RoundedImageView;
import com.raldalin.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import ru.torsatro.mupdf.MuPDFActivity;

public class DocumentsAdapter extends AbstractDocumentAdapter<DocumentsAdapter.SimpleViewHolder> implements View.OnClickListener {

    /**
     * Created on the first .mp3 click and reset for each later track; it is null after
     * stopMediaPlayer. Its prepared and completion listeners are attached only when it is created.
     */
    private MediaPlayer player;
    private PlayerView playerView;
    /**
     * The single progress updater; it clears this field itself once it sees no playing player, so
     * the next setProgressRunnable builds a new one.
     */
    private Runnable updateRunnable;
    /**
     * Either row_cover or row_list; it decides both which layout is inflated and which
     * cover-sizing branch onBindViewHolder takes.
     */
    private int layoutID;


    @Override
    public void onClick(View v) {
        // Only the panel's play button is registered with this listener, and it toggles by the
        // player's current state; with no track loaded the click is ignored.
        if (v.getId() == R.id.playButton && player != null) {
            if (player.isPlaying())
                pause();
            else
                play();
        }
    }

    /**
     * Registers this adapter as the panel's play-button listener and starts in cover layout.
     */
    public DocumentsAdapter(@NonNull ArrayList<Document> items, PlayerView playerView) {
        this.items = items;
        this.playerView = playerView;
        this.playerView.getPlayButton().setOnClickListener(this);
        layoutID = R.layout.row_cover;
    }


    private void setupPlayerViewImage(Document doc) {
        if (doc.getMetaData() != null && doc.getMetaData().getImage() != null && !doc.getMetaData().getImage().isEmpty()) {
            // The cover file name from the metadata is resolved against the document's folder,
            // e.g. "/sdcard/a/song.mp3" with image "cover.jpg" gives "/sdcard/a/cover.jpg"; the
            // path must contain a '/'.
            String imagePath = doc.getPath().substring(0, doc.getPath().lastIndexOf('/')) + "/" + doc.getMetaData().getImage();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for a file it cannot decode, which leaves the panel without
            // an image.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
            playerView.getAudioImage().setImageBitmap(bitmap);
        } else {
            // A track without a cover shows none rather than the previous track's.
            playerView.getAudioImage().setImageBitmap(null);
        }
    }


    /**
     * Can be called with no player; after release the field is nulled so nothing touches a
     * released player, and the progress runnable ends on its next tick.
     */
    public void stopMediaPlayer() {
        playerView.setPlayImage();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }


    /**
     * Needs a prepared player; starting it also starts progress polling, which only runs while the
     * player is playing.
     */
    private void play() {
        player.start();
        setProgressRunnable();
        playerView.setPauseImage();
    }


    /**
     * No explicit stop of polling is needed: the runnable sees isPlaying false on its next tick
     * and ends.
     */
    private void pause() {
        player.pause();
        playerView.setPlayImage();
    }


    private void setProgressRunnable() {
        // The bar's range is the duration in milliseconds, so progress values and seek targets are
        // positions in milliseconds.
        playerView.getProgressBar().setMax(player.getDuration());

        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player != null && player.isPlaying()) {
                        int time = player.getCurrentPosition();
                        playerView.getProgressBar().setProgress(time);
                        // For example, at 65000 ms of 200000 ms this shows durationFromInt(65) + "
                        // | " + durationFromInt(200).
                        String stringTime = Utils.durationFromInt(time / 1000) + " | " + Utils.durationFromInt(player.getDuration() / 1000);
                        playerView.getTime().setText(stringTime);
                        // Reposts itself every 500 ms while playing; the first tick that finds the
                        // player paused, stopped or null clears the field and stops.
                        playerView.getProgressBar().postDelayed(updateRunnable, 500);
                    } else
                        updateRunnable = null;
                }
            };
        }
        // The first tick runs 500 ms after the call.
        playerView.getProgressBar().postDelayed(updateRunnable, 500);
    }


    @Override
    public void changeMode() {
        // Flips the list flag and the row layout together, then asks for every row to be bound
        // again.
        _isList = !_isList;
        layoutID = layoutID == R.layout.row_cover ? R.layout.row_list : R.layout.row_cover;
        notifyDataSetChanged();
    }


    @Override
    protected Document getItem(int position) {
        return items.get(position);
    }


    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutID, viewGroup, false);
        return new SimpleViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, int position) {
        // The base class binds first; this adapter then fills in its own row content.
        super.onBindViewHolder(viewHolder, position);
        Document doc = getItem(position);

        String duration;
        // set document`s duration and size
        if (doc.getType() != DocumentType.Publications) {
            // A temporary MediaPlayer is built per bind only to read the duration and is released
            // at once; when create returns null the duration text is not set.
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(doc.getPath()));
            if (mp != null) {
                int milliseconds = mp.getDuration();
                mp.release();

                // Bytes to megabytes, e.g. 3145728 bytes gives 3.0, shown as "3.00MB" with the
                // default locale's decimal separator.
                float fileSize = (new File(doc.getPath()).length() / 1024F) / 1024F;
                String size = String.format(Locale.getDefault(), "%1.2fMB", fileSize);

                // For example, 185000 ms and 3.0 MB give durationFromInt(185) + ", 3.00MB".
                duration = Utils.durationFromInt(milliseconds / 1000) + ", " + size;
                viewHolder.getDuration().setText(duration);
            }
        } else {
            float fileSize = (new File(doc.getPath()).length() / 1024F) / 1024F;
            String size = String.format(Locale.getDefault(), "%1.2fMB", fileSize);

            viewHolder.getDuration().setText(size);
        }
        viewHolder.setChecked();
        // Only the single checked row, the selected track, gets blue text; every other row gets
        // the normal text colour.
        viewHolder.setTextColor(context.getResources().getColor(position == checkedPosition ? R.color.blue : R.color.textColor));

        String title = getTitleFromDocument(doc);

        if (doc.getMetaData() != null && doc.getMetaData().getImage() != null && !(doc.getMetaData().getImage().isEmpty())) {
            String imagePath = doc.getPath().substring(0, doc.getPath().lastIndexOf('/')) + "/" + doc.getMetaData().getImage();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
            viewHolder.getImage().setImageBitmap(bitmap);

            if (layoutID == R.layout.row_cover) {
                // Number of 280 dp columns that fit in the screen width minus 30 dp; e.g. 1080 px
                // at density 1 gives (1080 - 30) / 280 = 3.75, cast to 3.
                int itemNumber = (int) (((context.getResources().getDisplayMetrics().widthPixels) - Utils.dpToPx(30, context)) / Utils.dpToPx(280, context));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.getImage().getLayoutParams();
                if (bitmap != null) {
                    // Height is the column width times the bitmap's height-to-width ratio, and
                    // width is a third of the screen less 30 dp; e.g. with 3 columns and a 600x900
                    // bitmap, height = 1050 / 3 × 1.5 = 525 and width = 360 - 30 = 330.
                    lp.height = (int) (((float) (context.getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(30, context)) / itemNumber) * ((float) bitmap.getHeight() / bitmap.getWidth()));
                    lp.width = (int) (((float) context.getResources().getDisplayMetrics().widthPixels / itemNumber) - Utils.dpToPx(30, context));
                } else {
                    // An image that could not be decoded takes no space.
                    lp.width = 0;
                    lp.height = 0;
                }

                if (doc.getType() == DocumentType.Publications) {
                    // Publication covers are shown at 70%: 525 × 0.7 = 367.5, stored as 367, and
                    // 330 × 0.7 = 231.
                    lp.height *= 0.7F;
                    lp.width *= 0.7F;
                }

                viewHolder.getImage().setLayoutParams(lp);
                // The cover's container is given the same size so the row fits the image.
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) viewHolder.imageLayout.getLayoutParams();
                lp2.height = lp.height;
                lp2.width = lp.width;
                viewHolder.imageLayout.setLayoutParams(lp2);
            } else if (layoutID == R.layout.row_list && doc.getType() == DocumentType.Publications) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.getImage().getLayoutParams();
                if (bitmap != null) {
                    float proportion = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    lp.width = (int) ((float) lp.height * proportion);
                } else {
                    lp.width = 0;
                    lp.height = 0;
                }
                viewHolder.getImage().setLayoutParams(lp);
            }
        } else {
            // A document without a cover shows none, at the sizes that the row was inflated with,
            // so a recycled row keeps nothing of the document it showed before.
            viewHolder.getImage().setImageBitmap(null);
            viewHolder.getImage().getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Only the cover layout had its height and container size changed above, so only it
            // resets them here.
            if (layoutID == R.layout.row_cover) {
                viewHolder.getImage().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.imageLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.imageLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Non-publications get a type badge: audio when the path ends in .mp3, video otherwise;
        // publications hide the badge.
        if (doc.getType() != DocumentType.Publications) {
            viewHolder.typeImage.setVisibility(View.VISIBLE);
            if (doc.getPath().endsWith(".mp3")) {
                viewHolder.typeImage.setImageResource(R.drawable.type_audio);
            } else {
                viewHolder.typeImage.setImageResource(R.drawable.type_video);
            }
        } else {
            viewHolder.typeImage.setVisibility(View.GONE);
        }

        viewHolder.getTitle().setText(title);

        // The listener reads the row's position at click time through getAdapterPosition, because
        // the bind-time position can be out of date once rows move.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewHolder.getAdapterPosition();
                final Document item = getItem(position);
                // checkIsHidden true is the normal open mode; false is the multi-selection mode
                // handled in the last branch.
                if (checkIsHidden) {
                    // Only the first open of a document with metadata saves it as opened in the
                    // document's folder and updates the unviewed count, off the UI thread.
                    if (item.getMetaData() != null && !item.getMetaData().isOpened()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                item.getMetaData().setOpened(true);
                                item.getMetaData().saveMetaData(item.getPath().substring(0, item.getPath().lastIndexOf('/')) + "/");
                                Utils.removeUnviewed(item.getType(), context);
                            }
                        }).start();
                    }

                    if (item.getType() != DocumentType.Publications) {
                        if (item.getPath().endsWith(".mp3")) {
                            int currentPosition = viewHolder.getAdapterPosition();
                            // Clicking the track that is already selected does nothing: it neither
                            // restarts nor pauses it.
                            if (currentPosition != checkedPosition) {
                                int prev = checkedPosition;
                                checkedPosition = currentPosition;
                                viewHolder.background.setBackgroundResource(R.drawable.selected_background);
                                // Rebinds the previously selected row so its background and blue
                                // text revert; a bounds check stands in for the no-selection value
                                // and for a shrunken list.
                                if (prev >= 0 && prev < getItemCount())
                                    notifyItemChanged(prev);
                                // A reused player is stopped if playing and reset to idle, which
                                // is needed before setDataSource can be called again; its
                                // listeners stay attached.
                                if (player != null) {
                                    if (player.isPlaying()) {
                                        player.stop();
                                    }
                                    player.reset();
                                } else {
                                    player = new MediaPlayer();
                                    // Once preparation ends, playback starts and the panel is
                                    // shown with the title and cover of the track now at
                                    // checkedPosition; the seek listener is installed again on
                                    // every preparation.
                                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            play();
                                            setProgressRunnable();

                                            playerView.setVisible(true);
                                            // checkedPosition is read when preparation ends, so it
                                            // names the last .mp3 row clicked.
                                            Document item = getItem(checkedPosition);
                                            playerView.getTitle().setText(getTitleFromDocument(item));
                                            setupPlayerViewImage(item);
                                            playerView.getProgressBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                    // Only user drags seek, and only while a track is
                                                    // loaded (a video row releases the player). Playback
                                                    // is paused around the seek and resumed only if it
                                                    // was running.
                                                    if (fromUser && player != null) {
                                                        boolean isPlaying = false;
                                                        if (player.isPlaying()) {
                                                            isPlaying = true;
                                                            player.pause();
                                                        }
                                                        player.seekTo(progress);
                                                        if (isPlaying)
                                                            player.start();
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
                                    });

                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // Completion only resets the button icon; the progress
                                            // runnable ends on its next tick because the player is
                                            // no longer playing.
                                            playerView.setPlayImage();
                                        }
                                    });
                                }
                                try {
                                    // Preparation is asynchronous, and playback begins in the
                                    // prepared listener; if setting the source throws IOException,
                                    // an error toast is shown and nothing plays.
                                    player.setDataSource(context, Uri.parse(item.getPath()));
                                    player.prepareAsync();
                                } catch (IOException e) {
                                    Toast.makeText(context, "Произошла ошибка при воспроизведении файла!", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Audio is stopped before a video opens only if it is playing; a
                            // paused player is kept.
                            if (player != null && player.isPlaying()) {
                                stopMediaPlayer();
                            }
                            Uri path = Uri.parse(getItem(viewHolder.getAdapterPosition()).getPath());
                            Intent intent = new Intent(Intent.ACTION_VIEW, path);
                            intent.setDataAndType(path, "video/*");
                            context.startActivity(intent);
                        }
                    } else {
                        // Only .pdf publications open; other publication files ignore the click.
                        // The path is a local file, hence Uri.fromFile.
                        if (item.getPath().endsWith(".pdf")) {
                            Uri uri = Uri.fromFile(new File(item.getPath()));
                            Intent intent = new Intent(context, MuPDFActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    viewHolder.background.setBackgroundResource(R.drawable.selected_background);
                    // A null checkedPositions counts as empty, so the first click in selection
                    // mode always adds the row; a second click on a selected row removes it.
                    if ((checkedPositions != null && !checkedPositions.contains(viewHolder.getAdapterPosition())) || checkedPositions == null) {
                        viewHolder.setChecked(true);
                        viewHolder.background.setBackgroundResource(R.drawable.selected_background);
                        addPosition(viewHolder.getAdapterPosition());
                    } else if (checkedPositions != null && checkedPositions.contains(viewHolder.getAdapterPosition())) {
                        viewHolder.setChecked(false);
                        viewHolder.background.setBackgroundResource(R.drawable.main_bg);
                        removePosition(viewHolder.getAdapterPosition());
                    }
                }
            }
        });
    }


    /**
     * Uses the metadata title when it is present and non-empty, and the file name otherwise.
     */
    private String getTitleFromDocument(Document doc) {
        String title;
        if (doc.getMetaData() != null) {
            if (doc.getMetaData().getTitle() != null && !(doc.getMetaData().getTitle().isEmpty())) {
                title = doc.getMetaData().getTitle();
            } else
                title = doc.getFileName();
        } else {
            title = doc.getFileName();
        }
        return title;
    }


    @Override
    public int getItemCount() {
        // A null list reports no rows.
        return items != null ? items.size() : 0;
    }


    /**
     * Looks up the row's child views once, by ID, from whichever row layout was inflated, so
     * binding does no repeated lookups.
     */
    class SimpleViewHolder extends AbstractDocumentAdapter.BaseViewHolder {

        private TextView title, duration;
        private RoundedImageView image;
        private ImageView typeImage;
        private View background;
        private View imageLayout;


        SimpleViewHolder(View holderView) {
            super(holderView);
            duration = holderView.findViewById(R.id.duration);
            title = holderView.findViewById(R.id.title);
            image = holderView.findViewById(R.id.imageView);
            typeImage = holderView.findViewById(R.id.typeImage);
            background = holderView.findViewById(R.id.background);
            imageLayout = holderView.findViewById(R.id.image_layout);
        }

        public TextView getDuration() {
            return duration;
        }

        public TextView getTitle() {
            return title;
        }

        public RoundedImageView getImage() {
            return image;
        }

        public void setTextColor(int color) {
            title.setTextColor(color);
            duration.setTextColor(color);
        }

        /**
         * In normal mode only the single checkedPosition is highlighted; in selection mode every
         * position in checkedPositions is, and a null set highlights nothing.
         */
        void setChecked() {
            int position = getAdapterPosition();
            if (checkIsHidden) {
                if (checkedPosition != position) {
                    background.setBackgroundResource(R.drawable.main_bg);
                } else {
                    background.setBackgroundResource(R.drawable.selected_background);
                }
            } else {
                if (checkedPositions != null && checkedPositions.contains(position))
                    background.setBackgroundResource(R.drawable.selected_background);
                else {
                    background.setBackgroundResource(R.drawable.main_bg);
                }
            }
        }
    }
}
