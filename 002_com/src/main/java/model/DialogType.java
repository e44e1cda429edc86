/*
 * Ties each dialog kind to the layout resource it inflates; None and Message share the message
 * dialog layout.
 */
package model;

import com.cytalia.via.R;

public enum DialogType {
    None(R.layout.message_dialog_view),
    Message(R.layout.message_dialog_view),
    Password(R.layout.password_dialog_view),
    CertificateStoreType(R.layout.certstore_type_chooser_view);

    private int layoutId;

    DialogType(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return this.layoutId;
    }
}
