/*
 * Shows a message with a title, description, suggestion, status icon and two buttons, and reports
 * which button was pressed. Inflation wires both buttons through initializeDialogView. Each button
 * hides the dialog and then, if a callback is set, reports OK or Cancel with no data. Back reuses
 * the cancel button's click, so back and cancel give the same result. updateDialogViewUI takes
 * texts, button labels and the icon from ParamMap keys.
 */
package com.cytalia.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.DialogResult;
import model.ParamMap;
import model.Status;

public class MessageDialogView extends DialogBaseView {

    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private TextView mDescriptionTextView;
    private Button mActionButton;
    private Button mOtherButton;
    private TextView mMessageIconView;

    public MessageDialogView(Context context) {
        super(context);
    }

    public MessageDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBackPressed(){
        // callOnClick runs the cancel listener directly, so back hides the view and reports
        // DialogResult.Cancel. mOtherButton is only set once inflation has finished.
        mOtherButton.callOnClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void initializeDialogView() {
        mTitleTextView = (TextView) findViewById(R.id.dialogTitle);
        mMessageTextView = (TextView) findViewById(R.id.dialogMessage);
        mDescriptionTextView = (TextView) findViewById(R.id.dialogDescription);
        mMessageIconView = (TextView) findViewById(R.id.iconView);

        mActionButton = (Button) findViewById(R.id.dialogActionButton);
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is hidden before the callback runs, so isDialogShowing is false inside
                // it.
                closeDialog();
                UICallback callback = getCallback();
                // The callback can be null if showDialog was given none or setCallback(null) was
                // called. Then the press only hides the dialog.
                if(callback != null) {
                    callback.onResult(DialogResult.OK, null);
                }
            }
        });

        mOtherButton = (Button) findViewById(R.id.dialogCancelButton);
        mOtherButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                closeDialog();
                UICallback callback = getCallback();
                if(callback != null) {
                    callback.onResult(DialogResult.Cancel, null);
                }
            }
        });
    }

    @Override
    protected void updateDialogViewUI(String title, ParamMap params) {
        // A missing or empty title throws IllegalArgumentException before anything changes, so the
        // dialog is neither updated nor shown.
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Provided message title is null or empty");
        }

        mTitleTextView.setText(title);

        // With null params only the title changes. Texts, labels and icon stay as the last show
        // left them.
        if (params == null)
            return;

        String description = (String)params.get("description");
        String suggestion = (String)params.get("suggestion");

        String okString = (String)params.get("button1_title");
        String otherString = (String)params.get("button2_title");

        // A label is replaced only when its key is present. An absent key keeps the current label
        // rather than resetting it.
        if (okString != null) {
            mActionButton.setText(okString);
        }

        if (otherString != null) {
            mOtherButton.setText(otherString);
        }

        // Null values here leave the text views empty.
        mMessageTextView.setText(description);
        mDescriptionTextView.setText(suggestion);

        Status type = Status.None;
        String typeString = (String) params.get("message_type");

        if (typeString != null) {
            // valueOf needs the exact, case-sensitive name of a Status constant and throws
            // IllegalArgumentException for any other string. A missing key means None.
            type = Status.valueOf(typeString);
        }

        // Each known status picks a font-icon glyph, its accessibility description and a colour
        // resource.
        switch (type) {
            case Success:
                String successFontIcon = getContext().getString(R.string.FontIconMessageSuccess);
                mMessageIconView.setText(successFontIcon);
                mMessageIconView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(successFontIcon));
                mMessageIconView.setTextColor(CommonSDKUtils.getColor(R.color.message_success_icon_background, getContext()));
                break;
            case Warning:
                String warningFontIcon = getContext().getString(R.string.FontIconMessageWarning);
                mMessageIconView.setText(warningFontIcon);
                mMessageIconView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(warningFontIcon));
                mMessageIconView.setTextColor(CommonSDKUtils.getColor(R.color.message_warning_icon_background, getContext()));
                break;
            case Error:
                String errorFontIcon = getContext().getString(R.string.FontIconMessageError);
                mMessageIconView.setText(errorFontIcon);
                mMessageIconView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(errorFontIcon));
                mMessageIconView.setTextColor(CommonSDKUtils.getColor(R.color.message_error_icon_background, getContext()));
                break;
            default:
                // Icon text and content description are cleared. Colour is left from the last show.
                mMessageIconView.setText("");
                mMessageIconView.setContentDescription(null);
                break;
        }
    }
}
