/*
 * Base for the app's screens: it inflates the subclass layout, applies shared decoration, builds
 * the right navigation item on phones, and reports lifecycle steps to the host activity through
 * IFragmentStateListener. Subclasses supply the layout id and three hooks. onCreateView calls
 * applyStandardDecoration, onCreateViewFromBase and decorateViewFromBase in that order, and
 * updateFragment later runs updateFragmentFromBase followed by the disconnect and lockdown
 * settings. Present, push and remove requests are forwarded to the ApplicationManager singleton,
 * and a dismiss callback, when set, receives the result when the fragment is dismissed or back is
 * pressed.
 */
package com.cyletra.via.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AnimRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.dialog.model.DialogResult;
import app.dialog.model.ObjectMap;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.protocols.ui.IFragmentInteraction;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.activities.MainActivity;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.utils.CommonSDKUtils;

import java.security.InvalidParameterException;

public abstract class BaseFragment extends Fragment implements IFragmentInteraction
{
	/**
	 * Set in onAttach(Activity), which androidx's onAttach(Context) calls when the host is an
	 * activity; a host that does not implement the interface makes attaching throw.
	 */
	protected IFragmentStateListener mStateListener;
	/**
	 * Stays null until setInputArguments is called.
	 */
	private ObjectMap mInputArguments;	
	/**
	 * Used by dismissFragmentWithResult and onBackPressed; when it is null, both skip the result.
	 */
	protected UICallback mDismissCallback;
	/**
	 * Set only when the attached context is an AppCompatActivity. The focus and accessibility
	 * helpers cast it to MainActivity or MainActivityTablet depending on the device type.
	 */
	protected AppCompatActivity mainActivity;
	protected NavigationItemInteractionImpl mLeftNavItem;
	/**
	 * Created in onCreateView only on phones, so on tablets it stays null.
	 */
	protected NavigationItemInteractionImpl mRightNavItem;
	/**
	 * When set, it is called after the right navigation item's click handler has run.
	 */
	protected FragmentTransactionListener fragmentTransactionListener;

	/**
	 * The type Navigation item interaction.
	 */
	public abstract class NavigationItemInteractionImpl implements INavigationItemInteraction {
		public String mTitle;
		public boolean mEnabled;

		/**
		 * Instantiates a new Navigation item interaction.
		 *
		 * @param title   the title
		 * @param enabled the enabled
		 */
		public NavigationItemInteractionImpl(String title, boolean enabled) {
			this.mTitle = title;
			this.mEnabled = enabled;
		}

		@SuppressWarnings("unused")
		@Override
		public boolean getNavItemEnable() {
			return mEnabled;
		}

		@Override
		public String getNavItemTitle() {
			return mTitle;
		}
	}

    /**
     * Do the setting value for the Allow user for disconnect.
     */
	protected void applyAllowUserToDisconnectSetting() {
        //no allow to disconnect model applied - to be overwritten by derived classes
    }

    /**
     * Do the setting value for the lockdownAll.
     */
	protected void applyLockdownAllSettings() {
		// Does nothing until the application is initiated and a VPN profile exists, so settings
		// keep their current state before then.
		if( UIApplicationStateInfo.isApplicationInitiated( ) && UIApplicationStateInfo.isVPNProfileAvailable( ) ) {
			ViaConfig config = UIApplicationStateInfo.getVPNConnectionProfile( );
			// Locks when isKNOXManaged() returns true or the profile has autoUpdate set; a null
			// config counts as not auto-updating.
			lockdownAllSettings(ViaApplication.getInstance().isKNOXManaged() || (config != null && config.autoUpdate));
		}
    }

	public void lockdownAllSettings(boolean enable) {
		//to be overwritten by derived classes
    }

    /**
     * Apply standard decoration.
     *
     * @param view the view
     */
    protected void applyStandardDecoration( View view ) {
		view.setBackgroundColor( CommonSDKUtils.getColor( R.color.window_background, view.getContext( ) ) );
	}

    /**
     * Disable accessibility.
     *
     * @param disable the disable
     * @param view    the view
     */
    protected void disableAccessibility( Boolean disable, View view ) {
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        if( disable ) {
            // NO_HIDE_DESCENDANTS hides the view and its whole subtree from accessibility
            // services; AUTO below hands that choice back to the system.
            ViewCompat.setImportantForAccessibility( view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS );
        }
        else {
            ViewCompat.setImportantForAccessibility( view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO );
        }
    }

    /**
     * Disable Accessibility Of NavItems
     */
    protected void disableNavItemsAccessibility( boolean disable ) {
        if( disable ) {
            if( CommonSDKUtils.isTablet( getContext( ) ) ) {
                ( (MainActivityTablet) mainActivity ).disableNavItemsAccessibility( false );
            } else {
                ( (MainActivity) mainActivity ).disableNavItemsAccessibility( false );
            }
        } else {
            if( CommonSDKUtils.isTablet( getContext( ) ) ) {
                ( (MainActivityTablet) mainActivity ).disableNavItemsAccessibility( true );
            } else {
                ( (MainActivity) mainActivity ).disableNavItemsAccessibility( true );
            }
        }
    }

    /**
     * Dismiss this fragment and send the result to the
     * interested party once the fragment animation has run
     */
    protected void dismissFragmentWithResult( final DialogResult code, final ObjectMap objectMap ) {
        if( getDismissCallback() != null ) {
            // The callback waits for the fragment animation duration while removeSelf below runs
            // at once, so the result arrives after the exit animation has had time to play.
            new Handler( getContext().getMainLooper() ).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The callback is read again when the runnable runs, not captured at posting
                    // time.
                    getDismissCallback().onResult( code, objectMap );
                }
            }, getResources().getInteger(R.integer.fragment_animation_duration) );
        }
        // The fragment is removed whether or not a callback is set.
        removeSelf();
    }

    protected void focusScreenTitle() {
		if( CommonSDKUtils.isTablet( getContext( ) ) ) {
			( (MainActivityTablet) mainActivity ).focusScreenTitle( );
		} else {
			( (MainActivity) mainActivity ).focusScreenTitle( );
		}
	}

    /**
     * Get the nav item details for the right bar button item (used by MainActivity)
     *
     * @return the right navigation item info
     */
    @Override
    public INavigationItemInteraction getRightNavigationItemInfo()
	{
		// On phones, the item's enabled flag is refreshed from the initiation state on each call.
		// On tablets mRightNavItem is null, so this returns null.
		if( !CommonSDKUtils.isTablet( getContext( ) ) ) {
			mRightNavItem.mEnabled = UIApplicationStateInfo.isApplicationInitiated( );
		}
		return mRightNavItem;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Any other context type leaves mainActivity unchanged.
		if (context instanceof AppCompatActivity) {
			mainActivity = ((AppCompatActivity)context);
		}
	}

	@Override
	public void onBackPressed() {
		//To be overwritten by the derived class if needed
        if( getDismissCallback() != null ) {
            // postAtFrontOfQueue puts the Cancel result ahead of messages already waiting on the
            // main looper. The fragment itself is not removed here.
            new Handler( getContext().getMainLooper() ).postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    getDismissCallback().onResult( DialogResult.Cancel, null );
                }
            });
        }
	}

	/**
     * What can happen when the user clicks on the right nav item button
     */
    protected void onRightNavigationItemClicked(View view) {
        // By default this opens the settings fragment, whose class name is read from a string
        // resource; no arguments and no close callback are passed.
        presentFragment( getString( R.string.CLASS_NAME_SETTINGS_FRAGMENT ), null, null );
    }

	/**
	 * What can happen when the user clicks on the left nav item button
	 */
	protected void onLeftNavigationItemClicked(View view){
		// Subclasses that give the screen a left navigation item must override this, because the
		// default throws.
		throw new UnsupportedOperationException("Subclass(Fragment) should implement the behaviour");
	}

	@Override
	public void onCreate( android.os.Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	@Override
	@Nullable
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		try {
			Log.i( "ArubaVia", "UIEvent onCreate: " + getTitle( ) );

			// Inflated without a parent; the fragment framework attaches the returned view.
			View fragmentView = inflater.inflate( getFragmentLayoutID( ), null, false );
			if( fragmentView == null )
				throw new InvalidParameterException( "Failed to inflate view for fragment id - " + getFragmentLayoutID( ) );

			applyStandardDecoration( fragmentView );

			onCreateViewFromBase( fragmentView, savedInstanceState );

			decorateViewFromBase( fragmentView );

			// Both items are reset after the subclass hooks above have run, and on tablets neither
			// is recreated here.
			mLeftNavItem = null;
			mRightNavItem = null;
			if( !CommonSDKUtils.isTablet( getContext( ) ) ) {
				//Settings
				mRightNavItem = new NavigationItemInteractionImpl( getString( R.string.FontIconSetting ), UIApplicationStateInfo.isApplicationInitiated( ) ) {
					@Override
					public void onClick( View v ) {
						onRightNavigationItemClicked( v );
						if( fragmentTransactionListener != null ) {
							fragmentTransactionListener.onFragmentTransaction( );
						}
					}
				};
			}

			// There is no null check here; a missing listener throws, and the catch below turns
			// that into a null view.
			mStateListener.onFragmentCreateView( this );

			return fragmentView;
		} catch( Exception e ) {
			Log.e( "ArubaVia", "Exception caught. Fragment " + this.toString( ) + " failed to create view. Error - " + e.getMessage( ) );
			e.printStackTrace( );
			return null;
		}
	}

	@Override
	public void onDestroy( ) {
		Log.i( "ArubaVia", "UIEvent onDestroy: " + getTitle( ) );
		super.onDestroy( );
		// The listener is told after the framework step has finished, and only if attaching set
		// it.
		if( mStateListener != null ) {
			mStateListener.onDestroyFragment( this );
		}
	}

	@Override
	public void onDetach( ) {
		Log.i( "ArubaVia", "UIEvent onDetach: " + this.toString( ) );
		super.onDetach( );
		if( mStateListener != null ) {
			mStateListener.onDetachFragment( this );
		}
	}

	@Override
	public void onResume( ) {
		Log.i( "ArubaVia", "UIEvent onResume: " + this.toString( ) );
		super.onResume( );
		if( mStateListener != null ) {
			// onReadyFragment fires on every resume, not only the first one.
			mStateListener.onReadyFragment( this );
		}
	}

	@Override
	public void onStart( ) {
		Log.i( "ArubaVia", "UIEvent onStart: " + this.toString( ) );
		super.onStart( );
	}

	@Override
	public void presentFragment( String id, ObjectMap argInfo, UICallback closeCallback ) {
		Log.i( "ArubaVia", "UIEvent presentFragment: " + this.toString( ) + " requested to present fragment " + id );
		ApplicationManager.getInstance( ).presentFragment( id, argInfo, closeCallback );
	}

	@Override
	public void pushFragment( String id, ObjectMap argInfo ) {
		Log.i( "ArubaVia", "UIEvent pushFragment: " + this.toString( ) + " requested to push fragment " + id );
		ApplicationManager.getInstance( ).pushFragment( id, argInfo );
	}

	@Override
	public void removeSelf( @AnimRes int transitionAnimationId ) {
		Log.i( "ArubaVia", "UIEvent removeSelf: " + this.toString( ) + " requested to remove self with animation " + transitionAnimationId );
		// Delegates to ApplicationManager.removeTopFragment; this fragment's identity is not
		// passed.
		ApplicationManager.getInstance( ).removeTopFragment( transitionAnimationId );
	}

	@Override
    public boolean needsContinuousRefresh() {
        // Returns false by default; subclasses override it to ask for repeated updates.
        return false;
    }

	@Override
	public void updateFragment() {
		// do actual update filter from base class and then derived class
		if( getView( ) != null ) {
			updateFragmentFromBase();
			applyAllowUserToDisconnectSetting();
            applyLockdownAllSettings();
		}
	}

	/**
	 * Remove self without any animation
	 */
	@Override
	public void removeSelf( ) {
		Log.i( "ArubaVia", "UIEvent removeSelf: " + this.toString( ) + " requested to remove self" );
		ApplicationManager.getInstance( ).removeTopFragment( );
	}

    @Override
    public void onAttach( Activity activity ) {
        Log.i( "ArubaVia", "UIEvent onAttach: " + this.toString( ) );
        super.onAttach( activity );

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the listener fails here, and the exception is
            // rethrown with a message naming the activity.
            mStateListener = (IFragmentStateListener) activity;
        } catch (ClassCastException e) {
            Log.e( "ArubaVia", "Activity " + activity.getClass().toString() + " must implement IFragmentStateListener" );
            throw new ClassCastException(activity.toString()
                    + " must implement IFragmentStateListener");
        }
    }

    public ObjectMap getInputArguments( ) {
        return mInputArguments;
    }
    
    public void setInputArguments( ObjectMap map ) {
        mInputArguments = map;
    }

	public void setFragmentTransactionListener( FragmentTransactionListener fragTransLis ) {
		fragmentTransactionListener = fragTransLis;
	}

	protected abstract void updateFragmentFromBase();
	
	@LayoutRes
	protected abstract int getFragmentLayoutID();
	
	protected abstract void onCreateViewFromBase(View contentView, Bundle savedInstanceState);

	protected abstract void decorateViewFromBase(View view);

	/**
	 * Implemented by the host activity. onFragmentCreateView is called at the end of a successful
	 * onCreateView and onReadyFragment on each resume; the other two are called after
	 * super.onDetach and super.onDestroy.
	 */
	public interface IFragmentStateListener
	{
		void onFragmentCreateView( BaseFragment fragment );
		void onReadyFragment( BaseFragment fragment );
		void onDetachFragment( BaseFragment fragment );
		void onDestroyFragment( BaseFragment fragment );
	}

    /**
     * Get the dialog callback
     * @return the dialog callback
     */
    public UICallback getDismissCallback()
    {
        return mDismissCallback;
    }

    /**
     * Set the dialog callback
     * @param dismissCallback the dialog callback
     */
    public void setDismissCallback(UICallback dismissCallback)
    {
        mDismissCallback = dismissCallback;
    }
}
