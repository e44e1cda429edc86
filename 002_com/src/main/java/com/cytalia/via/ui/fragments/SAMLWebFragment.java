package com.cytalia.via.ui.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;

public class SAMLWebFragment extends BaseFragment implements FragmentTransactionListener {

    private WebView mWebView;
    private String mGateWay = null;
    private String mAuthProfile = null;
    private Button mRetryButton;
    private Button mCancelButton;
    private ProgressBar mProgressBar;

    private String mUser = null;
    private String mPassword = null;
    private View samlFragmentView;

    @Override
    protected void decorateViewFromBase(final View baseView) {
        baseView.setBackgroundColor(ContextCompat.getColor(baseView.getContext(), R.color.white));
    }

    @Override
    protected int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_saml_webview;
        }
        return R.layout.layout_fragment_saml_webview;
    }

    @Override
    public String getTitle() {
        return getString(R.string.auth_type_saml);
    }

    @TargetApi(23)
    @Override
    protected void onCreateViewFromBase(final View baseView, final Bundle savedInstanceState) {
        // These views are kept in fields because the button listeners, the WebView client and the
        // accessibility calls all use them after this method returns.
        samlFragmentView = baseView.findViewById(R.id.fragment_saml);
        mRetryButton = baseView.findViewById(R.id.btnRetry);
        mCancelButton = baseView.findViewById(R.id.btnCancel);
        mWebView = baseView.findViewById(R.id.saml_webview);

        mProgressBar =  baseView.findViewById(R.id.progress_circular);
        // Starts with no SSL choices and no cookies left from an earlier sign-in, so the parse
        // step can only read cookies set during this session.
        mWebView.clearSslPreferences();
        CookieManager.getInstance().removeAllCookies(null);

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reloads the same start URL from the fields set below, so it only works
                // once the arguments have been read.
                mWebView.loadUrl("https://" + mGateWay + "/via/sso?vap=" + mAuthProfile);
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stop vpn tunnel in case some of it started
                ApplicationManager.getInstance().stopVPNConnection(true);
                // The cancel result carries no ConfigMap, unlike the parse path, which always
                // passes one.
                dismissFragmentWithResult(DialogResult.Cancel, null);
                disableAccessibility(true, samlFragmentView);
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, final int keyCode, final KeyEvent event) {
                // Acting only on ACTION_UP handles each back press once, not on both key down and
                // key up.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }

                // Returning false when there is no web history lets the back key pass on to the
                // fragment and activity.
                return false;
            }
        });

        if (getInputArguments() != null) {
            if (getInputArguments().get("gateway") != null) {
                Log.i("ArubaVia", "onCreateViewFromBase: " + getInputArguments().get("gateway"));
                // The auth profile is only read when a gateway is present, so both fields stay
                // null if "gateway" is missing.
                mGateWay = String.valueOf(getInputArguments().get("gateway"));
                mAuthProfile = String.valueOf(getInputArguments().get("authProfile"));
            }
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The first load needs mGateWay and mAuthProfile, so the arguments above must be read
        // before this line.
        mWebView.loadUrl("https://" + mGateWay + "/via/sso?vap=" + mAuthProfile);
        focusScreenTitle();

        this.setFragmentTransactionListener(this);

        // On tablets the hosting activity also reports fragment transactions to this fragment, so
        // its view's accessibility is turned off when another screen comes on top.
        if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }
    }

    @Override
    public void onFragmentTransaction() {
        // Passing true turns accessibility off for this view; updateFragmentFromBase turns it back
        // on with false.
        disableAccessibility(true, samlFragmentView);
    }

    private class CustomWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow every redirect itself, which the SSO flow
            // needs to reach the parse URL.
            return false;
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            super.onLoadResource(view, url);
            Log.i("ArubaVia", "onLoadResource:" + url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Reverses onPageStarted, so the spinner shows only while a page is loading.
            mProgressBar.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);

            Log.d("ArubaVia", "onPageFinished: " + url);
            String cookie = CookieManager.getInstance().getCookie(url);
            // The URL must match exactly, so a query string or trailing slash on the parse page
            // means no result is sent.
            String parseURL = "https://" + mGateWay + "/via/sso/parse";
            if (url.equals(parseURL) && cookie != null) {
                //clear web view cookie manager
                CookieManager.getInstance().removeAllCookies(null);
                ConfigMap configMap = new ConfigMap();
                boolean parsed = getCookieUserDetails(cookie);
                if (parsed) {
                    Log.i("ArubaVia", "extracting cookie");
                    configMap.put("sso_user", mUser);
                    configMap.put("tunnel_cookie", mPassword);
                }
                // A cookie without the SSO user and cookie values is a failed sign-in.
                dismissFragmentWithResult(parsed ? DialogResult.OK : DialogResult.Cancel, configMap);
            }
        }

        /**
         * Reads the SSO user and token out of a CookieManager cookie string into mUser and
         * mPassword, and returns false, changing neither field, unless both "sso_user=" and ",
         * sso_cookie=" appear. For example "sso_user=u1, sso_cookie=t9; VIA_SESSION=s" gives mUser
         * "u1" and mPassword "t9".
         */
        private boolean getCookieUserDetails(String cookieStr) {
            if (cookieStr.contains("sso_user=") && cookieStr.contains(", sso_cookie=")) {
                // The last occurrence is used, so if ", sso_cookie=" appears more than once, the
                // token is read from the final one.
                int ssoCookieIndex = cookieStr.lastIndexOf(", sso_cookie=");
                // 'sso_user' is the first cookie value which is split with ','
                mUser = cookieStr.split("sso_user=")[1].split(",")[0];
                Log.d("ArubaVia", "getCookieUserDetails: sso_user " + mUser);
                // 13 is the length of ", sso_cookie=", so the substring starts at the token value;
                // in the example this gives "t9; VIA_SESSION=s".
                String passwordStr = cookieStr.substring(ssoCookieIndex + 13);
                int nextCookieIndex = passwordStr.indexOf("; VIA_SESSION=");
                // Only a marker found after at least one character cuts the string. If the marker
                // is absent, everything after the token start is kept, including any later
                // cookies.
                if (nextCookieIndex > 0) {
                    passwordStr = passwordStr.substring(0, nextCookieIndex);
                }
                mPassword = passwordStr;
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
            // Hiding the WebView while loading also hides the pages the SSO flow passes through on
            // its way to the parse URL.
            mWebView.setVisibility(View.GONE);
            Log.i("ArubaVia", "onPageStarted: " + url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only HTTP errors on redirect requests replace the page with the inline error HTML;
            // other HTTP errors leave the server's own response shown.
            if (request.isRedirect())
            {
                mWebView.loadData("<html><head><title>SAML Authentication</title></head><body>" +
                        "      Error: <div id=\\\"status\\\">Failed to load the page</div>" +
                        "<div id=\\\"contact\\\">Please contact your IT admininstrator</div></body></html>", "text/html", "utf-8");
                Log.e("ArubaVia", "SAML onReceivedHttpError: " + errorResponse.getStatusCode());
                Log.e("ArubaVia", "SAML onReceivedHttpError: loading error page");
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("ArubaVia", "SAML onReceivedError: " + error.getErrorCode());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("ArubaVia", "onReceivedSslError: rejecting untrusted server certificate: " + error.toString());
            // Cancelling refuses the load whenever the certificate fails validation; the error is
            // only logged and the user gets no option to continue.
            handler.cancel();
        }
    }

    private void onConfigDownloaded(final ViaConfig config) {
        // Hands a downloaded profile to ApplicationManager; nothing in this class calls this
        // method.
        ApplicationManager.getInstance().onVPNProfileDownload(config);
    }

    @Override
    protected void updateFragmentFromBase() {
        // Re-registers with the tablet activity each time the fragment is shown again, so
        // transaction callbacks still reach this instance.
        if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }
        disableAccessibility(false, samlFragmentView);
    }
}
