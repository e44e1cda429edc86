/*
 * Holds the lifecycle, navigation and dismissal logic shared by the app's screens. onCreateView
 * inflates the subclass layout and applies the standard background. It then calls the subclass
 * hooks onCreateViewFromBase and decorateViewFromBase, builds the right-hand settings item on
 * phones, and reports to the host activity. At attach time the host is stored twice: once as an
 * AppCompatActivity for the phone or tablet casts, and once as the IFragmentStateListener told of
 * create, resume, detach and destroy. Navigation requests go to ApplicationManager, and results
 * reach the presenter through a dismiss callback posted to the main looper.
 */
package com.cytalia.via.ui.fragments;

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

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.protocols.ui.IFragmentInteraction;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.activities.MainActivity;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;

import java.security.InvalidParameterException;

public abstract class BaseFragment extends Fragment implements IFragmentInteraction {

    //region members

    public abstract class NavigationItemInteractionImpl implements INavigationItemInteraction {
        /**
         * Stores the title and enabled flag as given; the abstract class leaves onClick to each
         * anonymous subclass, as in onCreateView.
         */
        public String mTitle;
        /**
         * Public and mutable so that getRightNavigationItemInfo can refresh it each time it is
         * queried.
         */
        public boolean mEnabled;

        public NavigationItemInteractionImpl(String i_Title, boolean i_Enabled) {
            this.mTitle = i_Title;
            this.mEnabled = i_Enabled;
        }

        @Override
        public String getNavItemTitle() {
            return mTitle;
        }

        @Override
        public boolean getNavItemEnable() {
            return mEnabled;
        }
    }

    /**
     * Optional; when set, it is notified after the right item's click handler runs.
     */
    protected FragmentTransactionListener fragmentTransactionListener;
    /**
     * Set only when the attach context is an AppCompatActivity. The casts below expect a
     * MainActivityTablet on tablets and a MainActivity otherwise.
     */
    protected AppCompatActivity mainActivity;
    /**
     * Assigned in onAttach(Activity); the lifecycle callbacks check it for null, but onCreateView
     * calls it directly.
     */
    protected IFragmentStateListener mStateListener;
    /**
     * onCreateView resets both items to null after the subclass hooks run, so a value set inside
     * those hooks is discarded.
     */
    protected NavigationItemInteractionImpl mLeftNavItem;
    protected NavigationItemInteractionImpl mRightNavItem;
    protected UICallback mDismissCallback;
    /**
     * Only set through setInputArguments, and null until then.
     */
    private ConfigMap mInputArguments;

    //endregion

    //region base fragment - overrides

    @LayoutRes
    protected abstract int getFragmentLayoutID();

    protected abstract void decorateViewFromBase(View view);

    protected abstract void onCreateViewFromBase(View view, Bundle savedInstanceState);

    protected abstract void updateFragmentFromBase();

    //endregion

    //region base fragment - virtual


    protected void applyAllowUserToDisconnectSetting() {
        // subclass should implement the behavior
        return;
    }

    /**
     * Nothing is applied until the app is initiated and a VPN profile exists; before that,
     * lockdownAllSettings is not called at all. KNOX management forces lockdown. Otherwise
     * lockdown follows the profile's lockdownAllSettings, and a null profile means no lockdown.
     */
    protected void applyLockdownAllSettings() {

        if (UIApplicationStateInfo.isApplicationInitiated()) {
            if (UIApplicationStateInfo.isVPNProfileAvailable()) {
                ViaConfig vpnProfile = UIApplicationStateInfo.getVPNConnectionProfile();
                boolean enableLockdown = false;
                if (ViaApplication.getInstance().isKNOXManaged()) {
                    enableLockdown = true;
                } else if (vpnProfile != null) {
                    if (vpnProfile.lockdownAllSettings) {
                        enableLockdown = true;
                    }
                }
                lockdownAllSettings(enableLockdown);
            }
        }
    }

    protected void applyStandardDecoration(View view){

        // Called from onCreateView before the subclass hooks, so decorateViewFromBase can override
        // this color.
        view.setBackgroundColor(CommonSDKUtils.getColor(R.color.window_background, view.getContext()));
    }

    protected void disableAccessibility(Boolean i_Disable, View i_item){

        if (i_Disable){
            // Hides the item and all its descendants from accessibility services; false returns
            // the item to the platform's automatic choice. Since i_Disable is a Boolean, passing
            // null throws NullPointerException when it is unboxed.
            ViewCompat.setImportantForAccessibility(i_item, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        } else {

            ViewCompat.setImportantForAccessibility(i_item, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    protected void disableNavItemsAccessibility(boolean i_disable){
        if (i_disable){

            if (CommonSDKUtils.isTablet(getContext())) {
                ((MainActivityTablet) mainActivity).disableNavItemsAccessibility(false);
            } else {
                ((MainActivity) mainActivity).disableNavItemsAccessibility(false);
            }
        } else {
            if (CommonSDKUtils.isTablet(getContext())) {
                ((MainActivityTablet) mainActivity).disableNavItemsAccessibility(true);
            } else {
                ((MainActivity) mainActivity).disableNavItemsAccessibility(true);
            }
        }
    }

    protected void dismissFragmentWithResult(final DialogResult code, final ConfigMap result) {

        if (getDismissCallback() != null) {
            // The handler is bound to the main looper, so the callback runs on the UI thread
            // whichever thread calls this method.
            final Handler handler = new Handler(getContext().getMainLooper());
            // Delays the result by the fragment animation duration, so the presenter hears of it
            // only after the exit animation has had time to run.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Read again when the delay ends, so clearing the callback before then drops
                    // the result.
                    UICallback callback = getDismissCallback();
                    if (callback != null) {
                        callback.onResult(code, result);
                    }
                }
            }, getResources().getInteger(R.integer.fragment_animation_duration));
        }

        // Runs whether or not a callback exists, and before the delayed result is delivered.
        removeSelf();
    }

    protected void focusScreenTitle(){

        // The activity class to cast to is chosen from the device type, not from the host object
        // itself.
        if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).focusScreenTitle();
        } else {
            ((MainActivity) mainActivity).focusScreenTitle();
        }
    }

    public UICallback getDismissCallback() {

        return mDismissCallback;
    }

    public ConfigMap getInputArguments(){

        return mInputArguments;
    }

    @Override
    public INavigationItemInteraction getLeftNavigationItemInfo() {
        return mLeftNavItem;
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        // On phones the enabled flag tracks whether the app is initiated on every query. Tablets
        // never build this item in onCreateView, so null is returned.
        if (!CommonSDKUtils.isTablet(getContext())) {
            mRightNavItem.mEnabled = UIApplicationStateInfo.isApplicationInitiated();
        }

        return mRightNavItem;
    }

    /**
     * Does nothing by default; screens with controls that can be locked override it, and
     * applyLockdownAllSettings calls it.
     */
    public void lockdownAllSettings(boolean i_IsLockdown) {
        return;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // In androidx this super call also forwards to onAttach(Activity) when the host is an
        // activity, which is where mStateListener gets set.
        super.onAttach(context);
        // With any other host mainActivity stays null, and the activity calls in focusScreenTitle
        // and disableNavItemsAccessibility would throw NullPointerException.
        if (context instanceof AppCompatActivity) {
            mainActivity = (AppCompatActivity) context;
        }
    }
    @Override
    public void onBackPressed() {
        // Only reports Cancel to the presenter; it does not remove the fragment itself.
        if (getDismissCallback() != null) {
            final Handler handler = new Handler(getContext().getMainLooper());
            // postAtFrontOfQueue puts the Cancel result ahead of other pending main-thread
            // messages, unlike the delayed result in dismissFragmentWithResult.
            handler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {

                    UICallback callback = getDismissCallback();
                    if (callback != null) {
                        callback.onResult(DialogResult.Cancel, null);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        try {
            Log.i("VpnClient", "UIEvent onCreate: " + this.getTitle());

            // Inflated without a parent, so the layout's root receives no layout parameters from
            // the container.
            View view = inflator.inflate(getFragmentLayoutID(), null, false);
            if (view == null) {
                // This exception is caught below like any other failure.
                throw new InvalidParameterException("Failed to inflate view for fragment id - " + getFragmentLayoutID());
            }

            // The order matters: standard background first, then subclass content setup, then
            // subclass decoration, which can override the background.
            applyStandardDecoration(view);
            onCreateViewFromBase(view, savedInstanceState);
            decorateViewFromBase(view);

            // configure left/right items
            mLeftNavItem = mRightNavItem = null;

            // Only phones get the settings item; on tablets both items stay null.
            if (!CommonSDKUtils.isTablet(getContext())) {

                // The enabled flag starts from the app's initiated state and is refreshed later by
                // getRightNavigationItemInfo.
                mRightNavItem = new NavigationItemInteractionImpl(getString(R.string.FontIconSetting), UIApplicationStateInfo.isApplicationInitiated()) {
                    @Override
                    public void onClick(View view) {
                        // Runs the overridable handler first, then the transaction listener if one
                        // is set.
                        onRightNavigationItemClicked(view);

                        if (fragmentTransactionListener != null) {
                            fragmentTransactionListener.onFragmentTransaction();
                        }
                    }
                };
            }
            // Reached only after inflation and setup succeed. If mStateListener is null, the
            // NullPointerException is caught below and no view is returned.
            mStateListener.onFragmentCreateView(this);
            return view;
        } catch (Exception e) {
            Log.e("VpnClient", "Exception caught. Fragment " + this.toString() + " failed to create view. Error - " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        Log.i("VpnClient", "UIEvent onDestroy: " + this.getTitle());
        // The framework teardown runs before the listener is told.
        super.onDestroy();
        if (mStateListener != null) {
            mStateListener.onDestroyFragment(this);
        }
    }

    @Override
    public void onDetach() {
        Log.i("VpnClient", "UIEvent onDetach: " + toString());
        super.onDetach();
        if (mStateListener != null) {
            this.mStateListener.onDetachFragment(this);
        }
    }

    /**
     * A subclass that sets a left navigation item must override this, because the default throws.
     */
    protected void onLeftNavigationItemClicked(View view) {
        throw new UnsupportedOperationException("Subclass(Fragment) should implement the behaviour");
    }

    @Override
    public boolean needsContinuousRefresh()
    {
        return false;
    }

    @Override
    public void onResume() {
        Log.i("VpnClient", "UIEvent onResume: " + toString());
        super.onResume();
        if (mStateListener != null) {
            this.mStateListener.onReadyFragment(this);
        }
    }

    protected void onRightNavigationItemClicked(View view) {

        // Opens the settings screen, named by a string resource, with no arguments and no
        // callback.
        presentFragment(getString(R.string.CLASS_NAME_SETTINGS_FRAGMENT), null, null);
    }

    @Override
    public void onStart()
    {
        Log.i("VpnClient", "UIEvent onStart: " + toString());
        super.onStart();
    }

    // fragment navigation

    @Override
    public void presentFragment(String fragmentName, ConfigMap inputArguments, UICallback dismissCallback) {

        Log.i("VpnClient", "UIEvent presentFragment: " + toString() + " requested to present fragment " + fragmentName);
        // ApplicationManager performs the actual transaction; this fragment only names the target.
        ApplicationManager.getInstance().presentFragment(fragmentName, inputArguments, dismissCallback);
    }


    @Override
    public void pushFragment(String fragmentName, ConfigMap inputArguments) {

        Log.i("VpnClient", "UIEvent pushFragment: " + toString() + " requested to push fragment " + fragmentName);
        ApplicationManager.getInstance().pushFragment(fragmentName, inputArguments);
    }

    @Override
    public void removeSelf(@AnimRes int i_AnimationStyle) {

        Log.i("VpnClient", "UIEvent removeSelf: " + toString() + " requested to remove self with animation " + i_AnimationStyle);
        // Delegates to ApplicationManager's removal of its top fragment, so this acts on this
        // fragment only while it is on top.
        ApplicationManager.getInstance().removeTopFragment(i_AnimationStyle);
    }

    @Override
    public void removeSelf() {

        Log.i("VpnClient", "UIEvent removeSelf: " + toString() + " requested to remove self");
        ApplicationManager.getInstance().removeTopFragment();
    }

    /**
     * Stored as given; both dismissal paths read it again when their posted task runs.
     */
    public void setDismissCallback(UICallback mDismissCallback) {

        this.mDismissCallback = mDismissCallback;
        return;
    }

    public void setFragmentTransactionListener(FragmentTransactionListener fragmentTransactionListener){
        this.fragmentTransactionListener = fragmentTransactionListener;
        return;
    }

    public void setInputArguments(ConfigMap mInputArguments){

        this.mInputArguments = mInputArguments;
        return;
    }

    @Override
    public void updateFragment() {

        // Skipped until a view exists. When it runs, the order is content update, then the
        // disconnect setting, then lockdown.
        if (getView() != null) {
            updateFragmentFromBase();
            applyAllowUserToDisconnectSetting();
            applyLockdownAllSettings();
        }
    }

    //endregion

    //region public methods


    @Override
    public void onAttach(Activity activity) {
        Log.i("VpnClient", "UIEvent onAttach: " + this.toString());
        super.onAttach(activity);
        try {
            // A host that does not implement IFragmentStateListener fails to attach, with a
            // ClassCastException naming the host.
            mStateListener = (IFragmentStateListener) activity;
        } catch (ClassCastException e) {
            Log.e("VpnClient", "Activity " + activity.getClass().toString() + " must implement IFragmentStateListener");
            throw new ClassCastException(activity.toString() + " must implement IFragmentStateListener");
        }

    }

    //endregion

    //region interfaces - defintion

    public interface IFragmentStateListener {

        /**
         * Called at the end of a successful onCreateView, just before the view is returned.
         */
        void onFragmentCreateView(BaseFragment i_Fragment);

        /**
         * Called from onResume after the framework's own resume.
         */
        void onReadyFragment(BaseFragment i_Fragment);

        /**
         * Called from onDetach after the framework's own detach.
         */
        void onDetachFragment(BaseFragment i_Fragment);

        /**
         * Called from onDestroy after the framework's own teardown.
         */
        void onDestroyFragment(BaseFragment i_Fragment);
    }

    //endregion
}
