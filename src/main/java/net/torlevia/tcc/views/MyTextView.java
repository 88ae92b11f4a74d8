/*
 * TextView that sets its typeface from an app asset font. The font is chosen by an integer index
 * into AppFont read from Styleables.MyTextView, or set directly with an AppFont. The layout editor
 * preview skips font loading.
 */
package net.torlevia.tcc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import net.torlevia.tcc.Styleables;
import net.torlevia.tcc.util.AppFont;

public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, so only the theme and the XML attributes style
        // the view.
        this(context, attrs, 0);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }

        final TypedArray array =
                getContext().obtainStyledAttributes(attrs, Styleables.MyTextView, 0, 0);
        // A missing attribute gives -1, which setFont turns into the default font.
        final int font = array.getInt(0, -1);
        array.recycle();
        setFont(font);
    }

    public void setFont(int font) {
        AppFont curAppFont = AppFont.FONT_NEUTRA_BOOK;
        // An index outside 0 to values().length - 1 keeps FONT_NEUTRA_BOOK. For example, 2 with
        // only two fonts falls back.
        if (font < AppFont.values().length && font >= 0)
            curAppFont = AppFont.values()[font];
        Typeface typeface =
                Typeface.createFromAsset(getContext().getAssets(), curAppFont.getPath());
        setTypeface(typeface);
    }

    /**
     * Unlike the int overload, there is no fallback: the given font's asset path is loaded as is.
     */
    public void setFont(AppFont font) {
        Typeface typeface =
                Typeface.createFromAsset(getContext().getAssets(), font.getPath());
        setTypeface(typeface);
    }
}
