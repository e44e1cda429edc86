/*
 * Shows a username and password prompt for IKE Xauth and passes the answer to ViaVpnService.
 * onCreate reads the shared ViaData: when its stateChanged flag is set it clears the stored IKE
 * credentials, otherwise it opens ViaArubaActivity and finishes. onResume builds a new dialog each
 * time, filling in the username from ViaData.activeHost. onPause removes the dialog without
 * letting onDismiss finish the activity. OK saves the entered values and sends an IKE_XAUTH intent
 * that carries them, and Cancel sends DISCONNECT_VPN.
 */
package com.cyletra.via.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaArubaActivity;
import com.cyletra.via.ViaData;
import com.cyletra.via.ViaDialogs;
import com.cyletra.via.ViaPreferences;

public class IkeXauthDialog extends Activity
                            implements DialogInterface.OnClickListener,
                                       DialogInterface.OnDismissListener
{
    private ViaData         mViaData;
    private AlertDialog     mDialog;
    private TextView        mUsernameTv;
    private TextView        mPasswordTv;

    /**
     * Preferences are cleared before applyStoredHosts runs, so ViaData applies the stored values
     * after they have been wiped.
     */
    private void clearIkeXauthCredentials()
    {
        new ViaPreferences(this).clearIkeCredentials();

        mViaData.applyStoredHosts();
    }

    /**
     * The entered user becomes activeHost, which onResume uses to fill in the username next time.
     * When the auth method has no password, null is stored as the key.
     */
    private void saveIkeXauthCredentials()
    {
        String rawIkeUser     = mUsernameTv.getText().toString();
        String rawIkeSharedKey = mPasswordTv.getText().toString();

        if(!mViaData.authConfig.method.passwordEnabled) {
            rawIkeSharedKey = null;
        }

        new ViaPreferences(this).setIkeCredentials(rawIkeUser, rawIkeSharedKey);

        mViaData.activeHost = rawIkeUser;
        mViaData.backupHost = rawIkeSharedKey;
    }

    private void startViaArubaActivity()
    {
        Intent intent = new Intent(this, ViaArubaActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Both buttons call this method: BUTTON_POSITIVE means OK, and any other value, such as
     * Cancel, disconnects the VPN.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent;
        if(which == DialogInterface.BUTTON_POSITIVE)
        {
            saveIkeXauthCredentials();

            intent = new Intent("com.cyletra.via.vpn.service.action.IKE_XAUTH");
            intent.putExtra("com.cyletra.via.intent.extra.IkeXauthCredUser", mUsernameTv.getText().toString());
            // The password extra is read straight from the field, so it is sent even when
            // passwordEnabled is false and the saved key was set to null.
            intent.putExtra("com.cyletra.via.intent.extra.IkeXauthCredPswd", mPasswordTv.getText().toString());
        }
        else
        {
            intent = new Intent("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
        }

        // The explicit class makes the action intent go to ViaVpnService.
        intent.setClass(getApplicationContext(), ViaVpnService.class);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        // Get the shared data.
        mViaData = ViaApplication.getInstance().getViaData();

        // Clear stored credentials when the state flag is set; otherwise go to the main activity.
        if(mViaData.stateChanged) {
            clearIkeXauthCredentials();
        } else {
            startViaArubaActivity();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(mDialog != null)
        {
            // The listener is removed before dismissing so that onDismiss does not finish the
            // activity when it is only paused. onResume then builds a new dialog.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Get the extra, to see what the dialog wants to display for a "description".
        String description = getIntent().getStringExtra("com.cyletra.via.intent.extra.IkeXauthDlgMsg");

        // Inflate the view from the layout resource.
        View layout = View.inflate(this, R.layout.ike_xauth_dialog, null);
        // The message view is shown only when the intent carries a non-empty description.
        if(!TextUtils.isEmpty(description))
        {
            TextView message = layout.findViewById(R.id.ike_xauth_dlg_message);
            message.setText(description);
            message.setVisibility(View.VISIBLE);
        }

        mUsernameTv = layout.findViewById(R.id.ike_xauth_dlg_username);
        mPasswordTv = layout.findViewById(R.id.ike_xauth_dlg_password);

        // Initialize the username.
        if(!TextUtils.isEmpty(mViaData.activeHost))
        {
            mUsernameTv.setText(mViaData.activeHost);
            // When the username is already known, focus goes straight to the password field.
            mPasswordTv.requestFocus();
        }

        // Because the dialog is not cancelable, back presses and outside taps do not close it. It
        // closes only through a button or onPause.
        mDialog = ViaDialogs.viaDialogBuilder(this)
                .setTitle(R.string.ike_xauth_dlg_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setCancelable(false)
                .create();

        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Every dismissal except the one in onPause ends the activity.
        finish();
    }
}
