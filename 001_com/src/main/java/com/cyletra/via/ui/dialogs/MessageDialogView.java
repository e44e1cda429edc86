/*
 * Shows a message with a title, description, suggestion, status icon and two buttons, and reports
 * which button was pressed. After inflation, initializeDialogView binds the views. It wires the
 * action button to DialogResult.OK and the other button to DialogResult.Cancel, each with a null
 * payload. showDialog in the base class then calls updateDialogViewUI to fill the texts. Each
 * button hides the view before it calls the callback.
 */
package com.cyletra.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.model.DialogResult;
import app.dialog.model.Status;
import app.dialog.model.StringMap;

import com.cyletra.via.R;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

public class MessageDialogView extends DialogBaseView {

	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private TextView mDescriptionTextView;
	private TextView mMessageIconView;
	private Button mActionButton;
	private Button mOtherButton;

	public MessageDialogView(Context context) {
		super(context);
	}

	public MessageDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Back goes through the cancel button's listener, so the view hides and Cancel is sent, just
	 * as for a tap.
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
		mMessageIconView = (TextView) findViewById(R.id.iconView);
		mActionButton = (Button) findViewById(R.id.dialogActionButton);
		mActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageDialogView.this.closeDialog();
				MessageDialogView.this.getCallback().onResult(DialogResult.OK, null); //Sending OK Response when the OK button is tapped
			}
		});
		mOtherButton = (Button) findViewById(R.id.dialogCancelButton);
		mOtherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageDialogView.this.closeDialog();
				MessageDialogView.this.getCallback().onResult(DialogResult.Cancel, null); //Sending Cancel Response when the Cancel button is tapped
			}
		});

	}

	@Override
	protected void updateDialogViewUI(String title, StringMap input) {
		// A null or empty title throws before any view is touched, so the view is not shown.
		if (title == null || title.isEmpty()) {
			throw new IllegalArgumentException("Provided message title is null or empty");
		} else {

			mTitleTextView.setText(title);
			// A null input map changes only the title; everything else keeps its previous content.
			if (input != null) {

				String messageDescription = input.get("description");
				String messageSuggestion = input.get("suggestion");
				String button1Title = input.get("button1_title");
				String button2Title = input.get("button2_title");
				String messageType = input.get("message_type");

				// Each label changes only when its key is present; otherwise the layout's text or
				// the last shown text stays.
				if (button1Title != null) {
					mActionButton.setText(button1Title);
				}

				if (button2Title != null) {
					mOtherButton.setText(button2Title);
				}

				// A null description or suggestion is passed through, and TextView shows it as
				// empty text.
				mMessageTextView.setText(messageDescription);
				mDescriptionTextView.setText(messageSuggestion);

				// Update Icon
				Status status = messageType == null ? Status.None : Status.valueOf(messageType);
				String iconText = "";
				// Warning, Error and Success each set a font-icon glyph, its spoken description
				// and a color. An unknown message_type name has already thrown in valueOf above.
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
				// None lands here and only clears the glyph; the color and description stay from
				// the last show.
				default:
					mMessageIconView.setText("");
					break;
				}
			}
		}
	}

	/**
	 * Only calls super; the base class binds the views from there.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
