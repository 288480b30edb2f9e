/*
 * Builds the main menu grid of category buttons and, when given a height, shrinks the buttons so
 * three rows fit. The item list is rebuilt by updateElements from the current orientation and
 * physical screen diagonal. A landscape screen of 7 inches or more gets a blank cell after the
 * first item. Binding sizes the image and text, keeps the image's aspect ratio, and aligns cells
 * left or right in portrait. Tapping a button starts MainActivity with a menuID derived from the
 * button's title.
 */
package com.raldalin.TorsaTro.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldalin.TorsaTro.MainActivity;
import com.raldalin.TorsaTro.R;
import com.raldalin.utils.Utils;

public class FirstMenuAdapter extends RecyclerView.Adapter<FirstMenuAdapter.ViewHolder> {
    private String[] titles;
    private int[] images;
    /**
     * Available height in pixels for the grid; zero means no fitting is applied when binding.
     */
    private int totalHeight = 0;

    private Context context;

    public FirstMenuAdapter(Activity context)
    {
        this.context = context;
        updateElements();
    }
    /**
     * The height is reduced by 18 dp and raised to at least 225; for example 600 with an 18 dp
     * value of 36 px gives 564, while 200 gives 164 and then 225.
     */
    public FirstMenuAdapter(Context context, int heightDP)
    {
        this.context = context;
        this.totalHeight = heightDP;
        this.totalHeight -= Utils.dpToPx(18, context);
        this.totalHeight = Math.max(this.totalHeight,225);
        updateElements();
    }

    private void updateElements(){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The int pixel count is divided by the float dpi, so this is a float division giving
        // inches along each axis.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        // Diagonal by Pythagoras; for example 1920/320 = 6 and 1200/320 = 3.75 give about 7.07
        // inches, which is not below 7, so landscape then gets seven cells.
        double screenInches = Math.sqrt(x+y);

        // Large screens in landscape get an empty placeholder cell after the first item
        if ((context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) && !(screenInches < 7)) {
            titles = new String[]{"БИОГРАФИЯ", "", "ВИДЕОКОЛЛЕКЦИИ", "АУДИОКОЛЛЕКЦИИ", "ПУБЛИКАЦИИ",
                    "ВОПРОСЫ И ОТВЕТЫ", "КАБИНЕТ"};
            images = new int[]{R.drawable.main_biography, -1, R.drawable.main_video, R.drawable.main_audio,
                    R.drawable.main_articles, R.drawable.main_qna, R.drawable.main_downloads};
        } else {
            titles = new String[]{"БИОГРАФИЯ", "ВИДЕОКОЛЛЕКЦИИ", "АУДИОКОЛЛЕКЦИИ", "ПУБЛИКАЦИИ",
                    "ВОПРОСЫ И ОТВЕТЫ", "КАБИНЕТ"};
            images = new int[]{R.drawable.main_biography, R.drawable.main_video, R.drawable.main_audio,
                    R.drawable.main_articles, R.drawable.main_qna, R.drawable.main_downloads};
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.menu_button, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Recycled holders may have been hidden as placeholders, so visibility is reset for every
        // real cell.
        if (images[position] == -1) {
            holder.itemView.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        holder.title.setText(titles[position]);
        // Shrink buttons and text so three rows fit into the available height
        if ((totalHeight != 0) && (totalHeight < Utils.dpToPx(77, context) * 3)){
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.buttonLayout.getLayoutParams();
            lp.height = totalHeight / 3;
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.image.getLayoutParams();
            rlp.height = lp.height / 2;
            if (Utils.spToPx(11,context) + Utils.dpToPx(15, context) > lp.height / 2){
                float size = lp.height / 2 - Utils.dpToPx(15, context) - 5;
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        BitmapDrawable drawable = (BitmapDrawable)ResourcesCompat.getDrawable(context.getResources(), images[position], context.getTheme());
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The width is derived from the image view's height times the bitmap's width/height
            // ratio, so a 200x100 bitmap at height 50 gets width 100.
            float scale = (float) width / height;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            lp.width = Math.round(lp.height * scale);
            holder.image.setImageBitmap(bitmap);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, and placeholder cells are ignored.
                if (images[holder.getAdapterPosition()] != -1) {
                    String id = titles[holder.getAdapterPosition()].toLowerCase();
                    // Lowercases the title and capitalises its first letter, so "ВОПРОСЫ И ОТВЕТЫ"
                    // becomes "Вопросы и ответы".
                    id = id.substring(0, 1).toUpperCase() + id.substring(1);
                    Intent i = new Intent(context, MainActivity.class).putExtra("menuID", id);
                    context.startActivity(i);
                }
            }
        });

        setGravityForView(holder.itemView, position);
    }

    /**
     * In portrait, even positions align right and odd positions align left, pulling each pair of
     * cells toward the centre; other orientations centre every cell. The item view must be a
     * LinearLayout.
     */
    private void setGravityForView(View theView, int position){
        int gravity = Gravity.CENTER;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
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
    /**
     * Does nothing if the value is unchanged. Otherwise it first shows an empty list, then
     * rebuilds the items, because orientation or screen size may have changed the item count
     * between six and seven. The second notify rebinds every cell with the new height.
     */
    public void setTotalHeight(int value){
        if (totalHeight != value){
            totalHeight = value;
            titles = new String[0];
            images = new int[0];
            notifyDataSetChanged();
            updateElements();
            notifyDataSetChanged();
        }
    }



    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout buttonLayout;
        private ImageView image;
        private TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            buttonLayout = (RelativeLayout)itemView.findViewById(R.id.buttonLayout);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

}
