package com.raldalin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Clips its content to a rounded rectangle with a 3 dp radius unless setRadius sets another.
 */
public class RoundedImageView extends ImageView {
    private float radius = 0;
    RectF rect;
    Path clipPath;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Built lazily on the first draw, because width and height are 0 before layout, and built again
     * when the view's size has changed since. A radius of 0 means unset, so setRadius(0) still ends
     * up as 3 dp.
     */
    private void initView() {
        if (rect == null || rect.right != this.getWidth() || rect.bottom != this.getHeight()) {
            rect = new RectF(0, 0, this.getWidth(), this.getHeight());
            clipPath = null;
        }
        if (radius == 0) {
            radius = Utils.dpToPx(3, getContext());
        }
        if (clipPath == null) {
            clipPath = new Path();
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }

    public void setRadius(int radius) {
        this.radius = Utils.dpToPx(radius, getContext());
        // Rebuilds only if a clip already exists; otherwise onDraw builds it.
        if (rect != null) {
            rect = null;
            clipPath = null;
            initView();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initView();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
