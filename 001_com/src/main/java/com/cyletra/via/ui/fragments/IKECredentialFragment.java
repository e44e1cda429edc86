/*
 * Collects an IKE user name and password and returns them to whatever opened the fragment, as a
 * dialog result. On creation it shows an optional message from the input arguments and prefills
 * the user name from the shared auth config. Proceed runs validateUserInput and, if that passes,
 * returns both fields with OK. Cancel returns Cancel with no map. Both buttons block the view
 * before dismissing, and updateFragmentFromBase unblocks it and moves accessibility focus to the
 * title.
 */
package com.cyletra.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.model.DialogResult;
import app.dialog.model.ObjectMap;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class IKECredentialFragment extends BaseFragment implements FragmentTransactionListener {

    private TextView mCredentialTitle ;
    private EditText mUserName ;
    private EditText mPwd ;
    private TextView mCredentialsDescription ;
    private View ikeCredentailFragmentView = null;

    @Override
    protected void onCreateViewFromBase(View v, Bundle savedInstanceState) {
        mCredentialTitle = (TextView)v.findViewById(R.id.credentialTitle);
        mUserName = (EditText)v.findViewById(R.id.xauthUser);
        mPwd = (EditText)v.findViewById(R.id.xauthPwd);
        ikeCredentailFragmentView = v.findViewById(R.id.fragment_ike_credential);
        mCredentialsDescription = (TextView) v.findViewById(R.id.credentialDescription);

        if(getInputArguments()!= null) {
            // Only the message key is read. Its text replaces the description from the layout.
            String message = (String) getInputArguments().get("message");
            mCredentialsDescription.setText(message);
        }

        // With no auth config the user name field starts empty. Otherwise it takes the config's
        // ssid value.
        ViaConfig profileToConnect = ViaApplication.getInstance().getViaData().authConfig;

        if (profileToConnect != null) {
            mUserName.setText(profileToConnect.ssid);
        }

        View proceedButton = v.findViewById(R.id.btnProceedCredential);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateUserInput())
                {
                    // The view is blocked before dismissing so it takes no more input while the
                    // result goes out.
                    disableAccessibility(true, ikeCredentailFragmentView);
                    ObjectMap map = new ObjectMap();
                    // The caller gets the raw text under ike_user and ike_pwd. Neither value is
                    // trimmed, so a user name of only spaces passes validation.
                    map.put("ike_user", mUserName.getText().toString());
                    map.put("ike_pwd", mPwd.getText().toString());
                    dismissFragmentWithResult(DialogResult.OK, map);
                }
            }
        });

        View cancelButton = v.findViewById(R.id.btnCancelCredential);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAccessibility(true, ikeCredentailFragmentView);
                // Cancel carries a null map, so the receiver must not read keys from it.
                dismissFragmentWithResult(DialogResult.Cancel,null);
            }
        });

        // Registered with the base fragment and, on tablets, with the activity too, so either can
        // trigger onFragmentTransaction.
        setFragmentTransactionListener(this);

    //if tablet then also register with main activity's transaction listener
    if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }
    }

    @Override
    protected void updateFragmentFromBase() {
        // Unblocks the view and sends a focus event to the title, so accessibility services land
        // on the start of the screen.
        disableAccessibility(false, ikeCredentailFragmentView);
        mCredentialTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }


    @Override
    protected void decorateViewFromBase(View v) {

    }

    @Override
public String getTitle() {
    return null;
}

    @Override
    protected int getFragmentLayoutID() {
        return  CommonSDKUtils.isTablet(this.getContext())?R.layout.layout_fragment_ike_credential_tablet:R.layout.layout_fragment_ike_credential;
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, ikeCredentailFragmentView);
    }

    /**
     * Checks the user name first, and the password only if the user name is non-empty. Each press
     * therefore shakes at most one field and shows one error. For example, with both fields empty,
     * only the user name shakes. Returns false whenever a checked field is empty.
     */
    boolean validateUserInput()
    {
        boolean valid = true ;
        int usernameLegth = mUserName.getText().length();
        if (usernameLegth <= 0)
        {
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal_animation);
            mUserName.startAnimation(shake);

            StringMap params1 = new StringMap() ;
            params1.put("description",getString(R.string.invalid_username_input));
            params1.put("suggestion","");
            ApplicationManager.getInstance().showMessage(Status.Error,getString(R.string.invalid_user_input),params1);
            valid = false;
        }
        else if (mPwd.getText().length() <= 0)
        {
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal_animation);
            mPwd.startAnimation(shake);

            StringMap params1 = new StringMap() ;
            params1.put("description",getString(R.string.invalid_password_input));
            params1.put("suggestion","");
            ApplicationManager.getInstance().showMessage(Status.Error,getString(R.string.invalid_user_input),params1);
            valid = false;
        }
        return valid ;
    }
}
