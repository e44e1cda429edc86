/*
 * Shows the web authentication profile names passed in under "WebAuthProfiles" as a plain list and
 * returns the one tapped. Picking an item puts it in an ObjectMap under "auth_profile", turns off
 * accessibility for this screen and closes the fragment with OK. With no input arguments the list
 * gets no adapter and stays empty.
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

public class WebAuthListFragment extends BaseFragment implements FragmentTransactionListener {

    private TextView mDecorativeHeadingLabel;
    private TextView mDecorativeInformativeLabel;
    private ListView mAuthProfilesListView;
    private View webAuthListFragmentView;

    @Override
    public String getTitle() {
        return "Web Authentication";
    }

    @Override
    public int getFragmentLayoutID() {
        if ( CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_webauthlist_tablet;
        }
        return R.layout.layout_fragment_webauthlist;
    }

    @Override
    protected void decorateViewFromBase(View view) {

    }

    @Override
    public void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        webAuthListFragmentView= view.findViewById(R.id.fragment_web_auth_list);
        mDecorativeHeadingLabel = (TextView) view.findViewById(R.id.decorative_header_label);
        mDecorativeInformativeLabel = (TextView) view.findViewById(R.id.decorative_info_label);
        mAuthProfilesListView = (ListView) view.findViewById(R.id.authProfilesListView);

        if (getInputArguments() != null) {
            // The value is cast unchecked to a list of strings; each entry becomes one row in the
            // platform's one-line list item layout.
            List<String> webAuthProfiles = (List<String>) getInputArguments().get("WebAuthProfiles");
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, webAuthProfiles);
            mAuthProfilesListView.setAdapter(arrayAdapter);
            mAuthProfilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    ObjectMap output = new ObjectMap();
                    // The item is read back from the adapter, so the result is the exact string
                    // shown in the tapped row.
                    output.put("auth_profile", parent.getItemAtPosition(position));

                    // Accessibility is turned off before dismissal; updateFragmentFromBase passes
                    // false to turn it back on if this fragment is shown again.
                    disableAccessibility(true,webAuthListFragmentView);

                    dismissFragmentWithResult(DialogResult.OK, output);
                }
            });
        }
        focusScreenTitle();
    }

    @Override
    protected void updateFragmentFromBase() {

        // Re-enables the accessibility turned off by a selection or by onFragmentTransaction.
        disableAccessibility(false,webAuthListFragmentView);
        // On tablets the hosting activity must be MainActivityTablet or the cast throws.
        if ( CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }

    }

    /**
     * The right item's getNavItemEnable returns false, so it is shown disabled.
     */
    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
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
            public void onClick(View v) {

            }
        };
    }

    @Override
    public void onFragmentTransaction(){
        // Turns accessibility off for this screen's root view when a transaction occurs.
        disableAccessibility(true, webAuthListFragmentView);
    }
}
