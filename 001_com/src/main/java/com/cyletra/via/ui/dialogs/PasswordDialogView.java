/*
 * Asks for a password under a title, message and status icon, with OK and cancel buttons.
 * initializeDialogView, run once after inflation, binds the views and wires both buttons.
 * updateDialogViewUI, run by showDialog, fills the texts and icon from the input map. OK with an
 * empty field shakes the field and keeps the dialog open. Otherwise the view hides and the
 * callback gets DialogResult.OK with the password in an ObjectMap; cancel and back hide it and
 * send DialogResult.Cancel with no map.
 */
package com.cyletra.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.model.DialogResult;
import app.dialog.model.ObjectMap;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.R;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class PasswordDialogView extends DialogBaseView {

	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private TextView mDescriptionTextView;
	private TextView mMessageIconView;
	private Button mActionButton;
	private Button mOtherButton;
	private EditText mPasswordEditText;

	public PasswordDialogView(Context context) {
		super(context);
	}

	public PasswordDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Back reuses the cancel button's listener, so it also reports Cancel.
	 */
	@Override
	public void onBackPressed() {
		mOtherButton.callOnClick();
	}

	@Override
	protected void initializeDialogView() {
		mTitleTextView = (TextView) findViewById(R.id.dialogTitle);
		mMessageTextView = (TextView) findViewById(R.id.dialogMessage);
		mDescriptionTextView = (TextView) findViewById(R.id.dialogDescription);
		mPasswordEditText = (EditText) findViewById(R.id.password_input_edittext);
		mMessageIconView = (TextView) findViewById(R.id.iconView);
		mActionButton = (Button) findViewById(R.id.dialogActionButton);
		mActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only an empty field is refused; any non-empty text, even spaces alone, is
				// accepted.
				if (mPasswordEditText.getText().length() == 0) {
                  Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake_horizontal_animation);
                  mPasswordEditText.startAnimation(shake);
               } else {
	               // The view is hidden before the map is built and the callback runs, so
	               // isDialogShowing is already false inside onResult.
	               PasswordDialogView.this.closeDialog();
	               ObjectMap outputObj = new ObjectMap();
	               if (mPasswordEditText.getText() != null) {
	                  // The map holds the Editable returned by getText, not a String, so a reader
	                  // of out_password receives a CharSequence.
	                  outputObj.put("out_password", mPasswordEditText.getText());
	               }
	               PasswordDialogView.this.getCallback().onResult(DialogResult.OK, outputObj); //Sending OK Response when the OK button is tapped
               }
			}
		});
		mOtherButton = (Button) findViewById(R.id.dialogCancelButton);
		mOtherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel sends a null map, so out_password is only ever delivered with OK.
				PasswordDialogView.this.closeDialog();
				PasswordDialogView.this.getCallback().onResult(DialogResult.Cancel, null); 
			}
		});

	}

	@Override
	protected void updateDialogViewUI(String title, StringMap input) {
		// A null or empty title throws before any view changes.
		if (title == null || title.isEmpty()) {
			throw new IllegalArgumentException("Provided message title is null or empty");
		} else {

			mTitleTextView.setText(title);
			// With no input map only the title changes; the texts, labels and icon keep what the
			// last show set.
			if (input != null) {

				String messageDescription = input.get("description");
				String messageSuggestion = input.get("suggestion");
				String button1Title = input.get("button1_title");
				String button2Title = input.get("button2_title");
				String messageType = input.get("message_type");

				// Labels change only for keys present in the map.
				if (button1Title != null) {
					mActionButton.setText(button1Title);
				}

				if (button2Title != null) {
					mOtherButton.setText(button2Title);
				}

				mMessageTextView.setText(messageDescription);
				mDescriptionTextView.setText(messageSuggestion);

				// Update Icon
				Status status = messageType == null ? Status.None : Status.valueOf(messageType);
				String iconText = "";
				// Status.valueOf above needs an exact constant name and throws otherwise. Null
				// becomes None, which reaches the default case like any unlisted status.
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
				// The default case clears only the glyph, leaving the last color and content
				// description.
				default:
					mMessageIconView.setText("");
					break;
				}
			}
		}
	}

	/**
	 * Only calls super; the binding happens in the base class's onFinishInflate.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
