package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyletra.via.R;

/**
 * The CustomIconTextView is a UI text view control that displays its text using the local
 * icon font stored in the application's Assets
 */
public class CustomIconTextView extends TextView {

    private static Typeface typeface;

	/**
	 * Instantiates a new custom icon TextView.
	 *
	 * @param context
	 *      The context object
	 */
	public CustomIconTextView(Context context) {
		super(context);
        setCustomFont(context);
	}

	/**
	 * Instantiates a new custom icon TextView.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public CustomIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setCustomFont(context);
	}

	/**
	 * Instantiates a new custom icon TextView.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 */
	public CustomIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        setCustomFont(context);
	}

    private void setCustomFont(Context context) {
        // The font is loaded only once and shared by all instances for the life of the process.
        // Font padding is turned off so the glyph sits in the view's bounds without extra space.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    getContext().getString(R.string.custom_icon_font_file_name));
        }
        this.setIncludeFontPadding(false);
        setTypeface(typeface);
    }
}
