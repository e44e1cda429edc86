/*
 * Shows the VPN profile list with buttons to clear all profiles and to refresh the selected
 * profile's configuration. The refresh button starts a ViaRefreshProfileTaskEx on the AsyncTask
 * thread pool and shows a progress indicator. The task's result or error callback stops that
 * indicator, announces the outcome for accessibility and adds it as a connection log. Button
 * enablement follows the VPN state and is recomputed in lockdownAllSettings. Accessibility of the
 * fragment view is turned off when a profile transaction or clear starts and turned back on in
 * updateFragmentFromBase.
 */
package com.cytalia.via.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.config.ConfigUpdateTask;
import com.cytalia.via.ui.adapters.VIAProfileListViewAdapter;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorView;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorViewSwitcher;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.vpn.VpnState;

import model.DialogResult;
import model.Status;

public class ProfileInfoFragment extends BaseFragment implements FragmentTransactionListener  {
    private VIAProfileListViewAdapter        mAdapter;
    private ListView                         mListView;
    private ViaData                          mViaData;
    private Button                           mClearProfilesButton;
    private Button                           mRefreshProfileButton;
    private ActivityIndicatorViewSwitcher    mRefreshProfileViewSwitcher;
    private View                             profileInfoFragmentView;

    @Override
    protected int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_profile_info_tablet;
        }
        else {
            return R.layout.layout_fragment_profile_info;
        }
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mViaData    = ViaApplication.getInstance().getViaData();
        profileInfoFragmentView = view.findViewById(R.id.fragment_profile_info);

        mClearProfilesButton = (Button) view.findViewById(R.id.btnClearProfiles);
        mClearProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accessibility is disabled and the fragment is dismissed with OK before the clear
                // request goes to ApplicationManager.
                disableAccessibility(true, profileInfoFragmentView);
                dismissFragmentWithResult(DialogResult.OK, null);
                ApplicationManager.getInstance().handleClearAllVIAProfiles();
            }
        });

        mRefreshProfileViewSwitcher = (ActivityIndicatorViewSwitcher) view.findViewById(R.id.refreshProfileViewSwitcher);

        mRefreshProfileButton = (Button) view.findViewById(R.id.btnRefreshProfile);
        // The button starts enabled only if the VPN was CONNECTED when the view was created;
        // lockdownAllSettings later recomputes this.
        mRefreshProfileButton.setEnabled(mViaData.vpnState == VpnState.CONNECTED);

        mRefreshProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ArubaVia", "Profile refresh initiated");
                AccessibilityUtils.sendAccessibilityAnnouncement("Profile refresh initiated", getContext());
                ApplicationManager.getInstance().addConnectionLog(Status.Success, "Profile refresh initiated");
                mRefreshProfileViewSwitcher.startProgressActivity(ActivityIndicatorView.Style.Medium);
                // The task receives a one-element array holding the hostname of the controller for
                // the selected profile.
                String urls[]   =   new String[1];
                urls[0]         =   mViaData.viaConfig.controllers.get(mViaData.selectedProfile).hostname;
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // queuing on the default serial executor.
                new ViaRefreshProfileTaskEx(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
            }
        });

        mListView = (ListView) view.findViewById(R.id.profile_list_view);
        mAdapter  = new VIAProfileListViewAdapter(getContext(), R.layout.vpn_profiles_row_item);

        // On phones the parent fragment, cast to SettingsFragment, receives the adapter's
        // transaction events, so the parent must be a SettingsFragment. On tablets this fragment
        // receives them, and onFragmentTransaction disables its own accessibility.
        if(CommonSDKUtils.isTablet(getContext()) != true) {
            mAdapter.setFragmentTransactionListener((SettingsFragment) getParentFragment());
        }
        else {
            mAdapter.setFragmentTransactionListener(this);
        }

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, profileInfoFragmentView );
    }

    @Override
    protected void updateFragmentFromBase() {
        mAdapter.notifyDataSetChanged();
        // Re-enables the accessibility that onFragmentTransaction or the clear button turned off.
        disableAccessibility(false, profileInfoFragmentView );
    }

    @Override
    public String getTitle() {
        return "VPN Profiles";
    }

    @Override
    public boolean needsContinuousRefresh() {
        // The null check covers calls made before onCreateViewFromBase. For example, a view
        // created while disconnected has the refresh button disabled, so once the VPN connects
        // this returns true until something re-enables the button, as lockdownAllSettings does.
        return mViaData != null
                && mViaData.vpnState == VpnState.CONNECTED
                && !mRefreshProfileButton.isEnabled();
    }

    @Override
    public void lockdownAllSettings(boolean lock) {
        mAdapter.setLockdownAllSettings(lock);
        // When locked, the clear button is disabled. When unlocked, it is enabled only while the
        // VPN status is DISCONNECTED, so unlocking while CONNECTED still leaves it disabled.
        mClearProfilesButton.setEnabled(lock==true?!lock:UIApplicationStateInfo.getVPNStatus()==VpnState.DISCONNECTED);
        // The lock flag does not touch the refresh button: offline mode disables it, and otherwise
        // it tracks whether mViaData reports CONNECTED.
        if(mViaData.offlineMode) {
            mRefreshProfileButton.setEnabled(false);
        } else {
            mRefreshProfileButton.setEnabled(mViaData.vpnState == VpnState.CONNECTED);
        }

        if(lock == true) {
            Log.i("ArubaVia", "Locking all the settings of Profile tab");
        }
    }

    private class ViaRefreshProfileTaskEx extends ConfigUpdateTask {
        public ViaRefreshProfileTaskEx(Context context) {
            super(context);
        }

        @Override
        protected void onResult(Boolean result)
        {
            // super.onResult runs first, so the base task handles the result before the
            // announcements here.
            super.onResult(result);
            // A true result gets the "Profile updated" messages, and any other result gets the
            // "refresh completed" ones.
            if (result == true) {
                Log.d("ArubaVia", "Profile updated on manual profile refresh");
                AccessibilityUtils.sendAccessibilityAnnouncement("Profile updated", getContext());
                ApplicationManager.getInstance().addConnectionLog(model.Status.Success, "Profile updated");
            } else {
                Log.d("ArubaVia", "Profile refresh complete");
                AccessibilityUtils.sendAccessibilityAnnouncement("Profile refresh completed", getContext());
                ApplicationManager.getInstance().addConnectionLog(model.Status.Success, "Profile refresh completed");
            }
            mRefreshProfileViewSwitcher.stopProgressActivity();
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            Log.e("ArubaVia", "Profile refresh failed");
            AccessibilityUtils.sendAccessibilityAnnouncement("Profile refresh failed", getContext());
            ApplicationManager.getInstance().addConnectionLog(model.Status.Success, "Profile refresh failed");
            // The indicator is also stopped here, as in onResult, so it ends on either outcome of
            // the task.
            mRefreshProfileViewSwitcher.stopProgressActivity();
        }
    }
}
