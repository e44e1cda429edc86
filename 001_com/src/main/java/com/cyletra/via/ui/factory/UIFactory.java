/*
 * Builds UI objects for the rest of the app. Dialogs come from inflating the layout that a
 * DialogType names, and fragments come from loading a class by name through reflection. One
 * eagerly built instance is shared through getInstance, and the class holds no other state.
 */
package com.cyletra.via.ui.factory;

import android.content.Context;
import android.view.LayoutInflater;

import app.dialog.model.DialogType;

import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.protocols.ui.IFragmentInteraction;
import com.cyletra.via.ui.dialogs.DialogBaseView;

public class UIFactory {
	
	private static UIFactory ourInstance = new UIFactory();
    private static final String FRAGMENT_PACKAGE = "com.cyletra.via.ui.fragments.";
    private static final String DIALOG_PACKAGE = "com.cyletra.via.ui.customcontrols.";

	public static UIFactory getInstance() {
		return ourInstance;
	}

	public DialogBaseView instantiateDialog(DialogType dType) {

		Context mContext = ViaApplication.getInstance();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The dialog is inflated with no parent, and its root view must be a DialogBaseView or
		// this cast throws ClassCastException.
		return (DialogBaseView) inflater.inflate(dType.getLayoutId(), null);

	}

	public IFragmentInteraction instantiateFragment(String fragClassName) {

        if( fragClassName == null ) {
            throw new IllegalArgumentException( "Provided class name is null" );
        }
        IFragmentInteraction fragment;
		try {

            // The name is relative to the fragments package, e.g. "AboutFragment" loads
            // com.cyletra.via.ui.fragments.AboutFragment.
            Class<?> fragmentClass = Class.forName( FRAGMENT_PACKAGE + fragClassName );

			// The loaded class needs an accessible no-argument constructor and must implement
			// IFragmentInteraction, or newInstance or the cast fails.
			fragment = (IFragmentInteraction) fragmentClass.newInstance();

		} catch (ClassNotFoundException e) {
			// Each checked reflection failure is rethrown as IllegalArgumentException with the
			// name and the original message, so callers need to handle only one type.
			throw new IllegalArgumentException("Can't find [" + fragClassName
					+ "]. Error - " + e.getMessage());
		} catch (InstantiationException e) {
			throw new IllegalArgumentException("Can't instantiate ["
					+ fragClassName + "]. Error - " + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Illegal argument ["
					+ fragClassName + "]. Error - " + e.getMessage());
		}
		return fragment;
	}

	private UIFactory() {
	}

}
