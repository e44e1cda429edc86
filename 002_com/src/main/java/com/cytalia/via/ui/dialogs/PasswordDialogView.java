/*
 * Asks the user for a password in a dialog with a title, description, suggestion, status icon and
 * two buttons. Inflation wires the buttons through initializeDialogView. The action button refuses
 * an empty field by shaking it; otherwise it hides the dialog and reports OK with a ConfigMap
 * holding "out_password". The cancel button, and back through it, hides the dialog and reports
 * Cancel with no data. updateDialogViewUI sets texts, labels and icon from ParamMap keys before
 * the base class shows the view.
 */
package com.cytalia.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;
import model.ParamMap;
import model.Status;

public class PasswordDialogView extends DialogBaseView {

    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private TextView mDescriptionTextView;
    private Button mActionButton;
    private Button mOtherButton;
    private EditText mPasswordEditText;
    private TextView mMessageIconView;

    public PasswordDialogView(Context context) {
        super(context);
    }

    public PasswordDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBackPressed(){
        // Back delegates to the cancel button, so it hides the view and reports
        // DialogResult.Cancel. mOtherButton is set only after inflation.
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
        mPasswordEditText = (EditText)findViewById(R.id.password_input_edittext);
        mMessageIconView = (TextView) findViewById(R.id.iconView);

        mActionButton = (Button) findViewById(R.id.dialogActionButton);
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shakes and keeps the dialog open, and no callback is made. Any
                // non-empty text, even a single space, is accepted.
                if (mPasswordEditText.getText().length() == 0) {
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
                    mPasswordEditText.startAnimation(shake); // starts animation
                } else {
                    // The view is hidden before the result is built and sent, so isDialogShowing
                    // is false inside the callback.
                    closeDialog();

                    ConfigMap configMap = new ConfigMap();
                    if (mPasswordEditText.getText() != null) {
                        // The value stored is the field's own Editable, not a String copy. The
                        // field is not cleared on close, so the same object keeps the text and
                        // reflects later edits made in this field.
                        configMap.put("out_password", mPasswordEditText.getText());
                    }

                    UICallback callback = getCallback();
                    // Without a callback the dialog just closes and the password goes nowhere.
                    if (callback != null) {
                        callback.onResult(DialogResult.OK, configMap);
                    }
                }
            }
        });

        mOtherButton = (Button) findViewById(R.id.dialogCancelButton);
        mOtherButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // Cancel sends no map, so the callback gets null data.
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
        // A missing or empty title throws IllegalArgumentException before anything changes, and
        // the dialog is not shown.
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Provided message title is null or empty");
        }

        mTitleTextView.setText(title);

        // With null params only the title changes. The password field also keeps any text from an
        // earlier show.
        if (params == null)
            return;

        String description = (String)params.get("description");
        String suggestion = (String)params.get("suggestion");

        String okString = (String)params.get("button1_title");
        String otherString = (String)params.get("button2_title");

        // Labels change only when their keys are present. An absent key keeps the current label.
        if (okString != null) {
            mActionButton.setText(okString);
        }

        if (otherString != null) {
            mOtherButton.setText(otherString);
        }

        // Null values here leave these text views empty.
        mMessageTextView.setText(description);
        mDescriptionTextView.setText(suggestion);

        Status type = Status.None;
        String typeString = (String) params.get("message_type");

        if (typeString != null) {
            // valueOf needs the exact, case-sensitive name of a Status constant and throws
            // IllegalArgumentException for any other string. A missing key means None.
            type = Status.valueOf(typeString);
        }

        // Each known status sets a font-icon glyph, its spoken description and a colour resource.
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
