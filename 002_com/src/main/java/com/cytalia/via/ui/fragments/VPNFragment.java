/*
 * Drives the VPN screen: a connect/disconnect button, the connection timer, the server's internal
 * IP, a short-lived last-logon line and three legends for network category, packet flow (split or
 * full tunnel) and tunnel security (IPSec or SSL). All values are read from UIApplicationStateInfo
 * each time updateFragmentFromBase runs, and onCreateViewFromBase must run first because it binds
 * every view those updates touch. The boolean flags let the packet-flow and tunnel legends be
 * filled once per connected period. They also let each network detection result be written and
 * announced once instead of on every refresh.
 */
package com.cytalia.via.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.utils.TextFormatUtils;
import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorView;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorViewSwitcher;
import com.cytalia.via.ui.customcontrols.CustomIconTextView;
import com.cytalia.via.ui.customcontrols.VPNConnectButton;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.vpn.VpnState;

public class VPNFragment extends BaseFragment implements FragmentTransactionListener
{
    TextView mVPNLastLogonTextView;

    TextView mVPNConnectionTextView;

    TextView mVPNConnectionIPTextView;

    VPNConnectButton mVPNButton;

    VPNLegendView mNetworkTypeLegend;

    VPNLegendView mPacketFlowTypeLegend;

    VPNLegendView mTunnelTypeLegend;

    /**
     * True once the packet-flow legend has been filled; cleared whenever the VPN is not connected,
     * so the legend is rebuilt once per connected period.
     */
    private Boolean packetFlowTypeUpdated = false;

    /**
     * Same role as packetFlowTypeUpdated, for the tunnel-type legend.
     */
    private Boolean tunnelTypeUpdated = false;

    /**
     * True once the current detection result has been written to the network legend and announced;
     * reset while detection runs, so each new result is shown and announced exactly once.
     */
    private Boolean isNetworkTypeDetected = false;

    /**
     * Set once the detecting announcement has been sent, so it is made once per detection.
     */
    private boolean isNetworkDetectingAnnounced = false;

    CustomIconTextView mTunnelTypeFontIcon;

    CustomIconTextView mNetworkTypeFontIconTextView;

    CustomIconTextView mVpnConnectButtonFontIconTextView;

    CustomIconTextView mSplitTunnelFontIconTextView;

    /**
     * Root of the fragment's layout; accessibility is switched off for it when another fragment
     * takes over and back on at each refresh.
     */
    private View vpnFragmentView;

    /**
     * INVISIBLE rather than GONE keeps the legends' space reserved, so the layout does not shift
     * when they reappear.
     */
    private void hideAllVPNLegends()
    {
        mNetworkTypeLegend.setVisibility(View.INVISIBLE);
        mPacketFlowTypeLegend.setVisibility(View.INVISIBLE);
        mTunnelTypeLegend.setVisibility(View.INVISIBLE);
    }

    private void hideVPNConnectionTimer()
    {
        mVPNConnectionTextView.setVisibility(View.INVISIBLE);
    }

    @Override
    public String getTitle()
    {
        if ( (UIApplicationStateInfo.isApplicationInitiated()) && (UIApplicationStateInfo.isVPNProfileAvailable()) )
        {
            return UIApplicationStateInfo.getVPNConnectionProfile().name;
        }
        else
        {
            return "Virtual Intranet Access";
        }
    }

    /**
     * While connected or suspended, shows the internalIp of the controller at the current server
     * index; that index must be valid for the profile's controllers list. Otherwise the view is
     * GONE, so it takes no layout space, unlike the timer.
     */
    private void updateConnectionIP()
    {
        VpnState currentState = UIApplicationStateInfo.getVPNStatus();
        boolean isVisible = ((currentState == VpnState.CONNECTED) || (currentState == VpnState.SUSPENDED));

        mVPNConnectionIPTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (isVisible)
        {
            ControllerEntry controllerEntry = UIApplicationStateInfo.getVPNConnectionProfile().controllers.get(UIApplicationStateInfo.getCurrentServerIndex());
            mVPNConnectionIPTextView.setText(controllerEntry.internalIp);
        }
        else
            mVPNConnectionIPTextView.setText("");
    }

    /**
     * Both texts are derived from the same start time: screen readers get the
     * hours-minutes-seconds form through the content description, while the visible text uses the
     * compact form.
     */
    private void updateConnectionTime()
    {
        VpnState currentState = UIApplicationStateInfo.getVPNStatus();
        boolean isVisible = ((currentState == VpnState.CONNECTED) || (currentState == VpnState.SUSPENDED));

        mVPNConnectionTextView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        if (isVisible)
        {
            // Update only while the VPN is connected or suspended
            mVPNConnectionTextView.setContentDescription(TextFormatUtils.formatElapsedHms(UIApplicationStateInfo.getVPNConnectionStartTime()));
            mVPNConnectionTextView.setText(TextFormatUtils.formatElapsedCompact(UIApplicationStateInfo.getVPNConnectionStartTime()));
        }
        else
            mVPNConnectionTextView.setText("");
    }

    private void updateConnectionStatus()
    {

    }

    /**
     * Start time is in the SystemClock.elapsedRealtime base, so the difference is in milliseconds
     * and is divided down to whole seconds. For example, 12,000 ms gives 12 and the line shows,
     * while 45,000 ms gives 45 and it is hidden. Truncation means 30,999 ms still counts as 30 and
     * shows.
     */
    private void updateLastLogonTime()
    {
        VpnState vpnStatus = UIApplicationStateInfo.getVPNStatus();
        if (VpnState.CONNECTED == vpnStatus && !UIApplicationStateInfo.getLastLogonTime().isEmpty())
        {
            long connectionElapsedTime = (SystemClock.elapsedRealtime() - UIApplicationStateInfo.getVPNConnectionStartTime()) / 1000;

            //Show the last logon time if VPN connection started within last 30 seconds
            if (connectionElapsedTime <= 30) {
                mVPNLastLogonTextView.setText("Last successful logon " + UIApplicationStateInfo.getLastLogonTime());
                mVPNLastLogonTextView.setVisibility(View.VISIBLE);
            } else {
                mVPNLastLogonTextView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            mVPNLastLogonTextView.setVisibility(View.INVISIBLE);
        }

    }

    private void updateNetworkTypeLegend()
    {
        mNetworkTypeLegend.setVisibility(View.VISIBLE);

        // While detection runs, the spinner and the "detecting" text replace the result, announced
        // once per detection. The early return skips the category lookup.
        if(UIApplicationStateInfo.isNetworkDetectionInProgress()){
            isNetworkTypeDetected = false;
            mNetworkTypeLegend.startActivityIndicator();
            mNetworkTypeLegend.setDescription(getString(R.string.network_type_detecting));
            if (!isNetworkDetectingAnnounced) {
                isNetworkDetectingAnnounced = true;
                AccessibilityUtils.sendAccessibilityAnnouncement(getString(R.string.network_type_detecting),getContext());
            }
            return;
        }
        // Cleared here so the next detection cycle is announced again.
        isNetworkDetectingAnnounced = false;
        mNetworkTypeLegend.stopActivityIndicator();
        final String fontIcon,message;

        // Any category other than UNTRUSTED or TRUSTED is shown as unknown.
        switch (UIApplicationStateInfo.getNetworkCategory()){
            case UNTRUSTED:
                fontIcon = getString(R.string.FontIconUntrustedNetwork);
                message = getString(R.string.network_type_untrusted);
                break;
            case TRUSTED:
                fontIcon = getString(R.string.FontIconTrustedNetwork);
                message = getString(R.string.network_type_trusted);
                break;
            default:
                fontIcon = getString(R.string.FontIconUnknownNetwork);
                message = getString(R.string.network_type_unknown);
                break;
        }
        // Only the first call after detection ends writes the icon, text and content description
        // and sends the announcement. Later refreshes leave the legend as it is until detection
        // runs again.
        if(!isNetworkTypeDetected){
            isNetworkTypeDetected = true;
            mNetworkTypeLegend.setFontIcon(fontIcon);
            mNetworkTypeLegend.setDescription(message);
            mNetworkTypeFontIconTextView.setContentDescription( AccessibilityUtils.getAccessibilityStringForFontIcon(fontIcon));
            AccessibilityUtils.sendAccessibilityAnnouncement(message, getContext());
        }
    }

    private void updatePacketFlowTypeLegend()
    {
        mPacketFlowTypeLegend.setVisibility(View.VISIBLE);

        final String fontIcon,message;
        if(UIApplicationStateInfo.isSplitTunnelEnabled())
        {
            fontIcon = getString(R.string.FontIconSplitTunnel);
            message = getString(R.string.packet_flow_split_tunnel);
        }
        else
        {
            fontIcon = getString(R.string.FontIconFullTunnel);
            message = getString(R.string.packet_flow_full_tunnel);
        }
        packetFlowTypeUpdated = true;
        mPacketFlowTypeLegend.setFontIcon(fontIcon);
        mPacketFlowTypeLegend.setDescription(message);
        mSplitTunnelFontIconTextView.setContentDescription( AccessibilityUtils.getAccessibilityStringForFontIcon(fontIcon));
    }

    private void updateTunnelTypeLegend()
    {
        mTunnelTypeLegend.setVisibility(View.VISIBLE);

        final String fontIcon,message;
        if(UIApplicationStateInfo.isIPSECTunnel())
        {
            fontIcon = getString(R.string.FontIconTunnelIPSECSecurity);
            message = getString(R.string.tunnel_type_security_ipsec);
        }
        else
        {
            fontIcon = getString(R.string.FontIconTunnelSSLSecurity);
            message = getString(R.string.tunnel_type_security_ssl);
        }

        tunnelTypeUpdated = true;
        mTunnelTypeLegend.setFontIcon(fontIcon);
        mTunnelTypeLegend.setDescription(message);
        mTunnelTypeFontIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontIcon));
    }

    /*updateSupportingInformation
     * State matrix for supporting information
     * There are three states for VPN
     *      1. VPN is connected
     *      2. VPN is disconnected.
     *      3. VPN is in transition state / connecting / disconnecting
     */
    private void updateSupportingInformation()
    {
        // Before initiation nothing is changed, so the legends stay as onCreateViewFromBase left
        // them.
        if (UIApplicationStateInfo.isApplicationInitiated())
        {
            if (!UIApplicationStateInfo.isVPNProfileAvailable())
            {
                hideAllVPNLegends();
                return;
            }

            VpnState vpnControllerState = UIApplicationStateInfo.getVPNStatus();
            // The same params object is changed in place and then set again, so rules added in one
            // state persist into the next until explicitly removed.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mNetworkTypeLegend.getLayoutParams();

            if (vpnControllerState == VpnState.CONNECTED)
            {
                // Align the network type legend to the parent's left
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                mNetworkTypeLegend.setLayoutParams(params);

                // Packet flow legend
                if (!packetFlowTypeUpdated)
                    updatePacketFlowTypeLegend();

                // Network type legend
                updateNetworkTypeLegend();

                // Tunnel type legend
                if (!tunnelTypeUpdated)
                    updateTunnelTypeLegend();
            }
            else
            {
                // Only the network type legend is shown, centered
                tunnelTypeUpdated = packetFlowTypeUpdated = false;

                hideAllVPNLegends();

                // A rule value of 0 removes ALIGN_PARENT_LEFT, left over from the connected
                // layout, so CENTER_IN_PARENT can take effect.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mNetworkTypeLegend.setLayoutParams(params);
                updateNetworkTypeLegend();
            }
        }
    }

    @Override
    public int getFragmentLayoutID()
    {
        if(CommonSDKUtils.isTablet(getContext()))
        {
            return R.layout.layout_fragment_vpn_tablet;
        }
        return R.layout.layout_fragment_vpn;
    }

    @Override
    public boolean needsContinuousRefresh()
    {
        return UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED;
    }

    @Override
    protected void decorateViewFromBase(View rootView)
    {

    }

    @Override
    public void onCreateViewFromBase(View rootView, Bundle savedInstanceState)
    {
        mVPNButton = (VPNConnectButton) rootView.findViewById(R.id.vpnConnectDisconnectButton);
        mVPNButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onVPNButtonClicked(v);
            }
        });

        vpnFragmentView = rootView.findViewById(R.id.fragment_vpn);

        mNetworkTypeLegend = (VPNLegendView) rootView.findViewById(R.id.networkTypeLegend);
        mPacketFlowTypeLegend = (VPNLegendView) rootView.findViewById(R.id.packetFlowTypeLegend);
        mTunnelTypeLegend = (VPNLegendView) rootView.findViewById(R.id.tunnelTypeLegend);



        mVPNConnectionTextView = (TextView) rootView.findViewById(R.id.vpnConnectionTimeTextView);
        mVPNConnectionIPTextView = (TextView) rootView.findViewById(R.id.vpnConnectionIPTextView);
        mVPNLastLogonTextView = (TextView) rootView.findViewById(R.id.vpnLastLogonTimeTextView);

        mNetworkTypeFontIconTextView = (CustomIconTextView) rootView.findViewById(R.id.networkTypeFontIcontextView);

        mVpnConnectButtonFontIconTextView=(CustomIconTextView) rootView.findViewById(R.id.vpnConnectButtonImage);
        // The content description comes from the icon glyph already set in the layout, so the
        // button's icon is read out by meaning rather than as a raw character.
        mVpnConnectButtonFontIconTextView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(mVpnConnectButtonFontIconTextView.getText().toString()));
        mSplitTunnelFontIconTextView = (CustomIconTextView)rootView.findViewById(R.id.splitTunnelFontIconTextView);

        mTunnelTypeFontIcon = (CustomIconTextView)rootView.findViewById(R.id.tunnelTypeFontIcon);


        hideAllVPNLegends();
        hideVPNConnectionTimer();

        setFragmentTransactionListener(this);
        ApplicationManager.getInstance().setFragmentTransactionListener(this);
        focusScreenTitle();
    }

    @Override
    protected void updateFragmentFromBase()
    {
        if(CommonSDKUtils.isTablet(getContext()) ){
            MainActivityTablet mainActivityTablet=(MainActivityTablet)mainActivity;
            mainActivityTablet.setFragmentTransactionListener(this);
        }
        disableAccessibility(Boolean.FALSE, vpnFragmentView);
        mVPNButton.updateView();
        if (UIApplicationStateInfo.isApplicationInitiated())
        {
            if (UIApplicationStateInfo.isVPNProfileAvailable())
            {
                updateConnectionStatus();

                updateConnectionTime();
                updateConnectionIP();
                updateLastLogonTime();
            }
            updateSupportingInformation();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * With a profile, any state other than CONNECTED, CONNECTING or SUSPENDED (for example
     * DISCONNECTED) starts a connection. CONNECTED disconnects only if the profile allows user
     * disconnect; otherwise the button is made unclickable. CONNECTING and SUSPENDED do nothing.
     * Without a profile, the screen is muted for accessibility and the login fragment is pushed.
     */
    public void onVPNButtonClicked(View v)
    {
        // Check if VPN profile is available or no ?
        if(UIApplicationStateInfo.isVPNProfileAvailable())
        {
            if ((UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED) &&
                (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTING) &&
                (UIApplicationStateInfo.getVPNStatus() != VpnState.SUSPENDED))
            {
                mVPNButton.setClickable(true);
                ApplicationManager.getInstance().startVPNConnection(false);
            }
            else if (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED)
            {
                if (!UIApplicationStateInfo.getVPNConnectionProfile().allowUserDisconnect)
                {
                    mVPNButton.setClickable(false);
                }
                else
                {
                    ApplicationManager.getInstance().stopVPNConnection(true);
                }
            }
        }
        else
        {
            disableAccessibility(Boolean.TRUE, vpnFragmentView);
            pushFragment(getString(R.string.CLASS_NAME_LOGIN_FRAGMENT), null);
        }
    }


    @Override
    public void onFragmentTransaction()
    {
        disableAccessibility(Boolean.TRUE, vpnFragmentView);
    }

    /**
     * Legend layout that must have exactly two children: first the icon, either a TextView or an
     * ActivityIndicatorViewSwitcher whose first child is the icon TextView, then the description
     * TextView.
     */
    public static class VPNLegendView extends RelativeLayout
    {
        TextView mDescriptionTextView;

        TextView mFontIcon;

        ActivityIndicatorViewSwitcher mFontIconViewSwitcher;

        public VPNLegendView(Context context)
        {
            super(context);
        }

        public VPNLegendView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public VPNLegendView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        public VPNLegendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        private void initializeView()
        {
            if (getChildCount() != 2)
                throw new IllegalStateException("VPNLegendLayout should have atleast two subviews");

            View fontIcon = getChildAt(0);

            mDescriptionTextView = (TextView) getChildAt(1);

            // A plain TextView icon leaves mFontIconViewSwitcher null, so this legend cannot show
            // the activity indicator.
            if (fontIcon instanceof TextView)
            {
                mFontIcon = (TextView) fontIcon;
                return;
            }

            mFontIconViewSwitcher = (ActivityIndicatorViewSwitcher) fontIcon;
            mFontIcon = (TextView) mFontIconViewSwitcher.getChildAt(0);
        }

        @Override
        protected void onFinishInflate()
        {
            super.onFinishInflate();
            initializeView();
        }

        public void setDescription(String newMessage)
        {
            mDescriptionTextView.setText(newMessage);
        }

        public void setFontIcon(String newFontIcon)
        {
            mFontIcon.setText(newFontIcon);
        }

        public void startActivityIndicator()
        {
            if (mFontIconViewSwitcher == null)
                throw new IllegalStateException("VPN legend doesn't have view switcher");
            mFontIconViewSwitcher.startProgressActivity(ActivityIndicatorView.Style.Medium);
        }

        public void stopActivityIndicator()
        {
            if (mFontIconViewSwitcher == null)
                throw new IllegalStateException("VPN legend doesn't have view switcher");
            mFontIconViewSwitcher.stopProgressActivity();
        }
    }
}
