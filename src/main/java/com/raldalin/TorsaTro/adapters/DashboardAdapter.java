/*
 * Shows a grid of document categories, where each cell has a title, a rounded-corner image, an
 * empty marker and a badge with the unviewed count. The constructor fills three index-aligned
 * arrays (titles, types, images) whose layout depends on the column count. An image id of -1 marks
 * a blank placeholder cell. When bound, each cell looks up its file count in countFiles and its
 * unviewed count in App.unviewed. Tapping a cell that has files sends a broadcast whose action is
 * chosen by the cell's image resource.
 */
package com.raldalin.TorsaTro.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldalin.TorsaTro.App;
import com.raldalin.TorsaTro.R;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import java.util.HashMap;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> {
    /**
     * Parallel arrays indexed by adapter position; all three must keep the same length, since
     * getItemCount uses only titles.
     */
    private String[] titles;
    private DocumentType[] types;
    private int[] images;
    /**
     * File counts per category, read on every bind; a zero count shows the empty marker and
     * disables the cell's click.
     */
    public HashMap<DocumentType, Integer> countFiles = null;

    private Context context;

    /**
     * A maxInLine of 3 builds six cells with placeholders at indices 3 and 5, so the rows read
     * video, audio, publications and then blank, questions-and-answers, blank, which centres the
     * last real cell; any other value builds four cells with no placeholders.
     */
    public DashboardAdapter(Context context, int maxInLine, HashMap<DocumentType, Integer> countFiles)
    {
        this.context = context;
        if (maxInLine != 3) {
            titles = new String[]{"Видеоколлекции", "Аудиоколлекции", "Публикации",
                                  "Вопросы и ответы"};
            types = new DocumentType[]{DocumentType.Video, DocumentType.Audio,
                                    DocumentType.Publications, DocumentType.QuestionsAndAnswers};
            images = new int[]{R.drawable.bg_video, R.drawable.bg_audio,
                    R.drawable.bg_articles, R.drawable.bg_qna};
        } else {
            // Empty placeholder cells (-1) keep the grid aligned in a three-column layout
            titles = new String[]{"Видеоколлекции", "Аудиоколлекции", "Публикации","",
                                  "Вопросы и ответы", ""};
            types = new DocumentType[]{DocumentType.Video, DocumentType.Audio,
                                    DocumentType.Publications, DocumentType.Undefined,
                                    DocumentType.QuestionsAndAnswers, DocumentType.Undefined};
            images = new int[]{R.drawable.bg_video, R.drawable.bg_audio,
                    R.drawable.bg_articles, -1, R.drawable.bg_qna, -1};
        }


        this.countFiles = countFiles;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.dashboard_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A recycled holder may have been hidden as a placeholder earlier, so visibility is reset
        // to VISIBLE for every real cell.
        if (images[position] == -1) {
            holder.itemView.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        holder.title.setText(titles[position]);
        
        // If decoding or rounding the image throws OutOfMemoryError, the image view keeps its
        // previous bitmap and binding continues.
        try {
                BitmapDrawable bd = ((BitmapDrawable) ResourcesCompat
                        .getDrawable(context.getResources(), images[position], context.getTheme()));
                if (bd != null) {
                    holder.image.setImageBitmap(getRoundedCornerBitmap(bd.getBitmap()));
                }
        } catch (OutOfMemoryError e) { }
        // The count is unboxed, so countFiles needs an entry for every non-placeholder type bound
        // here.
        if (countFiles.get(types[position]) != 0) {
            holder.empty.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time rather than captured, so
                    // the action matches the cell's current place after the list shifts.
                    Intent i;
                    switch (images[holder.getAdapterPosition()]) {
                        case R.drawable.bg_video:
                            i = new Intent("action_show_video");
                            break;
                        case R.drawable.bg_audio:
                            i = new Intent("action_show_audio");
                            break;
                        case R.drawable.bg_articles:
                            i = new Intent("action_show_publications");
                            break;
                        case R.drawable.bg_qna:
                            i = new Intent("action_show_qna");
                            break;
                        // Placeholder cells carry -1, match no case and send nothing.
                        default: return;
                    }
                    context.sendBroadcast(i);
                }
            });
        } else {
            holder.empty.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
        }

        // The badge appears only for a nonzero unviewed count; a missing key or zero hides it with
        // GONE.
        if ((App.unviewed.containsKey(types[position])) && (App.unviewed.get(types[position]) != 0)) {
            holder.unviewed.setVisibility(View.VISIBLE);
            String count = String.valueOf(App.unviewed.get(types[position]));
            holder.unviewed.setText(count);
        } else {
            holder.unviewed.setVisibility(View.GONE);
        }
    }

    /**
     * First fills a rounded rectangle with an opaque colour, then draws the source with SRC_IN,
     * which keeps source pixels only where the rectangle left alpha, so the corners outside the 3
     * dp radius come out transparent. The output has the same size as the input.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        float roundPx = Utils.dpToPx(3, context);

        paint.setAntiAlias(true);
        // Clears the new ARGB_8888 canvas to fully transparent so the area outside the rounded
        // rectangle stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    private void setGravityForView(View theView, int position){
        int gravity = Gravity.CENTER;
        if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (position < getItemCount()-1)){
            if (position % 2 == 0){
                gravity = Gravity.RIGHT;
            }else{
                gravity = Gravity.LEFT;
            }

        }
        ((LinearLayout) theView).setGravity(gravity);

    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView unviewed;
        private View empty;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            unviewed = (TextView) itemView.findViewById(R.id.unviewed);
            empty = itemView.findViewById(R.id.empty);

        }
    }
}
