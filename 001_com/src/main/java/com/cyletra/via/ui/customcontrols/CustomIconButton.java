package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyletra.via.R;
import com.cyletra.via.ui.utils.CommonSDKUtils;

/**
 * The CustomIconButton is a UI button control that displays a local font icon in it
 * that is stored in the application's Assets as well as an option text title that is also stored
 * in the application's strings resource file
 */
public class CustomIconButton extends Button {

	/**
	 * These belong to each instance. The simple typeface restored later is the one captured when
	 * this button was built.
	 */
	private Typeface mFontIconTypeface;
	private Typeface mSimpleTypeface;

	/**
	 * Instantiates a new custom icon button.
	 *
	 * @param context
	 *      The context object
	 */
	public CustomIconButton(Context context) {
		super(context);
		initializeFontFaces();
	}

	/**
	 * Instantiates a new custom icon button.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public CustomIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeFontFaces();
	}

	/**
	 * Instantiates a new custom icon button.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 */
	public CustomIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initializeFontFaces();
	}

	/**
	 * Instantiates a new custom icon button.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 * @param defStyleRes
	 *      The def style res id
	 */
	public CustomIconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initializeFontFaces();
	}

	private void disableFontIconTypeface() {
		// The simple typeface is set before the text appearance, so a typeface in that style takes
		// precedence.
		setTypeface(mSimpleTypeface);
		CommonSDKUtils.setTextAppearance(this, R.style.ViaButton_Navigation_Simple);
	}

	/**
	 * Loads the icon font from assets on every construction. Capture the current typeface before
	 * any icon font is applied so that it can be restored later.
	 */
	private void initializeFontFaces() {
		mFontIconTypeface = Typeface.createFromAsset(getContext().getAssets(),
				getContext().getString(R.string.custom_icon_font_file_name));
		mSimpleTypeface = getTypeface();
	}

	private void enableFontIconTypeface() {
		// Applies the text appearance before the typeface so the style does not replace the icon
		// font.
		CommonSDKUtils.setTextAppearance(this, R.style.ViaButton_Navigation_FontIcon);
		setTypeface(mFontIconTypeface);
	}

	/**
	 * Sets the font icon typeface which is typically used to render some unique icons using a font
	 *
	 * @param isIconTypeface
	 *      Indicates whether the control should use the font icon or regular typeface
	 */
	public void setFontIconTypeface(boolean isIconTypeface) {
		if (isIconTypeface) {
			enableFontIconTypeface();
		} else {
			disableFontIconTypeface();
		}
	}
}
