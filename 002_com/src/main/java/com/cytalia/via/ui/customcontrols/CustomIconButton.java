/*
 * A button that switches between an icon font loaded from assets and its own original typeface.
 * Each typeface is paired with a matching text appearance style. Both typefaces are captured
 * during construction, and setFontIconTypeface chooses between them.
 */
package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.cytalia.via.R;
import com.cytalia.via.ui.utils.CommonSDKUtils;

/**
 * A button with an optional font icon acting as theme's Navigation Bar button.
 */
public class CustomIconButton extends Button {

    /**
     * The icon font is static and shared by all buttons; the simple typeface is kept per button.
     */
    private static Typeface mFontIconTypeface;
    /**
     * Typeface the button had after its super constructor ran; it is restored when the icon font
     * is turned off.
     */
    private Typeface mSimpleTypeface;

    public CustomIconButton(Context context) {
        super(context);
        initializeFontFaces();
    }

    public CustomIconButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        initializeFontFaces();
    }

    public CustomIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeFontFaces();
    }

    public CustomIconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeFontFaces();
    }

    private void disableFontIconTypeface() {
        setTypeface(mSimpleTypeface);
        CommonSDKUtils.setTextAppearance(this, R.style.ViaButton_Navigation_Simple);
    }

    private void enableFontIconTypeface() {
        CommonSDKUtils.setTextAppearance(this, R.style.ViaButton_Navigation_FontIcon);
        setTypeface(mFontIconTypeface);
    }

    private void initializeFontFaces() {
        // Each construction reloads the font from assets and replaces the shared static field, so
        // enabling the icon font on any button uses the most recently loaded typeface.
        mFontIconTypeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.custom_icon_font_file_name));

        // Read after the super constructor, so it reflects any typeface already applied from XML
        // attributes or style.
        mSimpleTypeface = getTypeface();
    }

    /**
     * true applies the ViaButton_Navigation_FontIcon appearance plus the icon font; false restores
     * the saved typeface with the Simple appearance.
     */
    public void setFontIconTypeface(boolean show) {
        if (show)
        {
            enableFontIconTypeface();
        }
        else
        {
            disableFontIconTypeface();
        }
    }
}
