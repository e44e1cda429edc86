/*
 * Shows a list of IKE auth profile names passed in by the caller and returns the one the user
 * taps. The names come from the input argument IkeAuthProfiles. A tap sends the tapped item back
 * with an OK result under ike_auth_profile and closes the fragment. Without input arguments no
 * adapter is set, so nothing can be chosen. Accessibility on the view is turned off on dismissal
 * or when another transaction starts, and back on when the fragment is updated.
 */
package com.cytalia.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.ConfigMap;
import model.DialogResult;

import java.util.List;

/**
 * IkeAuthListFragment is fragment used for displaying the list of IKE Auth Profiles.
 */
public class IkeAuthListFragment extends BaseFragment implements FragmentTransactionListener {


    private TextView mDecorativeHeadingLabel;
    private TextView mDecorativeInformativeLabel;
    private ListView mIKEAuthProfilesListView;

    private View ikeAuthListFragmentView;

    public IkeAuthListFragment() {
        // Required empty public constructor
    }

    @Override
    public int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_ikeauthlist_tablet;
        } else {
            return R.layout.layout_fragment_ikeauthlist;
        }
    }

    @Override
    public void onCreateViewFromBase(View view, Bundle savedInstanceState) {

        ikeAuthListFragmentView = view.findViewById(R.id.fragment_ike_auth_list);
        mDecorativeHeadingLabel = view.findViewById(R.id.decorative_header_label);
        mDecorativeInformativeLabel = view.findViewById(R.id.decorative_info_label);
        mIKEAuthProfilesListView = view.findViewById(R.id.ikeAuthProfilesListView);


        if (getInputArguments() != null) {

            // The argument must hold a List of String, and its order is the order shown on screen.
            List<String> ikeAuthProfiles = (List<String>) getInputArguments().get("IkeAuthProfiles");
            ArrayAdapter<?> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ikeAuthProfiles);
            mIKEAuthProfilesListView.setAdapter(adapter);
            mIKEAuthProfilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ConfigMap result = new ConfigMap();
                    // The item is the String at the tapped position, since the adapter wraps the
                    // given list.
                    result.put("ike_auth_profile", adapterView.getItemAtPosition(i));

                    disableAccessibility(Boolean.TRUE,ikeAuthListFragmentView);

                    dismissFragmentWithResult(DialogResult.OK, result);
                }
            });
        }

        // Called after the list is set up, so that the title is focused on the finished screen.
        focusScreenTitle();
    }

    @Override
    public String getTitle() {
        return "Ike Authentication";
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {

        // The right navigation item shows the text 2 but is reported as disabled, and its click
        // does nothing.
        INavigationItemInteraction navigationItemInteraction = new INavigationItemInteraction() {
            @Override
            public String getNavItemTitle() {
                return "2";
            }

            @Override
            public boolean getNavItemEnable() {
                return false;
            }

            @Override
            public void onClick(View view) {

            }
        };

        return navigationItemInteraction;
    }

    @Override
    protected void decorateViewFromBase(View view) {
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(Boolean.TRUE,ikeAuthListFragmentView);
    }

    @Override
    protected void updateFragmentFromBase() {
        // On tablets, the fragment registers as the activity's transaction listener on each update
        // before accessibility is switched back on.
        if(CommonSDKUtils.isTablet(getContext())) {
            MainActivityTablet activity = (MainActivityTablet) mainActivity;
            activity.setFragmentTransactionListener(this);
        }
        disableAccessibility(Boolean.FALSE,ikeAuthListFragmentView);
    }
}
