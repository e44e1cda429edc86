/*
 * Callback carrying a DialogResult and an ObjectMap of result parameters.
 */
package com.cyletra.via.common.protocols.ui;

import app.dialog.model.DialogResult;
import app.dialog.model.ObjectMap;

public interface UICallback
{
    void onResult(DialogResult result, ObjectMap params);
}
