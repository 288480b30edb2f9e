/*
 * A TextView whose four constructors each load the Philosopher-Italic font from the app's assets
 * and apply it. Unlike the bold variant, none of them checks isInEditMode(), so the font load also
 * runs in the layout editor preview.
 */
package com.raldalin.TorsaTro;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings({"ALL", "unused"})
public class ItalicTextView extends TextView {

    public ItalicTextView(Context context) {
        super(context);
        // Creates a new Typeface from the asset file each time a view is constructed.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Italic.ttf");
        setTypeface(myTypeface);
    }

    public ItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Italic.ttf");
        setTypeface(myTypeface);
    }

    public ItalicTextView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Italic.ttf");
        setTypeface(myTypeface);
    }

    // The four-argument TextView constructor exists only from API 21, which is why this overload
    // carries the TargetApi annotation.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItalicTextView(Context context, AttributeSet attrs,int defStyle, int defStyleres) {
        super(context, attrs, defStyle, defStyleres);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Philosopher-Italic.ttf");
        setTypeface(myTypeface);
    }

}
