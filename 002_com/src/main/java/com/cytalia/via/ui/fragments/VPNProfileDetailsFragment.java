/*
 * Shows one kind of VPN profile detail, servers, auth profiles or certificates, picked by the
 * "vpn_profile_detail_view_type" input argument. onCreateViewFromBase fits the list to that kind
 * with the matching adapter. For servers and auth profiles the adapter also tracks the tapped row.
 * Save writes that selection into the application's data and asks for a network check, and is
 * enabled only while the VPN is disconnected; Cancel dismisses without changes.
 */
package com.cytalia.via.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.adapters.AuthProfileListViewAdapter;
import com.cytalia.via.ui.adapters.CertificatesListViewAdapter;
import com.cytalia.via.ui.adapters.ServerListViewAdapter;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.vpn.VpnState;

import model.ConfigSection;
import model.DialogResult;

public class VPNProfileDetailsFragment extends BaseFragment implements FragmentTransactionListener{
    private ListView mVpnProfileDetailListView;
    private ConfigSection mInputViewType;
    /**
     * At most one of the two adapter fields is set, the one matching mInputViewType; Save reads
     * only that one.
     */
    private ServerListViewAdapter mServerListViewAdapter;
    private AuthProfileListViewAdapter mAuthProfileListViewAdapter;

    private View vpnProfileDetailsFragmentView;

    @Override
    protected int getFragmentLayoutID() {
        if(CommonSDKUtils.isTablet(getContext()))
            return R.layout.layout_fragment_vpn_profile_details_tablet;
        return R.layout.layout_fragment_vpn_profile_details;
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
                dismissFragmentWithResult(DialogResult.Cancel,null);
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
                return UIApplicationStateInfo.getVPNStatus() == VpnState.DISCONNECTED;
            }

            @Override
            public void onClick(View v) {

                // For certificates nothing is stored, but the broadcast and OK result still
                // follow.
                if (mInputViewType == ConfigSection.Controllers)
                    ViaApplication.getInstance().getViaData().selectServer(mServerListViewAdapter.getSelectedIndex());
                else if (mInputViewType == ConfigSection.AuthProfiles)
                    ViaApplication.getInstance().getViaData().selectAuthProfile(mAuthProfileListViewAdapter.getSelectedIndex());

                // Send broadcast
                getActivity().sendBroadcast(new Intent("com.cytalia.via.network.CHECK_NETWORK"));

                dismissFragmentWithResult(DialogResult.OK,null);
            }
        };
    }

    @Override
    public String getTitle() {
        ConfigSection inputViewType = (ConfigSection) getInputArguments().get("vpn_profile_detail_view_type");

        if (inputViewType == ConfigSection.Controllers)
            return "Servers";
        else if (inputViewType == ConfigSection.AuthProfiles)
            return "Auth Profiles";
        else if (inputViewType == ConfigSection.Certificates)
            return "Certificates";
        else
            return "";
    }

    @Override
    protected void decorateViewFromBase(View rootView) {

    }

    @Override
    protected void onCreateViewFromBase(View rootView, Bundle savedInstanceState) {
        vpnProfileDetailsFragmentView = rootView.findViewById(R.id.fragment_vpn_profile_details);
        mVpnProfileDetailListView = (ListView) rootView.findViewById(R.id.vpnProfileDetailListView);

        mInputViewType = (ConfigSection) getInputArguments().get("vpn_profile_detail_view_type");

        if (mInputViewType == ConfigSection.Controllers)
        {
            mServerListViewAdapter = new ServerListViewAdapter(getContext(),
                    R.id.vpnProfileDetailListView);
            mVpnProfileDetailListView.setAdapter(mServerListViewAdapter);
            mVpnProfileDetailListView.setOnItemClickListener(mServerListViewAdapter);
        }
        else if (mInputViewType == ConfigSection.AuthProfiles)
        {
            mAuthProfileListViewAdapter = new AuthProfileListViewAdapter(getContext(),
                    R.id.vpnProfileDetailListView);
            mVpnProfileDetailListView.setAdapter(mAuthProfileListViewAdapter);
            mVpnProfileDetailListView.setOnItemClickListener(mAuthProfileListViewAdapter);
        }
        else if (mInputViewType == ConfigSection.Certificates)
        {
            CertificatesListViewAdapter certificatesListViewAdapter = new CertificatesListViewAdapter(getContext(),
                    R.id.vpnProfileDetailListView);
            mVpnProfileDetailListView.setAdapter(certificatesListViewAdapter);
        }


    }

    @Override
    protected void updateFragmentFromBase() {
        if(CommonSDKUtils.isTablet(getContext()) ){
            MainActivityTablet mainActivityTablet=(MainActivityTablet)mainActivity;
            mainActivityTablet.setFragmentTransactionListener(this);
        }
        focusScreenTitle();
        disableAccessibility(Boolean.FALSE,  vpnProfileDetailsFragmentView);

    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(Boolean.TRUE, vpnProfileDetailsFragmentView);
    }
}
