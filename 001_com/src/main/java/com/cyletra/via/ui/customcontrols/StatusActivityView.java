package com.cyletra.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyletra.via.R;

/**
 * The StatusActivityView is a view that displays an ActivityIndicator button (Spinning View)
 * together with a text label to indicate a status. When the activity stops the view hides
 * both the indicator and the text label.
 */
public class StatusActivityView extends LinearLayout
{

	private TextView mStatusTextView;
	private ActivityIndicatorView mActivityIndicatorView;

	/**
	 * Instantiates a new StatusActivityView.
	 *
	 * @param context
	 *      The context object
	 */
	public StatusActivityView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new StatusActivityView.
	 *
	 * @param context
	 *      The context object
	 * @param attrs
	 *      The attrs object
	 */
	public StatusActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Initializes the view enabling the control to render itself.
	 */
	protected void initializeView() {
		// Both ids must be in the inflated children, or the start and stop calls below throw
		// NullPointerException.
		mActivityIndicatorView = (ActivityIndicatorView) findViewById(R.id.activityIndicatorView);
		mStatusTextView = (TextView) findViewById(R.id.statusTextView);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initializeView();
	}

	/**
	 * Starts the activity indicator and shows the status text
	 * @param style
	 *      The style of the activity indicator to show
	 * @param title
	 *      The status text to show
	 */
	public void startActivityWithStyleAndText(ActivityIndicatorView.Style style, String title) {
		mStatusTextView.setText(title);
		// The indicator ignores a new style while it is already running. The text is updated
		// before the views become visible.
		mActivityIndicatorView.startActivityIndicator(style);
		mStatusTextView.setVisibility(VISIBLE);
		mActivityIndicatorView.setVisibility(VISIBLE);
	}

	/**
	 * Stops and hides the activity indicator view and clears and hides the status text
	 */
	public void stopActivity() {
		mStatusTextView.setText("");
		// INVISIBLE keeps the layout space, so the surrounding layout does not shift between
		// states.
		mStatusTextView.setVisibility(INVISIBLE);
		mActivityIndicatorView.stopActivityIndicator();
		mActivityIndicatorView.setVisibility(INVISIBLE);
	}
}
