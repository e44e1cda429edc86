/*
 * A text view that always renders with the icon font from assets. The font is loaded once into a
 * static field and shared by every instance.
 */
package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cytalia.via.R;

public class CustomIconTextView extends TextView {
    private static Typeface typeface;

    public CustomIconTextView(Context context) {
        super(context);
        setCustomFont(context);
    }

    public CustomIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public CustomIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context);
    }

    private void setCustomFont(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), getContext().getString(R.string.custom_icon_font_file_name));
        }
        // Turning off font padding drops the extra space above and below the glyphs, so icons take
        // only their glyph height.
        setIncludeFontPadding(false);
        setTypeface(typeface);
    }
}
