/*
 * Lets the user pick one IKE authentication profile from a list supplied by the caller, and
 * returns the pick as the dialog result. The names arrive as a List<String> under IkeAuthProfiles.
 * Tapping a row sends that entry back under ike_auth_profile with OK. The view is blocked on
 * dismissal or when a transaction starts, and unblocked on each update.
 */
package com.cyletra.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.model.DialogResult;
import app.dialog.model.ObjectMap;

import com.cyletra.via.R;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.utils.CommonSDKUtils;

import java.util.List;

public class IkeAuthListFragment extends BaseFragment implements FragmentTransactionListener {

    private  TextView mDecorativeHeadingLabel = null;
    private  TextView mDecorativeInformativeLabel = null;
    private ListView mIKEAuthProfilesListView = null;
    private View ikeAuthListFragmentView = null;

    @Override
    public void onCreateViewFromBase(View v, Bundle savedInstanceState) {
        ikeAuthListFragmentView = v.findViewById(R.id.fragment_ike_auth_list);
        mDecorativeHeadingLabel = (TextView)v.findViewById(R.id.decorative_header_label);
        mDecorativeInformativeLabel = (TextView)v.findViewById(R.id.decorative_info_label);

        mIKEAuthProfilesListView = (ListView) v.findViewById(R.id.ikeAuthProfilesListView);

        // Without input arguments the list gets no adapter and no click handler, so nothing can be
        // picked.
        if(getInputArguments() != null) {
            List<String> allIkeAuthProfiles = (List<String>) getInputArguments().get("IkeAuthProfiles");
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, allIkeAuthProfiles);
            mIKEAuthProfilesListView.setAdapter(arrayAdapter);
            mIKEAuthProfilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ObjectMap outArgs = new ObjectMap();
                    // The item is taken from the adapter by position, so it is the same String
                    // shown in the tapped row.
                    Object ikeAuthProfile = parent.getItemAtPosition(position);
                    outArgs.put("ike_auth_profile", ikeAuthProfile);
                    disableAccessibility(true, ikeAuthListFragmentView);
                    dismissFragmentWithResult(DialogResult.OK,outArgs);
                }
            });
        }
        // Runs on both paths, after the list has been set up.
        focusScreenTitle();
    }

    @Override
    protected void updateFragmentFromBase() {

        // On tablets the activity gets this fragment as its listener, so onFragmentTransaction can
        // block the view.
        if (CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }
        disableAccessibility(false, ikeAuthListFragmentView);
    }

    @Override
    protected void decorateViewFromBase(View v) {

    }

    @Override
    public int getFragmentLayoutID() {
        return CommonSDKUtils.isTablet(this.getContext())?R.layout.layout_fragment_ikeauthlist_tablet:R.layout.layout_fragment_ikeauthlist;
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        // The right navigation item is disabled, shows the text 2, and ignores clicks.
        return new INavigationItemInteraction() {
            @Override
            public boolean getNavItemEnable() {
                return false;
            }

            @Override
            public String getNavItemTitle() {
                return "2";
            }

            @Override
            public void onClick(View view) {

            }
        };
    }

    @Override
    public String getTitle() {
        return "Ike Authentication";
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, ikeAuthListFragmentView);
    }
}
