/*
 * Prompts for IKE XAuth credentials in a dialog shown over this activity, and hands the answer to
 * ViaVpnService. onCreate takes the shared ViaData and shows the prompt only while xauthPending is
 * set; otherwise it forwards to ViaArubaActivity. onResume builds and shows the dialog, filling in
 * the username from ViaData. OK stores the credentials in preferences and ViaData and sends
 * IKE_XAUTH with the typed values, while Cancel sends DISCONNECT_VPN. Dismissing the dialog
 * finishes the activity, except in onPause, which detaches that listener first so the next
 * onResume can build the dialog again.
 */
package com.cytalia.via.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaArubaActivity;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.ViaPreferences;

public class IkeXauthDialog extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private ViaData mViaData;
    private TextView mUsernameTv;
    private TextView mPasswordTv;
    /**
     * Replaced on every onResume and dismissed without finishing the activity in onPause.
     */
    private AlertDialog mDialog;

    /**
     * Only reached from onCreate while an XAuth request is pending.
     */
    private void clearIkeXauthCredentials() {
        new ViaPreferences(this).clearIkeCredentials();
        // onResume later reads mViaData.ikeUsername to fill in the username field, so this runs
        // before the dialog is built.
        mViaData.copyLoginCredentialsToIke();
    }

    private void saveIkeXauthCredentials() {
        String username = mUsernameTv.getText().toString();
        String password = mPasswordTv.getText().toString();
        // The username is always stored, but the password is stored as null unless savePasswords is
        // set. The IKE_XAUTH intent still carries the typed password either way.
        if (!mViaData.viaConfig.vpnOptions.savePasswords)
            password = null;
        new ViaPreferences(this).setIkeCredentials(username, password);

        // Update VIA data with the latest values from user
        mViaData.ikeUsername = username;
        mViaData.ikePassword = password;
    }

    private void startViaArubaActivity() {
        startActivity(new Intent(this, ViaArubaActivity.class));
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            saveIkeXauthCredentials();
            intent = new Intent("com.cytalia.via.vpn.service.action.IKE_XAUTH");
            intent.putExtra("com.cytalia.via.intent.extra.IkeXauthCredUser", mUsernameTv.getText().toString());
            intent.putExtra("com.cytalia.via.intent.extra.IkeXauthCredPswd", mPasswordTv.getText().toString());
        } else {
            intent = new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
        }

        // AlertDialog dismisses itself after a button click, so onDismiss then finishes the
        // activity.
        intent.setClass(getApplicationContext(), ViaVpnService.class);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViaData = ViaApplication.getInstance().getViaData();

        if (mViaData.xauthPending) {
            clearIkeXauthCredentials();
        } else {
            // Calling finish() inside onCreate makes Android skip onStart and onResume, so no
            // dialog is built when no XAuth request is pending.
            startViaArubaActivity();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDialog != null) {
            // Detaching first keeps this dismissal from reaching onDismiss and finishing the
            // activity; onResume creates a new dialog when the activity returns.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String message = getIntent().getStringExtra("com.cytalia.via.intent.extra.IkeXauthDlgMsg");

        View v = View.inflate(this, R.layout.ike_xauth_dialog, null);

        // The message extra is optional, and the message view keeps its layout visibility unless a
        // non-empty text arrives.
        if (!TextUtils.isEmpty(message)) {
            TextView tv = (TextView) v.findViewById(R.id.ike_xauth_dlg_message);
            tv.setText(message);
            tv.setVisibility(View.VISIBLE);
        }

        mUsernameTv = (TextView) v.findViewById(R.id.ike_xauth_dlg_username);
        mPasswordTv = (TextView) v.findViewById(R.id.ike_xauth_dlg_password);

        String gw = mViaData.ikeUsername;
        if (!TextUtils.isEmpty(gw)) {
            mUsernameTv.setText(gw);
            // When a username is already known, focus goes straight to the password field.
            mPasswordTv.requestFocus();
        }

        mDialog = ViaDialogs.viaDialogBuilder(this)
                .setTitle(R.string.ike_xauth_dlg_title)
                .setView(v)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setCancelable(false)
                .create();
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }
}
