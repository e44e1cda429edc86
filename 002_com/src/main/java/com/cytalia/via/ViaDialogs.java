/*
 * Static helpers that build and show the app's dialogs; each AlertDialog comes from
 * viaDialogBuilder, so it carries the app icon. Overloads that take resource ids resolve them with
 * ctx.getString and pass them on to the String versions. The two choosers also update the shared
 * ViaData from ViaApplication for one controller and save the change through ViaPreferences: the
 * auth profile chooser stores the picked list index, and the certificate chooser stores the picked
 * key alias. The password popup leaves its EditText fields on ViaData, where the caller's click
 * listener reads the typed text.
 */
package com.cytalia.via;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.security.KeyChainAliasCallback;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cytalia.via.config.IkeAuthenticationType;

import app.vpn.core.CertFiles;
import app.vpn.core.CertInstaller;

public final class ViaDialogs {

    public static AlertDialog.Builder viaDialogBuilder(Context ctx) {
        return new AlertDialog.Builder(ctx).setIcon(R.drawable.via_logo);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE); the dialog cannot be cancelled, so the
     * user must press a button.
     */
    public static void showDialog(Context ctx, String title, String message, String positive, String negative, DialogInterface.OnClickListener listener) {
        viaDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .setCancelable(false)
                .show();
    }

    public static void showDialog(Context ctx, String title, String message, DialogInterface.OnClickListener listener) {
        // android.R.string.yes and no are resource ids, so this call goes to the overload that
        // resolves them to text.
        showDialog(ctx, title, message, android.R.string.yes, android.R.string.no, listener);
    }

    public static void showDialog(Context ctx, int title, int message, DialogInterface.OnClickListener listener) {
        showDialog(ctx, ctx.getString(title), ctx.getString(message), listener);
    }

    public static void showDialog(Context ctx, String title, String message, int positive, int negative, DialogInterface.OnClickListener listener) {
        showDialog(ctx, title, message, ctx.getString(positive), ctx.getString(negative), listener);
    }

    public static void showDialog(Context ctx, int title, int message, int positive, int negative, DialogInterface.OnClickListener listener) {
        showDialog(ctx, ctx.getString(title), ctx.getString(message), ctx.getString(positive), ctx.getString(negative), listener);
    }

    public static void showIkeAuthProfileChooserDialog(Context ctx, int controller, IkeAuthProfileCallback response) {
        final ViaData data = ViaApplication.getInstance().getViaData();
        // The current profile index is read before the dialog opens, so the click handler can tell
        // whether the choice changed.
        final int profile = data.getProfileIndex(controller);
        // Item position equals auth profile index. The click handler relies on this when it looks up
        // authProfiles.get(which).
        CharSequence items[] = new CharSequence[data.viaConfig.authProfiles.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = data.viaConfig.authProfiles.get(i).toString();
        }

        showListDialog(
                ctx,
                R.string.auth_profile_ike_select_title,
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("VpnClient", String.format("'%s' auth profile has been selected for IKE", data.viaConfig.authProfiles.get(which).name));

                        // Picking the profile already in use skips the update and the preferences
                        // write, but the callback still gets the index.
                        if (which != profile) {
                            data.setIkeProfile(controller, which);

                            // The whole ikeProfileIndexes collection is saved, not just the entry
                            // for this controller.
                            ViaPreferences prefs = new ViaPreferences(ctx);
                            prefs.setIkeAuthProfiles(data.ikeProfileIndexes);
                        }

                        if (response != null)
                            response.profile(which);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside reports -1, which callers can tell apart from a
                        // choice of index 0.
                        if (response != null)
                            response.profile(-1);
                    }
                }
        );
    }

    /**
     * Lets the user pick a client certificate alias for one IKE controller and stores a new choice
     * on ViaData and in preferences.
     */
    public static void showIkeCertificateChooserDialog(final Activity activity, int controller, final KeyChainAliasCallback response) {
        String alias = null;
        final ViaData viaData = ViaApplication.getInstance().getViaData();

        Log.i("VpnClient", "Ike Certificate Chooser Dialog called");

        CertFiles.CertLocation location;
        // Example: if the OS lacks EC support, Suite B is on and authType is USER_CERT or EAP_TLS,
        // the chooser uses the PRIVATE store; every other combination uses SYSTEM.
        if(EnvironmentProvider.isECSupportedByOS() == false){
            if (viaData.viaConfig.suiteBEnabled
                    && (IkeAuthenticationType.USER_CERT == viaData.viaConfig.ikeSettings.authType
                    || IkeAuthenticationType.EAP_TLS == viaData.viaConfig.ikeSettings.authType)) {
                location = CertFiles.CertLocation.PRIVATE;
            } else {
                location = CertFiles.CertLocation.SYSTEM;
            }
        }else{
            location = CertFiles.CertLocation.SYSTEM;
        }

        // A non-empty presetCertAlias is offered as the preselected alias ahead of the alias saved for
        // this controller.
        if(viaData.presetCertAlias != null && !viaData.presetCertAlias.isEmpty()){
            alias = viaData.presetCertAlias;
        }else {
            Log.i("VpnClient", "mgmt alias was empty trying to use alias from saved value");
            alias = viaData.getIkeCertificateAlias(controller);
        }

        if(alias != null){
            Log.i("VpnClient", "prompting user with preselected alias"+alias);
        }else{
            Log.i("VpnClient", "prompting user with null alias");
        }

        // Captured as a final copy for the callback, which compares the user's choice against it.
        final String currentAlias = alias;
        Log.i("VpnClient", "calling cert chooser dialog");
        final int ikeController = controller;
        // An empty alias is passed as null, so the chooser opens with nothing preselected.
        alias = (alias == null || alias.isEmpty()) ? null : alias;
        CertInstaller.chooseCertificateAlias(location, activity, alias,
                new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
                        if (alias != null) {
                            Log.i("VpnClient", String.format("Credential alias %s has been selected", alias));

                            // Saves when the choice differs from the preselected alias, or when
                            // the controller has no saved alias yet. Example: preset alias "a",
                            // saved alias "", user picks "a": the first test fails, the second
                            // passes, so "a" is stored for the controller.
                            if (!alias.equals(currentAlias) || viaData.getIkeCertificateAlias(ikeController).isEmpty() )  {
                                Log.i("VpnClient", String.format("setting selected cert alias"));
                                viaData.setIkeCertificateAlias(ikeController, alias);

                                Log.i("VpnClient", "check alias value after setting :"+viaData.getIkeCertificateAlias(ikeController));

                                ViaPreferences prefs = new ViaPreferences(activity);
                                prefs.setIkeCertificates(viaData.ikeCertificateAliases);

                            }
                        } else {
                            // A dismissed chooser gives null; the null is still passed on to the
                            // caller.
                            Log.i("VpnClient", "cert chooser dialog returned null alias");
                        }

                        if (response != null)
                            response.alias(alias);
                    }
                });
    }

    public static void showListDialog(Context ctx, int title, CharSequence[] items, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        showListDialog(ctx, ctx.getString(title), items, listener, cancelListener);
    }

    public static void showListDialog(Context ctx, String title, CharSequence[] items, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Tapping an item calls the listener and closes the dialog; the cancel listener runs only
        // on back or an outside tap.
        viaDialogBuilder(ctx)
                .setTitle(title)
                .setItems(items, listener)
                .setOnCancelListener(cancelListener)
                .show();
    }
    public static void showCertStoreTypePopup(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {

        // Both buttons share the listener: positive means a protected key store and negative an
        // unprotected one.
        viaDialogBuilder(ctx)
                .setTitle("KeyStore Type")
                .setMessage("Select KeyStore type. Password protected or unprotected")
                .setPositiveButton("Protected", listener)
                .setNegativeButton("Unprotected", listener)
                .show();
    }

    public static void showPasswordPopup(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {
        final ViaData data = ViaApplication.getInstance().getViaData();
        // The first field is placed on ViaData, replacing any field from an earlier popup, so the
        // listener reads the entry from there.
        data.usernameField = new EditText(ctx);

        data.usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        data.usernameField.setHint("Enter Password");

        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(data.usernameField);

        // A second field for re-entry is added only for this title, compared ignoring case, so the
        // listener can compare the two entries.
        if(title.equalsIgnoreCase("Set KeyStore Password")) {
            data.passwordField = new EditText(ctx);
            data.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            data.passwordField.setHint("Re-enter Password");
            linearLayout.addView(data.passwordField);
        }

        viaDialogBuilder(ctx)
                .setTitle(title)
                .setView(linearLayout)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a single OK button; with a null listener the button only closes the dialog.
     */
    public static void showPopUp(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {
        viaDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showPopUp(Context ctx, int title, int msg, DialogInterface.OnClickListener listener) {
        showPopUp(ctx, ctx.getString(title), ctx.getString(msg), listener);
    }

    public static void showPopUp(Context ctx, int title, int msg) {
        showPopUp(ctx, title, msg, null);
    }

    public static void showPopUp(Context ctx, String title, String msg) {
        showPopUp(ctx, title, msg, null);
    }

    /**
     * Receives the chosen auth profile index, or -1 when the dialog is cancelled.
     */
    public interface IkeAuthProfileCallback {
        void profile(int index);
    }

}
