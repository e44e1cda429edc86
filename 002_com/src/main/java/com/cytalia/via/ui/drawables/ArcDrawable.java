/*
 * Draws one anti-aliased stroked arc inside the drawable's bounds, using a shared Paint for color
 * and stroke width and fields for the start and sweep angles. The constructor sets the stroke
 * style before applying the four values, and draw builds a new path from the current state on
 * every call.
 */
package com.cytalia.via.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArcDrawable extends Drawable {

    /**
     * Shared by draw and every setter; at draw time the color and stroke width come from this
     * Paint, not from mColor or mBorderWidth.
     */
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float mBorderWidth;
    float mStartAngle;
    float mSweepAngle;
    int mColor;

    //region constructors

    public ArcDrawable(float startAngle, float sweepAngle, int color, float borderWidth) {

        // Set first so the arc is drawn as an outline rather than a filled wedge.
        getPaint().setStyle(Paint.Style.STROKE);
        setStartAngle(startAngle);
        setSweepAngle(sweepAngle);
        setColor(color);
        setBorderWidth(borderWidth);
    }

    //endregion

    private Paint getPaint() {
        return mPaint;
    }

    //region public methods

    @Override
    public void draw(Canvas canvas) {

        Path arcPath = new Path();
        RectF bounds = new RectF(getBounds());
        // Insets by the full stroke width on each side, while Android centres a stroke on its
        // path: 100x100 bounds with width 10 give an oval from 10 to 90 and a stroke covering 5 to
        // 95.
        bounds.inset(getPaint().getStrokeWidth(), getPaint().getStrokeWidth());
        // Angles are in degrees, with 0 at three o'clock and positive sweeps turning clockwise.
        arcPath.addArc(bounds, mStartAngle, mSweepAngle);

        canvas.drawColor(0);
        canvas.drawPath(arcPath, getPaint());

        return;
    }

    @Override
    public void setAlpha(int alpha) {
        getPaint().setAlpha(alpha);
    }

    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        getPaint().setStrokeWidth(borderWidth);
    }

    public void setColor(int color) {
        mColor = color;
        getPaint().setColor(mColor);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        getPaint().setColorFilter(cf);
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
        invalidateSelf();
    }

    public void setSweepAngle(float sweepAngle) {
        mSweepAngle = sweepAngle;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    //endregion
}
