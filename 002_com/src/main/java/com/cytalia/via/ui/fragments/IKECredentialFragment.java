/*
 * Asks the user for an IKE user name and password and hands them back to whoever opened the
 * fragment. An optional message argument replaces the description text, and the user name is
 * prefilled from the stored configuration when there is one. Proceed checks that both fields are
 * non-empty before returning OK with the two values, while Cancel returns Cancel with no data.
 * Before either result, accessibility on the view is switched off, and it is switched back on when
 * the fragment is updated.
 */
package com.cytalia.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;
import model.ParamMap;
import model.Status;

/**
 * IKECredentialFragment is a fragment that asks for IKE credentials.
 */
public class IKECredentialFragment extends BaseFragment implements FragmentTransactionListener {

    private EditText mUserName;
    private EditText mPwd;
    private TextView mCredentialTitle;
    private TextView mCredentialsDescription;

    private View ikeCredentailFragmentView;

    public IKECredentialFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_ike_credential_tablet;
        } else {
            return R.layout.layout_fragment_ike_credential;
        }
    }

    @Override
    protected void decorateViewFromBase(View view) {

    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mCredentialTitle = view.findViewById(R.id.credentialTitle);
        mUserName = view.findViewById(R.id.xauthUser);
        mPwd = view.findViewById(R.id.xauthPwd);
        ikeCredentailFragmentView =  view.findViewById(R.id.fragment_ike_credential);
        mCredentialsDescription = view.findViewById(R.id.credentialDescription);
        // The description changes only when arguments exist and carry a non-null message;
        // otherwise the layout's text stays.
        if(getInputArguments() != null ){
            String message = (String) getInputArguments().get("message");
            if (message != null)
                mCredentialsDescription.setText(message);
        }
        ViaConfig config = ViaApplication.getInstance().getViaData().viaConfig;
        // Without a stored configuration, the user name field is left empty.
        if (config != null)
            mUserName.setText(config.user);

        view.findViewById(R.id.btnProceedCredential).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input keeps the fragment open, because validateUserInput has already
                // shown the error.
                boolean valid = validateUserInput();
                if(valid){

                    disableAccessibility(Boolean.TRUE,ikeCredentailFragmentView);

                    // The caller reads the entered values under ike_user and ike_pwd.
                    ConfigMap result = new ConfigMap();
                    result.put("ike_user", mUserName.getText().toString());
                    result.put("ike_pwd", mPwd.getText().toString());

                    dismissFragmentWithResult(DialogResult.OK, result);
                }

            }
        });

        view.findViewById(R.id.btnCancelCredential).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                disableAccessibility(Boolean.TRUE,ikeCredentailFragmentView);

                // Cancel returns no map, so the receiver gets null data.
                dismissFragmentWithResult(DialogResult.Cancel, null);
            }
        });

        // The fragment registers both with the base fragment and, on tablets, with the activity.
        // The cast assumes that mainActivity is a MainActivityTablet on tablets.
        setFragmentTransactionListener(this);
        if (CommonSDKUtils.isTablet(getContext())) {
            MainActivityTablet activity = (MainActivityTablet) mainActivity;
            activity.setFragmentTransactionListener(this);
        }
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(Boolean.TRUE,ikeCredentailFragmentView);
    }

    @Override
    protected void updateFragmentFromBase() {
        disableAccessibility(Boolean.FALSE,ikeCredentailFragmentView);
        // Sends a focus event for the title once accessibility is back on, so that screen readers
        // start from it.
        mCredentialTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Checks the user name first and then the password, stopping at the first empty one: it shakes
     * that field, shows an error message and returns false. For example, with both fields empty
     * only the user name error is shown. Whitespace counts as input, since only the length is
     * tested.
     */
    boolean validateUserInput() {
        if (mUserName.getText().length() <= 0) {
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal_animation);
            mUserName.startAnimation(shake);
            ParamMap details = new ParamMap();
            details.put("description", getString(R.string.invalid_username_input));
            details.put("suggestion", "");
            ApplicationManager.getInstance().showMessage(Status.Error, getString(R.string.invalid_user_input), details);
            return false;
        }
        if (mPwd.getText().length() <= 0) {
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal_animation);
            mPwd.startAnimation(shake);
            ParamMap details = new ParamMap();
            details.put("description", getString(R.string.invalid_password_input));
            details.put("suggestion", "");
            ApplicationManager.getInstance().showMessage(Status.Error, getString(R.string.invalid_user_input), details);
            return false;
        }

        return true;
    }
}
