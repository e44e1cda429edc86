package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cyletra.via.ui.drawables.ArcDrawable;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.ui.utils.DimensionUtils;

/**
 * The BorderView is an implementation of the view that displays a border around a control.
 */
public class BorderView extends View {

	/**
	 * Instantiates a new border view.
	 *
	 * @param context
	 *      The context object
	 */
	public BorderView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new border view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public BorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new border view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 * @param defStyleAttr
	 *      The def style attr
	 */
	public BorderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Instantiates a new border view.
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
	public BorderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returns the view border which is essentially
	 * an ArcDrawable set as the view's background
	 *
	 * @return the ArcDrawable background object, or null if there is no background
	 */
	ArcDrawable getBorderDrawable() {
		// Any background that is not an ArcDrawable throws ClassCastException here, including one
		// set in XML.
		return (null != getBackground()) ? (ArcDrawable) getBackground() : null;
	}

	/**
	 * Initializes the view enabling the control to render itself.
	 */
	protected void initializeView() {
		// An existing background is kept. Otherwise a black 240 degree arc is set, using the 15 dp
		// value as the stroke width; for example, 15 dp is 30 px at a density of 2.0.
		if (null == getBorderDrawable()) {
			int drawableColor =  android.graphics.Color.BLACK;
			float drawablePadding = 15f;
			int arcSweepAngle = 240;
			ArcDrawable arcDrawable = new ArcDrawable(0, arcSweepAngle,
					drawableColor, DimensionUtils.convertDpToPixel(drawablePadding, getContext()));
			CommonSDKUtils.setBackground(this, arcDrawable);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initializeView();
	}
}
