/*
 * Ties each dialog kind to a layout resource id; None and Message both point to the message
 * layout.
 */
package app.dialog.model;

import com.cyletra.via.R;

public enum DialogType {
    None(R.layout.message_dialog_view),
    Message(R.layout.message_dialog_view),
    Password(R.layout.password_dialog_view),
    CertificateStoreType(R.layout.certstore_type_chooser_view);

    private DialogType(int layoutId) {
        setLayoutId(layoutId);
    }

    private int layoutId;

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Changes the id on the shared constant for every caller.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
