/*
 * Startup screen that shows a spinner while the application initializes and, once it is
 * initialized, hides the spinner and shows a success message. It returns null for both navigation
 * items and an empty title. Each call to updateFragmentFromBase checks the initialization state
 * again.
 */
package com.cytalia.via.ui.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorView;
import com.cytalia.via.ui.drawables.ArcDrawable;
import com.cytalia.via.ui.utils.CommonSDKUtils;

/**
 * Screen displayed at the application start time
 */
public class SplashFragment extends BaseFragment {
    ActivityIndicatorView mAppInitProgressView;
    TextView mAppStatusTextView;

    @Override
    protected int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_splash_tablet;
        }
        return R.layout.layout_fragment_splash;
    }

    @Override
    public INavigationItemInteraction getLeftNavigationItemInfo() {
        return null;
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected void onCreateViewFromBase(View baseView, Bundle savedInstance){
        mAppInitProgressView = baseView.findViewById(R.id.applicationStatusSpinnerView);
        mAppStatusTextView = baseView.findViewById(R.id.applicationInitStatusTextView);

        // The spinner's background is an ArcDrawable built with these values and applied through
        // CommonSDKUtils.setBackground.
        Drawable drawable = new ArcDrawable(0.f, 240.f, Color.GREEN, 5.f);
        CommonSDKUtils.setBackground(mAppInitProgressView, drawable);
    }

    @Override
    protected void updateFragmentFromBase() {
        // The state is re-checked on every update, so the spinner keeps running until an update
        // finds the application initialized.
        if (!UIApplicationStateInfo.isApplicationInitiated()) {
            mAppInitProgressView.startActivityIndicator(ActivityIndicatorView.Style.MatchControlSize);
        } else {
            mAppInitProgressView.stopActivityIndicator();
            // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the status
            // text does not move.
            mAppInitProgressView.setVisibility(View.INVISIBLE);
            mAppStatusTextView.setText("Application initialized successfully!");
        }
    }

    /**
     * @param baseView - Inflated base view
     *                 This function decorates the inflated base view.
     *                 If BaseFragment doesn't need any decoration, it invokes empty definition.
     */
    @Override
    protected void decorateViewFromBase(View baseView) {

    }
}
