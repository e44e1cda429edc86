package com.cytalia.via.common.protocols.ui;

import android.animation.Animator;
import android.os.Message;
import android.security.KeyChainAliasCallback;

import androidx.annotation.AnimRes;

import model.ConfigMap;
import model.DialogType;
import model.ParamMap;
import model.Status;

/**
 * The interface application logic calls to drive screens, dialogs, fragments and the connection
 * log.
 */
public interface IUINavigator {

    // Perform any pending updates to the current screen
    void updateUI();

    void prepareVPNService();

    void updateError(Message msg);

    void showMessage(Status logStatus, String msg, ParamMap map);

    /**
     * The callback gets the dialog's result once the user closes it.
     */
    void showDialog(DialogType dialogType, String msg, ParamMap params, UICallback callback);

    void closeDialog();

    void addConnectionLog(ParamMap map);

    /**
     * Show the Form that is represented by the passed @tag
     *
     * @param fragmentTag The Fragment tag represents a unique Fragment instance
     * @param params      The parameters relevant to the fragment to be shown
     */
    void pushFragment(String fragmentTag, ConfigMap params);

    /**
     * Shows the Form that is represented by the passed @tag
     *
     * @param fragmentTag The Fragment tag represents a unique Fragment instance
     * @param params      The parameters relevant to the fragment to be shown
     * @param retCb       The UI callback interface to deliver the Dialog result
     */
    void presentFragment(String fragmentTag, ConfigMap params, final UICallback retCb);

    /**
     * Same contract as presentFragment, but the fragment appears without a transition.
     */
    void presentFragmentWithoutAnimation(String fragmentTag, ConfigMap params, final UICallback retCb);

    /**
     * Hides the topmost visible Fragment.
     */
    void removeTopFragment();

    /**
     * Removes the topmost visible Fragment through an Animator.
     */
    void removeTopFragment(final Animator a);
    /**
     * Takes an animation resource id instead of an Animator instance.
     */
    void removeTopFragment(@AnimRes int animationRes);

    boolean needsContinuousRefresh();

    void focusScreenTitle();

    /**
     * The chosen alias arrives later through the callback, and is null if the user picks none.
     */
    void showCertChooserUI(int port, KeyChainAliasCallback callback);
}
