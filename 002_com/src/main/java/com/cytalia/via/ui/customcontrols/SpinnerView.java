/*
 * A view that rotates itself using an animation loaded from resources during construction. Start
 * is skipped while an animation has already started, and stop clears whatever animation is
 * attached.
 */
package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import com.cytalia.via.R;

/**
 * Represents simple rotating control which uses R.anim.default_rotation_animation as its animation.
 */
public class SpinnerView extends View {

    public SpinnerView(Context context) {
        super(context);
        initializeView();
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView();
    }

    RotateAnimation mRotateAnimation;

    public RotateAnimation getRotationAnimation() {
        return mRotateAnimation;
    }

    protected void initializeView() {
        // Runs from every constructor, so subclasses such as ActivityIndicatorView have the
        // rotation loaded before their own constructor code continues.
        mRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.default_rotation_animation);
    }

    public boolean isAnimating() {
        // Counts as animating only once the attached animation has started; an animation that is
        // set but not yet started reads as idle.
        return (getAnimation() != null) ? getAnimation().hasStarted() : false;
    }

    public void startAnimation() {
        if (!isAnimating())
            startAnimation(getRotationAnimation());
    }

    public void stopAnimation() {
        if (getAnimation() != null)
            clearAnimation();
    }
}
