/*
 * Static helpers that build and show the app's alert dialogs, most of them through one builder
 * that adds the app logo. Overloads that take resource ids resolve them to strings and delegate to
 * the string versions. The forms without button arguments default to the platform yes and no
 * labels. The IKE helpers read the shared connection state from the application and show a
 * chooser. When the user picks something, they write the chosen profile index or certificate alias
 * back into that state and into preferences, then call the caller's callback. The password popup
 * puts its input fields on the same shared state instead of returning them.
 */
package com.cyletra.via;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.security.KeyChainAliasCallback;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import cert.CertDialogs;
import cert.CertFiles;

import com.cyletra.via.config.IkeAuthType;

public final class ViaDialogs
{
    
    public static interface IkeAuthProfileCallback
    {
        public void profile( int profile );
    }
    
    
    /**
     * Common starting point for the builder-made dialogs in this class, so each one carries the
     * logo icon.
     */
    public static AlertDialog.Builder viaDialogBuilder( Context context )
    {
        return new AlertDialog.Builder( context ).setIcon( R.drawable.via_logo );
    }
    
    public static void showCertStoreTypePopup( final Context context, String title, String message,
                                               final DialogInterface.OnClickListener listener )
    {
        // Both buttons share one listener, which tells them apart by its which argument:
        // BUTTON_POSITIVE for Protected, BUTTON_NEGATIVE for Unprotected.
        viaDialogBuilder( context ).setTitle( "KeyStore Type" )
                                   .setMessage( "Select KeyStore type. Password protected or unprotected" )
                                   .setPositiveButton( "Protected", listener ).setNegativeButton( "Unprotected",
                                                                                                  listener ).show();
    }
    
    public static void showDialog( Context context, String title, String message, String positiveButton,
                                   String negativeButton, final DialogInterface.OnClickListener listener )
    {
        // Not cancelable, so the back key does not close it; it closes only through one of its two
        // buttons, both of which report to the one listener.
        viaDialogBuilder( context ).setTitle( title ).setMessage( message ).setPositiveButton( positiveButton, listener )
                                   .setNegativeButton( negativeButton, listener ).setCancelable( false ).show();
    }
    
    public static void showDialog( Context context, String title, String message, int positiveButton,
                                   int negativeButton, final DialogInterface.OnClickListener listener )
    {
        showDialog( context, title, message, context.getString( positiveButton ), context.getString( negativeButton ),
                    listener );
    }
    
    public static void showDialog( Context context, int title, int message, int positiveButton, int negativeButton,
                                   final DialogInterface.OnClickListener listener )
    {
        showDialog( context, context.getString( title ), context.getString( message ),
                    context.getString( positiveButton ), context.getString( negativeButton ), listener );
    }
    
    public static void showDialog( Context context, String title, String message,
                                   final DialogInterface.OnClickListener listener )
    {
        // Defaults the buttons to the platform yes and no labels.
        showDialog( context, title, message, android.R.string.yes, android.R.string.no, listener );
    }
    
    public static void showDialog( Context context, int title, int message,
                                   final DialogInterface.OnClickListener listener )
    {
        showDialog( context, context.getString( title ), context.getString( message ), listener );
    }

    /**
     * Shows a dialog to chose profile inedex for IKE
     * @param context
     * @param controller - profile index controller
     * @param response - receives the selected index, or -1 on cancel
     */
    public static void showIkeAuthProfileChooserDialog( final Context context, final int controller, final IkeAuthProfileCallback response )
    {
        final ConnectionState viaData = ViaApplication.getInstance().getViaData();
        // The index currently stored for this controller. The click handler compares against it so
        // that picking the same profile writes nothing.
        final int currentProfile = viaData.resolveProfileIndex( controller );
        final int profileListSize = viaData.authConfig.authTypes.size();
        final CharSequence[] profileNameList = new CharSequence[profileListSize];
        // Labels are built from each auth type's toString in list order, so a clicked position is
        // also an index into authTypes.
        for ( int i=0; i < profileListSize ; i++ )
        {
            profileNameList[i] = viaData.authConfig.authTypes.get( i ).toString();
        }
        showListDialog( context, R.string.auth_profile_ike_select_title, profileNameList, //
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                Log.i( "ArubaVia", String.format("'%s' auth profile has been selected for IKE",
                                                                                viaData.authConfig.authTypes.get( which ).titleResId) );
                                // Only a changed choice updates the state and rewrites every
                                // profile index in preferences. The callback fires either way.
                                if (which != currentProfile)
                                {
                                    viaData.setProfileIndexAt( controller , which );
                                    ViaPreferences prefs = new ViaPreferences( context );
                                    prefs.setProfileIndices( viaData.profileIndices );
                                }
                                if (response != null)
                                {
                                    response.profile( which );
                                }
                            }
                        }, //
                        new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (response != null)
                                {
                                    response.profile( -1 );
                                }
                            }
                        } );
    }

     
    public static void showIkeCertificateChooserDialog( final Activity activity, final int controller , final KeyChainAliasCallback response)
    {
            final ConnectionState viaData = ViaApplication.getInstance().getViaData();
        Log.i("ArubaVia", "Ike Certificate Chooser Dialog called");

        // The system store is the default. Only when the OS lacks EC support and the auth config
        // is encrypted do the USER_CERT and EAP_TLS methods switch to the private store.
        CertFiles.StorageLocation storageLocation = CertFiles.StorageLocation.SYSTEM;

        if (!EnvironmentProvider.isECSupportedByOS()){
            if (viaData.authConfig.encrypted)
              {
                  if (IkeAuthType.USER_CERT == viaData.authConfig.eapMethod.type ||
                          IkeAuthType.EAP_TLS == viaData.authConfig.eapMethod.type){
                      storageLocation = CertFiles.StorageLocation.PRIVATE;
                  }else{
                      storageLocation = CertFiles.StorageLocation.SYSTEM;
                  }
              }

        }
        final String currentAlias;
        String mgmtAlias = viaData.proxyPassword; //proxy password is used for mgmt alias

        // A null or empty proxy password falls back to the alias saved for this controller.
        if(mgmtAlias == null || mgmtAlias.isEmpty()){
            Log.i("ArubaVia", "mgmt alias was empty trying to use alias from saved value");
            mgmtAlias = viaData.getCertificateAlias(controller);
        }

        currentAlias = mgmtAlias;

        if (currentAlias != null)
        {
        	Log.i("ArubaVia", "prompting user with preselected alias" + currentAlias);
        }else{
        	Log.i("ArubaVia", "prompting user with null alias");
        }
        Log.i("ArubaVia", "calling cert chooser dialog");
        // An empty alias is passed as null, so the chooser opens with nothing preselected.
        CertDialogs.chooseKeyStoreAlias(storageLocation, activity, ((currentAlias == null || currentAlias.isEmpty()) ? null : currentAlias), new KeyChainAliasCallback() {
            @Override
            public void alias(String selectedAlias) {
                if (selectedAlias != null) {    // Don't update on cancel
                    Log.i("ArubaVia", String.format("Credential alias %s has been selected", selectedAlias));
                	// Saves when the user picked a different alias. It also saves when the same
                	// alias was preselected from the proxy password but nothing is stored yet for
                	// this controller.
                	if (!selectedAlias.equals(currentAlias) || viaData.getCertificateAlias(controller).isEmpty())
                	{
                		Log.i("ArubaVia", String.format("setting selected cert alias"));
                		viaData.setCertificateAlias(controller, selectedAlias);
                		Log.i("ArubaVia", "check alias value after setting :" + viaData.getCertificateAlias(controller));
                		ViaPreferences prefs = new ViaPreferences(activity);
                    	// Writes the aliases of all controllers, not only this one.
                    	prefs.setIkeCertificates( viaData.certificateAliases );
                	}
                }else{
                    Log.i("ArubaVia", "cert chooser dialog returned null alias");
                }
                // The caller is told in every case and receives null on cancel.
                if (response != null)
                    response.alias( selectedAlias );
            }
        });

     
    }

    public static void showListDialog( Context context, String title, CharSequence[] list,
                                       final DialogInterface.OnClickListener listener,
                                       final DialogInterface.OnCancelListener cancelListener )
    {
        // Picking an item calls the click listener with its position; backing out calls the cancel
        // listener instead.
        viaDialogBuilder( context ).setTitle( title ).setItems( list, listener ).setOnCancelListener( cancelListener )
                                   .show();
    }

    public static void showListDialog( Context context, int title, CharSequence[] list,
                                       final DialogInterface.OnClickListener listener,
                                       final DialogInterface.OnCancelListener cancelListener )
    {
        showListDialog( context, context.getString( title ), list, listener, cancelListener );
    }
    
    public static void showPasswordPopup( final Context context, String title, String message,
                                          final DialogInterface.OnClickListener listener )
    {
        ConnectionState viaData = ViaApplication.getInstance().getViaData();
        // The first field, a masked password entry, is stored as the shared state's usernameField.
        viaData.usernameField = new EditText( context );
        viaData.usernameField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        viaData.usernameField.setHint( "Enter Password" );
        
        final LinearLayout layout = new LinearLayout( context );
        layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
                                                               LinearLayout.LayoutParams.FILL_PARENT ) );
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.addView( viaData.usernameField );
        
        // Only this title, matched case-insensitively, adds a second masked field for re-entering
        // the password.
        if ( title.equalsIgnoreCase( "Set KeyStore Password" ) )
        {
            viaData.passwordField = new EditText( context );
            viaData.passwordField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
            viaData.passwordField.setHint( "Re-enter Password" );
            layout.addView( viaData.passwordField );
        }
        
        // OK and Cancel share the listener, and the dialog cannot be dismissed any other way.
        viaDialogBuilder( context ).setTitle( title ).setView( layout )
                                   .setPositiveButton( android.R.string.ok, listener )
                                   .setNegativeButton( android.R.string.cancel, listener ).setCancelable( false ).show();
    }
    
    public static void showPopUp( Context context, String title, String message,
                                  final DialogInterface.OnClickListener listener )
    {
        // Single OK button. A null listener still lets OK close the dialog.
        viaDialogBuilder( context ).setTitle( title ).setMessage( message )
                                   .setPositiveButton( android.R.string.ok, listener ).show();
    }
    
    public static void showPopUp( Context context, int title, int message,
                                  final DialogInterface.OnClickListener listener )
    {
        showPopUp( context, context.getString( title ), context.getString( message ), listener );
    }
    
    public static void showPopUp( Context context, String title, String message )
    {
        showPopUp( context, title, message, null );
    }
    
    public static void showPopUp( Context context, int title, int message )
    {
        showPopUp( context, title, message, null );
    }
}
