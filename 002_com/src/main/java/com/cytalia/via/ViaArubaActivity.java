/*
 * Shows the live status of the VPN connection as a list and keeps it current. onCreate builds the
 * rows from the shared ViaData. Each refresh is message 0 on a Handler whose handleMessage fills
 * the rows and, while connected, posts itself again one second later, so the ticks stop once the
 * connection drops. VPN callbacks, the bSec binder's state listener and onResume each ask for an
 * immediate refresh. onStart binds the bSec service when it is allowed and onStop releases it,
 * while onPause and onResume toggle a flag that makes refreshes do nothing in between.
 */
package com.cytalia.via;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.cytalia.via.bsec.ViaBSecService;
import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.vpn.ViaVpnConnectionControl;
import com.cytalia.via.vpn.VpnState;

public class ViaArubaActivity extends ViaVpnConnectionControl implements Handler.Callback
{
    /**
     * Elapsed connection time as hours, minutes and seconds, each padded to two digits.
     */
    private static final String CONNECTED_AT_VALUE_FORMAT = "%02d:%02d:%02d";

    /**
     * Delay in milliseconds between refreshes while connected.
     */
    private static final int UPDATE_STATISTICS_TIMEOUT = 1000;

    /**
     * Non-null only between onServiceConnected and either onStop or an unexpected disconnect.
     */
    private ViaBSecService.BSecBinder mBSecBinder;
    /**
     * True only when bindService succeeded, so onStop unbinds only what was bound.
     */
    private boolean mBSecBound = false;
    private Handler mHandler;

    private ViaListAdapter mListAdapter;

    private ViaListItem mProfile;
    private ViaListItem mAddress;
    private ViaListItem mConnectedAsListItem;
    private ViaListItem mAssignedIpListItem;
    private ViaListItem mTrafficListItem;
    private ViaListItem mConnectedAtListItem;

    /**
     * Stays null unless bSec is allowed; the row is then never added and its update is skipped.
     */
    private ViaListItem mBSecServiceListItem;

    /**
     * True between onPause and onResume; while it is set, handleMessage drops the refresh and the
     * one-second loop ends.
     */
    private boolean mPaused = false;

    private ViaData mViaData;

    private final ServiceConnection mBSecServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i("ArubaVia", "VIA bSec service is bound");

            // The listener refreshes the screen whenever the service state changes, and the direct
            // refresh below shows the current status at once.
            mBSecBinder = (ViaBSecService.BSecBinder) service;
            mBSecBinder.setOnStateChangedListener(new ViaBSecService.StateChangeListener()
            {
                @Override
                public void onStateChanged()
                {
                    updateVpnStatistics(false);
                }
            });
            updateVpnStatistics(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.e("ArubaVia", "VIA bSec service has been unexpectedly unbound");
            mBSecBinder = null;
        }
    };

    /**
     * Clears profilesChanged. If the config has since been removed, it opens the login screen and
     * finishes this one.
     */
    private void handleMDMConfigUpdate() {
        ViaApplication.getInstance().getViaData().profilesChanged = false;
        if (ViaApplication.getInstance().getViaData().viaConfig == null){
            Log.e("ViaArubaActivity","Config was recenttly updated by MDM, starting ViaLoginActivity");
            startViaLoginActivity();
        }
    }
    /**
     * Each start helper finishes this screen, so it is not kept behind the new one.
     */
    private void startViaOptionsActivity()
    {
        Intent intent = new Intent(this, ViaOptionsActivity.class);
        startActivity(intent);
        finish();
    }

    private void startViaLoginActivity() {
        Intent intent = new Intent(this, ViaLoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void startViaProfilesActivity()
    {
        Intent intent = new Intent(this, ViaProfilesActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Both paths post the same message 0, which handleMessage treats as a single refresh request.
     */
    private void updateVpnStatistics(boolean sendDelayed)
    {
        if (sendDelayed)
        {
            mHandler.sendEmptyMessageDelayed(0, ViaArubaActivity.UPDATE_STATISTICS_TIMEOUT);
        }
        else
        {
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Any pending tick is dropped first, so an immediate request and a delayed one merge into
        // one refresh loop instead of running two.
        mHandler.removeMessages(0);

        if (mPaused)
        {
            return true;
        }

        ListView list = getListView();

        if (mViaData.vpnState == VpnState.CONNECTED)
        {
            int selectedProfile = mViaData.selectedProfile;
            // selectedProfile must be a valid index into controllers.
            ControllerEntry ce = mViaData.viaConfig.controllers.get(selectedProfile);
            mProfile.setValue(list, ce.toString());
            mAddress.setValue(list, ce.internalIp);
            mConnectedAsListItem.setValue(list, mViaData.viaConfig.user);
            mAssignedIpListItem.setValue(list, mViaData.assignedIp);

            int rxCount = mViaData.packetsIn;
            int txCount = mViaData.packetsOut;

            String[] stats = EnvironmentProvider.getNetStatistics(mViaData.connectionId);
            if (stats != null)
            {
                // Fields 2 and 10 of the stats row are added as received and sent counts; a
                // missing or unparsable field adds 0, and a null row leaves the stored packet
                // counts as they are.
                rxCount += ViaHelper.parseInt(stats[2], 0);
                txCount += ViaHelper.parseInt(stats[10], 0);
            }

            // The format receives the sent count first, then the received count.
            mTrafficListItem.setValue(list, getString(R.string.via_main_traffic_value, txCount, rxCount));

            // A startTime of 0 means no start was recorded, so the time row keeps its last value.
            if (mViaData.startTime > 0)
            {
                // startTime is on the elapsedRealtime clock. For example, 3725 s elapsed gives
                // 3725/3600 = 1 hour, (3725/60)%60 = 2 minutes and 3725%60 = 5 seconds, shown as
                // 01:02:05.
                long elapsedTime = (SystemClock.elapsedRealtime() - mViaData.startTime) / 1000;
                long secs = elapsedTime % 60;
                long mins = (elapsedTime / 60) % 60;
                long hours = elapsedTime / 3600;
                mConnectedAtListItem.setValue(list, String.format(ViaArubaActivity.CONNECTED_AT_VALUE_FORMAT, hours, mins, secs));
            }

            // Only the connected branch schedules the next tick.
            updateVpnStatistics(true);
        }
        else
        {
            // When not connected, the profile and server rows keep their values and the session
            // rows show the placeholder.
            String novalue = getString(R.string.novalue);
            mConnectedAsListItem.setValue(list, novalue);
            mAssignedIpListItem.setValue(list, novalue);
            mTrafficListItem.setValue(list, novalue);
            mConnectedAtListItem.setValue(list, novalue);
        }

        if (mBSecServiceListItem != null)
        {
            // getBSecStatus returns a string resource id; without a binder the placeholder is
            // shown.
            mBSecServiceListItem.setValue(list, getString(mBSecBinder != null ? mBSecBinder.getBSecStatus() : R.string.novalue));
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without initialization there is no ViaData, so the startup screen takes over and this
        // one closes before any row or the Handler is created.
        if (!ViaApplication.getInstance().isInited())
        {
            startActivity(new Intent(this, ViaStartupActivity.class));
            finish();
        }
        else
        {
            mViaData = ViaApplication.getInstance().getViaData();

            int selectedProfile = mViaData.selectedProfile;
            ViaConfig vc = mViaData.viaConfig;
            // Precondition: viaConfig is loaded and selectedProfile is a valid index into
            // controllers, otherwise this throws.
            ControllerEntry ce = vc.controllers.get(selectedProfile);

            setContentView(R.layout.via_main);

            mListAdapter = new ViaListAdapter(this);
            // The profile row is a button that opens the profiles screen.
            mProfile = mListAdapter.add(ViaListItem.ListItemType.BTN, R.string.via_main_profile, ce.toString()).setOnBtnClickListener(new ViaListItem.OnBtnClickListener()
            {

                @Override
                public void onBtnClick(ViaListItem item)
                {
                    ViaArubaActivity.this.startViaProfilesActivity();
                }
            });
            mAddress = mListAdapter.add(R.string.via_main_server, ce.internalIp);
            mConnectedAsListItem = mListAdapter.add(R.string.via_main_connected_as, R.string.novalue);
            mAssignedIpListItem = mListAdapter.add(R.string.via_main_assigned_ip, R.string.novalue);
            mTrafficListItem = mListAdapter.add(R.string.via_main_traffic, R.string.novalue);
            mConnectedAtListItem = mListAdapter.add(R.string.via_main_connection_time, R.string.novalue);
            if (ViaBSecService.isBSecSupplicantAllowed())
                mBSecServiceListItem = mListAdapter.add(R.string.via_main_bSec_service, R.string.novalue);
            setListAdapter(mListAdapter);
            findViewById(R.id.send_logs_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Logger.sendLogs(ViaArubaActivity.this);
                }
            });
            findViewById(R.id.via_options_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ViaArubaActivity.this.startViaOptionsActivity();
                }
            });

            // Created in onCreate on the main thread, so it uses that thread's looper and calls
            // back into handleMessage there.
            mHandler = new Handler(this);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int pos, long id)
    {
        // Row taps are passed to the adapter to handle.
        mListAdapter.onListItemClick(list, view, pos, id);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mPaused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mPaused = false;
        // A refresh on resume restarts the one-second loop if the connection is still up, since
        // pausing ended it.
        updateVpnStatistics(false);

        Log.e("ViaArubaActivity","onResume - Checking if config was updated/deleted recently");

        // profilesChanged marks that the config may have changed.
        if(ViaApplication.getInstance().getViaData().profilesChanged) handleMDMConfigUpdate();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (ViaBSecService.isBSecSupplicantAllowed())
        {
            // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
            // in onServiceConnected.
            if(!bindService(new Intent(this, ViaBSecService.class), mBSecServiceConnection, Context.BIND_AUTO_CREATE))
            { Log.e("ArubaVia", "Failed to bind to BSecService"); }
            else
            { mBSecBound = true; }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (mBSecBinder != null)
        {
            // The listener is cleared first so no refresh fires after the screen stops.
            mBSecBinder.setOnStateChangedListener(null);
            mBSecBinder = null;
        }
        if (mBSecBound)
        {
            mBSecBound = false;
            unbindService(mBSecServiceConnection);
        }
    }

    /**
     * The connecting, max-connection, disconnecting and SAML events need no change on this screen;
     * the connected and disconnected callbacks that follow trigger the refresh.
     */
    @Override
    public void onVpnConnecting()
    {
    }

    @Override
    public void onVpnConnected()
    {
        super.onVpnConnected();
        updateVpnStatistics(false);
    }

    @Override
    public void onMaxConnection(Message msg)
    {
    }

    @Override
    public void onVpnDisconnecting()
    {
    }

    @Override
    public void onVpnDisconnected()
    {
        super.onVpnDisconnected();

        // A config change made while connected is handled once the tunnel is down, which may move
        // to the login screen.
        if(ViaApplication.getInstance().getViaData().profilesChanged) handleMDMConfigUpdate();

        updateVpnStatistics(false);
    }

    @Override
    public void onXauthSAMLRequest(){
    }

    @Override
    public void onVpnSuspended()
    {
        super.onVpnSuspended();
        updateVpnStatistics(false);
    }

    @Override
    public void onVpnWokeUp()
    {
        super.onVpnWokeUp();
        updateVpnStatistics(false);
    }
}
