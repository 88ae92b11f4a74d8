/*
 * Image view whose measured height follows the aspect ratio read from its aspect_X and aspect_Y
 * attributes. It first lets the parent class measure, then, when both values are positive,
 * replaces the height with width times aspect_Y divided by aspect_X.
 */
package com.jalletia.sphlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.core.news.R;

public class CustomAspectImageView extends AppCompatImageView {
    private int aspectX = 0;
    private int aspectY = 0;

    public CustomAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // In the layout editor the attributes are not read, so both values stay 0 and the default
        // measurement is used.
        if (isInEditMode()) {
            return;
        }
        TypedArray att = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomAspectImageView, 0, 0);
        try {
            aspectX = att.getInteger(
                    R.styleable.CustomAspectImageView_aspect_X, 0);
            aspectY = att.getInteger(
                    R.styleable.CustomAspectImageView_aspect_Y, 0);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            att.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final float width = getMeasuredWidth();
        final int height;

        // With either value at 0, the default measurement is kept; the height spec is not
        // consulted here.
        if (aspectX > 0 && aspectY > 0) {
            // Computed in float, then truncated; for width 1080 and a 16:9 ratio, 9 * 1080 / 16 =
            // 607.5 becomes 607.
            height = (int) ((aspectY * width) / aspectX);
            setMeasuredDimension((int) width, height);
        }
    }
}
