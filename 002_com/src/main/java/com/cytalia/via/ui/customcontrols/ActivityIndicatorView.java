/*
 * Shows a spinning partial ring as a busy indicator. A start call builds an arc drawable sized
 * from the chosen style, sets it as the view background and starts the rotation inherited from
 * SpinnerView. Stop only clears the rotation and leaves the arc drawn. Start calls made while
 * already animating are ignored.
 */
package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.cytalia.via.R;
import com.cytalia.via.ui.drawables.ArcDrawable;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.ui.utils.DimensionUtils;

public class ActivityIndicatorView extends SpinnerView {

    public enum Style {
        Default(25),
        Small(15),
        Medium(20),
        Large(30),
        MatchControlSize(40);

        /**
         * Size used directly as the arc's width and height in pixels; unlike the border width, it
         * is not converted from dp.
         */
        private int value;
        Style(int pixels){
            value = pixels;
        }

        public int getValue() {
            return value;
        }

        /**
         * Changing the value alters the shared enum constant, so the new size applies to every
         * later use of that style.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }

    public static final int ACTIVITY_INDICATOR_SWEEP_ANGLE = 240;

    public ActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ActivityIndicatorView(Context context) {
        super(context);
    }

    ArcDrawable getArcDrawableForStyle(Style style) {
        Rect bounds = new Rect();
        // Example: Small gives a 15 x 15 square. MatchControlSize instead reads the width from the
        // layout params, so the view must already have layout params, and that width is used for
        // both sides.
        int width = (style == Style.MatchControlSize) ? getLayoutParams().width : style.getValue();
        bounds.set(0, 0, width, width);

        float borderWidthInPixels = DimensionUtils.convertDpToPixel(2.5f, getContext());

        ArcDrawable arcDrawable = new ArcDrawable(0f,
                    ACTIVITY_INDICATOR_SWEEP_ANGLE,
                    CommonSDKUtils.getColor(R.color.progress_indicator_border_color , getContext()),
                    borderWidthInPixels);
        arcDrawable.setBounds(bounds);
        return arcDrawable;
    }

    public void startActivityIndicator(Style style) {
        // Returning early keeps the current background, so a different style passed while spinning
        // takes effect only after stopActivityIndicator.
        if (isAnimating()) {
            return;
        }

        CommonSDKUtils.setBackground(this,  getArcDrawableForStyle(style));

        startAnimation();
    }

    public void stopActivityIndicator() {
        stopAnimation();
    }
}
