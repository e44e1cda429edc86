/*
 * Shows the logon banner text in a web view and asks the user to agree or cancel. The text comes
 * from UIApplicationStateInfo and is loaded as HTML. Agree dismisses the fragment with OK and
 * Cancel with Cancel, and neither carries data. Accessibility on the view is switched off before
 * either dismissal and when another transaction starts. It is restored when the fragment is
 * updated, after the title gets focus.
 */
package com.cytalia.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.DialogResult;

/**
 * LogonBannerFragment is used for displaying the Logon Banner text content.
 */
public class LogonBannerFragment extends BaseFragment implements FragmentTransactionListener {

    private Button mAgreeBtn = null;
    private Button mCancelBtn = null;

    private WebView mLogonBannerWebView;

    private View logonBannerFragmentView;

    public LogonBannerFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_logonbanner_tablet;
        } else {
            return R.layout.layout_fragment_logonbanner;
        }
    }

    @Override
    public String getTitle() {
         return "Warning";
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        // No right navigation item is offered on this screen.
        return null;
    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {

        logonBannerFragmentView = view.findViewById(R.id.fragment_logon_banner);

        mLogonBannerWebView = (WebView) view.findViewById(R.id.logonBannerWebView);
        // The banner text is taken as given and rendered as HTML. loadDataWithBaseURL
        // neither base64-decodes nor URL-decodes it.
        String logonBannerText = UIApplicationStateInfo.getLogonBannerText();

        // Both the base URL and the history URL are null, and the content is given as UTF-8 HTML.
        mLogonBannerWebView.loadDataWithBaseURL(null, logonBannerText, "text/html", "UTF-8", null);

        mAgreeBtn = (Button) view.findViewById(R.id.agreeBanner);
        mAgreeBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accessibility is switched off before the result is sent, as the cancel button
                // also does.
                disableAccessibility(Boolean.TRUE,logonBannerFragmentView);
                dismissFragmentWithResult(DialogResult.OK, null);
            }
        });

        mCancelBtn = (Button) view.findViewById(R.id.cancelBanner);
        mCancelBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAccessibility(Boolean.TRUE,logonBannerFragmentView);
                dismissFragmentWithResult(DialogResult.Cancel, null);
            }
        });

        focusScreenTitle();
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(Boolean.TRUE,logonBannerFragmentView);
    }

    @Override
    protected void updateFragmentFromBase() {
        if(CommonSDKUtils.isTablet(getContext())) {
            MainActivityTablet activity = (MainActivityTablet) mainActivity;
            activity.setFragmentTransactionListener(this);
        }
        // On every update, focus goes to the title first, and then accessibility is switched back
        // on.
        focusScreenTitle();
        disableAccessibility(Boolean.FALSE,logonBannerFragmentView);
    }

    @Override
    protected void decorateViewFromBase(View view) {

    }
}
