/*
 * Shows the settings screen as a scrollable row of tabs over a ViewPager, with one child fragment
 * per tab. getTabIds chooses the tabs from the app state: Logs and About only when no VPN profile
 * is available, otherwise Network, VPN Profiles and Logs, plus Certificates when a private
 * certificate store is needed, and About last. setupViewPager saves that list in mTabIds and fills
 * SettingsAdapter in the same order, so a tab position, a list index and an adapter position all
 * name the same tab. setupTabs and the tab listener read mTabIds to draw each tab's icon and
 * title, so they must run after setupViewPager. Refresh, lockdown and update calls are passed on
 * to the selected tab's fragment.
 */
package com.cytalia.via.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.protocols.ui.INavigationItemInteraction;
import com.cytalia.via.ui.customcontrols.CustomIconTextView;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SettingsFragment which shows the Network, VPN Profiles, Logs, About
 * and Certificates fragments as separate tabs using SettingsAdapter
 */
public class SettingsFragment extends BaseFragment  implements FragmentTransactionListener {
    /**
     * mTabIds maps each tab position to one of the ID_ constants below; it is set in
     * setupViewPager and read by setupTabs and the tab listener.
     */
    private ViewPager mViewPager;
    private SettingsAdapter mAdapter;
    private TabLayout mSettingsTabs;
    private ArrayList<Integer> mTabIds;

    //IDs used for identifying each tab
    private static final int ID_NETWORK_TAB = 0;
    /**
     * These are tab IDs, not positions; for example, without a VPN profile ID_LOGS_TAB (2) appears
     * at position 0.
     */
    private static final int ID_PROFILES_TAB = 1;
    private static final int ID_LOGS_TAB = 2;
    private static final int ID_ABOUT_TAB = 3;
    private static final int ID_CERTIFICATE_TAB = 4;

    private View settingsFragmentView;

    /**
     * Number of tabs that can be associated with TabLayout
     */
    private static final int NUM_OF_SETTING_TABS = 5;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Inflates the custom tab view (icon and title) for the given tab ID
     */
    private View getCustomViewForTab(int tabId) {

        View cView = getActivity().getLayoutInflater().inflate(R.layout.layout_settings_tab, null);
        CustomIconTextView icon = cView.findViewById(R.id.tabIcon);
        TextView tabTile = (TextView) cView.findViewById(R.id.tabTitle);
        switch (tabId) {
            case ID_NETWORK_TAB:
                String tabIconString = getString(R.string.FontIconNetwork);
                icon.setText(tabIconString);
                // The content description is derived from the font-icon glyph, so screen readers
                // announce something other than the raw icon character.
                icon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(tabIconString));
                tabTile.setText("Network");
                break;
            case ID_PROFILES_TAB:
                String iconStatusString = getString(R.string.FontIconVPNProfiles);
                icon.setText(iconStatusString);
                icon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconStatusString));
                tabTile.setText("VPN Profiles");
                break;
            case ID_LOGS_TAB:
                String iconLogString = getString(R.string.FontIconLogs);
                icon.setText(iconLogString);
                icon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconLogString));
                tabTile.setText("Logs");
                break;
            case ID_ABOUT_TAB:
                String iconAboutString = getString(R.string.FontIconAbout);
                icon.setText(iconAboutString);
                icon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconAboutString));
                tabTile.setText("About");
                break;
            case ID_CERTIFICATE_TAB:
                String iconCertificateString = getString(R.string.FontIconCertificates);
                icon.setText(iconCertificateString);
                icon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(iconCertificateString));
                tabTile.setText("Certificates");
                break;
        }

        return cView;
    }

    /**
     * Creates a new fragment on every call and returns null for an unknown ID. The switch unboxes
     * tabId, so a null ID would throw.
     */
    private Fragment getFragmentForTabId(Integer tabId) {
        switch (tabId) {
            case ID_NETWORK_TAB:
                return new NetworkInfoFragment();
            case ID_PROFILES_TAB:
                return new ProfileInfoFragment();
            case ID_LOGS_TAB:
                return new LogsFragment();
            case ID_ABOUT_TAB:
                return new AboutFragment();
            case ID_CERTIFICATE_TAB:
                return new CertificateFragment();
        }
        return null;
    }

    /**
     * Builds a new list on each call, so the tabs reflect the app state at the moment the view is
     * created. A VPN profile becomes available later only shows up when the view is built again.
     */
    private ArrayList<Integer> getTabIds() {
        if (UIApplicationStateInfo.isVPNProfileAvailable()) {
            if(ApplicationManager.getInstance().isPrivateCertStoreNeeded()) {
                //If private user cert certificate store tab is needed.
                return new ArrayList<>(Arrays.asList(ID_NETWORK_TAB, ID_PROFILES_TAB, ID_LOGS_TAB,  ID_CERTIFICATE_TAB, ID_ABOUT_TAB));
            } else {
                return new ArrayList<>(Arrays.asList(ID_NETWORK_TAB, ID_PROFILES_TAB, ID_LOGS_TAB,  ID_ABOUT_TAB));
            }
        } else {
            return new ArrayList<>(Arrays.asList(ID_LOGS_TAB, ID_ABOUT_TAB));
        }
    }

    private void setTabListener() {
        CustomIconTextView icon = ((CustomIconTextView) getActivity().getLayoutInflater().inflate(R.layout.layout_settings_tab, null).findViewById(R.id.tabIcon));
        mSettingsTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View cView = null;
                // The selected position indexes mTabIds, which works because tabs and adapter
                // pages were created in the same order.
                cView = getCustomViewForTab(mTabIds.get(tab.getPosition()));

                // Clearing the custom view first makes sure the new view replaces the old one
                // instead of being ignored.
                tab.setCustomView(null);
                tab.setCustomView(cView);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupTabs() {
        View view;
        ArrayList<Integer> tabIds = mTabIds;
        //Associate TabLayout with ViewPager
        mSettingsTabs.setupWithViewPager(mViewPager);
        for (int i = 0; i < tabIds.size(); i++) {
            //Fetch ith tab from TabLayout
            TabLayout.Tab tab = mSettingsTabs.getTabAt(i);

            //inflate custom view for each tab
            view = getCustomViewForTab(tabIds.get(i));
            // getTabAt(i) is only non-null because the adapter has exactly tabIds.size() pages,
            // one for each loop index.
            tab.setCustomView(view);
        }
        mSettingsTabs.setClickable(true);
    }

    private void setupViewPager() {
        mTabIds = getTabIds();
        ArrayList<Integer> tabIds = mTabIds;
        // Adding at index i in increasing order appends each fragment, so adapter position i holds
        // the fragment for mTabIds.get(i).
        for (int i = 0; i < tabIds.size(); i++) {
            mAdapter.addFragment(i, getFragmentForTabId(tabIds.get(i)));
        }
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * @return layout resource ID of this fragment
     * This function is called by onCreateView
     * of super class to inflate the view
     */
    @Override
    public int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_settings_tablet;
        }
        return R.layout.layout_fragment_settings;
    }

    @Override
    public INavigationItemInteraction getRightNavigationItemInfo() {
        return new INavigationItemInteraction() {
            @Override
            public String getNavItemTitle() {
                return "Done";
            }

            @Override
            public boolean getNavItemEnable() {
                return true;
            }

            @Override
            public void onClick(View view) {
                // The Done button goes through onRightNavigationItemClicked, which removes this
                // fragment.
                onRightNavigationItemClicked(view);
            }
        };
    }

    /**
     * @return title of the Settings fragment
     */
    @Override
    public String getTitle() {
        return getString(R.string.navigation_settings);
    }

    /**
     * @param viewId - View inflated by method onCreateView
     *               This function is called after onCreateView completes
     *               to perform post-super-class activities for inflated view
     */
    @Override
    public void onCreateViewFromBase(final View viewId, Bundle savedInstanceState) {
        settingsFragmentView = viewId.findViewById(R.id.settingsFragment);
        mViewPager = (ViewPager) viewId.findViewById(R.id.settingsViewPager);
        mSettingsTabs = (TabLayout) viewId.findViewById(R.id.settingsTabs);
        mSettingsTabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The child fragment manager is used because the tab fragments belong to this fragment,
        // not to the activity.
        mAdapter = new SettingsAdapter(getChildFragmentManager());

        // Order matters: setupViewPager sets mTabIds and the adapter, which setupTabs and the tab
        // listener then rely on.
        setupViewPager();
        setupTabs();
        setTabListener();
        focusScreenTitle();

        // Registers with ApplicationManager, so a fragment transaction turns off accessibility on
        // this screen's view.
        ApplicationManager.getInstance().setFragmentTransactionListener(this);
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(true, settingsFragmentView);
    }

    /**
     * @param baseView - Inflated base view
     * This function decorates the inflated base view.
     * If BaseFragment doesn't need any decoration, it invokes empty definition.
     */
    @Override
    protected void decorateViewFromBase(View baseView) {
    }

    @Override
    protected void onRightNavigationItemClicked(final View i_View) {
        removeSelf();
    }

    @Override
    protected void updateFragmentFromBase() {
        Log.i("ArubaVia", "Settings fragment updated");
        disableAccessibility(false, settingsFragmentView);
        // Needs a selected tab. The cast requires every tab fragment to extend BaseFragment, which
        // holds for all five fragments chosen in getFragmentForTabId.
        BaseFragment tab = (BaseFragment) mAdapter.getItem(mSettingsTabs.getSelectedTabPosition());
        // the pager creates the tab's view after the settings screen's own
        if (tab.getView() != null) {
            // The check skips the tab when its view is not yet created, because updating a tab
            // without a view would touch views that do not exist.
            tab.updateFragmentFromBase();
        }
    }

    /**
     * Keeps the tab fragments in a list indexed by pager position. getItem returns the stored
     * instance instead of creating one, so callers here can reach the live fragment at a position.
     */
    public static class SettingsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public void addFragment(int location, Fragment fragment) {
            // List.add inserts at location and shifts any later items, so location must be between
            // 0 and the current size.
            mFragments.add(location, fragment);
        }

        public SettingsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    @Override
    public boolean needsContinuousRefresh() {
       // Reports the refresh need of the selected tab only; the settings screen has no refresh
       // need of its own.
       return ((BaseFragment) mAdapter.getItem(mSettingsTabs.getSelectedTabPosition())).needsContinuousRefresh();
    }

    @Override
    public void lockdownAllSettings(boolean isLocked) {
        ((BaseFragment) mAdapter.getItem(mSettingsTabs.getSelectedTabPosition())).lockdownAllSettings(isLocked);
    }

}
