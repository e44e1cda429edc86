/*
 * Draws an arc-shaped border by using an ArcDrawable as the view background. After inflation, a
 * default black arc is set when no background exists yet.
 */
package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.cytalia.via.ui.drawables.ArcDrawable;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.ui.utils.DimensionUtils;

/**
 * Border view which uses an {@link ArcDrawable} as its background.
 */
public class BorderView extends View {
    public BorderView(Context context) {
        super(context);
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BorderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The background must be an ArcDrawable or absent; any other drawable type fails this cast.
     */
    ArcDrawable getBorderDrawable() {
        return (getBackground() != null) ? (ArcDrawable)getBackground() : null;
    }

    protected void initializeView() {
        // set a default arc border if no background is set yet
        if (getBorderDrawable() == null)
        {
            // Default arc starts at 0 with a sweep of 240, as in ActivityIndicatorView, and is
            // drawn black with a 15dp stroke converted to pixels.
            CommonSDKUtils.setBackground(this, new ArcDrawable(0f, 240, Color.BLACK, DimensionUtils.convertDpToPixel(15, getContext())));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs only from onFinishInflate, so a BorderView created in code gets no default
        // arc.
        initializeView();
    }
}
