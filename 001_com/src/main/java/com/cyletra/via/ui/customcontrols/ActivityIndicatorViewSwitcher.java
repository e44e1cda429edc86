package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

/**
 * The ActivityIndicatorViewSwitcher displays the ActivityIndicatorView
 * when an activity is going on and a regular content control when
 * no activity is going on.
 * ActivityIndicatorViewSwitcher is to be used like any other ViewSwitcher.
 * ActivityIndicatorViewSwitcher exposes methods to start and stop activity.
 *
 */
public class ActivityIndicatorViewSwitcher extends ViewSwitcher {

	/**
	 * Instantiates a new activity indicator view switcher.
	 *
	 * @param context
	 *      The context object
	 */
	public ActivityIndicatorViewSwitcher(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new activity indicator view switcher.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public ActivityIndicatorViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the switcher in code with the content at index 0 and a new indicator at index 1. Both
	 * fill the parent, so showNext and showPrevious switch between them.
	 */
	public ActivityIndicatorViewSwitcher(View childView, Context context) {
		super(context);
		addView(childView, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(new ActivityIndicatorView(context), 1, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inits the view for ActivityIndicatorView switch control.
	 */
	private void initializeView() {
		// The getters below pick between child 0 and child 1, so any other child count is refused
		// once inflation is done.
		if (getChildCount() != 2) {
			throw new IllegalStateException("View Switcher should have two subviews");
		}
	}

	/**
	 * Determines if the current view showing in the control is the activity indicator view
	 *
	 * @return true if the current child view is an ActivityIndicatorView
	 */
	private boolean isActivityIndicatorShowing() {
		return getCurrentView() instanceof ActivityIndicatorView;
	}

	/**
	 * Returns the current activity indicator view contained by this view
	 * @return the current activity indicator view pointer
	 */
	public ActivityIndicatorView getActivityIndicatorView() {
		// The indicator can be either child. Whichever child is not the indicator is taken as the
		// control view.
		return (ActivityIndicatorView) getChildAt(getChildAt(0) instanceof ActivityIndicatorView ? 0 : 1);
	}

	/**
	 * Returns the control view contained by this view switcher
	 * @return the control view
	 */
	public View getControlView() {
		return getChildAt(getChildAt(0) instanceof ActivityIndicatorView ? 1 : 0);
	}

	/**
	 * Indicates whether an activity is in session or not
	 */
	public boolean isAnimating() {
		return getActivityIndicatorView().isAnimating();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initializeView();
	}

	/**
	 * Starts a progress activity by activity type
	 *
	 * @param style
	 *      The style (size) of the progress indicator view to create
	 */
	public void startProgressActivity(ActivityIndicatorView.Style style) {
		// showNext only moves to the indicator when the control is showing. Calling start twice
		// does not switch away again, and the second start is ignored by the indicator anyway.
		if (!isActivityIndicatorShowing()) {
			showNext();
		}
		getActivityIndicatorView().startActivityIndicator(style);
	}

	/**
	 * Stops any progress activity
	 */
	public void stopProgressActivity() {
		// If the control is already showing, this returns early, so showPrevious never steps past
		// the first child.
		if (!isActivityIndicatorShowing()) {
			return;
		}
		getActivityIndicatorView().stopActivityIndicator();
		showPrevious();
	}
}
