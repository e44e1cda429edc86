/*
 * Runs SAML single sign-on for a VPN gateway inside a WebView and hands the captured credentials
 * back to the caller. onCreateViewFromBase reads the gateway and auth profile from the input
 * arguments, wipes remembered SSL decisions and cookies, and loads the gateway's SSO page. The
 * inner WebViewClient toggles the spinner for each page and, once the gateway's parse URL
 * finishes, reads its cookies, splits out the user and tunnel cookie into the shared m_user and
 * m_password fields, and dismisses with them. Retry reloads the same start URL, while Cancel stops
 * the VPN and returns to the login screen. Accessibility on the fragment view is switched off
 * around fragment transactions and the certificate dialog, and back on when the fragment updates.
 */
package com.cyletra.via.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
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

import app.dialog.model.DialogResult;
import app.dialog.model.DialogType;
import app.dialog.model.ObjectMap;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class SAMLWebFragment extends BaseFragment implements FragmentTransactionListener {
    private WebView m_WebView;
    private ProgressBar m_ProgressBar;
    private Button m_retryButton;
    private Button m_cancelButton;
    private View samlFragmentView;
    /**
     * Gateway host and auth profile name, copied from the input arguments and used to build both
     * the SSO start URL and the parse URL that ends the flow.
     */
    private String m_gateWay = null;
    private String m_authProfile = null;
    /**
     * User and tunnel cookie parsed from the parse page's cookies; getCookieUserDetails writes
     * them and onPageFinished reads them right after.
     */
    private String m_user = null;
    private String m_password = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        samlFragmentView = view.findViewById(R.id.fragment_saml);
        m_retryButton = (Button) view.findViewById(R.id.btnRetry);
        m_cancelButton = (Button) view.findViewById(R.id.btnCancel);
        m_WebView = (WebView) view.findViewById(R.id.saml_webview);
        m_ProgressBar= (ProgressBar) view.findViewById(R.id.progress_circular);

        // Drops remembered SSL decisions and every cookie before the first load, so the cookies
        // read later at the parse URL come only from this sign-in.
        m_WebView.clearSslPreferences();
        CookieManager.getInstance().removeAllCookies(null);

        m_retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String parseUrl = "https://" + m_gateWay + "/via/sso?vap=" + m_authProfile;
                m_WebView.loadUrl(parseUrl);
            }
        });

        // Cancel tears the VPN connection down, shows the login fragment in place of this one, and
        // turns off accessibility for this view as it is left.
        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop the VPN connection
                ApplicationManager.getInstance().stopVPNConnection(true);

                String className = getString(R.string.CLASS_NAME_LOGIN_FRAGMENT);
                presentFragment(className, null, null);
                disableAccessibility(Boolean.TRUE, samlFragmentView);

            }
        });

        // Back walks the WebView's own history first; only the key-up event with history behind it
        // is consumed, so key-down and presses with no history return false and reach the default
        // handling.
        m_WebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if(m_WebView.canGoBack()) {
                            m_WebView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });


        // Gateway and profile are read only when the arguments contain a gateway; otherwise both
        // fields keep their null start values when the URL below is built.
        if ((getInputArguments() != null)  && (getInputArguments().get("gateway") != null)) {
            Log.i("VpnClient", "onCreateViewFromBase: " + getInputArguments().get("gateway"));
            m_gateWay = String.valueOf(getInputArguments().get("gateway"));
            m_authProfile = String.valueOf(getInputArguments().get("authProfile"));
        }

        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setDomStorageEnabled(true);
        m_WebView.getSettings().setLoadsImagesAutomatically(true);
        // The client is installed before loadUrl so the first page's start, finish and error
        // callbacks reach it.
        m_WebView.setWebViewClient(new CustomWebViewClient());
        m_WebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        m_WebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        m_WebView.loadUrl("https://" + m_gateWay + "/via/sso?vap=" + m_authProfile);
        focusScreenTitle();
        // Registers for fragment-transaction callbacks; on tablets the host activity is also given
        // this listener, and the cast requires it to be MainActivityTablet whenever isTablet is
        // true.
        setFragmentTransactionListener(this);
        if (CommonSDKUtils.isTablet(getContext())){
            ((MainActivityTablet)mainActivity).setFragmentTransactionListener(this);
        }
    }

    @Override
    protected void updateFragmentFromBase() {
        if (CommonSDKUtils.isTablet(getContext())){
            ((MainActivityTablet)mainActivity).setFragmentTransactionListener(this);
        }
        // Coming back to the front re-registers the tablet listener and turns accessibility back
        // on after onFragmentTransaction or the cancel path disabled it.
        disableAccessibility(Boolean.FALSE, samlFragmentView);
    }

    @Override
    protected void decorateViewFromBase(View view) {
        Context context = view.getContext();
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
    }

    @Override
    protected int getFragmentLayoutID() {
        boolean isTablet = CommonSDKUtils.isTablet(getContext());
        int layoutID = isTablet ? R.layout.layout_fragment_saml_webview :
                R.layout.layout_fragment_saml_webview;
        return layoutID;
    }

    @Override
    public String getTitle() {
        return (getString(R.string.auth_type_saml));
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(Boolean.TRUE, samlFragmentView);
    }

    private class CustomWebViewClient extends WebViewClient {
        /**
         * Returns false and leaves the fields untouched when either the sso_user= or the ",
         * sso_cookie=" marker is missing from the cookie string.
         */
        private boolean getCookieUserDetails(String cookie) {
            boolean rval = true;

            if (cookie.contains("sso_user=") && cookie.contains(", sso_cookie=")) {
                int expiryIndex = cookie.lastIndexOf(", sso_cookie=");

                // The user is the text after the first sso_user= up to the next comma; for
                // sso_user=u1, sso_cookie=abc; VIA_SESSION=xyz this gives u1.
                String[] tokens = cookie.split("sso_user=");
                String[] tokens1 = tokens[1].split(",");
                m_user = tokens1[0];
                Log.d("VpnClient", "getCookieUserDetails: sso_user " + m_user);

                // 13 is the length of ", sso_cookie=", so the substring starts right after its
                // last occurrence; in the example it is abc; VIA_SESSION=xyz.
                String cookies = cookie.substring(expiryIndex + 13);

                // Only a positive index trims the trailing session part, giving abc in the
                // example; when the marker is absent the whole remainder is kept.
                int eq = cookies.indexOf("; VIA_SESSION=");
                if (eq > 0) {
                    m_password = cookies.substring(0, eq);
                }
                else {
                    m_password = cookies;
                }
            }
            else {
                rval = false;
            }

            return (rval);
        }

        /**
         * Returning false lets the WebView load every URL itself, including redirects between the
         * gateway and the identity provider.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.i("VpnClient", "onLoadResource:" + url);
        }

        /**
         * Each finished page hides the spinner and shows the WebView, undoing onPageStarted; only
         * the gateway's exact parse URL with a non-null cookie string ends the flow.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            m_ProgressBar.setVisibility(View.GONE);
            m_WebView.setVisibility(View.VISIBLE);

            Log.d("VpnClient", "onPageFinished: " + url);
            String cookieValue = CookieManager.getInstance().getCookie(url);

            if (url.equals("https://" + m_gateWay + "/via/sso/parse") && cookieValue != null ) {
                // The cookies are already held in cookieValue, so clearing the store here loses
                // nothing the parsing below needs.
                CookieManager.getInstance().removeAllCookies(null);

                ObjectMap result = new ObjectMap();

                // Get the user name and password from the cookie.
                if (getCookieUserDetails(cookieValue)) {

                    Log.i("VpnClient", "extracting cookie");
                    result.put("sso_user", m_user);
                    result.put("tunnel_cookie", m_password);  // SAML cookie uses the "tunnel_cookie" key
                }
                // Dismissal is with OK even when parsing returned false, in which case the result
                // map carries no entries.
                dismissFragmentWithResult(DialogResult.OK, result);
            }
        }

        private void onConfigDownloaded(ViaConfig config) {
            ApplicationManager.getInstance().onVPNProfileDownload(config);
        }

        // Called when the browser begins to load a page.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // While each page, redirects included, is loading, the spinner shows and the WebView
            // is hidden.
            m_ProgressBar.setVisibility(View.VISIBLE);
            m_WebView.setVisibility(View.GONE);
            Log.i("VpnClient", "onPageStarted: " + url);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("VpnClient", "SAML onReceivedError: " + error.getErrorCode());
        }

        /**
         * Only a redirect request that comes back with an HTTP error replaces the page with the
         * inline error HTML; other HTTP errors go only to the default handler.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse webresponse) {
            super.onReceivedHttpError(view, request, webresponse);
            if (request.isRedirect()) {
                String errorHTML = "<html><head><title>SAML Authentication</title></head><body>      Error: <div id=\\\"status\\\">Failed to load the page</div><div id=\\\"contact\\\">Please contact your IT admininstrator</div></body></html>";
                m_WebView.loadData(errorHTML, "text/html", "utf-8");
                Log.e("VpnClient", "SAML onReceivedHttpError: " + webresponse.getStatusCode());
                Log.e("VpnClient", "SAML onReceivedHttpError: loading error page");
            }
        }

        // Warn about SSL errors.
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The handler stays pending until the dialog callback resolves it, so the page load
            // waits on the user's answer.
            Log.d("VpnClient", "onReceivedSslError: " + error.toString());

            // The dialog content is passed as string keys: message type, button titles,
            // description and suggestion.
            StringMap userInfo = new StringMap();
            userInfo.put("message_type", "" + Status.Warning);
            userInfo.put("suggestion", error.getUrl());
            userInfo.put("button1_title", "Continue");
            userInfo.put("button2_title", "Cancel");
            userInfo.put("description", "The identity of this server has not been verified. Server's certificate does not match the name.");
            userInfo.put("suggestion", "Would you like to connect to the server anyway?");

            // The fragment and the navigation items lose accessibility while the dialog is up, and
            // the callback restores both whatever the user picks.
            disableAccessibility(Boolean.TRUE, samlFragmentView);
            disableNavItemsAccessibility(true);
            ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", userInfo, new UICallback(){
                @Override
                public void onResult(DialogResult result, ObjectMap userData) {
                    if (result == DialogResult.OK){
                        handler.cancel();
                    } else {
                        handler.cancel();
                    }
                    disableAccessibility(Boolean.FALSE, samlFragmentView);
                    disableNavItemsAccessibility(false);

                }
            });
        }
    }

}
