/*
 * Holds the show, hide and callback handling shared by the dialog views. Inflation calls the
 * subclass's initializeDialogView once, after setClickable. showDialog fills the views through
 * updateDialogViewUI, then stores the callback and makes the view visible. closeDialog only hides
 * the view. Whether the dialog is showing is read from visibility alone.
 */
package com.cytalia.via.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cytalia.via.common.protocols.ui.UICallback;

import model.DialogType;
import model.ParamMap;

public abstract class DialogBaseView extends LinearLayout implements IDialogInteraction {


    private UICallback mCallback;

    public DialogBaseView(Context context) {
        super(context);
    }

    public DialogBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initializeBaseDialogView() {
        setClickable(true); // consume touches to first layer
        initializeDialogView();
    }

    @Override
    public void closeDialog() {
        setVisibility(INVISIBLE);
    }

    public UICallback getCallback() {
        return mCallback;
    }

    public boolean isDialogShowing() {
        // INVISIBLE and GONE both count as not showing.
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs after the child views are inflated, so the subclasses' findViewById calls find
        // them.
        initializeBaseDialogView();
    }

    @Override
    public void onBackPressed() {
    }

    public void setCallback(UICallback callback) {
        mCallback = callback;
    }

    abstract protected void initializeDialogView();

    abstract protected void updateDialogViewUI(String title, ParamMap params);

    @Override
    public void showDialog(DialogType type, String title, ParamMap params, UICallback callback) {
        // The update runs first, so a rejected title throws before the old callback is replaced or
        // the view is shown.
        updateDialogViewUI(title, params);

        mCallback = callback;
        setVisibility(VISIBLE);
    }
}
