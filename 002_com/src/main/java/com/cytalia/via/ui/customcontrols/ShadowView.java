package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cytalia.via.ui.drawables.ShadowDrawable;
import com.cytalia.via.ui.utils.CommonSDKUtils;

/**
 * ShadowView implements a control capable of showing different shadow effects around its edges.
 * It works with {@link ShadowDrawable} as a background.
 *
 */
public class ShadowView extends android.view.View {
    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The background must be null or a ShadowDrawable. Any other drawable makes this cast throw.
     */
    private ShadowDrawable getShadowDrawable() {
        return (getBackground() != null) ? (ShadowDrawable)getBackground() : null;
    }

    /**
     * A background given in XML is kept. The default is applied only after inflation, so instances
     * built in code have no shadow and the setters below change nothing.
     */
    protected void initializeView() {
        if (getShadowDrawable() == null)
        {
            // set a default shadow drawable if no background is set yet
            CommonSDKUtils.setBackground(this, new ShadowDrawable());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeView();
    }

    /**
     * Sets provided color to currently set shadow. If no shadow is set, provided color is
     * ignored.
     */
    public void setShadowColor(int shadowColor) {
        ShadowDrawable shadowDrawable = getShadowDrawable();
        if (shadowDrawable != null)
            shadowDrawable.setShadowColor(shadowColor);

        // Redraws even when no shadow is set.
        invalidate();
    }

    /**
     * The value is ignored when no shadow is set. The view still redraws.
     */
    public void setShadowRadius(float shadowRadius) {
        ShadowDrawable shadowDrawable = getShadowDrawable();
        if (shadowDrawable != null)
            shadowDrawable.setShadowRadius(shadowRadius);

        invalidate();
    }

    /**
     * Updates shadow for the next redraw cycle with provided shadow parameters. If no shadow is
     * set, the parameters are ignored.
     */
    public void updateShadow(float dx, float dy, float radius, int color) {
        ShadowDrawable shadowDrawable = getShadowDrawable();
        if (shadowDrawable != null)
            shadowDrawable.updateShadow(dx, dy, radius, color);

        invalidate();
    }
}
