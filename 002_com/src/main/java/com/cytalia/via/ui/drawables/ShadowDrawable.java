/*
 * Draws a filled circle that casts a blurred shadow in its own color, centred in the drawable's
 * bounds and shrunk so the blur stays inside them. updateShadow is the one place that configures
 * the Paint and records the radius, and both constructors and both setters go through it. draw
 * reads the stored radius to size the circle.
 */
package com.cytalia.via.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ShadowDrawable extends Drawable {

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept so that draw can inset by the blur and setShadowColor can reuse it.
     */
    float mShadowRadius = 0;

    //region constructors

    public ShadowDrawable(){

        // A zero radius makes Paint clear its shadow layer, and color 0 is fully transparent.
        updateShadow(0, 0, 0, 0);
        return;
    }

    public ShadowDrawable(float shadowRadius, float dx, float dy, int shadowColor){
        updateShadow(shadowRadius, dx, dy, shadowColor);
    }

    //endregion

    private Paint getPaint(){
        return mPaint;
    }

    //region public methods

    @Override
    public void draw(Canvas canvas){

        RectF bounds = new RectF(getBounds());
        // Rounds the blur radius up: radius 4.5 on 100x100 bounds gives an inset of 5, a 90x90
        // rect and a circle of radius 45.
        bounds.inset((int)Math.ceil(mShadowRadius), (int)Math.ceil(mShadowRadius));

        Path circlePath = new Path();
        // Only the width sets the diameter, so on bounds that are not square the circle follows
        // the width and can exceed the height.
        circlePath.addCircle(bounds.centerX(), bounds.centerY(),
                bounds.width() / 2, Path.Direction.CW);

        canvas.drawColor(0);
        canvas.drawPath(circlePath, getPaint());

        return;
    }

    @Override
    public void setAlpha(int alpha){
        getPaint().setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf){
        getPaint().setColorFilter(cf);
    }

    public void setShadowColor(int shadowColor){

        // Passes zero offsets, so any dx and dy given earlier are replaced.
        updateShadow(mShadowRadius, 0, 0, shadowColor);
    }

    public void setShadowRadius(float shadowRadius){

        // Reuses the paint's current color as both fill and shadow color, including any alpha set
        // through setAlpha.
        updateShadow(shadowRadius,0,0, getPaint().getColor());
    }

    public void updateShadow(float shadowRadius, float dx, float dy, int shadowColor){

        getPaint().setColor(shadowColor);
        getPaint().setStyle(Paint.Style.FILL);
        getPaint().setShadowLayer(shadowRadius, dx, dy, shadowColor);
        getPaint().setStrokeWidth(0);

        mShadowRadius = shadowRadius;

        return;
    }

    @Override
    public int getOpacity() {

        return PixelFormat.TRANSLUCENT;
    }

    //endregion
}
