package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

/**
 * The ActivityIndicatorViewSwitcher class is a control which holds two subviews: a main
 * control and an activity indicator view, which is shown in place of the main control while
 * activity is running.
 *
 * ActivityIndicatorViewSwitcher works with ActivityIndicatorView
 * It provides a simple interface to start/stop activity, switching between the two subviews.
 */
public class ActivityIndicatorViewSwitcher extends ViewSwitcher {

    public ActivityIndicatorViewSwitcher(Context context) {
        super(context);
    }

    public ActivityIndicatorViewSwitcher(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Runs only after inflation. The code-built constructor always adds exactly two children
     * itself.
     */
    private void initializeView() {
        if (this.getChildCount() != 2)
            throw new IllegalStateException("View Switcher should have two subviews");
    }

    private boolean isActivityIndicatorShowing() {
        return (getCurrentView() instanceof ActivityIndicatorView);
    }

    /**
     * Assumes one of the two children is the indicator. If child 0 is not, child 1 is cast, and
     * that cast throws if child 1 is not one either.
     */
    public ActivityIndicatorView getActivityIndicatorView() {
        int activityViewIndex = (getChildAt(0) instanceof ActivityIndicatorView) ? 0 : 1;
        return (ActivityIndicatorView)getChildAt(activityViewIndex);
    }

    /**
     * The control view is the subview which is not the activity indicator view.
     * @return The control view or null if it's not set.
     */
    public View getControlView() {
        return (getChildAt(0) instanceof ActivityIndicatorView) ? getChildAt(1) : getChildAt(0);
    }

    public boolean isAnimating() {
        return getActivityIndicatorView().isAnimating();
    }

    /**
     * The control goes at index 0 and the indicator at index 1, and both fill the switcher.
     */
    public ActivityIndicatorViewSwitcher(View controlView, Context context)
    {
        super(context);
        addView(controlView, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new ActivityIndicatorView(context), 1, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeView();
    }

    public void startProgressActivity(ActivityIndicatorView.Style style){
        // With two children showNext toggles and wraps around, so calling it while the indicator
        // is already current would bring the control back. Either child order works.
        if (!isActivityIndicatorShowing()) {
            showNext();
        }
        getActivityIndicatorView().startActivityIndicator(style);
    }

    public void stopProgressActivity() {
        // Does nothing if the control is already current, so repeated stop calls are harmless.
        if (!isActivityIndicatorShowing())
            return;

        // Stops the spin before switching back, so the hidden indicator is not left animating.
        getActivityIndicatorView().stopActivityIndicator();
        showPrevious();
    }
}
