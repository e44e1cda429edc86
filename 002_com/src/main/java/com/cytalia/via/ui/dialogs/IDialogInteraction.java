/*
 * Declares what a dialog view offers its host: showing with a title, parameters and a result
 * callback, closing, and handling back.
 */
package com.cytalia.via.ui.dialogs;

import com.cytalia.via.common.protocols.ui.UICallback;

import model.DialogType;
import model.ParamMap;

public interface IDialogInteraction {
    void showDialog(DialogType type, String title, ParamMap params, UICallback callback);

    void closeDialog();

    void onBackPressed();


}
