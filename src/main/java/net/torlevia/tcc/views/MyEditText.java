/*
 * EditText that sets its typeface from an app asset font, chosen by an integer index into AppFont
 * read from the view's Styleables.MyTextView attributes. The layout editor preview skips font
 * loading.
 */
package net.torlevia.tcc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import net.torlevia.tcc.Styleables;
import net.torlevia.tcc.util.AppFont;

public class MyEditText extends EditText {

    public MyEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the standard EditText appearance when no style is given.
        this(context, attrs, android.R.attr.editTextStyle);
    }
    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor preview, font loading from assets is skipped.
        if (isInEditMode()) {
            return;
        }

        final TypedArray array =
                getContext().obtainStyledAttributes(attrs, Styleables.MyTextView, 0, 0);
        // The first attribute of Styleables.MyTextView is read. If it is missing, -1 is used,
        // which falls back to the default font.
        final int font = array.getInt(0, -1);
        array.recycle();
        setFont(font);
    }

    public void setFont(int font) {
        AppFont curAppFont = AppFont.FONT_NEUTRA_BOOK;
        // Any out-of-range index, such as -1 or one equal to AppFont.values().length, keeps
        // FONT_NEUTRA_BOOK.
        if (font < AppFont.values().length && font >= 0)
            curAppFont = AppFont.values()[font];
        Typeface typeface =
                Typeface.createFromAsset(getContext().getAssets(), curAppFont.getPath());
        setTypeface(typeface);
    }
}
