/*
 * Measures an image view to take the full size from the width spec, whatever its mode, and to
 * derive the height from the drawable alone, so the height spec is never consulted; with no
 * drawable, ImageView's own measuring runs.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 宽度取测量宽度，高度按图片的宽高比计算
 */
public class ResizableImageView extends ImageView {
    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // 高度向上取整
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width of 300 and a 200 by 150 drawable give 300 * 150 / 200 = 225.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
