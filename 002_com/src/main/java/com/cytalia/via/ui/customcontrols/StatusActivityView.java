/*
 * Pairs an activity indicator with a status label inside a linear layout. Both children are looked
 * up by id after inflation. Start sets the text, spins the indicator and shows both children; stop
 * clears the text, halts the spin and hides both.
 */
package com.cytalia.via.ui.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalia.via.R;

public class StatusActivityView extends LinearLayout {

    public StatusActivityView(Context context) {
        super(context);
    }

    public StatusActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ActivityIndicatorView mActivityIndicatorView;
    private TextView mStatusTextView;

    /**
     * Both children must exist in the inflated layout under these ids. When the view is built in
     * code, this never runs and the fields stay null.
     */
    protected void initializeView() {
        // activity indicator view
        mActivityIndicatorView = (ActivityIndicatorView)findViewById(R.id.activityIndicatorView);
        // status text view
        mStatusTextView = (TextView)findViewById(R.id.statusTextView);
    }

    /**
     * Called when all sub views of this container have been inflated. Field or component
     * initialization is done here through findViewById calls.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeView();
    }

    public void startActivityWithStyleAndText(ActivityIndicatorView.Style style, String text) {
        mStatusTextView.setText(text);
        mActivityIndicatorView.startActivityIndicator(style);
        mStatusTextView.setVisibility(VISIBLE);
        mActivityIndicatorView.setVisibility(VISIBLE);
    }

    public void stopActivity() {
        mStatusTextView.setText("");
        // INVISIBLE rather than GONE keeps the space both children take up, so the surrounding
        // layout does not shift between start and stop.
        mStatusTextView.setVisibility(View.INVISIBLE);
        mActivityIndicatorView.stopActivityIndicator();
        mActivityIndicatorView.setVisibility(View.INVISIBLE);
    }
}
