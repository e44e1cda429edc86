/*
 * Shows a dialog in which the user picks a certificate store protection level from a radio group
 * and, for the protected choice, types a password and types it again. Inflation runs
 * initializeDialogView through the base class. That method wires the radio listener to show or
 * hide the two password fields, and the done button to check the input and report the choice.
 * showDialog fills the title, texts, button label and status icon through updateDialogViewUI. On
 * success the dialog is hidden and the callback gets DialogResult.OK with a ConfigMap holding
 * "out_password" and "out_cert_store_protection_type".
 */
package com.cytalia.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;
import model.ParamMap;
import model.ProtectionLevel;
import model.Status;

public class CertStoreTypeChooserDialogView extends DialogBaseView {

    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private TextView mDescriptionTextView;
    private Button mDoneButton;
    private TextView mMessageIconView;
    private RadioGroup mRadioGroup;
    private EditText mPasswordEditText;
    private EditText mReEnterPasswordEditText;

    public CertStoreTypeChooserDialogView(Context context) {
        super(context);
    }

    public CertStoreTypeChooserDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBackPressed() {
        // Back only hides the view and never calls the callback, so the caller gets no result. The
        // other dialogs here report Cancel instead.
        closeDialog();
    }

    @Override
    protected void onFinishInflate() {
        // The super call must stay, because the base class's onFinishInflate is what calls
        // initializeDialogView.
        super.onFinishInflate();
    }

    @Override
    protected void initializeDialogView() {
        mTitleTextView = (TextView) findViewById(R.id.dialogTitle);
        mMessageTextView = (TextView) findViewById(R.id.dialogMessage);
        mDescriptionTextView = (TextView) findViewById(R.id.dialogDescription);
        mMessageIconView = (TextView) findViewById(R.id.iconView);

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // The listener is registered before the password fields are looked up below, so the null
        // checks cover a check change that fires before they are assigned.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.protectedRadioButton) {
                        if (mPasswordEditText != null && mReEnterPasswordEditText != null) {
                            mPasswordEditText.setVisibility(VISIBLE);
                            mReEnterPasswordEditText.setVisibility(VISIBLE);
                        }
                    }
                    else if (checkedId == R.id.unprotectedRadioButton) {
                        if (mPasswordEditText != null && mReEnterPasswordEditText != null) {
                            mPasswordEditText.setVisibility(GONE);
                            mReEnterPasswordEditText.setVisibility(GONE);
                        }
                    }
            }
        });

        mPasswordEditText = (EditText) findViewById(R.id.password_input_edittext);
        // Both fields start hidden, so the done handler takes the no-password path until the
        // protected button is checked.
        mPasswordEditText.setVisibility(GONE);
        mReEnterPasswordEditText = (EditText)findViewById(R.id.re_password_input_edittext);
        mReEnterPasswordEditText.setVisibility(GONE);

        mDoneButton = (Button) findViewById(R.id.dialogDoneButton);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                ConfigMap inputParams = new ConfigMap();
                // getCheckedRadioButtonId returns -1 when no button is checked, and then the group
                // shakes and the dialog stays open.
                int radioButtonID = mRadioGroup.getCheckedRadioButtonId();
                if (radioButtonID == -1) {
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
                    mRadioGroup.startAnimation(shake);
                }
                else if (mPasswordEditText.getVisibility() == VISIBLE &&
                         mReEnterPasswordEditText.getVisibility() == VISIBLE) {
                    // If the password/re-enter password edittexts are empty
                    if (mPasswordEditText.getText().length() == 0) {
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
                        mPasswordEditText.startAnimation(shake);
                    }
                    else if (mReEnterPasswordEditText.getText().length() == 0) {
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
                        mReEnterPasswordEditText.startAnimation(shake);
                    }
                    else if (!mPasswordEditText.getText().toString().equals(mReEnterPasswordEditText.getText().toString())) {
                        // On a mismatch only the confirmation is cleared, and the message is shown
                        // as its hint. The first field keeps its text, so the user retypes just
                        // the second.
                        mReEnterPasswordEditText.setText("");
                        mReEnterPasswordEditText.setHint("The passwords did not match. Please re-enter the password");
                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
                        mReEnterPasswordEditText.startAnimation(shake);
                    }
                    else {
                        // The password is stored as a String copy of the field text.
                        inputParams.put("out_password", mPasswordEditText.getText().toString());
                        if (radioButtonID == R.id.protectedRadioButton) {
                            inputParams.put("out_cert_store_protection_type", ProtectionLevel.Protected);
                        }
                        else if (radioButtonID == R.id.unprotectedRadioButton) {
                            inputParams.put("out_cert_store_protection_type", ProtectionLevel.UnProtected);
                        }

                        // The view is hidden before the callback runs, so isDialogShowing is
                        // already false inside it.
                        closeDialog();
                        getCallback().onResult(DialogResult.OK, inputParams);
                    }
                }
                else {
                    // Hiding a field does not clear it. Text typed while protected was checked is
                    // still sent here after a switch to unprotected, and otherwise an empty string
                    // is sent.
                    inputParams.put("out_password", mPasswordEditText.getText().toString());
                    if (radioButtonID == R.id.protectedRadioButton) {
                        inputParams.put("out_cert_store_protection_type", ProtectionLevel.Protected);
                    }
                    else if (radioButtonID == R.id.unprotectedRadioButton) {
                        inputParams.put("out_cert_store_protection_type", ProtectionLevel.UnProtected);
                    }

                    closeDialog();
                    getCallback().onResult(DialogResult.OK, inputParams);
                }
            }
        });
    }

    @Override
    protected void updateDialogViewUI(String title, ParamMap params) {
        // A missing or empty title throws IllegalArgumentException before any view is changed, so
        // showDialog neither stores the callback nor shows the view.
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Provided message title is null or empty");
        }

        mTitleTextView.setText(title);

        // With null params the message, description, button label and icon keep whatever the
        // previous show set.
        if (params == null)
            return;

        String description = (String)params.get("description");
        String suggestion = (String)params.get("suggestion");

        // This dialog has a single button, so only "button1_title" is read. When it is absent the
        // current label stays.
        String okString = (String)params.get("button1_title");

        if (okString != null) {
            mDoneButton.setText(okString);
        }

        // These are set even when null, which leaves the text views empty.
        mMessageTextView.setText(description);
        mDescriptionTextView.setText(suggestion);

        Status type = Status.None;
        String typeString = (String) params.get("message_type");

        if (typeString != null) {
            // valueOf needs the exact, case-sensitive name of a Status constant and throws
            // IllegalArgumentException for any other string. A missing key means None.
            type = Status.valueOf(typeString);
        }

        // Each known status sets a font-icon glyph, a spoken description of that glyph, and its
        // matching colour.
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
