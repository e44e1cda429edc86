/*
 * Abstract base for the in-layout dialog views. After inflation it marks itself clickable and lets
 * the subclass bind its views. showDialog fills the UI, stores the callback and makes the view
 * visible. Showing and closing only change visibility, which isDialogShowing reads back.
 */
package com.cyletra.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.dialog.model.DialogType;
import app.dialog.model.StringMap;

import com.cyletra.via.common.protocols.ui.UICallback;

public abstract class DialogBaseView extends LinearLayout implements IDialogInteraction {

	/**
	 * Receives the dialog result; it is null until showDialog or setCallback stores one.
	 */
	private UICallback mCallback;

	public DialogBaseView(Context context) {
		super(context);
	}

	public DialogBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Protected
	protected abstract void initializeDialogView();

	protected abstract void updateDialogViewUI(String title, StringMap input);

	// Private
	private void initializeBaseDialogView() {
		// A clickable view consumes taps on its area, so they do not reach views behind it.
		setClickable(true);
		initializeDialogView();
	}

	public UICallback getCallback() {
		return mCallback;
	}

	@Override
	public void showDialog(DialogType dialogType, String title, StringMap input, UICallback callback) {
		// The UI is updated first, so if the subclass throws, the old callback and visibility stay
		// in place.
		updateDialogViewUI(title, input);
		mCallback = callback;
		setVisibility(VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Base class does not do anything
	}

	@Override
	public void closeDialog() {
		// INVISIBLE keeps the view's space in the layout, unlike GONE.
		setVisibility(INVISIBLE);
	}

	public boolean isDialogShowing() {
		return (getVisibility() == VISIBLE);
	}

	public void setCallback(UICallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initializeBaseDialogView();
	}

}
