package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cyletra.via.ui.drawables.ShadowDrawable;
import com.cyletra.via.ui.utils.CommonSDKUtils;

/**
 * The ShadowView is an implementation of the view that displays a shadow around a control.
 */
public class ShadowView extends View {

	/**
	 * Instantiates a new shadow view.
	 *
	 * @param context
	 *      The context object
	 */
	public ShadowView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new shadow view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public ShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new shadow view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 */
	public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Instantiates a new shadow view.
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
	public ShadowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returns the view shadow which is essentially
	 * a ShadowDrawable set as the view's background
	 *
	 * @return the ShadowDrawable background object, or null if there is no background
	 */
	private ShadowDrawable getShadowDrawable() {
		// Any background that is not a ShadowDrawable throws ClassCastException here.
		return (null != getBackground()) ? (ShadowDrawable) getBackground() : null;
	}

	/**
	 * Initializes the view enabling the control to render itself.
	 */
	protected void initializeView() {
		if (null == getShadowDrawable()) {
			ShadowDrawable shadowDrawable = new ShadowDrawable();
			CommonSDKUtils.setBackground(this, shadowDrawable);
		}
	}

	/**
	 * These setters depend on onFinishInflate having installed the drawable. On a view built in
	 * code with no background, getShadowDrawable returns null and the call throws
	 * NullPointerException. invalidate repaints the view with the new values.
	 */
	public void updateShadow(float radius, float dx, float dy, int shadowColor) {
		getShadowDrawable().updateShadow(radius, dx, dy, shadowColor);
		invalidate();
	}

	public void setShadowRadius(float shadowRadius) {
		getShadowDrawable().setShadowRadius(shadowRadius);
		invalidate();
	}

	public void setShadowColor(int shadowColor) {
		getShadowDrawable().setShadowColor(shadowColor);
		invalidate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initializeView();
	}
}
