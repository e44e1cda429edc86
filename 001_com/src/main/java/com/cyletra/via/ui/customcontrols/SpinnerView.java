package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

import com.cyletra.via.R;

/**
 * The SpinnerView is an implementation of a simple indicator spinner.
 * The spinner is a view that rotates using a rotation animation
 * loaded from the application's resources.
 */
public class SpinnerView extends View {
	RotateAnimation mRotateAnimation;

	/**
	 * Instantiates a new spinner view.
	 *
	 * @param context
	 *      The context object
	 */
	public SpinnerView(Context context) {
		super(context);
		initializeView();
	}

	/**
	 * Instantiates a new spinner view.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public SpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView();
	}

	/**
	 * Instantiates a new spinner view.
	 *
	 * @param context
	 * 		The context object
	 * @param attrs
	 * 		The attrs object
	 * @param defStyleAttr
	 * 		The def style attr
	 */
	public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initializeView();
	}

	/**
	 * Gets the rotation animation loaded from the application's resources.
	 *
	 * @return the rotation animation.
	 */
	public RotateAnimation getRotationAnimation() {
		return mRotateAnimation;
	}

	/**
	 * Initialize view loads the rotation animation from the application's resources
	 * that is played by the spinner
	 */
	protected void initializeView() {
		// The resource must be a rotate animation, or the cast fails while the view is being
		// constructed.
		mRotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.default_rotation_animation);
	}

	/**
	 * Indicates whether an animation is currently ongoing or not
	 */
	public boolean isAnimating() {
		// Checks whatever animation is attached, not only the rotation. An animation that is
		// attached but not yet started counts as not animating.
		return (getAnimation()!=null)? getAnimation().hasStarted() : false;
	}

	/**
	 * Starts the animation with the default animation attributes
	 */
	public void startAnimation(){
		if (!isAnimating()) {
			// Reuses the same animation object each time, so all starts share its state.
			startAnimation(getRotationAnimation());
		}
	}

	/**
	 * Stops an animation if it is currently running or attached. If no animation is attached,
	 * this function does nothing
	 */
	public void stopAnimation(){
		if (getAnimation()!=null){
			// Clears any attached animation, including one that has not yet started.
			clearAnimation();
		}
	}
}
