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

/**
 * Stroked arc drawable: the arc is traced inside the bounds, inset by the stroke width, so a
 * thicker border shrinks the arc instead of being clipped at the edges.
 */
public class ArcDrawable extends Drawable {
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float mStartAngle, mSweepAngle;
    int mColor;
    float mBorderWidth;


    /**
     * Instantiates a new Arc drawable.
     *
     * @param startAngle  the start angle
     * @param endAngle    the sweep angle
     * @param color       the color
     * @param borderWidth the border width
     */
    public ArcDrawable( float startAngle, float endAngle, int color, float borderWidth ) {
        // Style must be STROKE before the other setters run, otherwise draw would fill the arc
        // region rather than outline it.
        getPaint( ).setStyle( Paint.Style.STROKE );
        setStartAngle( startAngle );
        setSweepAngle( endAngle );
        setColor( color );
        setBorderWidth( borderWidth );
    }

    @Override
    public void draw( @NonNull Canvas canvas ) {
        Path path = new Path( );
        RectF rect = new RectF( getBounds( ) );
        // Insetting by the full stroke width leaves a margin of half a stroke on each side, e.g.
        // 100px bounds with a 10px stroke give a 80px arc rect.
        rect.inset( getPaint( ).getStrokeWidth( ), getPaint( ).getStrokeWidth( ) );
        // Angles are in degrees, clockwise from the 3 o'clock position; a negative sweep draws
        // counter-clockwise.
        path.addArc( rect, mStartAngle, mSweepAngle );
        // Drawing TRANSPARENT in the default SRC_OVER mode leaves the canvas unchanged; it does
        // not clear what lies beneath.
        canvas.drawColor( Color.TRANSPARENT );
        canvas.drawPath( path, getPaint( ) );
    }

    /**
     * Sets border width.
     *
     * @param borderWidth the border width
     */
    public void setBorderWidth( float borderWidth ) {
        mBorderWidth = borderWidth;
        // This setter does not call invalidateSelf, so a width change shows only on the next
        // redraw triggered elsewhere.
        getPaint( ).setStrokeWidth( mBorderWidth );
    }

    /**
     * Sets color.
     *
     * @param color the color
     */
    public void setColor( int color ) {
        mColor = color;
        getPaint( ).setColor( mColor );
        invalidateSelf( );
    }

    /**
     * Sets start angle.
     *
     * @param startAngle the start angle
     */
    public void setStartAngle( float startAngle ) {
        mStartAngle = startAngle;
        invalidateSelf( );
    }

    /**
     * Sets sweep angle.
     *
     * @param endAngle the sweep angle
     */
    public void setSweepAngle( float endAngle ) {
        mSweepAngle = endAngle;
        invalidateSelf( );
    }

    private Paint getPaint( ) {
        return mPaint;
    }

    @Override
    public void setAlpha( int alpha ) {
        getPaint( ).setAlpha( alpha );
    }

    @Override
    public void setColorFilter( @Nullable ColorFilter colorFilter ) {
        getPaint( ).setColorFilter( colorFilter );
    }

    @Override
    public int getOpacity( ) {
        return PixelFormat.TRANSLUCENT;
    }
}
