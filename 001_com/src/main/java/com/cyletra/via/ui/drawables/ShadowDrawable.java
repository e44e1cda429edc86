/*
 * Draws a filled circle inside the drawable's bounds, using a paint whose shadow layer has the
 * same color as the fill, so the circle appears with a blurred halo. Both constructors and both
 * setters go through updateShadow, which rewrites the shared paint and stores the blur radius.
 * draw later reads that stored radius to shrink the circle so the blur stays inside the bounds.
 */
package com.cyletra.via.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ShadowDrawable extends Drawable {
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float mShadowRadius = 0f;

    public ShadowDrawable(float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor)
    {
        updateShadow(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
    }

    public ShadowDrawable() {
        updateShadow(0f, 0f, 0f, Color.TRANSPARENT);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Each side shrinks by the radius rounded up. For example, 100x100 bounds with radius 4.2
        // give an inset of 5 and a rect 90 wide, so the circle below gets radius 45, centered at
        // 50,50.
        rect.inset((int)Math.ceil(mShadowRadius), (int)Math.ceil(mShadowRadius));
        Path arcPath = new Path();
        // The radius comes from the rect's width only, so the height of the bounds does not affect
        // the circle's size.
        arcPath.addCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, Path.Direction.CW);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawPath(arcPath, getPaint());
    }

    public void updateShadow(float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor)
    {
        getPaint().setColor(shadowColor);
        getPaint().setStyle(Paint.Style.FILL);
        // The shadow uses the same color as the fill set just above, so changing the color changes
        // both.
        getPaint().setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
        getPaint().setStrokeWidth(0);
        mShadowRadius = shadowRadius;
    }

    public void setShadowRadius(float shadowRadius) {
        // Zero offsets are passed here, so any offsets given to the constructor or updateShadow
        // are reset; the current paint color is kept.
        updateShadow(shadowRadius, 0f, 0f,getPaint().getColor());
    }

    public void setShadowColor(int color) {
        // Offsets are reset to zero here too, and the stored radius is reused.
        updateShadow(mShadowRadius, 0f, 0f,color);
    }


    private Paint getPaint() {
        return mPaint;
    }

    @Override
    public void setAlpha(int alpha) {
        getPaint().setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        getPaint().setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
