/*
 * Runs a three-stage VPN login against the gateway typed into the server field. The stages are:
 * fetch the auth profiles, log on to the controller with a certificate alias, credentials or a
 * SAML token, then download the VPN configuration and hand it to ApplicationManager. Each stage is
 * a task subclass whose onResult hook starts the next stage. Its onError hook may show a
 * server-certificate dialog; accepting it adds the pending thumbprint to the accepted set and
 * repeats that stage. The stages share state held in fields (mGateway, mAuthProfile, the
 * credentials and the certificate alias). Cancel stops whichever task objects exist.
 */
package com.cytalia.via.ui.fragments;

import android.app.Activity;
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

import app.vpn.core.CertInstaller;

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.GetAuthProfilesTask;
import com.cytalia.via.Log;
import com.cytalia.via.LoginOnControllerTask;
import com.cytalia.via.R;
import com.cytalia.via.ViaAppConfiguration;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.config.ConfigDownloadTask;
import com.cytalia.via.config.IkeSetting;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorView;
import com.cytalia.via.ui.customcontrols.StatusActivityView;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;
import model.DialogType;
import model.ParamMap;
import model.Status;

import java.util.List;

/**
 * Registers itself as its own FragmentTransactionListener, so presenting another fragment hides
 * the login view from accessibility until updateFragmentFromBase turns it back on.
 */
public class LoginFragment extends BaseFragment implements FragmentTransactionListener {

    /**
     * Each task field holds the latest task of its stage so the Cancel handler can stop it; each
     * stays null until its stage first runs.
     */
    ConfigDownloadTask mViaConfigDownloadTask;
    GetAuthProfilesTask mGetAuthProfileTask;
    LoginOnControllerTask mLoginOnControllerTask;
    /**
     * Container passed to disableAccessibility while a chooser, credential screen, SAML screen or
     * certificate dialog sits on top of the login form.
     */
    private View loginFragmentView;

    private EditText mServerURLEditText;
    private Button mLoginButton;
    private Button mCancelButton;
    private StatusActivityView mLoginStatusActivityView;
    private TextView mDecorativeHeadingLabel;
    private TextView mDecorativeInformativeLabel;
    private ScrollView mLoginScrollView;

    /**
     * For SAML logins this holds the "sso_user" value, while mPassword holds the "tunnel_cookie"
     * value and is sent in the password slot.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Kept after a certificate login so a retry with showUI false can reuse the alias without
     * opening the chooser again.
     */
    private String certificateAlias;
    /**
     * Read from the server field on every onLogin call, wrapped in brackets when it is an IPv6
     * address.
     */
    private String mGateway;
    private String mIKEAuthProfile;

    private ViaData mViaGlobalData;
    private List<IkeSetting> mListOfIKEAuthProfiles;
    private List<IkeSetting> mListOfAuthProfiles;
    /**
     * Cleared at the start of each onLogin and set in onWebAuthProfileSelected; the later stages
     * and saveLoginData read its authType and name, so they rely on a profile having been selected
     * first.
     */
    private IkeSetting mAuthProfile;
    /**
     * Passed to showUnsecureWarningBanner only by the auth-profile stage; it becomes true once
     * that stage shows its dialog and returns to false on a Login click or when the dialog is
     * declined.
     */
    private boolean isUnsecureWarningBannerShown = false;

    /**
     * Hides the soft keyboard only when the input method is taking text and some view has focus,
     * because the window token is read from the focused view.
     */
    private void dismissKeyboard() {

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isAcceptingText()) {
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }

    }

    /**
     * Picks the layout resource at inflate time, so tablets and phones get different view trees
     * with the same view IDs.
     */
    @Override
    public int getFragmentLayoutID() {
        //Find correct layout based on device type
        if (CommonSDKUtils.isTablet(getContext()))
            return R.layout.layout_fragment_login_tablet;
        else
            return R.layout.layout_fragment_login;
    }

    @Override
    public String getTitle() {
        return "Login";
    }

    /**
     * Binds the views, pre-fills the server field from the "vpn_server" app configuration key when
     * it is non-empty, and wires both buttons.
     */
    @Override
    public void onCreateViewFromBase(View rootView, Bundle bundle) {

        mDecorativeHeadingLabel = (TextView) rootView.findViewById(R.id.decorative_header_label);
        mDecorativeInformativeLabel = (TextView) rootView.findViewById(R.id.decorative_info_label);
        mServerURLEditText = (EditText) rootView.findViewById(R.id.via_login_server_url);
        loginFragmentView = rootView.findViewById(R.id.login_fragment);

        String displayServer = ViaAppConfiguration.getInstance().GetValueForKey("vpn_server");
        if (displayServer != null && !displayServer.isEmpty()) {
            Log.i("VpnClient", "Display server fqdn/IP that was supplied through AppConfig by MDM: " + displayServer);
            mServerURLEditText.setText(displayServer);
        }

        // login click handler
        mLoginButton = (Button) rootView.findViewById(R.id.btnDownloadProfile);
        // Each Login click clears certificate data and resets the banner flag before validating,
        // so every attempt starts from the same state. onLogin(false) runs only when the server
        // field is non-empty.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationManager.getInstance().clearCertData();
                isUnsecureWarningBannerShown = false;
                dismissKeyboard();
                if (validateUserInput())
                    onLogin(false);
            }
        });

        // cancel click handler
        mCancelButton = (Button) rootView.findViewById(R.id.btnCancelDownloadProfile);
        // Shared reset path: dialog and chooser callbacks trigger it through performClick. It
        // restores the button states, stops the spinner and cancels each task that has been
        // created.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationManager.getInstance().clearCertData();
                mLoginStatusActivityView.stopActivity();
                mLoginButton.setEnabled(true);
                mCancelButton.setEnabled(false);

                if (mGetAuthProfileTask != null)
                    mGetAuthProfileTask.cancel(true);

                if (mLoginOnControllerTask != null)
                    mLoginOnControllerTask.cancel(true);

                if (mViaConfigDownloadTask != null)
                    mViaConfigDownloadTask.cancel(true);

            }
        });

        mLoginScrollView = (ScrollView) rootView.findViewById(R.id.login_scroll_view);
        mLoginStatusActivityView = (StatusActivityView) rootView.findViewById(R.id.loginStatusActivityView);

        // App-wide data object; it holds the accepted and pending certificate thumbprints, the
        // allowed host and the saved login details.
        mViaGlobalData = ViaApplication.getInstance().getViaData();

        setFragmentTransactionListener(this);
        focusScreenTitle();

    }

    @Override
    protected void decorateViewFromBase(View rootView) {

    }

    /**
     * Picks the profile in this order: a case-insensitive match for the "web_auth_profile"
     * configuration value, then a rule based on the list size. Example: profiles [corp, guest]
     * with the configured value "CORP" select corp with no chooser. If the configured value is
     * "lab", a warning is logged and the two-entry list opens the chooser. Every path passes
     * showUI true.
     */
    private void onAuthProfilesObtained(List<IkeSetting> authProfiles) {
        mListOfAuthProfiles = authProfiles;
        int numberOfAuthProfiles = authProfiles.size();

        //First check if web vpn profile supplied by user through appConfig and if yes use that
        String authProfile = ViaAppConfiguration.getInstance().GetValueForKey("web_auth_profile");
        if (authProfile != null && !authProfile.isEmpty()) {
            for (int i = 0; i < authProfiles.size(); ++i) {
                if (authProfile.equalsIgnoreCase(authProfiles.get(i).name)) {
                    onWebAuthProfileSelected(authProfiles.get(i), true);
                    Log.i("WebAuthProfiles", "Using web auth profile named " + authProfile + " that was supplied through appConfig.");
                    return;
                }
            }

            Log.w("WebAuthProfiles", "Ignoring web auth profile named " + authProfile + " that was supplied through appConfig as same is not configured on the controller.");
        }

        if (numberOfAuthProfiles == 0) {
            Log.i("WebAuthProfiles", "No web auth profile available.Number of web auth profiles is zero");
            // With no profiles, a setting named "default" (as ConfigParser names its fallback) is
            // used; its default version picks the password branch in onWebAuthProfileSelected.
            IkeSetting defaultProfile = new IkeSetting();
            defaultProfile.name = "default";
            onWebAuthProfileSelected(defaultProfile, true);    //Login without profile too…
        } else if (numberOfAuthProfiles > 1) {
            // Let the user choose among the available auth profiles
            ConfigMap config = new ConfigMap();
            config.put("WebAuthProfiles", mListOfAuthProfiles);
            disableAccessibility(true, loginFragmentView);
            presentFragment(this.getString(R.string.CLASS_NAME_WEB_AUTH_LIST_FRAGMENT), config, new UICallback() {
                @Override
                public void onResult(DialogResult result, ConfigMap mConfig) {

                    // An OK result with a non-null map continues the login, and Cancel goes
                    // through the Cancel button's reset. Any other result leaves the screen as it
                    // is.
                    if (result == DialogResult.OK && mConfig != null) {
                        IkeSetting auth_profile = (IkeSetting) mConfig.get("auth_profile");
                        onWebAuthProfileSelected(auth_profile, true);
                    } else {
                        if (result == DialogResult.Cancel) {
                            ApplicationManager.getInstance().clearCertData();
                            mCancelButton.performClick();
                            disableAccessibility(false, loginFragmentView);
                        }
                    }

                }
            });
        } else {
            onWebAuthProfileSelected(authProfiles.get(0), true);
        }
    }

    /**
     * Final stage: restores the buttons and stops the spinner before saving the login data and
     * passing the downloaded config on.
     */
    private void onConfigDownloaded(ViaConfig config) {

        mLoginButton.setEnabled(true);
        mCancelButton.setEnabled(false);
        mLoginStatusActivityView.stopActivity();

        // The password is dropped before saveLoginData runs, so the server's savePasswords option
        // decides whether it gets stored. Swapping these two steps would persist it anyway.
        if (!config.vpnOptions.savePasswords) {
            mPassword = null;
        }

        saveLoginData();

        ApplicationManager.getInstance().onVPNProfileDownload(config);



    }

    /**
     * Second-to-third stage link: it starts the config download with the selected profile's auth
     * type. The config-download certificate dialog also re-enters it after the user accepts.
     */
    private void onLoggedOnController() {

        // Download the VPN configuration from this gateway
        mLoginStatusActivityView.startActivityWithStyleAndText(ActivityIndicatorView.Style.Small, "Fetching authentication servers");
        AccessibilityUtils.sendAccessibilityAnnouncement("Fetching authentication servers", getContext());

        //send accessibility event after focusing on loading screen
        mLoginStatusActivityView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // Each stage checks connectivity before starting its task; when offline it clears
        // certificate data and shows the offline popup instead.
        if (EnvironmentProvider.isOnline(getActivity())) {
            mViaConfigDownloadTask = new ViaConfigDownloadTaskEx();
            mViaConfigDownloadTask.setAuthType(mAuthProfile.authType);
            mViaConfigDownloadTask.execute(mGateway);
        } else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * First stage: locks the Login button, enables Cancel and starts the auth-profile fetch. Both
     * the Login click and the auth-profile certificate dialog's accept path call it with false.
     */
    private void onLogin(boolean trustAll) {

        mLoginButton.setEnabled(false);
        mCancelButton.setEnabled(true);

        mLoginStatusActivityView.startActivityWithStyleAndText(ActivityIndicatorView.Style.Small, "Fetching authentication servers");
        AccessibilityUtils.sendAccessibilityAnnouncement("Fetching authentication servers", getContext());

        //send accessibility event after focusing on loading screen
        mLoginStatusActivityView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        mGateway = mServerURLEditText.getText().toString();

        // An IPv6 literal gets the bracket form that URLs use for IPv6 hosts, for example fe80::1
        // becomes [fe80::1]. Host names and IPv4 addresses are left unchanged.
        if (ViaHelper.isIpv6Address(mGateway))
        {
            mGateway = "[".concat(mGateway).concat("]");
        }

        // Clears the profile from an earlier attempt so no stage can use it before a new profile
        // is picked.
        mAuthProfile = null;

        Log.d("VpnClient", " Controller Address trying to reach is " + mGateway);

        if (EnvironmentProvider.isOnline(getActivity())) {
            mGetAuthProfileTask = new GetAuthProfilesTaskEx(trustAll);
            mGetAuthProfileTask.execute(mGateway);
        } else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
            disableAccessibility(false, loginFragmentView);
        }
    }

    /**
     * showUI is true on the first pass, which asks the user for a certificate, credentials or SAML
     * login. It is false when the login stage's certificate dialog replays the call, which resends
     * the alias or mUsername/mPassword already stored. An authType other than 1, 2 or 3 starts no
     * task.
     */
    private void onWebAuthProfileSelected(IkeSetting authProfile, Boolean showUI) {
        mAuthProfile = authProfile;

        //Display next screen (animation indicates loading next screen)
        mLoginStatusActivityView.startActivityWithStyleAndText(ActivityIndicatorView.Style.Small, "Downloading VPN Profiles");
        AccessibilityUtils.sendAccessibilityAnnouncement("Downloading VPN Profiles", getContext());

        Log.i("VpnClient", String.format("'%s' auth profile has been selected to login", mAuthProfile.name));

        int authType = authProfile.authType;
        // auth types: 2 = certificate, 1 = credentials, 3 = SAML
        if (2 == authType) {
            if (showUI) {
                disableAccessibility(true, loginFragmentView);

                // A null alias means the chooser closed without a choice, so the Cancel reset
                // runs. Accessibility is turned back on in both branches.
                CertInstaller.chooseKeyAlias(getActivity(), null, new KeyChainAliasCallback() {
                    @Override
                    public void alias(final String alias) {
                        if (alias != null) {
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            certificateAlias = alias;
                            Log.i("VpnClient", String.format("Credential alias %s has been selected", alias));

                            performCertLoginTask();
                        } else {
                            Log.e("VpnClient", "cert chooser dialog returned null alias");
                            mCancelButton.performClick();
                            ApplicationManager.getInstance().clearCertData();
                        }
                        disableAccessibility(false, loginFragmentView);
                    }
                });
            } else {
                Log.i("VpnClient", String.format("Credential alias %s has already been selected", certificateAlias));
                Log.i("VpnClient", "User pressed continue on warning popup for cert based profile, sending request without presenting UI");
                performCertLoginTask();
            }
        } else if (1 == authType) {
            if (showUI) {
                disableAccessibility(true, loginFragmentView);

                presentFragment(this.getString(R.string.CLASS_NAME_CREDENTIALS_FRAGMENT), null, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ConfigMap config) {
                        if (DialogResult.OK == result) {
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            // The credentials fragment returns the user name and password under
                            // "ike_user" and "ike_pwd"; toString is called on each map value.
                            mUsername = config.get("ike_user").toString();
                            mPassword = config.get("ike_pwd").toString();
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
                Log.i("VpnClient", "User pressed continue on warning popup for cred based profile, sending request without presenting UI");
                performCredOrSamlLoginTask();
            }
        } else if (3 == authType) {
            Log.i("VpnClient", "onWebAuthProfileSelected:SAML ");
            // The SAML fragment receives the gateway and the profile name; both come from fields
            // set earlier in this attempt.
            ConfigMap config = new ConfigMap();
            config.put("gateway", mGateway);
            config.put("authProfile", mAuthProfile.name);

            if (showUI) {
                disableAccessibility(true, loginFragmentView);

                presentFragment(this.getString(R.string.CLASS_NAME_SAML_FRAGMENT), config, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ConfigMap config) {
                        if (DialogResult.OK == result) {
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            mUsername = config.get("sso_user").toString();
                            mPassword = config.get("tunnel_cookie").toString();
                            performCredOrSamlLoginTask();
                        } else {
                            ApplicationManager.getInstance().clearCertData();
                            mCancelButton.performClick();
                        }
                        disableAccessibility(false, loginFragmentView);

                    }
                });
            } else {
                Log.i("VpnClient", "User pressed continue on warning popup for saml, sending request without presenting UI");
                performCredOrSamlLoginTask();
            }
        }
    }

    /**
     * Sends the gateway, alias and profile name with auth type 2, whatever the profile's own
     * value.
     */
    private void performCertLoginTask() {
        if (EnvironmentProvider.isOnline(getActivity())) {
            mLoginOnControllerTask = new LoginOnControllerTaskEx(2);
            mLoginOnControllerTask.execute(mGateway, certificateAlias, mAuthProfile.name);
        } else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * Sends four arguments and the profile's auth type (1 or 3); for SAML the tunnel cookie
     * travels in the password position.
     */
    private void performCredOrSamlLoginTask() {
        if (EnvironmentProvider.isOnline(getActivity())) {
            mLoginOnControllerTask = new LoginOnControllerTaskEx(mAuthProfile.authType);
            mLoginOnControllerTask.execute(mGateway, mUsername, mPassword, mAuthProfile.name);
        } else {
            ApplicationManager.getInstance().clearCertData();
            ViaDialogs.showPopUp(getActivity(), R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * Writes the login details to ViaPreferences and copies the same four values into the shared
     * data. mPassword may already be null here when the config disallows saving passwords.
     */
    private void saveLoginData() {
        ViaPreferences prefs = new ViaPreferences(getActivity());
        prefs.setLoginSettings(mGateway, mUsername, mPassword, mAuthProfile.name);

        mViaGlobalData.loginServer = mGateway;
        mViaGlobalData.loginUsername = mUsername;
        mViaGlobalData.loginPassword = mPassword;
        mViaGlobalData.loginAuthProfile = mAuthProfile.name;
    }

    /**
     * Checks only that the server field is non-empty, so whitespace such as "  " (length 2)
     * passes. An empty field shakes, shows an error message and loses focus.
     */
    private boolean validateUserInput() {
        boolean valid = true;
        if (mServerURLEditText.getText().length() <= 0) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal_animation);
            mServerURLEditText.startAnimation(shakeAnimation);

            ParamMap tempMap = new ParamMap();
            tempMap.put("description", getString(R.string.invalid_server_address_input));
            tempMap.put("suggestion", "");
            ApplicationManager.getInstance().showMessage(Status.Error, getString(R.string.invalid_user_input), tempMap);
            valid = false;
        }

        if(!valid){
            mServerURLEditText.clearFocus();
        }

        return valid;
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, loginFragmentView);
    }

    @Override
    public void updateFragmentFromBase() {
        if (CommonSDKUtils.isTablet(getContext()))
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);

        disableAccessibility(false, loginFragmentView);
    }

    /**
     * Login-on-controller stage; m_authType is assigned after the base constructor runs, so the
     * base constructor cannot see it.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {
        public LoginOnControllerTaskEx(int authType) {
            super(LoginFragment.this.getActivity());
            m_authType = authType;
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            mLoginButton.setEnabled(true);
            mCancelButton.setEnabled(false);
            mLoginStatusActivityView.stopActivity();


            // A null result means no certificate dialog is offered; the buttons and spinner have
            // already been reset above, and the error ends here.
            ParamMap config = ApplicationManager.getInstance().showUnsecureWarningBanner(ex, true, mGateway);
            if (config != null) {

                disableAccessibility(true, loginFragmentView);
                disableNavItemsAccessibility(true);
                ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", config, new UICallback() {
                    @Override
                    public void onResult(final DialogResult result, ConfigMap config) {
                        disableNavItemsAccessibility(false);
                        if (result == DialogResult.OK) {
                            disableAccessibility(false, loginFragmentView);
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            // The pending thumbprint is added before the retry so the repeated
                            // request can find it. Replaying with showUI false skips asking for
                            // the alias or credentials again.
                            mViaGlobalData.acceptedThumbprints.add(mViaGlobalData.pendingThumbprint);
                            onWebAuthProfileSelected(mAuthProfile, false);
                        } else {
                            ApplicationManager.getInstance().clearCertData();
                            // Declining calls the task's onCancelled hook and clears certificate
                            // data, and the login stays stopped.
                            LoginOnControllerTaskEx.this.onCancelled();
                            disableAccessibility(false, loginFragmentView);
                        }
                    }
                });
            }
        }

        @Override
        protected void onResult(Void result) {
            super.onResult(result);
            onLoggedOnController();
        }
    }

    /**
     * Auth-profile stage; its onResult passes the list to onAuthProfilesObtained.
     */
    private class GetAuthProfilesTaskEx extends GetAuthProfilesTask {
        private boolean mTrustAll;

        public GetAuthProfilesTaskEx(boolean trustAll) {
            super(LoginFragment.this.getActivity());
            mTrustAll = trustAll;
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            mLoginButton.setEnabled(true);
            mCancelButton.setEnabled(false);
            mLoginStatusActivityView.stopActivity();

            // Unlike the other two stages, it passes the fragment's banner flag rather than true
            // and sets that flag once a dialog is shown.
            ParamMap config = ApplicationManager.getInstance().showUnsecureWarningBanner(ex, isUnsecureWarningBannerShown, mGateway);
            if (config != null) {
                isUnsecureWarningBannerShown = true;

                disableAccessibility(true, loginFragmentView);
                disableNavItemsAccessibility(true);
                ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", config, new UICallback() {
                    @Override
                    public void onResult(final DialogResult result, ConfigMap config) {
                        disableNavItemsAccessibility(false);
                        if (result == DialogResult.OK) {

                            // Besides the thumbprint, it records the current gateway as the
                            // allowed host. The whole flow then restarts through onLogin, which
                            // reads the server field again.
                            mViaGlobalData.acceptedThumbprints.add(mViaGlobalData.pendingThumbprint);
                            mViaGlobalData.allowedHost = mGateway;

                            disableAccessibility(false, loginFragmentView);
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            onLogin(false);
                        } else {
                            isUnsecureWarningBannerShown = false;
                            ApplicationManager.getInstance().clearCertData();
                            GetAuthProfilesTaskEx.this.onCancelled();
                            disableAccessibility(false, loginFragmentView);

                        }
                    }
                });
            }
        }

        @Override
        protected void onResult(List<IkeSetting> result) {
            super.onResult(result);
            onAuthProfilesObtained(result);
        }
    }

    /**
     * Config-download stage; onResult hands the downloaded config to onConfigDownloaded.
     */
    public class ViaConfigDownloadTaskEx extends ConfigDownloadTask {
        public ViaConfigDownloadTaskEx() {
            super(LoginFragment.this.getActivity());
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            mLoginButton.setEnabled(true);
            mCancelButton.setEnabled(false);
            mLoginStatusActivityView.stopActivity();

            ParamMap config = ApplicationManager.getInstance().showUnsecureWarningBanner(ex, true, mGateway);
            if (config != null) {
                disableAccessibility(true, loginFragmentView);
                disableNavItemsAccessibility(true);
                ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", config, new UICallback() {
                    @Override
                    public void onResult(final DialogResult result, ConfigMap config) {
                        disableNavItemsAccessibility(false);
                        if (result == DialogResult.OK) {
                            disableAccessibility(false, loginFragmentView);
                            mLoginButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            mViaGlobalData.acceptedThumbprints.add(mViaGlobalData.pendingThumbprint);
                            // Accepting repeats only this stage: onLoggedOnController starts a new
                            // download with the same gateway and auth type.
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

        @Override
        protected void onResult(ViaConfig result) {
            super.onResult(result);
            onConfigDownloaded(result);
        }
    }


}
