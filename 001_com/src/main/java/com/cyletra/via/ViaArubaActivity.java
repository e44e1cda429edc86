/*
 * Shows the details of the current VPN connection in a list and keeps them refreshed through a
 * Handler: profile, server, user, assigned address, traffic and time connected. Lifecycle events,
 * VPN callbacks and the bSec service listener all call updateVpnStatistics, which posts message 0.
 * handleMessage first drops any pending copies, then fills the rows from the shared
 * ConnectionState. While the state is CONNECTED it reposts itself one second later, so the refresh
 * loop runs until the state changes or the activity pauses. onStart binds to ViaBSecService when
 * that is allowed, and onStop detaches the listener and unbinds.
 */
package com.cyletra.via;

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

import com.cyletra.via.bsec.ViaBSecService;
import com.cyletra.via.config.LogMessage;
import com.cyletra.via.vpn.ViaVpnConnectionControl;
import com.cyletra.via.vpn.VpnState;

public class ViaArubaActivity extends ViaVpnConnectionControl implements Handler.Callback {
    /**
     * Hours are not wrapped at 24, so they can take more than two digits, for example "100:00:00".
     */
    private static final String CONNECTED_AT_VALUE_FORMAT = "%02d:%02d:%02d";
    /**
     * Delay in milliseconds between periodic refreshes while connected.
     */
    private static final int UPDATE_STATISTICS_TIMEOUT = 1000;
    private ViaListAdapter mListAdapter;
    private ViaListItem mProfile;
    private ViaListItem mAddress;
    private ViaListItem mConnectedAsListItem;
    private ViaListItem mAssignedIpListItem;
    private ViaBSecService.BSecBinder mBSecBinder;
    private ViaListItem mBSecServiceListItem;
    /**
     * Records whether bindService succeeded, so onStop only unbinds a binding that actually
     * exists.
     */
    private boolean mBSecBound = false;
    private ViaListItem mTrafficListItem;
    private ViaListItem mConnectedAtListItem;
    private Handler mHandler;
    /**
     * Set in onPause and cleared in onResume. While it is true, handleMessage does nothing and
     * does not repost, which also ends the periodic loop until onResume restarts it.
     */
    private boolean mPaused = false;
    /**
     * Cached in onCreate and read by handleMessage on every refresh.
     */
    private ConnectionState mViaData;

    /**
     * Clears pkcsLoaded so this check runs once per update, then returns to login only when
     * authConfig has become null.
     */
    private void handleMDMConfigUpdate() {
        ViaApplication.getInstance().getViaData().pkcsLoaded = false;
        //The configuration may have been removed by MDM - go back to the login screen.
        if(ViaApplication.getInstance().getViaData().authConfig == null){
            Log.e("ViaArubaActivity","Config was recenttly updated by MDM, starting ViaLoginActivity");
            startViaLoginActivity();
        }
    }
    /**
     * Each navigation helper finishes this activity after starting the next one, so this screen is
     * not left on the back stack.
     */
    private void startViaLoginActivity() {
        Intent intent = new Intent(this, ViaLoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void startViaOptionsActivity() {
        Intent intent = new Intent(this, ViaOptionsActivity.class);
        startActivity(intent);
        finish();
    }

    private void startViaProfilesActivity(){
        Intent intent = new Intent(this, ViaProfilesActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViaApplication applicationManager = ViaApplication.getInstance();
        // The early return matters: without it, the code below would read viaData.authConfig
        // before the application data exists.
        if (!applicationManager.isInited()) {
            //Application's data hasn't been initialized yet - start ViaStartupActivity.
            Intent intent = new Intent(this, ViaStartupActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        ConnectionState viaData = mViaData = applicationManager.getViaData();
        // Needs authConfig to be non-null and profileIndex to be within profiles; otherwise this
        // line throws.
        LogMessage profile = viaData.authConfig.profiles.get(viaData.profileIndex);
        setContentView(R.layout.via_main);

        //The statistics View
        mListAdapter = new ViaListAdapter(this);
        // The profile row acts as a button that opens the profile list.
        mProfile = mListAdapter.add(ViaListItem.ListItemType.BTN, R.string.via_main_profile, profile.toString())
                .setOnBtnClickListener(new ViaListItem.OnBtnClickListener() {
                    @Override
                    public void onBtnClick(ViaListItem listItem) {
                        startViaProfilesActivity();
                    }
                });
        mAddress = mListAdapter.add(R.string.via_main_server, profile.level);

        // The connection rows start at the no-value string, and handleMessage fills them once
        // connected.
        mConnectedAsListItem = mListAdapter.add(R.string.via_main_connected_as, R.string.novalue);
        mAssignedIpListItem = mListAdapter.add(R.string.via_main_assigned_ip, R.string.novalue);
        mTrafficListItem = mListAdapter.add(R.string.via_main_traffic, R.string.novalue);

        mConnectedAtListItem = mListAdapter.add(R.string.via_main_connection_time, R.string.novalue);

        setListAdapter(mListAdapter);

        //Setup buttons
        findViewById(R.id.send_logs_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.sendLogs(ViaArubaActivity.this);
            }
        });

        findViewById(R.id.via_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startViaOptionsActivity();
            }
        });

        // The Handler is created on the UI thread in onCreate with this activity as its callback,
        // so every refresh runs on that thread.
        mHandler = new Handler(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // Refreshes at once on resume, which also restarts the periodic loop that was stopped
        // while paused.
        updateVpnStatistics(false);
        Log.e("ViaArubaActivity", "onResume - Checking if config was updated/deleted recently");
        if (ViaApplication.getInstance().getViaData().pkcsLoaded) {
            handleMDMConfigUpdate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (ViaBSecService.isBSecSupplicantAllowed()) {
            // bindService returns false when the service cannot be bound; the result decides
            // whether onStop unbinds.
            mBSecBound = bindService(new Intent(this, ViaBSecService.class), mBSecServiceConnection, Context.BIND_AUTO_CREATE);
            if (!mBSecBound) {
                Log.e("ArubaVia", "Failed to bind to BSecService");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detaches the listener before dropping the binder, so state changes after stop no longer
        // request refreshes.
        if (mBSecBinder != null) {
            mBSecBinder.setOnStateChangedListener(null);
            mBSecBinder = null;
        }
        if (mBSecBound) {
            mBSecBound = false;
            unbindService(mBSecServiceConnection);
        }
    }

    private final ServiceConnection mBSecServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i("ArubaVia", "VIA bSec service is bound");

            // Assumes the service returns its BSecBinder from onBind.
            mBSecBinder = (ViaBSecService.BSecBinder) iBinder;
            mBSecBinder.setOnStateChangedListener(new ViaBSecService.StateChangeListener() {
                @Override
                public void onStateChanged() {
                    updateVpnStatistics(false);
                }
            });
            // Refreshes once as soon as the binder is available.
            updateVpnStatistics(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("ArubaVia", "VIA bSec service has been unexpectedly unbound");

            mBSecBinder = null;
        }
    };

    @Override
    public void onVpnConnected() {
        super.onVpnConnected();

        updateVpnStatistics(false);
    }

    /**
     * This screen makes no UI change for these transitional or request events.
     */
    @Override
    public void onVpnConnecting() {

    }

    @Override
    public void onVpnDisconnecting() {

    }

    @Override
    public void onVpnDisconnected() {
        super.onVpnDisconnected();

        // A disconnect is also a point where a pending configuration update is checked.
        if (ViaApplication.getInstance().getViaData().pkcsLoaded) {
            handleMDMConfigUpdate();
        }
        updateVpnStatistics(false);
    }

    @Override
    public void onVpnSuspended() {
        super.onVpnSuspended();

        updateVpnStatistics(false);
    }

    @Override
    public void onVpnWokeUp() {
        super.onVpnWokeUp();

        updateVpnStatistics(false);
    }

    @Override
    public void onXauthRequest(Message message) {

    }

    @Override
    public void onXauthSAMLRequest() {

    }

    @Override
    public void onMaxConnection(Message message) {

    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        mListAdapter.onListItemClick(listView, v, position, id);
    }

    /**
     * Every refresh request uses message 0. An immediate request is posted now and a periodic one
     * after UPDATE_STATISTICS_TIMEOUT.
     */
    private void updateVpnStatistics(boolean periodic) {
        if (periodic) {
            mHandler.sendEmptyMessageDelayed(0, UPDATE_STATISTICS_TIMEOUT);

        } else {
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Drops all pending message 0 copies, so a burst of requests renders only once. It also
        // stops an immediate update made while a delayed one is pending from starting a second
        // periodic loop.
        mHandler.removeMessages(0);

        if (mPaused) {
            return true;
        }

        final ListView listView = getListView();
        final ConnectionState viaData = mViaData;

        if (viaData.vpnState == VpnState.CONNECTED) {
            //Get data from service
            LogMessage profile = viaData.authConfig.profiles.get(viaData.profileIndex);

            //Update data in View

            //Profile
            mProfile.setValue(listView, profile.toString());

            //Address
            mAddress.setValue(listView, profile.level);

            //Connected as
            mConnectedAsListItem.setValue(listView, mViaData.authConfig.username);

            //Assigned IP
            mAssignedIpListItem.setValue(listView, mViaData.statusMessage);

            //Traffic
            int rxTotal = viaData.errorCode;
            // The totals start from errorCode for received and attemptCount for sent; the
            // per-session counters below are added on top.
            int txTotal = viaData.attemptCount;

            // When no statistics are returned (null), the totals stay at their base values.
            String[] netStatistics = EnvironmentProvider.getNetStatistics(viaData.sessionId);
            if (netStatistics != null) {
                // Field 2 is added to the received total and field 10 to the sent total. parseInt
                // falls back to 0, so a missing or non-numeric field adds nothing.
                rxTotal += ViaHelper.parseInt(netStatistics[2], 0);
                txTotal += ViaHelper.parseInt(netStatistics[10], 0);
            }

            // Note the argument order: sent first, then received.
            String txrx = getString(R.string.via_main_traffic_value, txTotal, rxTotal);
            mTrafficListItem.setValue(listView, txrx);
            //Time connected
            if (viaData.startTime > 0) {
                long delta = SystemClock.elapsedRealtime() - viaData.startTime;

                // Example: a delta of 3,725,000 ms gives 3725 s, so sec = 5, minutes = 62 % 60 = 2
                // and hours = 1, shown as "01:02:05".
                long seconds = delta / 1000;
                long sec = seconds % 60;
                long minutes = seconds / 60 % 60;
                long hours = seconds / 3600;

                mConnectedAtListItem.setValue(listView, String.format(CONNECTED_AT_VALUE_FORMAT, hours, minutes, sec));
            }
            // The loop continues only while connected.
            updateVpnStatistics(true);//Repeat

        } else {
            //Show 'No value' when not connected
            String noValue = getString(R.string.novalue);
            mConnectedAsListItem.setValue(listView, noValue);
            mAssignedIpListItem.setValue(listView, noValue);
            mTrafficListItem.setValue(listView, noValue);
            mConnectedAtListItem.setValue(listView, noValue);
        }

        //VIA bSec service state
        if (mBSecServiceListItem != null) {
            ViaBSecService.BSecBinder bSecBinder = mBSecBinder;
            // getBSecStatus returns a string resource id, which is resolved here just like the
            // no-value fallback.
            mBSecServiceListItem.setValue(listView, getString(bSecBinder != null ? bSecBinder.getBSecStatus() : R.string.novalue));
        }
        return true;
    }
}
