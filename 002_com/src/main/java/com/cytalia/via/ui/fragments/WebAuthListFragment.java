/*
 * Shows a list of profile strings passed in the input arguments under "WebAuthProfiles". Tapping
 * one closes the fragment with an OK result whose map carries the chosen string under
 * "auth_profile". The layout is picked by screen size class. Accessibility on the root list view
 * is switched off when a fragment transaction happens or a profile is picked. It is switched back
 * on in updateFragmentFromBase, which on tablets also registers this fragment as the activity's
 * transaction listener.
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

public class WebAuthListFragment extends BaseFragment implements FragmentTransactionListener {
    private TextView mDecorativeHeadingLabel;
    private TextView mDecorativeInformativeLabel;
    private ListView mAuthProfilesListView;
    private View webAuthListFragmentView;

    @Override
    public int getFragmentLayoutID() {
        // The tablet layout is used when isTablet reports a screen size class of large or above;
        // any smaller class gets the phone layout.
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_webauthlist_tablet;
        } else {
            return R.layout.layout_fragment_webauthlist;
        }
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        // A new item is built on every call; it shows the fixed title "2", reports itself
        // disabled, and its click handler does nothing.
        return new INavigationItemInteraction() {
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
    }

    @Override
    public String getTitle() {
        return "Web Authentication";
    }

    @Override
    public void onCreateViewFromBase(View baseFragmentView, Bundle savedInstanceState) {
        // Each lookup returns null if the chosen layout lacks that id, so both layouts need these
        // ids for the code below to work.
        webAuthListFragmentView = baseFragmentView.findViewById(R.id.fragment_web_auth_list);
        mDecorativeHeadingLabel = (TextView) baseFragmentView.findViewById(R.id.decorative_header_label);
        mDecorativeInformativeLabel = (TextView) baseFragmentView.findViewById(R.id.decorative_info_label);
        mAuthProfilesListView = (ListView) baseFragmentView.findViewById(R.id.authProfilesListView);
        // Without input arguments, no adapter or click handler is installed and the list stays
        // empty; the screen title is still focused below.
        if (getInputArguments() != null){
            // The cast checks only that the value is a List; its element type is not checked at
            // this point.
            List<String> authProfiles = (List<String>) getInputArguments().get("WebAuthProfiles");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, authProfiles);
            mAuthProfilesListView.setAdapter(adapter);
            mAuthProfilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    ConfigMap extraRes = new ConfigMap();
                    // The item at the tapped position is the profile string that the adapter was
                    // built from.
                    extraRes.put("auth_profile", parent.getItemAtPosition(position));
                    // Accessibility is turned off before the dismiss call, so the view is already
                    // hidden from screen readers while the fragment closes.
                    disableAccessibility(true, webAuthListFragmentView);
                    dismissFragmentWithResult(DialogResult.OK, extraRes);
                }
            });
        }
        // Runs whether or not input arguments were present.
        focusScreenTitle();
    }

    @Override
    public void onFragmentTransaction() {
        // On tablets this is reached through the listener registration made in
        // updateFragmentFromBase.
        disableAccessibility(true, webAuthListFragmentView);
    }


    @Override
    protected void updateFragmentFromBase() {
        // Undoes the disabling done on transaction or selection each time the base class refreshes
        // the fragment.
        disableAccessibility(false, webAuthListFragmentView);
        if (CommonSDKUtils.isTablet(getContext())){
            ((MainActivityTablet)mainActivity).setFragmentTransactionListener(this);
        }
    }

    /**
     * No extra decoration is needed beyond what the base class draws.
     */
    @Override
    protected void decorateViewFromBase(View baseFragmentView) {

    }
}
