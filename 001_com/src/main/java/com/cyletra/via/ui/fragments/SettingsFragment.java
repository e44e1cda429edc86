/*
 * Builds the settings screen as a scrollable tab strip over a ViewPager whose pages are child
 * fragments nested in this one. getTabIds decides which tabs appear and in what order from the
 * VPN-profile and private-cert-store state; setupViewPager creates one page per ID, setupTabs
 * gives each matching tab its icon and title view, and the selection listener rebuilds that view
 * from the same list. Lockdown, refresh and update calls are forwarded to whichever page is
 * selected. Accessibility is disabled on fragment transactions and restored on update, and the
 * Done item removes the fragment.
 */
package com.cyletra.via.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.protocols.ui.INavigationItemInteraction;
import com.cyletra.via.ui.customcontrols.CustomIconTextView;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends BaseFragment implements FragmentTransactionListener  {
    /**
     * These IDs are switch keys for both the tab view and the page fragment; the order tabs appear
     * in comes from getTabIds, not from these values.
     */
    private static final int ID_NETWORK_TAB = 0;
    private static final int ID_PROFILES_TAB = 1;
    private static final int ID_LOGS_TAB = 2;
    private static final int ID_ABOUT_TAB = 3;
    private static final int ID_CERTIFICATE_TAB = 4;

    private static final int NUM_OF_SETTING_TABS = 5;

    /**
     * Holds the page fragments in insertion order; the page at position i must match
     * getTabIds().get(i) for tabs and pages to line up.
     */
    public class SettingsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        public SettingsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * List.add(index) inserts and needs a position no larger than the current size;
         * setupViewPager passes 0, 1, 2 in turn, so each call appends.
         */
        public void addFragment(int position, Fragment fragment) {
            mFragments.add(position, fragment);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    private ViewPager mViewPager;
    private SettingsAdapter mAdapter;

    private TabLayout mSettingsTabs;
    private View settingsFragmentView;

    /**
     * Inflates a fresh tab view on each call and fills the icon glyph, an accessibility
     * description derived from that glyph, and the title; an unknown ID leaves the layout's
     * defaults.
     */
    private View getCustomViewForTab(int tabId) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customTabView = inflater.inflate(R.layout.layout_settings_tab, null);
        TextView tabIcon = (CustomIconTextView)customTabView.findViewById(R.id.tabIcon);
        TextView tabTitle = (TextView)customTabView.findViewById(R.id.tabTitle);

        String FontResourceIdCharAsString;

        switch (tabId) {
            case ID_NETWORK_TAB:
                FontResourceIdCharAsString = getString(R.string.FontIconNetwork);
                tabIcon.setText(FontResourceIdCharAsString);
                tabIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(FontResourceIdCharAsString));
                tabTitle.setText("Network");
                break;

            case  ID_PROFILES_TAB:
                FontResourceIdCharAsString = getString(R.string.FontIconVPNProfiles);
                tabIcon.setText(FontResourceIdCharAsString);
                tabIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(FontResourceIdCharAsString));
                tabTitle.setText("VPN Profiles");
                break;

            case ID_LOGS_TAB:
                FontResourceIdCharAsString = getString(R.string.FontIconLogs);
                tabIcon.setText(FontResourceIdCharAsString);
                tabIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(FontResourceIdCharAsString));
                tabTitle.setText("Logs");
                break;

            case ID_ABOUT_TAB:
                FontResourceIdCharAsString = getString(R.string.FontIconAbout);
                tabIcon.setText(FontResourceIdCharAsString);
                tabIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(FontResourceIdCharAsString));
                tabTitle.setText("About");
                break;

            case ID_CERTIFICATE_TAB:
                FontResourceIdCharAsString = getString(R.string.FontIconCertificates);
                tabIcon.setText(FontResourceIdCharAsString);
                tabIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(FontResourceIdCharAsString));
                tabTitle.setText("Certificates");
                break;

            default:
        }
        return customTabView;
    }

    /**
     * Creates a new page fragment for the ID, or returns null for an ID outside the five
     * constants.
     */
    private Fragment getFragmentForTabId(Integer tabId) {
        Fragment fragment = null;
        switch (tabId) {
            case ID_NETWORK_TAB:
                fragment = new NetworkInfoFragment();
                break;

            case  ID_PROFILES_TAB:
                fragment = new ProfileInfoFragment();
                break;

            case ID_LOGS_TAB:
                fragment = new LogsFragment();
                break;

            case ID_ABOUT_TAB:
                fragment = new AboutFragment();
                break;

            case ID_CERTIFICATE_TAB:
                fragment = new CertificateFragment();
                break;
        }
        return fragment;
    }

    /**
     * Without a VPN profile only Logs and About show; with one, Network, VPN Profiles and Logs
     * lead, Certificates is added only when a private cert store is needed, and About comes last
     * in every case. Example: no profile gives [2, 3], so tab position 1 maps to ID_ABOUT_TAB.
     */
    private ArrayList<Integer> getTabIds() {
        ArrayList<Integer> tabIds;
        if (!UIApplicationStateInfo.isVPNProfileAvailable()) {
            tabIds = new ArrayList<>(Arrays.asList(ID_LOGS_TAB, ID_ABOUT_TAB));
        } else{
            if(ApplicationManager.getInstance().isPrivateCertStoreNeeded()) {
                tabIds = new ArrayList<>(Arrays.asList(ID_NETWORK_TAB, ID_PROFILES_TAB, ID_LOGS_TAB, ID_CERTIFICATE_TAB, ID_ABOUT_TAB));
            } else {
                tabIds = new ArrayList<>(Arrays.asList(ID_NETWORK_TAB, ID_PROFILES_TAB, ID_LOGS_TAB, ID_ABOUT_TAB));
            }
        }

        return tabIds;
    }

    /**
     * The ID list is captured once so a selected tab's position can be mapped back to its ID; it
     * matches the pages as long as the profile and cert-store state is unchanged since setup.
     */
    private void setTabListener() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customTabView = inflater.inflate(R.layout.layout_settings_tab, null);
        CustomIconTextView tabIcon = (CustomIconTextView) customTabView.findViewById(R.id.tabIcon);
        final ArrayList<Integer> tabs = getTabIds();
        mSettingsTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The old custom view is cleared before a freshly inflated one for the same ID is
                // attached.
                tab.setCustomView(null);
                tab.setCustomView(getCustomViewForTab(tabs.get(tab.getPosition())));
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    /**
     * setupWithViewPager creates one tab per adapter page, so the adapter must already be set;
     * getTabAt(i) relies on the page count equalling this list's size.
     */
    private void setupTabs() {
        ArrayList<Integer> tabIds = getTabIds();

        mSettingsTabs.setupWithViewPager(mViewPager);
        for (int i = 0; i < tabIds.size(); i++) {
            mSettingsTabs.getTabAt(i).setCustomView(getCustomViewForTab(tabIds.get(i)));
        }
        mSettingsTabs.setClickable(true);
    }

    /**
     * Must run before setupTabs, which builds its tabs from the pages set here.
     */
    private void setupViewPager() {
        ArrayList<Integer> tabIds = getTabIds();

        for (int i = 0; i < tabIds.size(); i++) {
            mAdapter.addFragment(i, getFragmentForTabId(tabIds.get(i)));
        }

        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Forwards to the selected page; the selected tab position is used directly as the adapter
     * index, so a tab must be selected and the page must be a BaseFragment for the cast.
     */
    @Override
    public void lockdownAllSettings(boolean lockdown) {
        BaseFragment currentFragment = (BaseFragment)mAdapter.getItem(mSettingsTabs.getSelectedTabPosition());
        currentFragment.lockdownAllSettings(lockdown);
    }

    @Override
    public boolean needsContinuousRefresh() {
        BaseFragment currentFragment = (BaseFragment)mAdapter.getItem(mSettingsTabs.getSelectedTabPosition());
        return currentFragment.needsContinuousRefresh();
    }

    @Override
    public void onCreateViewFromBase(View view, Bundle savedInstanceState) {

        settingsFragmentView = view.findViewById(R.id.settingsFragment);
        mViewPager = (ViewPager) view.findViewById(R.id.settingsViewPager);

        mSettingsTabs = (TabLayout) view.findViewById(R.id.settingsTabs);
        mSettingsTabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The child fragment manager makes the pages nested in this fragment rather than in the
        // activity.
        mAdapter = new SettingsAdapter(getChildFragmentManager());

        // Order matters: pages first, then the tabs that mirror them, then the listener that
        // rebuilds tab views.
        setupViewPager();
        setupTabs();
        setTabListener();
        focusScreenTitle();
        // Registers with ApplicationManager so onFragmentTransaction can turn off accessibility
        // for this view.
        ApplicationManager.getInstance().setFragmentTransactionListener(this);
    }

    /**
     * Re-enables accessibility turned off by onFragmentTransaction and passes the update on to the
     * selected page only.
     */
    @Override
    protected void updateFragmentFromBase() {
        Log.i("VpnClient", "Settings fragment updated");
        disableAccessibility(Boolean.FALSE, settingsFragmentView);
        BaseFragment currentFragment = (BaseFragment)mAdapter.getItem(mSettingsTabs.getSelectedTabPosition());
        currentFragment.updateFragmentFromBase();
    }

    @Override
    protected void decorateViewFromBase(View view) { }

    @Override
    public int getFragmentLayoutID() {
        boolean isTablet = CommonSDKUtils.isTablet(getContext());
        int layoutID = isTablet ? R.layout.layout_fragment_settings_tablet :
                R.layout.layout_fragment_settings;
        return layoutID;
    }

    @Override
    public String getTitle() {
        return getString(R.string.navigation_settings);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onFragmentTransaction() {
        disableAccessibility(Boolean.TRUE, settingsFragmentView);
    }

    /**
     * The right navigation item is an always-enabled Done button whose click removes this
     * fragment.
     */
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
                onRightNavigationItemClicked(view);
            }
        };
    }

    @Override
    protected void onRightNavigationItemClicked(View view) {
        removeSelf();
    }
}
