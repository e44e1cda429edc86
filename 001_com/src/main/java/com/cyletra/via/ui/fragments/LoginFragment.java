/*
 * Runs a multi-step VPN login that starts from a server address typed by the user or prefilled
 * from app configuration. It fetches the server's authentication profiles, picks one, collects a
 * certificate alias, a username and password, or SAML results, logs on, and then downloads the VPN
 * configuration. Each network step is an inner task subclass whose onResult calls the next
 * fragment method: onLogin, onAuthProfilesObtained, onWebAuthProfileSelected,
 * onLoggedOnController, then onConfigDownloaded. The fields mGateway, mAuthProfile, mUsername,
 * mPassword and certificateAlias carry state between steps. Each task's onError can offer a
 * server-certificate dialog; accepting it records the pending certificate and retries that step.
 */
package com.cyletra.via.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialog.model.DialogResult;
import app.dialog.model.DialogType;
import app.dialog.model.ObjectMap;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import cert.CertDialogs;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.GetAuthProfilesTask;
import com.cyletra.via.Log;
import com.cyletra.via.LoginOnControllerTask;
import com.cyletra.via.R;
import com.cyletra.via.ViaAppConfiguration;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaDialogs;
import com.cyletra.via.ViaHelper;
import com.cyletra.via.ViaPreferences;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.config.AuthProfile;
import com.cyletra.via.config.ConfigDownloadTask;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorView;
import com.cyletra.via.ui.customcontrols.StatusActivityView;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

import java.util.List;

/**
 * Implements FragmentTransactionListener so that onFragmentTransaction can hide the login view
 * from accessibility whenever another fragment is presented over it.
 */
public class LoginFragment extends BaseFragment implements FragmentTransactionListener {
    /**
     * Shared connection state taken from ViaApplication in onCreateViewFromBase; saveLoginData and
     * the certificate dialogs write into it, so it must be set before any task runs.
     */
    private ConnectionState mViaGlobalData;
    private TextView mDecorativeHeadingLabel;
    private TextView mDecorativeInformativeLabel;
    private EditText mServerURLEditText;
    private Button mLoginButton;
    private Button mCancelButton;
    private StatusActivityView mLoginStatusActivityView;
    /**
     * Server address read from the text field in onLogin, with IPv6 literals bracketed; every task
     * and the SAML fragment receive this value.
     */
    private String mGateway;
    private String mUsername;
    /**
     * Holds the typed password for credential profiles, but the tunnel cookie for SAML profiles;
     * it is set to null before saving when the downloaded config disallows saving passwords.
     */
    private String mPassword;
    /**
     * Reset to null at the start of each onLogin and set in onWebAuthProfileSelected; the later
     * steps read its authType and name, so they rely on that order.
     */
    private AuthProfile mAuthProfile;
    /**
     * Set by the key chooser and reused without prompting when a certificate login is retried
     * after a server-certificate warning.
     */
    private String certificateAlias;
    private ScrollView mLoginScrollView;
    private List<AuthProfile> mListOfAuthProfiles;
    private List<AuthProfile> mListOfIKEAuthProfiles;
    private String mIKEAuthProfile;
    /**
     * The task references are kept so Cancel can stop whichever step is running; each is replaced
     * when its step starts again.
     */
    GetAuthProfilesTask mGetAuthProfileTask;
    LoginOnControllerTask mLoginOnControllerTask;
    ConfigDownloadTask mViaConfigDownloadTask;
    private View loginFragmentView;
    /**
     * Passed by GetAuthProfilesTaskEx to showUnsecureWarningBanner; set when a dialog is shown,
     * and cleared on each Login click and when the user declines the dialog.
     */
    private boolean isUnsecureWarningBannerShown = false;

    /**
     * Binds views and click handlers; the other methods use these fields, so this must run before
     * any login step.
     */
    @Override
    public void onCreateViewFromBase(View view, Bundle savedInstanceState) {

        mDecorativeHeadingLabel = (TextView) view.findViewById(R.id.decorative_header_label);
        mDecorativeInformativeLabel = (TextView) view.findViewById(R.id.decorative_info_label);
        mServerURLEditText = (EditText) view.findViewById(R.id.via_login_server_url);
        loginFragmentView = view.findViewById(R.id.login_fragment);

        // A non-empty "vpn_server" value from app configuration is only prefilled, so the user can
        // still edit it before logging in.
        ViaAppConfiguration viaAppconfig = ViaAppConfiguration.getInstance();
        String serverFQDN_IP_ViaAppConfig = viaAppconfig.GetValueForKey("vpn_server");
        if (null != serverFQDN_IP_ViaAppConfig && !serverFQDN_IP_ViaAppConfig.isEmpty()) {
            Log.i("ArubaVia", "Display server fqdn/IP that was supplied through AppConfig by MDM: " + serverFQDN_IP_ViaAppConfig);
            mServerURLEditText.setText(serverFQDN_IP_ViaAppConfig);
        }

        mLoginButton = (Button) view.findViewById(R.id.btnDownloadProfile);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each attempt begins by clearing certificate data and resetting the banner flag,
                // then validates the field; onLogin runs only when the address is non-empty.
                ApplicationManager.getInstance().clearCertData();
                isUnsecureWarningBannerShown = false;
                dismissKeyboard();
                if (validateUserInput()) {
                    onLogin(false);
                }
            }
        });

        mCancelButton = (Button) view.findViewById(R.id.btnCancelDownloadProfile);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is also triggered through performClick when a chooser, credential, SAML
                // or key dialog is dismissed, so this handler is the common path that resets the
                // UI.
                ApplicationManager.getInstance().clearCertData();

                // Stops the indicator and swaps the buttons back so a new login can be started.
                mLoginStatusActivityView.stopActivity();
                mLoginButton.setEnabled(true);
                mCancelButton.setEnabled(false);

                // Null checks are needed because each task field is only assigned once its step
                // has started; cancel(true) allows a running task to be interrupted.
                if (null != mGetAuthProfileTask) {
                    mGetAuthProfileTask.cancel(true);
                }

                if (null != mLoginOnControllerTask) {
                    mLoginOnControllerTask.cancel(true);
                }

                if (null != mViaConfigDownloadTask) {
                    mViaConfigDownloadTask.cancel(true);
                }
            }
        });

        mLoginScrollView = (ScrollView) view.findViewById(R.id.login_scroll_view);

        mLoginStatusActivityView = (StatusActivityView) view.findViewById(R.id.loginStatusActivityView);

        mViaGlobalData = (ViaApplication.getInstance()).getViaData();
        // Registers this fragment so that presenting another fragment triggers
        // onFragmentTransaction.
        setFragmentTransactionListener(this);
        focusScreenTitle();
    }

    /**
     * On tablets the listener is registered again on the activity, then the login view is made
     * accessible again, undoing the hiding applied while a child fragment was shown.
     */
    @Override
    public void updateFragmentFromBase() {
        if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }

        disableAccessibility(false, loginFragmentView);
    }

    @Override
    protected void decorateViewFromBase(View view) {
    }

    @Override
    public int getFragmentLayoutID() {
        // Tablets get their own layout; both layouts must provide the view ids looked up in
        // onCreateViewFromBase.
        return CommonSDKUtils.isTablet(getContext()) ? R.layout.layout_fragment_login_tablet : R.layout.layout_fragment_login;
    }

    @Override
    public String getTitle() {
        return "Login";
    }

    /**
     * Hides the soft keyboard before validation so the error message and shake animation are
     * visible.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so the keyboard is hidden only when the
        // input method is accepting text and some view has focus.
        if (null != imm && imm.isAcceptingText() && getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Web auth profiles downloaded from server is sent by 'onAuthProfilesObtained'
     */
    private void onAuthProfilesObtained(List<AuthProfile> profiles) {

        // Kept so the chooser fragment receives the same list that was checked here.
        mListOfAuthProfiles = profiles;

        int numOfProfiles = profiles.size();

        // The profile is chosen in this order: a name from the "web_auth_profile" app-config key,
        // matched case-insensitively with the first match winning; otherwise the number of
        // profiles decides. With profiles A and B and a config value of "b", B is used and the
        // method returns; with "c", a warning is logged and the chooser is shown.
        ViaAppConfiguration viaAppconfig = ViaAppConfiguration.getInstance();
        String viaWebAppConfig = viaAppconfig.GetValueForKey("web_auth_profile");
        if (null != viaWebAppConfig && !viaWebAppConfig.isEmpty()) {
            boolean validAppConfigByMDM = false;

            for (int i = 0; i < profiles.size(); i++) {
                if (viaWebAppConfig.equalsIgnoreCase(profiles.get(i).name)) {
                    onWebAuthProfileSelected(profiles.get(i), Boolean.TRUE);
                    Log.i("WebAuthProfiles", "Using web auth profile named " + viaWebAppConfig + " that was supplied through appConfig.");
                    validAppConfigByMDM = true;
                    break;
                }
            }

            if (!validAppConfigByMDM) {
                Log.w("WebAuthProfiles", "Ignoring web auth profile named " + viaWebAppConfig + " that was supplied through appConfig as same is not configured on the controller.");
            } else {
                return;
            }
        }

        // With no profiles, an empty AuthProfile goes on with prompting enabled; with exactly one
        // profile, it is used without asking the user.
        if (numOfProfiles == 0) {
            Log.i("WebAuthProfiles", "No web auth profile available." + "Number of web auth profiles is zero");
            onWebAuthProfileSelected(new AuthProfile(), Boolean.TRUE);
        } else if (numOfProfiles == 1) {
            onWebAuthProfileSelected(profiles.get(0), Boolean.TRUE);
        } else {
            // With two or more profiles, the chooser fragment gets the list under
            // "WebAuthProfiles" and returns the chosen profile under "auth_profile".
            ObjectMap params = new ObjectMap();
            params.put("WebAuthProfiles", mListOfAuthProfiles);

            disableAccessibility(true, loginFragmentView);
            presentFragment(getString(R.string.CLASS_NAME_WEB_AUTH_LIST_FRAGMENT), params, new UICallback() {
                @Override
                public void onResult(DialogResult result, ObjectMap parameters) {

                    // Only OK with parameters continues and only Cancel resets the UI; any other
                    // result leaves the indicator and buttons as they are.
                    if (result == DialogResult.OK && parameters != null) {
                        AuthProfile authProfileObject = (AuthProfile) parameters.get("auth_profile");
                        onWebAuthProfileSelected(authProfileObject, Boolean.TRUE);
                    } else if (result == DialogResult.Cancel) {
                        ApplicationManager.getInstance().clearCertData();
                        mCancelButton.performClick();
                        disableAccessibility(false, loginFragmentView);
                    }
                }
            });
        }
    }

    /**
     * Starts a new attempt: Login is disabled, Cancel is enabled and the indicator is shown before
     * the profiles request is sent. Both callers pass false for trustAll.
     */
    private void onLogin(boolean trustAll) {
        mLoginButton.setEnabled(false);
        mCancelButton.setEnabled(true);

        mLoginStatusActivityView.startActivityWithStyleAndText(
                ActivityIndicatorView.Style.Small, "Fetching authentication servers");
        AccessibilityUtils.sendAccessibilityAnnouncement("Fetching authentication servers", getContext());
        mLoginStatusActivityView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        mGateway = mServerURLEditText.getText().toString();

        // IPv6 literals are wrapped in brackets
        if (ViaHelper.isIpv6Address(mGateway)) {
            // For example, an entered "fe80::1" becomes "[fe80::1]" before it is used as the
            // gateway.
            mGateway = "[".concat(mGateway).concat("]");
        }

        // Cleared so that nothing from a previous attempt's profile is carried into this one.
        mAuthProfile = null;

        Log.d("ArubaVia", " Controller Address trying to reach is " + mGateway);
        // When offline, no task starts; only a popup is shown and accessibility is restored.
        if(EnvironmentProvider.isOnline(getActivity())){
            mGetAuthProfileTask = new GetAuthProfilesTaskEx(trustAll);
            mGetAuthProfileTask.execute(mGateway);
        }
        else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
            disableAccessibility(false, loginFragmentView);
        }
    }

    /**
     * With showUi false, as used by the retry in LoginOnControllerTaskEx, the stored alias or
     * credentials are sent again without showing any prompt. The profile must be non-null because
     * its name is logged first.
     */
    private void onWebAuthProfileSelected(AuthProfile profile, Boolean showUi) {
        mAuthProfile = profile;

        mLoginStatusActivityView.startActivityWithStyleAndText(
                ActivityIndicatorView.Style.Small, "Downloading VPN Profiles");
        AccessibilityUtils.sendAccessibilityAnnouncement("Downloading VPN Profiles", getContext());
        Log.i("ArubaVia", String.format("'%s' auth profile has been selected to login", mAuthProfile.name));

        // The branches below read the local profile's type; an authType other than 1, 2 or 3
        // matches no branch, so no task starts and the indicator keeps running.
        int authType = profile.authType;

        // 2: certificate, 1: username and password, 3: SAML
        if (2 == authType) {
            // The key chooser answers through the callback; a null alias is handled like Cancel,
            // and in both cases the login view's accessibility is restored afterwards.
            if (showUi) {
                disableAccessibility(true, loginFragmentView);
                CertDialogs.choosePrivateKeyAlias(
                        getActivity(), // current activity
                        null, // alias of the certificate to pre-select
                        new KeyChainAliasCallback() {
                            @Override
                            public void alias(final String alias) {
                                // credential alias selected.  Remember the alias selection for future
                                if (alias != null) {
                                    mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                    certificateAlias = alias;
                                    // Log the result
                                    Log.i("ArubaVia", String.format("Credential alias %s has been selected", certificateAlias));
                                    performCertLoginTask();
                                } else {
                                    Log.e("ArubaVia", "cert chooser dialog returned null alias");
                                    mCancelButton.performClick();
                                    ApplicationManager.getInstance().clearCertData();
                                }
                                disableAccessibility(false, loginFragmentView);
                            }
                        }
                );
            } else {
                Log.i("ArubaVia", String.format("Credential alias %s has already been selected", certificateAlias));
                Log.i("ArubaVia", "User pressed continue on warning popup for cert based profile, sending request without presenting UI");
                performCertLoginTask();
            }

        } else if (1 == authType) {
            // Prompt for username and password

            if (showUi) {
                disableAccessibility(true, loginFragmentView);

                // The credentials fragment returns "ike_user" and "ike_pwd", which are stored
                // before performCredOrSamlLoginTask reads them. Any result other than OK cancels
                // the attempt and moves focus back to the screen title.
                presentFragment(getString(R.string.CLASS_NAME_CREDENTIALS_FRAGMENT), null, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ObjectMap parameters) {

                        if (DialogResult.OK == result) {
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            mUsername = parameters.get("ike_user").toString();
                            mPassword = parameters.get("ike_pwd").toString();

                            performCredOrSamlLoginTask();
                        } else {
                            ApplicationManager.getInstance().clearCertData();
                            mCancelButton.performClick();
                            focusScreenTitle();
                        }

                        disableAccessibility(false, loginFragmentView);
                    }
                });
            } else {
                Log.i("ArubaVia", "User pressed continue on warning popup for cred based profile, sending request without presenting UI");
                performCredOrSamlLoginTask();
            }
        } else if (3 == authType) {
            Log.i("ArubaVia", "onWebAuthProfileSelected:SAML ");

            // The SAML fragment needs the gateway and profile name; it returns "sso_user" and
            // "tunnel_cookie", which are stored in mUsername and mPassword so that the credential
            // login path can send them.
            ObjectMap params = new ObjectMap();
            params.put("gateway", mGateway);
            params.put("authProfile", mAuthProfile.name);

            if (showUi) {
                disableAccessibility(true, loginFragmentView);

                presentFragment(getString(R.string.CLASS_NAME_SAML_FRAGMENT), params, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ObjectMap parameters) {

                        if (DialogResult.OK == result) {
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            mUsername = parameters.get("sso_user").toString();
                            mPassword = parameters.get("tunnel_cookie").toString();

                            performCredOrSamlLoginTask();
                        } else {
                            ApplicationManager.getInstance().clearCertData();
                            mCancelButton.performClick();
                        }
                        disableAccessibility(false, loginFragmentView);
                    }
                });
            } else {
                Log.i("ArubaVia", "User pressed continue on warning popup for saml, sending request without presenting UI");
                performCredOrSamlLoginTask();
            }
        }
    }

    /**
     * Sends the gateway, the certificate alias and the profile name, with the task's auth type
     * fixed at 2.
     */
    private void performCertLoginTask() {
        if(EnvironmentProvider.isOnline(getActivity())){
            mLoginOnControllerTask = new LoginOnControllerTaskEx(2);
            mLoginOnControllerTask.execute(mGateway, certificateAlias, mAuthProfile.name);
        }
        else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * Sends the gateway, username, password or cookie, and profile name; the profile's own
     * authType tells the task which of the two kinds it is.
     */
    private void performCredOrSamlLoginTask() {
        if(EnvironmentProvider.isOnline(getActivity())){
            mLoginOnControllerTask = new LoginOnControllerTaskEx(mAuthProfile.authType);
            mLoginOnControllerTask.execute(mGateway, mUsername, mPassword, mAuthProfile.name);
        }
        else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * Logged on controller and will download the config
     */
    private void onLoggedOnController() {
        mLoginStatusActivityView.startActivityWithStyleAndText(
                ActivityIndicatorView.Style.Small, "Fetching authentication servers");
        AccessibilityUtils.sendAccessibilityAnnouncement("Fetching authentication servers", getContext());
        mLoginStatusActivityView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        if(EnvironmentProvider.isOnline(getActivity())){
            mViaConfigDownloadTask = new ViaConfigDownloadTaskEx();
            mViaConfigDownloadTask.setAuthType(mAuthProfile.authType);
            mViaConfigDownloadTask.execute(mGateway);
        }
        else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * vpn profile downloaded is sent by onConfigDownloaded
     */
    private void onConfigDownloaded(ViaConfig profile) {
        mLoginButton.setEnabled(true);
        mCancelButton.setEnabled(false);

        mLoginStatusActivityView.stopActivity();
        // The password must be cleared before saveLoginData runs, otherwise it would be written to
        // preferences and shared state even when the config says not to save it.
        if (!profile.identity.savePassword) {
            mPassword = null;
        }

        saveLoginData();

        // Hands the downloaded profile to ApplicationManager after the login data is stored.
        ApplicationManager.getInstance().onVPNProfileDownload(profile);
    }

    /**
     * Save data entered into preferences
     */
    private void saveLoginData() {
        new ViaPreferences(getActivity())
                .setLoginCredentials(
                        mGateway, mUsername, mPassword, mAuthProfile.name);

        mViaGlobalData.primaryServer = mGateway;
        mViaGlobalData.primaryUser = mUsername;
        mViaGlobalData.domain = mPassword;
        mViaGlobalData.realm = mAuthProfile.name;
    }


    /**
     * Checks only that the server field is not empty; input made only of spaces, such as "   ",
     * has length 3 and passes. Empty input shakes the field, shows an error and removes focus from
     * it.
     */
    private boolean validateUserInput() {
        boolean isInputValid = true;
        if (mServerURLEditText.getText().length() <= 0) {

            Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal_animation);
            mServerURLEditText.startAnimation(shakeAnimation);

            StringMap richValue = new StringMap();
            richValue.put("description", getString(R.string.invalid_server_address_input));
            richValue.put("suggestion", "");

            ApplicationManager.getInstance().showMessage(Status.Error, getString(R.string.invalid_user_input), richValue);
            isInputValid = false;
        }

        if (isInputValid == false) {
            mServerURLEditText.clearFocus();
        }

        return isInputValid;
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, loginFragmentView);
    }

    /**
     * Connects the profiles request to this fragment: success goes on to onAuthProfilesObtained,
     * and an error resets the UI and may offer the certificate dialog.
     */
    private class GetAuthProfilesTaskEx extends GetAuthProfilesTask {
        private boolean mTrustAll;

        public GetAuthProfilesTaskEx(boolean trustAll) {
            super(LoginFragment.this.getActivity());
            mTrustAll = trustAll;
        }

        @Override
        protected void onResult(List<AuthProfile> profiles) {
            // The superclass handler runs first, then control moves on to profile selection.
            super.onResult(profiles);
            onAuthProfilesObtained(profiles);
        }

        @Override
        protected void onError(Exception execError) {
            super.onError(execError);

            mLoginButton.setEnabled(true);
            mCancelButton.setEnabled(false);
            mLoginStatusActivityView.stopActivity();

            // A non-null map means a certificate warning should be shown; when the result is null,
            // only the buttons and indicator are reset and no dialog appears.
            final StringMap pv = ApplicationManager.getInstance()
                    .showUnsecureWarningBanner(execError, isUnsecureWarningBannerShown, mGateway);

            if (pv != null) {
                isUnsecureWarningBannerShown = true;

                disableAccessibility(true, loginFragmentView);
                disableNavItemsAccessibility(true);

                ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", pv, new UICallback() {
                    @Override
                    public void onResult(DialogResult dialogResult, ObjectMap objectMap) {

                        disableNavItemsAccessibility(false);

                        if (dialogResult == DialogResult.OK) {
                            // On OK, the pending certificate is accepted, tokenValue records the
                            // gateway, and the whole login restarts from onLogin.
                            mViaGlobalData.acceptedCertificates.add(mViaGlobalData.pendingCertificate);
                            mViaGlobalData.tokenValue = mGateway;

                            disableAccessibility(false, loginFragmentView);
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            onLogin(false);
                        } else {
                            // Declining clears the flag and certificate data and cancels this
                            // task, leaving the user on the login screen.
                            isUnsecureWarningBannerShown = false;
                            ApplicationManager.getInstance().clearCertData();
                            GetAuthProfilesTaskEx.this.onCancelled();
                            disableAccessibility(false, loginFragmentView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Connects the config download to this fragment; success goes to onConfigDownloaded, and a
     * certificate error can retry only the download.
     */
    public class ViaConfigDownloadTaskEx extends ConfigDownloadTask {
        public ViaConfigDownloadTaskEx() {
            super(LoginFragment.this.getActivity());
        }

        @Override
        protected void onResult(ViaConfig val) {
            super.onResult(val);
            onConfigDownloaded(val);
        }

        @Override
        protected void onError(Exception execError) {
            super.onError(execError);

            mLoginButton.setEnabled(true);
            mCancelButton.setEnabled(false);
            mLoginStatusActivityView.stopActivity();

            // This step passes true for the banner flag instead of isUnsecureWarningBannerShown.
            final StringMap pv = ApplicationManager.getInstance().showUnsecureWarningBanner(execError, true, mGateway);

            if (pv != null) {
                disableAccessibility(true, loginFragmentView);
                disableNavItemsAccessibility(true);

                ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", pv, new UICallback() {
                    @Override
                    public void onResult(DialogResult dialogResult, ObjectMap objectMap) {

                        disableNavItemsAccessibility(false);

                        if (dialogResult == DialogResult.OK) {
                            disableAccessibility(false, loginFragmentView);
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            // After accepting the certificate, only the config download is
                            // repeated, through onLoggedOnController; the logon step is not run
                            // again.
                            mViaGlobalData.acceptedCertificates.add(mViaGlobalData.pendingCertificate);

                            onLoggedOnController();
                        } else {
                            ApplicationManager.getInstance().clearCertData();
                            ViaConfigDownloadTaskEx.this.onCancelled();
                            disableAccessibility(false, loginFragmentView);
                        }
                    }
                });
            }
        }
    }


    /**
     * Connects the logon request to this fragment; success goes on to downloading the config.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {

        public LoginOnControllerTaskEx(int authType) {
            super(LoginFragment.this.getActivity());
            // m_authType is inherited from LoginOnControllerTask and is set after the superclass
            // constructor runs.
            m_authType = authType;
        }

        @Override
        protected void onResult(Void nothing) {
            super.onResult(nothing);
            onLoggedOnController();
        }

        @Override
        protected void onError(Exception execError) {
            super.onError(execError);

            mLoginButton.setEnabled(true);
            mCancelButton.setEnabled(false);
            mLoginStatusActivityView.stopActivity();

            final StringMap pv = ApplicationManager.getInstance().showUnsecureWarningBanner(execError, true, mGateway);

            if (pv != null) {
                disableAccessibility(true, loginFragmentView);
                disableNavItemsAccessibility(true);

                ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", pv, new UICallback() {
                    @Override
                    public void onResult(DialogResult dialogResult, ObjectMap objectMap) {

                        disableNavItemsAccessibility(false);

                        if (dialogResult == DialogResult.OK) {

                            disableAccessibility(false, loginFragmentView);
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            // After the certificate is accepted, the logon is retried with showUi
                            // false, so the stored alias or credentials are sent again without
                            // prompting.
                            mViaGlobalData.acceptedCertificates.add(mViaGlobalData.pendingCertificate);

                            onWebAuthProfileSelected(mAuthProfile, Boolean.FALSE);
                        } else {
                            ApplicationManager.getInstance().clearCertData();
                            // Declining clears certificate data, cancels this task and restores
                            // accessibility of the login view.
                            LoginOnControllerTaskEx.this.onCancelled();
                            disableAccessibility(false, loginFragmentView);
                        }
                    }
                });
            }
        }
    }
}
