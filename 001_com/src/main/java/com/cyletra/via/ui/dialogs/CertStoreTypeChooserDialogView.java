/*
 * Shows a dialog where the user picks a protected or unprotected cert store protection type and,
 * for the protected choice, types a password twice. After inflation, DialogBaseView calls
 * initializeDialogView once to bind the views and listeners. showDialog then calls
 * updateDialogViewUI, which fills the title, texts, button label and status icon from the input
 * map. Picking a radio button shows or hides the two password fields. The Done button checks the
 * entries, hides the view and sends the callback an ObjectMap holding the password and a
 * ProtectionState.
 */
package com.cyletra.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dialog.model.DialogResult;
import app.dialog.model.ObjectMap;
import app.dialog.model.ProtectionState;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.R;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class CertStoreTypeChooserDialogView extends DialogBaseView {
	
	/**
	 * These view references are set once in initializeDialogView and stay null until inflation has
	 * finished.
	 */
	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private TextView mDescriptionTextView;
	private TextView mMessageIconView;
	private RadioGroup mRadioGroup;
	private Button mDoneButton;
	private EditText mPasswordEditText;
	private EditText mReEnterPasswordEditText;

	public CertStoreTypeChooserDialogView(Context context) {
		super(context);
	}

	public CertStoreTypeChooserDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Back only hides the view; unlike the Done button, it sends no result to the callback.
	 */
	@Override
	public void onBackPressed() {
		closeDialog();
	}

	@Override
	protected void initializeDialogView() {
		mTitleTextView = (TextView) findViewById(R.id.dialogTitle);
		mMessageTextView = (TextView) findViewById(R.id.dialogMessage);
		mDescriptionTextView = (TextView) findViewById(R.id.dialogDescription);
		mMessageIconView = (TextView) findViewById(R.id.iconView);
		mRadioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		// This listener is registered before the edit texts are looked up below, hence the null
		// checks. A checked id that matches neither radio button leaves the fields' visibility
		// unchanged.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.protectedRadioButton) {
					if(mPasswordEditText != null && mReEnterPasswordEditText != null){
						mPasswordEditText.setVisibility(VISIBLE);
						mReEnterPasswordEditText.setVisibility(VISIBLE);
					}
				} else if (checkedId == R.id.unprotectedRadioButton) {
					if(mPasswordEditText != null && mReEnterPasswordEditText != null){
						mPasswordEditText.setVisibility(GONE);
						mReEnterPasswordEditText.setVisibility(GONE);
					}
				}
			}
		});
		mPasswordEditText = (EditText) findViewById(R.id.password_input_edittext);
		// Both password fields start hidden, which matches the state where no radio button is
		// checked yet.
		mPasswordEditText.setVisibility(GONE);
		mReEnterPasswordEditText = (EditText) findViewById(R.id.re_password_input_edittext);
		mReEnterPasswordEditText.setVisibility(GONE);
		mDoneButton = (Button) findViewById(R.id.dialogDoneButton);
		mDoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// getCheckedRadioButtonId returns -1 when nothing is selected; the group shakes
				// and the dialog stays open.
				if(mRadioGroup.getCheckedRadioButtonId()== -1){
					Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
		            mRadioGroup.startAnimation(shake);
				}else{
					// Visible fields mean the protected choice, so a password must be typed and
					// confirmed. The checks run in order, so an empty first field is flagged
					// before an empty second one.
					if (mPasswordEditText.getVisibility() == VISIBLE && mReEnterPasswordEditText.getVisibility() == VISIBLE) {
						if (mPasswordEditText.getText().length() == 0) {
		                  Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
		                  mPasswordEditText.startAnimation(shake);
						}else if (mReEnterPasswordEditText.getText().length() == 0) {
		                  Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
		                  mReEnterPasswordEditText.startAnimation(shake);
		              }else if(!mPasswordEditText.getText().toString().equals(mReEnterPasswordEditText.getText().toString())){
		            	  	mReEnterPasswordEditText.setText("");
		            	  	mReEnterPasswordEditText.setHint("The passwords did not match. Please re-enter the password");
		            	  	Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
		                  	mReEnterPasswordEditText.startAnimation(shake);
		            	  	
		              } else {
							// Both entries match here. The password string and the ProtectionState
							// for the checked radio id go into the map under the keys out_password
							// and out_cert_store_protection_type.
							ObjectMap outputObj = new ObjectMap();
							outputObj.put("out_password", mPasswordEditText.getText().toString());
							int selectedId = mRadioGroup.getCheckedRadioButtonId();
							if (selectedId == R.id.protectedRadioButton) {
								outputObj.put("out_cert_store_protection_type", ProtectionState.Protected);
							} else if (selectedId == R.id.unprotectedRadioButton) {
								outputObj.put("out_cert_store_protection_type", ProtectionState.UnProtected);
							}
							// The view is hidden before the callback runs, so isDialogShowing
							// already returns false inside onResult.
							CertStoreTypeChooserDialogView.this.closeDialog();
							CertStoreTypeChooserDialogView.this.getCallback().onResult(DialogResult.OK, outputObj);
						}
					}else{
						// Hidden fields mean the unprotected choice. The password is taken as it
						// stands, which may be an empty string, and no confirmation is checked.
						ObjectMap outputObj = new ObjectMap();
						outputObj.put("out_password", mPasswordEditText.getText().toString());
						int selectedId = mRadioGroup.getCheckedRadioButtonId();
						if (selectedId == R.id.protectedRadioButton) {
							outputObj.put("out_cert_store_protection_type", ProtectionState.Protected);
						} else if (selectedId == R.id.unprotectedRadioButton) {
							outputObj.put("out_cert_store_protection_type", ProtectionState.UnProtected);
						}
						CertStoreTypeChooserDialogView.this.closeDialog();
						CertStoreTypeChooserDialogView.this.getCallback().onResult(DialogResult.OK, outputObj);
					}
				}
			}
		});

	}

	@Override
	protected void updateDialogViewUI(String title, StringMap input) {
		// A null or empty title throws before any view changes, so showDialog neither stores the
		// callback nor shows the view.
		if (title == null || title.isEmpty()) {
			throw new IllegalArgumentException("Provided message title is null or empty");
		} else {
			mTitleTextView.setText(title);
			// With a null input map only the title changes; the other texts, the button label and
			// the icon keep what the previous show set.
			if (input != null) {
				String messageDescription = input.get("description");
				String messageSuggestion = input.get("suggestion");
				String actionButtonTitle = input.get("button1_title");
				String messageType = input.get("message_type");
				// A missing button1_title keeps the current label, from the layout or from an
				// earlier show.
				if (actionButtonTitle != null) {
					mDoneButton.setText(actionButtonTitle);
				}
				
				mMessageTextView.setText(messageDescription);
				mDescriptionTextView.setText(messageSuggestion);
				// Update Icon
				Status status = messageType == null ? Status.None : Status.valueOf(messageType);
				String iconText = "";
				// Status.valueOf above needs an exact constant name and throws
				// IllegalArgumentException for any other string; a null type becomes Status.None.
				switch (status) {
				case Warning:
					iconText = getContext().getString(R.string.FontIconMessageWarning);
					mMessageIconView.setText(iconText);
					mMessageIconView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconText));
					mMessageIconView.setTextColor(CommonSDKUtils.getColor(R.color.message_warning_icon_background, getContext()));
					break;
				case Error:
					iconText = getContext().getString(R.string.FontIconMessageError);
					mMessageIconView.setText(iconText);
					mMessageIconView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconText));
					mMessageIconView.setTextColor(CommonSDKUtils.getColor(R.color.message_error_icon_background, getContext()));
					break;
				case Success:
					iconText = getContext().getString(R.string.FontIconMessageSuccess);
					mMessageIconView.setText(iconText);
					mMessageIconView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconText));
					mMessageIconView.setTextColor(CommonSDKUtils.getColor(R.color.message_success_icon_background, getContext()));
					break;
				// None and any status not listed above only clear the glyph; the color and content
				// description stay as they were last set.
				default:
					mMessageIconView.setText("");
					break;
				}
			}
		}
	}

	/**
	 * Only calls super; the base class's onFinishInflate does the binding from there.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
