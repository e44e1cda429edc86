/*
 * Shows the VPN profile list with two actions. Clear dismisses the fragment with OK and then asks
 * ApplicationManager to clear all profiles. Refresh runs a ConfigUpdateTask subclass on the thread
 * pool with the selected profile's server address. lockdownAllSettings sets the adapter's lockdown
 * and both buttons' enabled state from the lockdown flag, the VPN state and the first-run flag.
 * Repeated updates are requested while connected with the refresh button disabled. The task
 * reports its outcome by announcement and connection log, and stops the spinner.
 */
package com.cyletra.via.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.dialog.model.DialogResult;
import app.dialog.model.Status;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaData;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.config.ConfigUpdateTask;
import com.cyletra.via.ui.adapters.VIAProfileListViewAdapter;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorView;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorViewSwitcher;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.vpn.VpnState;

public class ProfileInfoFragment extends BaseFragment implements FragmentTransactionListener {

    // Fields
    private ListView mListView;
    private VIAProfileListViewAdapter mAdapter;
    private ViaData mViaData;
    private ActivityIndicatorViewSwitcher mRefreshProfileViewSwitcher;
    private Button mRefreshProfileButton;
    private Button mClearProfilesButton;
    private View profileInfoFragmentView;

    //******************************************************************************
    // Lockdown check methods
    //******************************************************************************
    @Override
    public void lockdownAllSettings(boolean enable){
        // Relies on onCreateViewFromBase having created the adapter and both buttons.
        mAdapter.setLockdownAllSettings(enable);

        // Under lockdown Clear is disabled; otherwise it is enabled only while
        // UIApplicationStateInfo reports DISCONNECTED.
        if(enable) {
            com.cyletra.via.Log.i("ArubaVia", "Locking all the settings of Profile tab");
            mClearProfilesButton.setEnabled(!enable);
        }
        else{
            mClearProfilesButton.setEnabled(UIApplicationStateInfo.getVPNStatus() == VpnState.DISCONNECTED);
        }

        // On first run Refresh is disabled whatever the lockdown flag; otherwise it follows
        // mViaData.vpnState, a different state source from the one Clear uses.
        if (mViaData.firstRun){
           mRefreshProfileButton.setEnabled(false);
        }
        else{
            mRefreshProfileButton.setEnabled(mViaData.vpnState == VpnState.CONNECTED);

        }
    }
    @Override
    public boolean needsContinuousRefresh() {
        // The null check on mViaData covers calls made before onCreateViewFromBase has read it.
        return (mViaData != null && mViaData.vpnState == VpnState.CONNECTED && !mRefreshProfileButton.isEnabled());
    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mViaData = ViaApplication.getInstance().getViaData();
        profileInfoFragmentView = view.findViewById(R.id.fragment_profile_info);
        // Clear profiles button
        mClearProfilesButton = (Button) view.findViewById(R.id.btnClearProfiles);
        mClearProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is passed to disableAccessibility and the fragment dismissed with OK
                // before the profiles are cleared.
                disableAccessibility(true, profileInfoFragmentView);
                //Clear all the profiles if user agrees
                dismissFragmentWithResult(DialogResult.OK, null);
                ApplicationManager.getInstance().handleClearAllVIAProfiles();
            }
        });

        // Refresh profile
        mRefreshProfileViewSwitcher  = view.findViewById(R.id.refreshProfileViewSwitcher);
        mRefreshProfileButton = (Button) view.findViewById(R.id.btnRefreshProfile);
        // Initial state only; lockdownAllSettings may later change it.
        mRefreshProfileButton.setEnabled(mViaData.vpnState == VpnState.CONNECTED);
        mRefreshProfileButton.setOnClickListener(v-> {
            com.cyletra.via.Log.d("ArubaVia", "Profile refresh initiated");
            AccessibilityUtils.sendAccessibilityAnnouncement("Profile refresh initiated", getContext());
            ApplicationManager.getInstance().addConnectionLog(Status.Success, "Profile refresh initiated");

            mRefreshProfileViewSwitcher.startProgressActivity(ActivityIndicatorView.Style.Medium);
            // Takes the server address of the profile at profileIndex in the current config and
            // passes it as the task's single argument.
            String profile = mViaData.config.profiles.get(mViaData.profileIndex).serverAddress;
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run in parallel rather
            // than queue behind other AsyncTasks on the default serial executor.
            new ViaRefreshProfileTaskEx(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profile);
        });

        // Initialize
        mListView = (ListView) view.findViewById(R.id.profile_list_view);
        mAdapter = new VIAProfileListViewAdapter(getContext(), R.layout.vpn_profiles_row_item);

        // On phones the parent fragment, cast to SettingsFragment, receives the adapter's
        // transaction callbacks; on tablets this fragment does, through onFragmentTransaction.
        if(!CommonSDKUtils.isTablet(getContext())) {
            mAdapter.setFragmentTransactionListener((SettingsFragment) getParentFragment());
        }
        else{
            mAdapter.setFragmentTransactionListener(this);
        }

        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void updateFragmentFromBase() {
        mAdapter.notifyDataSetChanged();

        // Passing false reverses the true passed on Clear and on fragment transactions.
        disableAccessibility(false, profileInfoFragmentView);
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    protected int getFragmentLayoutID() {
        if(CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_profile_info_tablet;
        }
        else{
            return R.layout.layout_fragment_profile_info;
        }
    }

    @Override
    public String getTitle() {
        return "VPN Profiles";
    }


    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, profileInfoFragmentView);
    }


    //******************************************************************************
    // ViaRefreshProfile task
    //******************************************************************************
    private class ViaRefreshProfileTaskEx extends ConfigUpdateTask {
        public ViaRefreshProfileTaskEx(Context context) {
            super(context);
        }

        @Override
        protected void onError(Exception error) {
            super.onError(error);
            com.cyletra.via.Log.e("ArubaVia", "Profile refresh failed");

            AccessibilityUtils.sendAccessibilityAnnouncement("Profile refresh failed", getContext());
            ApplicationManager.getInstance().addConnectionLog(Status.Success, "Profile refresh failed");

            mRefreshProfileViewSwitcher.stopProgressActivity();
        }

        @Override
        protected void onResult(Boolean updated) {
            super.onResult(updated);
            // True gives the "updated" messages, and false gives the "refresh completed" messages.
            if (updated) {
                com.cyletra.via.Log.d("ArubaVia", "Profile updated on manual profile refresh");

                AccessibilityUtils.sendAccessibilityAnnouncement("Profile updated", getContext());

                ApplicationManager.getInstance().addConnectionLog(Status.Success, "Profile updated");
            } else {
                com.cyletra.via.Log.d("ArubaVia", "Profile refresh complete");

                AccessibilityUtils.sendAccessibilityAnnouncement("Profile refresh completed", getContext());
                ApplicationManager.getInstance().addConnectionLog(Status.Success, "Profile refresh completed");
            }
            mRefreshProfileViewSwitcher.stopProgressActivity();
        }
    }

}
