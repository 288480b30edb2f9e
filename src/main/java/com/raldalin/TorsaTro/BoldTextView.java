/*
 * A TextView whose four constructors each load the Philosopher-Bold font from the app's assets and
 * apply it. Each skips this step when isInEditMode() is true. The constructors mirror TextView's
 * overloads so the view can be built from code or inflated from XML with or without a default
 * style.
 */
package com.raldalin.TorsaTro;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class BoldTextView extends TextView {

    public BoldTextView(Context context) {
        super(context);

        // In the layout editor preview the font load is skipped, so the view still renders there
        // with the default typeface.
        if(!isInEditMode()) {
            // The path is relative to the assets folder, and a new Typeface is created for every
            // view instance built this way.
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Bold.ttf");
            setTypeface(myTypeface);
        }
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Bold.ttf");
            setTypeface(myTypeface);
        }
    }

    public BoldTextView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Bold.ttf");
            setTypeface(myTypeface);
        }
    }

    /**
     * The four-argument TextView constructor exists only from API 21, which is why this overload
     * carries the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoldTextView(Context context, AttributeSet attrs,int defStyle, int defStyleres) {
        super(context, attrs, defStyle, defStyleres);
        if(!isInEditMode()) {
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Bold.ttf");
            setTypeface(myTypeface);
        }
    }
}
