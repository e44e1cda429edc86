/*
 * Creates UI objects on request through one shared instance. It inflates dialog views from a
 * layout chosen by their type, and creates fragments by reflection from a class name relative to
 * the fragments package. Nothing is attached or cached here, so each call returns a new object.
 */
package com.cytalia.via.ui.factory;

import android.content.Context;
import android.view.LayoutInflater;

import com.cytalia.via.ViaApplication;
import com.cytalia.via.common.protocols.ui.IFragmentInteraction;
import com.cytalia.via.ui.dialogs.DialogBaseView;

import model.DialogType;

public class UIFactory {

    //region Members

    private static UIFactory ourInstance = new UIFactory();
    private static final String DIALOG_PACKAGE = "com.cytalia.via.ui.customcontrols.";
    private static final String FRAGMENT_PACKAGE = "com.cytalia.via.ui.fragments.";

    //endregion

    //region constructors

    private UIFactory() {
    }

    /**
     * Returns the instance built when the class loads, so no locking is needed.
     */
    public static UIFactory getInstance() {
        return ourInstance;
    }

    //endregion

    public DialogBaseView instantiateDialog(DialogType dialogType) {
        // Inflates with the application's context rather than an activity's, and with no parent
        // view.
        LayoutInflater inflater = (LayoutInflater) ViaApplication.getInstance().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout's root view must be a DialogBaseView, or this cast throws ClassCastException.
        DialogBaseView dialogView = (DialogBaseView) inflater.inflate(dialogType.getLayoutId(), null);
        return dialogView;
    }

    public IFragmentInteraction instantiateFragment(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("Provided class name is null");
        }

        try {
            // For example, "AboutFragment" becomes com.cytalia.via.ui.fragments.AboutFragment. The
            // class needs an accessible no-argument constructor.
            String fullPackageName = FRAGMENT_PACKAGE + packageName;
            Class<?> classRef = Class.forName(fullPackageName);
            // A class that does not implement IFragmentInteraction fails here with
            // ClassCastException, which the catches below do not convert.
            IFragmentInteraction fragment = (IFragmentInteraction) classRef.newInstance();
            return fragment;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Can't find [" + packageName + "]. Error - " + e.getMessage());
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Can't instantiate [" + packageName + "]. Error - " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Illegal argument [" + packageName + "]. Error - " + e.getMessage());
        }
    }
}
