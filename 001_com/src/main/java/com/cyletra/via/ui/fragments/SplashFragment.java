/*
 * Shows a spinner while the application initializes and switches to a success message once it has.
 * The spinner view gets an arc drawable as its background when the view is created, and each
 * update checks the initialization flag to either run the indicator or stop and hide it.
 */
package com.cyletra.via.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorView;
import com.cyletra.via.ui.drawables.ArcDrawable;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class SplashFragment extends BaseFragment {
    ActivityIndicatorView mAppInitProgressView;
    TextView mAppStatusTextView;

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mAppInitProgressView = (ActivityIndicatorView)view.findViewById(R.id.applicationStatusSpinnerView);
        mAppStatusTextView = (TextView)view.findViewById(R.id.applicationInitStatusTextView);
        ArcDrawable arcDrawable = new ArcDrawable(0f, 240f, Color.GREEN, 5f);
        CommonSDKUtils.setBackground(mAppInitProgressView, arcDrawable);
    }

    @Override
    protected void updateFragmentFromBase() {
        // Until initialization is reported the indicator keeps running; afterwards INVISIBLE hides
        // it while keeping its layout space.
        if(!UIApplicationStateInfo.isApplicationInitiated()) {
            mAppInitProgressView.startActivityIndicator(ActivityIndicatorView.Style.MatchControlSize);
        } else {
            mAppInitProgressView.stopActivityIndicator();
            mAppInitProgressView.setVisibility(View.INVISIBLE);
            mAppStatusTextView.setText("Application initialized successfully!");
        }
    }

    @Override
    protected void decorateViewFromBase(View view) { }

    @Override
    protected int getFragmentLayoutID() {
        boolean isTablet = CommonSDKUtils.isTablet(getContext());
        int layoutID = isTablet ? R.layout.layout_fragment_splash_tablet :
                R.layout.layout_fragment_splash;
        return layoutID;
    }

    /**
     * Returns an empty title and no navigation item info for either side.
     */
    @Override
    public String getTitle() { return ""; }

    @Override
    public INavigationItemInteraction getLeftNavigationItemInfo() { return null; }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        return null;
    }
}
