/*
 * Contract the hosting screen offers. It presents or pushes fragments by tag with ObjectMap
 * arguments and pops the top fragment with an animation resource, an Animator or neither. It also
 * shows dialogs and status messages, appends connection log entries and has a hook to prepare the
 * VPN service.
 */
package com.cyletra.via.common.protocols.ui;

import android.animation.Animator;
import android.os.Message;
import android.security.KeyChainAliasCallback;

import androidx.annotation.AnimRes;

import app.dialog.model.DialogType;
import app.dialog.model.ObjectMap;
import app.dialog.model.StringMap;
import app.dialog.model.Status;

public interface IUINavigator
{
    void focusScreenTitle();

    boolean needsContinuousRefresh();

    void updateUI();

    void updateError(Message msg);

    void presentFragment(String fragmentTag, ObjectMap args, UICallback callback);

    void presentFragmentWithoutAnimation(String fragmentTag, ObjectMap args, UICallback callback);

    void pushFragment(String fragmentTag, ObjectMap args);

    void showDialog(DialogType dialogType, String setName, StringMap buttons, UICallback callback);

    void showMessage(Status status, String title, StringMap buttons);

    void closeDialog();

    void removeTopFragment(@AnimRes int exitAnim);

    void removeTopFragment();

    void removeTopFragment(Animator anim);

    void addConnectionLog(StringMap nameValues);

    /**
     * The chosen alias arrives through the given KeyChainAliasCallback.
     */
    void showCertChooserUI(int profileIndex, KeyChainAliasCallback callback);

    void prepareVPNService();
}
