/*
 * Contract shared by the dialog views: show with a type, title, input map and callback, handle
 * back, and close.
 */
package com.cyletra.via.ui.dialogs;

import app.dialog.model.DialogType;
import app.dialog.model.StringMap;

import com.cyletra.via.common.protocols.ui.UICallback;

public interface IDialogInteraction {
	public void showDialog(DialogType dialogType, String title, StringMap input, UICallback callback);

	public void onBackPressed();

	public void closeDialog();
}
