/*
 * Shows a busy indicator: a 240-degree arc, sized by a Style, is set as the view's background and
 * spun by the rotation animation inherited from SpinnerView. A start call while an animation has
 * already started is ignored, and stopping clears the animation but leaves the arc background in
 * place.
 */
package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.cyletra.via.R;
import com.cyletra.via.ui.drawables.ArcDrawable;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.ui.utils.DimensionUtils;

public class ActivityIndicatorView extends SpinnerView {
    public static final int ACTIVITY_INDICATOR_SWEEP_ANGLE = 240;

    public static enum Style {
        Default(25),
        Small(15),
        Medium(20),
        Large(30),
        MatchControlSize(40);

        private int value;

        private Style(int size){
            this.value = size;
        }

        public int getValue(){
            return value;
        }

        /**
         * Enum constants are single shared instances, so this changes the size for every later use
         * of that style.
         */
        public void setValue(int value){
            this.value = value;
        }
    }

    /**
     * Instantiates a new activity indicator view.
     */
    public ActivityIndicatorView(Context context) {
        super(context);
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ArcDrawable getArcDrawableForStyle(Style style) {
        Rect rect = new Rect();
        // MatchControlSize uses the layout width instead of its own value, so layout params must
        // already be set; other styles use their value directly as pixels, e.g. Small gives a 15
        // by 15 rect.
        int size = (Style.MatchControlSize == style) ? getLayoutParams().width : style.getValue();
        rect.set(0, 0, size, size);

        float strokeWidth = DimensionUtils.convertDpToPixel(2.5f, getContext());

        ArcDrawable arcDrawable = new ArcDrawable(0, ACTIVITY_INDICATOR_SWEEP_ANGLE, CommonSDKUtils.getColor(R.color.progress_indicator_border_color, getContext()), strokeWidth);
        arcDrawable.setBounds(rect);
        return arcDrawable;
    }

    public void startActivityIndicator(Style style) {
        // Once started, a call with a different style keeps the old arc rather than rebuilding it.
        if(isAnimating()) {
            return;
        }

        ArcDrawable drawable = getArcDrawableForStyle(style);
        CommonSDKUtils.setBackground(this, drawable);
        startAnimation();
    }

    public void stopActivityIndicator () {
        stopAnimation();
    }
}
