/*
 * Shows the logon banner text as HTML in a web view and turns the user's answer into a dialog
 * result: Agree dismisses with OK and Cancel dismisses with Cancel. Before either dismissal the
 * banner view is passed to disableAccessibility with true. Each update passes it again with false.
 * On tablets each update also registers this fragment as the activity's transaction listener, so a
 * fragment transaction there makes the same true call through onFragmentTransaction.
 */
package com.cyletra.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import app.dialog.model.DialogResult;

import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class LogonBannerFragment extends BaseFragment implements FragmentTransactionListener {
    private WebView mLogonBannerWebView;
    private Button mAgreeBtn = null;
    private Button mCancelBtn = null;
    private View logonBannerFragmentView;

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        logonBannerFragmentView = view.findViewById(R.id.fragment_logon_banner);
        mLogonBannerWebView = view.findViewById(R.id.logonBannerWebView);

        final String logonBannerText = UIApplicationStateInfo.getLogonBannerText();
        // The banner text is loaded as HTML markup, taken as plain UTF-8 text so that percent and
        // hash characters show as written.
        mLogonBannerWebView.loadDataWithBaseURL(null, logonBannerText, "text/html", "UTF-8", null);

        mAgreeBtn = view.findViewById(R.id.agreeBanner);
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true call is made before dismissal, mirroring the false call in
                // updateFragmentFromBase that restores the view on the next update.
                disableAccessibility(true, logonBannerFragmentView);
                dismissFragmentWithResult(DialogResult.OK, null);
            }
        });
        mCancelBtn = view.findViewById(R.id.cancelBanner);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAccessibility(true, logonBannerFragmentView);
                dismissFragmentWithResult(DialogResult.Cancel, null);
            }
        });

        focusScreenTitle();
    }

    @Override
    protected void updateFragmentFromBase() {
        // The cast requires mainActivity to be a MainActivityTablet whenever isTablet reports a
        // tablet; phones never register the listener.
        if(CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet)(mainActivity)).setFragmentTransactionListener(this);
        }


        focusScreenTitle();

        // Passing false reverses the true passed by the buttons and onFragmentTransaction, so the
        // banner is restored each time the fragment updates.
        disableAccessibility(false, logonBannerFragmentView);
    }

    @Override
    protected void decorateViewFromBase(View view) {

    }

    @Override
    protected int getFragmentLayoutID() {
        // The same device check as in updateFragmentFromBase picks the tablet or phone layout, so
        // tablet behaviour and tablet layout go together.
        if(CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_logonbanner_tablet;
        }
        else{
            return R.layout.layout_fragment_logonbanner;
        }
    }

    @Override
    public String getTitle() {
        return "Warning";
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        // Returns null, so this screen supplies no right navigation item.
        return null;
    }


    @Override
    public void onFragmentTransaction() {
        // Reached only on tablets, through the listener set in updateFragmentFromBase.
        disableAccessibility(true, logonBannerFragmentView);
    }


}
