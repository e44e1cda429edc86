/*
 * Lists one part of the VPN profile: servers, auth profiles or certificates, chosen by the
 * SettingsCategory passed in the input arguments under "vpn_profile_detail_view_type".
 * onCreateViewFromBase binds the matching adapter to the list. The Save item writes the server or
 * auth-profile selection to the app data, broadcasts a network-check intent and closes with OK,
 * while Cancel closes with Cancel. Save is enabled only while the VPN is DISCONNECTED.
 */
package com.cyletra.via.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.dialog.model.DialogResult;
import app.dialog.model.SettingsCategory;

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.adapters.AuthProfileListViewAdapter;
import com.cyletra.via.ui.adapters.CertificatesListViewAdapter;
import com.cyletra.via.ui.adapters.ServerListViewAdapter;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.vpn.VpnState;

public class VPNProfileDetailsFragment extends BaseFragment implements FragmentTransactionListener {

    private ServerListViewAdapter mServerListViewAdapter;
    private AuthProfileListViewAdapter mAuthProfileListViewAdapter;
    private ListView mVpnProfileDetailListView;
    /**
     * Kept from onCreateViewFromBase so the Save handler knows which adapter's selection to apply.
     */
    private SettingsCategory mInputViewType;
    private View vpnProfileDetailsFragmentView;

    @Override
    public String getTitle() {
        String title = "";
        // Input arguments must be present; a category other than the three handled here leaves the
        // title empty.
        SettingsCategory viewType = (SettingsCategory) getInputArguments().get("vpn_profile_detail_view_type");
        if (viewType == SettingsCategory.Controllers) {
            title = "Servers";
        } else if (viewType == SettingsCategory.AuthProfiles) {
            title = "Auth Profiles";
        } else if (viewType == SettingsCategory.Certificates) {
            title = "Certificates";
        }

        return title;
    }

    @Override
    protected int getFragmentLayoutID() {
        if ( CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_vpn_profile_details_tablet;
        }
        return R.layout.layout_fragment_vpn_profile_details;
    }

    @Override
    protected void decorateViewFromBase(View view) {

    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {

        vpnProfileDetailsFragmentView= view.findViewById(R.id.fragment_vpn_profile_details);

        mVpnProfileDetailListView = (ListView) view.findViewById(R.id.vpnProfileDetailListView);
        SettingsCategory viewType = (SettingsCategory) getInputArguments().get("vpn_profile_detail_view_type");
        mInputViewType = viewType;

        // The server and auth-profile adapters are also set as item-click listeners, and their
        // getSelectedIndex is read on Save; the certificate list gets no click listener and its
        // adapter is not kept.
        if (viewType == SettingsCategory.Controllers) {
            mServerListViewAdapter = new ServerListViewAdapter(getContext(), R.id.vpnProfileDetailListView);
            mVpnProfileDetailListView.setAdapter(mServerListViewAdapter);
            mVpnProfileDetailListView.setOnItemClickListener(mServerListViewAdapter);
        } else if (viewType == SettingsCategory.AuthProfiles) {
            mAuthProfileListViewAdapter = new AuthProfileListViewAdapter(getContext(), R.id.vpnProfileDetailListView);
            mVpnProfileDetailListView.setAdapter(mAuthProfileListViewAdapter);
            mVpnProfileDetailListView.setOnItemClickListener(mAuthProfileListViewAdapter);
        } else if (viewType == SettingsCategory.Certificates) {
            CertificatesListViewAdapter mCertificatesListViewAdapter = new CertificatesListViewAdapter(getContext(), R.id.vpnProfileDetailListView);
            mVpnProfileDetailListView.setAdapter(mCertificatesListViewAdapter);
        }
    }

    @Override
    protected void updateFragmentFromBase() {

        // On tablets the hosting activity must be MainActivityTablet or the cast throws.
        if ( CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }

        focusScreenTitle();
        // Re-enables the accessibility that onFragmentTransaction turned off.
        disableAccessibility(false,vpnProfileDetailsFragmentView);
    }

    @Override
    public INavigationItemInteraction getLeftNavigationItemInfo() {
        return new INavigationItemInteraction() {
            @Override
            public String getNavItemTitle() {
                return "Cancel";
            }

            @Override
            public boolean getNavItemEnable() {
                return true;
            }

            @Override
            public void onClick(View v) {
                // Closes without output, so nothing chosen in the list is stored.
                dismissFragmentWithResult(DialogResult.Cancel, null);
            }
        };
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        return new INavigationItemInteraction() {
            @Override
            public String getNavItemTitle() {
                return "Save";
            }

            @Override
            public boolean getNavItemEnable() {
                // Changing the server or auth profile is allowed only when fully disconnected; any
                // other state disables Save.
                return UIApplicationStateInfo.getVPNStatus() == VpnState.DISCONNECTED;
            }

            @Override
            public void onClick(View v) {

                // For the certificates view nothing is stored, but Save still broadcasts and
                // closes.
                if (mInputViewType == SettingsCategory.Controllers) {
                    ViaApplication.getInstance().getViaData().selectServer(mServerListViewAdapter.getSelectedIndex());
                } else if (mInputViewType == SettingsCategory.AuthProfiles) {
                    ViaApplication.getInstance().getViaData().selectAuthProfile(mAuthProfileListViewAdapter.getSelectedIndex());
                }

                // Sent after the selection is stored; the fragment then closes with OK and no
                // output.
                getActivity().sendBroadcast(new Intent("com.cyletra.via.network.CHECK_NETWORK"));

                dismissFragmentWithResult(DialogResult.OK, null);
            }
        };
    }

    @Override
    public void onFragmentTransaction(){
        disableAccessibility(true, vpnProfileDetailsFragmentView);
    }
}
