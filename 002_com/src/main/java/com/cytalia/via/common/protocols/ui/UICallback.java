/*
 * Delivers a dialog's or presented form's result and returned values to its caller.
 */
package com.cytalia.via.common.protocols.ui;

import model.ConfigMap;
import model.DialogResult;

public interface UICallback {
   void onResult(final DialogResult result, final ConfigMap returnVal);
}
