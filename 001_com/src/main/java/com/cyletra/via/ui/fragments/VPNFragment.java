/*
 * Shows the VPN connect screen: a connect/disconnect button, the connection time, the server
 * address, a short-lived last-logon line and three legends for network type, packet flow and
 * tunnel type. onCreateViewFromBase looks up the views, hides the legends and timer, and registers
 * the fragment as transaction listener. updateFragmentFromBase then reads everything from
 * UIApplicationStateInfo and redraws it, and needsContinuousRefresh reports whether that redraw is
 * wanted repeatedly. Button presses go to ApplicationManager to start or stop the tunnel, or push
 * the login fragment when no profile exists. Boolean flags kept across redraws make the
 * packet-flow and tunnel legends fill once per connection and the network legend announce once per
 * detection.
 */
package com.cyletra.via.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.common.utils.ElapsedTimeFormatter;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorView;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorViewSwitcher;
import com.cyletra.via.ui.customcontrols.CustomIconTextView;
import com.cyletra.via.ui.customcontrols.VPNConnectButton;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.vpn.VpnState;

public class VPNFragment extends BaseFragment implements FragmentTransactionListener {

    VPNConnectButton mVPNButton;
    TextView mVPNConnectionTextView;
    TextView mVPNConnectionIPTextView;
    TextView mVPNLastLogonTextView;

    VPNLegendView mNetworkTypeLegend;
    VPNLegendView mPacketFlowTypeLegend;
    VPNLegendView mTunnelTypeLegend;
    CustomIconTextView mNetworkTypeFontIconTextView;
    CustomIconTextView mSplitTunnelFontIconTextView;
    CustomIconTextView mTunnelTypeFontIcon;
    CustomIconTextView mVpnConnectButtonFontIconTextView;
    private View vpnFragmentView;
    /**
     * True once the packet-flow legend has been filled during the current connection;
     * updateSupportingInformation clears it whenever the state is not CONNECTED, so the legend is
     * rebuilt on the next connection.
     */
    private Boolean packetFlowTypeUpdated;
    /**
     * True once the tunnel-type legend has been filled during the current connection; cleared
     * together with packetFlowTypeUpdated in any state other than CONNECTED.
     */
    private Boolean tunnelTypeUpdated;
    /**
     * True once the network legend shows a finished detection result; updateNetworkTypeLegend
     * clears it while detection runs, so icon, description and announcement are applied again only
     * after a new detection ends.
     */
    private Boolean isNetworkTypeDetected;
    /**
     * Set once the detecting announcement has been sent, so it is made once per detection.
     */
    private boolean isNetworkDetectingAnnounced;

    /**
     * The boxed flags start false so the first connected redraw fills every legend.
     */
    public VPNFragment() {
        packetFlowTypeUpdated = false;
        tunnelTypeUpdated = false;
        isNetworkTypeDetected = false;
    }

    /**
     * Legend row whose layout must hold exactly two children: first the icon, either a TextView or
     * an ActivityIndicatorViewSwitcher whose first child is the icon TextView, then the
     * description TextView.
     */
    public static class VPNLegendView extends RelativeLayout {

        TextView mFontIcon;
        TextView mDescriptionTextView;
        ActivityIndicatorViewSwitcher mFontIconViewSwitcher;

        public VPNLegendView(Context context) {
            super(context);
        }

        public VPNLegendView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VPNLegendView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public VPNLegendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Runs after inflation, when the XML children exist; any other child count throws, and a
         * first child that is neither a TextView nor an ActivityIndicatorViewSwitcher fails the
         * cast.
         */
        private void initializeView() {
            if (this.getChildCount() != 2) {
                throw new IllegalStateException("VPNLegendLayout should have atleast two subviews");
            }

            View fontIconView = this.getChildAt(0);
            mDescriptionTextView = (TextView) this.getChildAt(1);

            if (fontIconView instanceof TextView) {
                mFontIcon = (TextView) fontIconView;
            } else {
                mFontIconViewSwitcher = (ActivityIndicatorViewSwitcher) fontIconView;
                mFontIcon = (TextView) mFontIconViewSwitcher.getChildAt(0);
            }
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            initializeView();
        }

        /**
         * Only a legend whose icon sits in a view switcher can show a spinner; on a plain-TextView
         * legend this throws, so the network-type legend, which updateNetworkTypeLegend drives
         * through this method, must be declared with the switcher.
         */
        public void startActivityIndicator() {
            if (mFontIconViewSwitcher == null) {
                throw new IllegalStateException("VPN legend doesn't have view switcher");
            }

            mFontIconViewSwitcher.startProgressActivity(ActivityIndicatorView.Style.Medium);
        }

        /**
         * Same precondition as startActivityIndicator; it is called on every redraw after
         * detection ends, not only right after a spinner was started.
         */
        public void stopActivityIndicator() {
            if (mFontIconViewSwitcher == null) {
                throw new IllegalStateException("VPN legend doesn't have view switcher");
            }

            mFontIconViewSwitcher.stopProgressActivity();
        }

        public void setDescription(String desc) {
            mDescriptionTextView.setText(desc);
        }

        public void setFontIcon(String fontIcon) {
            mFontIcon.setText(fontIcon);
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the fixed product title until the application is initiated and a VPN
        // profile exists, then shows that profile's name.
        String title = "Virtual Intranet Access";
        if (UIApplicationStateInfo.isApplicationInitiated() && UIApplicationStateInfo.isVPNProfileAvailable()) {
            title = UIApplicationStateInfo.getVPNConnectionProfile().profileName;
        }

        return title;
    }

    @Override
    public int getFragmentLayoutID() {
        // Tablets get their own layout; each layout must supply every id looked up in
        // onCreateViewFromBase, since the results are cast and used without null checks.
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_vpn_tablet;
        }
        return R.layout.layout_fragment_vpn;
    }

    @Override
    protected void decorateViewFromBase(View view) {

    }

    @Override
    public void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mVPNButton = (VPNConnectButton) view.findViewById(R.id.vpnConnectDisconnectButton);
        mVPNButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onVPNButtonClicked(v);
            }
        });

        vpnFragmentView= view.findViewById(R.id.fragment_vpn);
        mNetworkTypeLegend = (VPNLegendView) view.findViewById(R.id.networkTypeLegend);
        mPacketFlowTypeLegend = (VPNLegendView) view.findViewById(R.id.packetFlowTypeLegend);
        mTunnelTypeLegend = (VPNLegendView) view.findViewById(R.id.tunnelTypeLegend);

        mVPNConnectionTextView = (TextView) view.findViewById(R.id.vpnConnectionTimeTextView);
        mVPNConnectionIPTextView = (TextView) view.findViewById(R.id.vpnConnectionIPTextView);
        mVPNLastLogonTextView = (TextView) view.findViewById(R.id.vpnLastLogonTimeTextView);

        mNetworkTypeFontIconTextView = (CustomIconTextView) view.findViewById(R.id.networkTypeFontIcontextView);

        CustomIconTextView buttonFontIcon = (CustomIconTextView) view.findViewById(R.id.vpnConnectButtonImage);
        mVpnConnectButtonFontIconTextView = buttonFontIcon;
        mVpnConnectButtonFontIconTextView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(buttonFontIcon.getText().toString()));

        mSplitTunnelFontIconTextView = (CustomIconTextView) view.findViewById(R.id.splitTunnelFontIconTextView);
        mTunnelTypeFontIcon = (CustomIconTextView) view.findViewById(R.id.tunnelTypeFontIcon);

        // Legends and timer start hidden so nothing shows before the first updateFragmentFromBase
        // fills them from current state.
        hideAllVPNLegends();
        hideVPNConnectionTimer();

        // Registers with both the base class and ApplicationManager, so either can call
        // onFragmentTransaction.
        setFragmentTransactionListener(this);
        ApplicationManager.getInstance().setFragmentTransactionListener(this);

        focusScreenTitle();
    }

    /**
     * Picks the action from current state: with no profile it pushes the login fragment; in any
     * state other than CONNECTED and CONNECTING it makes the button clickable and starts the
     * tunnel; while CONNECTED it stops the tunnel if the profile allows user disconnect; while
     * CONNECTING a press does nothing.
     */
    public void onVPNButtonClicked(View view) {
        if (UIApplicationStateInfo.isVPNProfileAvailable()) {
            if (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED || UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTING) {

                // Disconnect
                if (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED) {
                    // When the profile forbids user disconnect the press only makes the button
                    // stop taking clicks.
                    if (!UIApplicationStateInfo.getVPNConnectionProfile().allowUserDisconnect) {
                        // disable disconnect button
                        mVPNButton.setClickable(false);

                    } else {
                        ApplicationManager.getInstance().stopVPNConnection(true);
                    }
                }
            } else {
                mVPNButton.setClickable(true);
                // Connect
                ApplicationManager.getInstance().startVPNConnection(false);
            }
        } else {
            // Accessibility for this screen is turned off before login is pushed;
            // updateFragmentFromBase passes false to turn it back on when this fragment is
            // redrawn.
            disableAccessibility(true,vpnFragmentView);
            // Push the login screen
            pushFragment(getString(R.string.CLASS_NAME_LOGIN_FRAGMENT), null);
        }
    }

    @Override
    protected void updateFragmentFromBase() {
        // On tablets the hosting activity must be MainActivityTablet or the cast throws; the
        // listener is registered again on each redraw.
        if ( CommonSDKUtils.isTablet(getContext())) {
            ((MainActivityTablet) mainActivity).setFragmentTransactionListener(this);
        }

        // Undoes the disableAccessibility(true, ...) made when login was pushed or a transaction
        // occurred.
        disableAccessibility(false,vpnFragmentView);
        mVPNButton.updateView();
        // Nothing is drawn before the application is initiated; the connection details need a
        // profile, but updateSupportingInformation runs without one so it can hide the legends.
        if (UIApplicationStateInfo.isApplicationInitiated()) {
            if (UIApplicationStateInfo.isVPNProfileAvailable()) {
                updateConnectionStatus();
                updateConnectionTime();
                updateConnectionIP();
                updateLastLogonTime();
            }

            updateSupportingInformation();
        }
    }

    /**
     * Shows the last-logon line only while CONNECTED, only when a last-logon time is known, and
     * only in the first 30 seconds of the connection; every other case hides it with INVISIBLE,
     * which keeps its space.
     */
    private void updateLastLogonTime() {

        VpnState vpnStatus = UIApplicationStateInfo.getVPNStatus();
        if (VpnState.CONNECTED != vpnStatus || UIApplicationStateInfo.getLastLogonTime().isEmpty()) {
            mVPNLastLogonTextView.setVisibility(View.INVISIBLE);
            return;
        }

        // display last logon label only for 30 seconds after connection is established
        long connectionDuration = (SystemClock.elapsedRealtime() - UIApplicationStateInfo.getVPNConnectionStartTime()) / 1000;
        if (connectionDuration > 30) {
            mVPNLastLogonTextView.setVisibility(View.INVISIBLE);
            return;
        }

        String lastLogonTimeStr = "Last successful logon ";
        lastLogonTimeStr += UIApplicationStateInfo.getLastLogonTime();
        mVPNLastLogonTextView.setText(lastLogonTimeStr);
        mVPNLastLogonTextView.setVisibility(View.VISIBLE);
    }

    /**
     * While CONNECTED shows the address of the server at the current server index in the profile's
     * server list, and that index must lie within the list or get throws; otherwise the text is
     * cleared and the view is GONE, so unlike the timer it takes no space.
     */
    private void updateConnectionIP() {
        VpnState vpnStatus = UIApplicationStateInfo.getVPNStatus();

        mVPNConnectionIPTextView.setVisibility(vpnStatus == VpnState.CONNECTED ? View.VISIBLE : View.GONE);
        if (vpnStatus == VpnState.CONNECTED) {
            mVPNConnectionIPTextView.setText(UIApplicationStateInfo.getVPNConnectionProfile().servers
                    .get(UIApplicationStateInfo.getCurrentServerIndex()).address);
        }
        else
        {
            mVPNConnectionIPTextView.setText("");
        }
    }

    /**
     * While CONNECTED the visible text is the compact elapsed time and the content description the
     * verbose form, both computed from the connection start time, so screen readers get the longer
     * wording.
     */
    private void updateConnectionTime() {
        VpnState vpnStatus = UIApplicationStateInfo.getVPNStatus();
        mVPNConnectionTextView.setVisibility(vpnStatus == VpnState.CONNECTED ? View.VISIBLE : View.INVISIBLE);
        if (vpnStatus == VpnState.CONNECTED) {
            mVPNConnectionTextView.setContentDescription(ElapsedTimeFormatter.formatElapsedVerbose(UIApplicationStateInfo.getVPNConnectionStartTime()));
            mVPNConnectionTextView.setText(ElapsedTimeFormatter.formatElapsedCompact(UIApplicationStateInfo.getVPNConnectionStartTime()));
        }
        else
        {
            mVPNConnectionTextView.setText("");
        }
    }

    private void updateConnectionStatus() {

    }

    private void hideVPNConnectionTimer() {
        mVPNConnectionTextView.setVisibility(View.INVISIBLE);
    }

    private void hideAllVPNLegends() {
        mNetworkTypeLegend.setVisibility(View.INVISIBLE);
        mPacketFlowTypeLegend.setVisibility(View.INVISIBLE);
        mTunnelTypeLegend.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean needsContinuousRefresh() {
        VpnState vpnStatus = UIApplicationStateInfo.getVPNStatus();
        return vpnStatus == VpnState.CONNECTED;
    }

    /**
     * While CONNECTED the network legend is aligned to the parent's left, the packet-flow and
     * tunnel legends are filled once per connection through their flags, and the network legend is
     * redrawn each time. In any other state the flags are reset, all legends are hidden, and only
     * the network legend is shown again, centred in its parent.
     */
    private void updateSupportingInformation() {

        // don't do anything if the application is not yet initialized
        if (!UIApplicationStateInfo.isApplicationInitiated()) {
            return;
        }

        // Without a profile there is nothing to describe, so every legend stays hidden.
        if (!UIApplicationStateInfo.isVPNProfileAvailable()) {
            hideAllVPNLegends();
            return;
        }

        VpnState vpnStatus = UIApplicationStateInfo.getVPNStatus();
        // The legend's own layout params are changed in place and then set back, which makes it
        // lay out again under the new rules.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNetworkTypeLegend.getLayoutParams();
        if (vpnStatus == VpnState.CONNECTED) {

            // -1 is RelativeLayout.TRUE, which turns the left-alignment rule on.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            mNetworkTypeLegend.setLayoutParams(params);

            if (!packetFlowTypeUpdated ) {
                updatePacketFlowTypeLegend();
            }

            updateNetworkTypeLegend();

            if (!tunnelTypeUpdated) {
                updateTunnelTypeLegend();
            }
        } else {

            tunnelTypeUpdated = false;
            packetFlowTypeUpdated = false;
            hideAllVPNLegends();

            // A value of 0 removes the left alignment, so the CENTER_IN_PARENT rule alone places
            // the legend.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            mNetworkTypeLegend.setLayoutParams(params);

            updateNetworkTypeLegend();
        }
    }

    /**
     * While detection runs it spins the indicator, shows the detecting text and announces it once,
     * guarded by isNetworkDetectingAnnounced. Afterwards it stops the spinner and picks icon and
     * text for TRUSTED or UNTRUSTED, with unknown for any other category. It applies and announces
     * these only on the first redraw after detection, guarded by isNetworkTypeDetected.
     */
    private void  updateNetworkTypeLegend()
    {
        mNetworkTypeLegend.setVisibility(View.VISIBLE);

        if (UIApplicationStateInfo.isNetworkDetectionInProgress()) {
            isNetworkTypeDetected=false;
            mNetworkTypeLegend.startActivityIndicator();
            mNetworkTypeLegend.setDescription(getString(R.string.network_type_detecting));
            if (!isNetworkDetectingAnnounced) {
                isNetworkDetectingAnnounced = true;
                AccessibilityUtils.sendAccessibilityAnnouncement(getString(R.string.network_type_detecting), getContext());
            }
        } else {
            // Clearing the flag here lets the next detection run announce again.
            isNetworkDetectingAnnounced = false;
            mNetworkTypeLegend.stopActivityIndicator();

            String fontIcon = getString(R.string.FontIconUnknownNetwork);
            String desc = getString(R.string.network_type_unknown);

            switch (UIApplicationStateInfo.getNetworkCategory()) {
                case TRUSTED:
                    fontIcon = getString(R.string.FontIconTrustedNetwork);
                    desc = getString(R.string.network_type_trusted);
                    break;
                case UNTRUSTED:
                    fontIcon = getString(R.string.FontIconUntrustedNetwork);
                    desc = getString(R.string.network_type_untrusted);
                    break;

                default:

                    break;
            }
            // Update the description
            if(!isNetworkTypeDetected) {
                isNetworkTypeDetected=true;
                mNetworkTypeLegend.setFontIcon(fontIcon);
                mNetworkTypeLegend.setDescription(desc);
                mNetworkTypeFontIconTextView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(fontIcon));

                // Send accessibility announcement
                AccessibilityUtils.sendAccessibilityAnnouncement(desc, getContext());
            }
        }
    }

    /**
     * Filled once per connection: IPSec icon and text when the tunnel is IPSec, SSL ones
     * otherwise. The icon view's content description comes from the icon through
     * AccessibilityUtils.
     */
    private void updateTunnelTypeLegend() {
        mTunnelTypeLegend.setVisibility(View.VISIBLE);
        String tunnelTypeIcon;
        String tunnelTypeDescription;

        if (UIApplicationStateInfo.isIPSECTunnel()) {
            tunnelTypeIcon = getString(R.string.FontIconTunnelIPSECSecurity);
            tunnelTypeDescription = getString(R.string.tunnel_type_security_ipsec);
        } else {
            tunnelTypeIcon = getString(R.string.FontIconTunnelSSLSecurity);
            tunnelTypeDescription = getString(R.string.tunnel_type_security_ssl);
        }
        tunnelTypeUpdated = true;
        mTunnelTypeLegend.setFontIcon(tunnelTypeIcon);
        mTunnelTypeLegend.setDescription(tunnelTypeDescription);
        mTunnelTypeFontIcon.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(tunnelTypeIcon));
    }

    /**
     * Same pattern for packet flow: the split-tunnel icon and text when split tunnelling is
     * enabled, full-tunnel otherwise.
     */
    private void updatePacketFlowTypeLegend() {
        mPacketFlowTypeLegend.setVisibility(View.VISIBLE);
        String packetFlowTypeIcon;
        String packetFlowTypeDescription;

        if (UIApplicationStateInfo.isSplitTunnelEnabled()) {
            packetFlowTypeIcon = getString(R.string.FontIconSplitTunnel);
            packetFlowTypeDescription = getString(R.string.packet_flow_split_tunnel);
        } else {
            packetFlowTypeIcon = getString(R.string.FontIconFullTunnel);
            packetFlowTypeDescription = getString(R.string.packet_flow_full_tunnel);
        }
        packetFlowTypeUpdated = true;
        mPacketFlowTypeLegend.setFontIcon(packetFlowTypeIcon);
        mPacketFlowTypeLegend.setDescription(packetFlowTypeDescription);
        mSplitTunnelFontIconTextView.setContentDescription(AccessibilityUtils.getAccessibilityStringForFontIcon(packetFlowTypeIcon));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFragmentTransaction(){
        disableAccessibility(true, vpnFragmentView);
    }
}
