/*
 * Answers the Knox VPN framework through an IKnoxVpnService binder. Profiles are kept through
 * KNOXVpnServiceHelper, and the tunnel is driven by sending action intents to ViaVpnService.
 * onCreate starts app initialization. A startConnection that arrives before the application
 * reports itself initialized is parked in retryConnectOnAppInit and knoxProfileName, and
 * AppInitializer replays it through the same binder once initialization finishes. getState reports
 * the single global ViaData.vpnState for any profile name, mapped to KNOX_PROFILE_STATE codes.
 */
package com.cyletra.via;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyletra.via.vpn.ViaVpnService;
import com.cyletra.via.vpn.VpnState;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import java.util.ArrayList;
import java.util.List;

public class KnoxVpnService extends Service{

    private static final String LOG_PREFIX = "VIA_KnoxVpnService ";
    /**
     * Set when startConnection is deferred; AppInitializer reads and clears it under the service
     * monitor, and stopConnection clears it.
     */
    private boolean retryConnectOnAppInit = false;
    /**
     * Name of the last deferred profile; a second early startConnection replaces the first.
     */
    private String knoxProfileName = "";

    /**
     * Integer codes returned by getState; the mapping there produces only IDLE, CONNECTING,
     * DISCONNECTING and CONNECTED.
     */
    public enum KNOX_PROFILE_STATE {
        IDLE(1),
        CONNECTING(2),
        DISCONNECTING(3),
        CONNECTED(4),
        FAILED(5),
        DELETED(6);

        private final int state_value;

        KNOX_PROFILE_STATE(int value) {
            state_value = value;
        }

        public int getValue() {
            return state_value;
        }
    }

    private final IKnoxVpnService.Stub mBinder = new IKnoxVpnService.Stub() {
        @Override
        public int createConnection(String connectionName) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService createConnection called");
            KNOXVpnServiceHelper.saveKNOXJSONProfile(getApplicationContext(),connectionName);
            return 0;
        }

        @Override
        public List<String> getAllConnections() throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService getAllConnections called");
            List<String> profilenames = KNOXVpnServiceHelper.getAllKNOXJSONProfileNames(getApplicationContext());

            List<String> profiles = new ArrayList<String>();

            for(String profilename : profilenames)
            {
                profiles.add(KNOXVpnServiceHelper.getKNOXJSONProfile(getApplicationContext(),profilename));
            }

            return profiles;
        }

        @Override
        public String getConnection(String name) throws RemoteException {

            Log.i(LOG_PREFIX, "KnoxVpnService getConnection called");
            return KNOXVpnServiceHelper.getKNOXJSONProfile(getApplicationContext(),name);
        }

        @Override
        public CertificateInfo getCACertificate(String profileName) throws RemoteException {
            return null;
        }

        @Override
        public String getErrorString(String connectionName) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService getErrorString called");
            return  "No error";
        }

        @Override
        public int getState(String profileName) throws RemoteException {

            Log.i(LOG_PREFIX, "KnoxVpnService getState called");
            int state = KNOX_PROFILE_STATE.IDLE.getValue();

            ViaApplication application = ViaApplication.getInstance();
            try {

            VpnState vpn_state = application.getViaData().vpnState;


                switch (vpn_state)
                {
                    case CONNECTED:
                        state =  KNOX_PROFILE_STATE.CONNECTED.getValue();
                        break;
                    case DISCONNECTED:
                        state =  KNOX_PROFILE_STATE.IDLE.getValue();
                        break;
                    case CONNECTING:
                        state =  KNOX_PROFILE_STATE.CONNECTING.getValue();
                        break;
                    case DISCONNECTING:
                        state =  KNOX_PROFILE_STATE.DISCONNECTING.getValue();
                        break;
                    case SUSPENDED:
                        state =  KNOX_PROFILE_STATE.CONNECTING.getValue();
                        break;
                    default:
                        state =  KNOX_PROFILE_STATE.IDLE.getValue();
                        break;
                }
            }catch (IllegalStateException e)
            {
                Log.e(LOG_PREFIX, "Error getting state" + e.toString(), e);
            }
            Log.i(LOG_PREFIX, "KnoxVpnService getState returning" + String.valueOf(state));
            return state;
        }

        @Override
        public CertificateInfo getUserCertificate(String profileName) throws RemoteException {
            return null;
        }

        @Override
        public int getVpnModeOfOperation(String profileName) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService getVpnModeOfOperation called");
            return 0;
        }

        @Override
        public int removeConnection(String connectionName) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService removeConnection called for profile named: " + connectionName);
            if(true == KNOXVpnServiceHelper.removeKNOXJSONProfile(getApplicationContext(),connectionName)) {
                Log.i(LOG_PREFIX, "Remove profile success");
            }

            ViaHelper.resetProfileData(true,true);
            ViaApplication.getInstance().getViaData().pkcsLoaded = true;
            return 0;
        }

        @Override
        public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService setAutoRetryOnConnectionError called");
            return false;
        }

        @Override
        public boolean setCACertificate(String profileName, byte[] data) throws RemoteException {
            return false;
        }

        @Override
        public boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean bValidate, List appsInfoList, int userResponseTimeoutInSeconds) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService setServerCertValidationUserAcceptanceCriteria called");
            return false;
        }

        @Override
        public boolean setUserCertificate(String profileName, byte[] data, String password) throws RemoteException {
            return false;
        }

        @Override
        public int setVpnModeOfOperation(String profileName, int mode) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService setVpnModeOfOperation called");
            return 0;
        }

        @Override
        public int startConnection(String connectionName) throws RemoteException {

            Log.i(LOG_PREFIX, "KnoxVpnService startConnection called for profile named: " + connectionName);
            if (KNOXVpnServiceHelper.isKNOXJSONProfileExists(getApplicationContext(),connectionName))
            {
                ViaApplication application = ViaApplication.getInstance();

                //check if app is initialized
                synchronized (KnoxVpnService.this) {
                if(false == application.isInited())
                {
                    retryConnectOnAppInit = true;
                    knoxProfileName = connectionName;
                    Log.i(LOG_PREFIX, "KnoxVpnService startConnection: App not initialized yet, will rety after app init");
                    return 0;
                }
                }

                //check VPN state
                VpnState vpnState = application.getViaData().vpnState;
                if(vpnState == VpnState.DISCONNECTED) {
                    // takes cert alias, user and password from the KNOX profile
                    KNOXVpnServiceHelper.setVPNConnectionParams(getApplicationContext(),connectionName);

                    Intent intent;
                    if (KNOXVpnServiceHelper.needProfileDownload(getApplicationContext(),connectionName)) {

                        Log.i(LOG_PREFIX, ": download connection profile and connect VPN");
                        //this sets controller, username, password and auth profile
                        KNOXVpnServiceHelper.setControllerLogonParams(getApplicationContext(), connectionName);
                        intent = new Intent("com.cyletra.via.vpn.service.action.DOWNLOAD_PROFILE_AND_CONNECT_VPN");

                    } else {
                        Log.i(LOG_PREFIX, ": VIA connection profile is present, start VPN connection");
                        intent = new Intent("com.cyletra.via.vpn.service.action.CONNECT_VPN");
                    }

                    // The explicit class makes the action intent go to ViaVpnService and no other
                    // component.
                    intent.setClass(getApplicationContext(), ViaVpnService.class);
                    startService(intent);
                }
                else
                {
                    Log.i(LOG_PREFIX, "KnoxVpnService startConnection failed : bad VIA VPN state: "+ vpnState);
                    return -1;
                }
            }
            else
            {
                Log.i(LOG_PREFIX, "KnoxVpnService startConnection failed : Profile does not exist, profile name "+ connectionName);
                return 1;
            }

            Log.i(LOG_PREFIX, "KnoxVpnService startConnection returned");
            return 0;
        }

        @Override
        public int stopConnection(String profileName) throws RemoteException {
            Log.i(LOG_PREFIX, "KnoxVpnService stopConnection called for " + profileName);
            retryConnectOnAppInit = false;
            KNOXVpnServiceHelper.setManaulDisconnect(true);
            KNOXVpnServiceHelper.resetVPNConnectionParams();

            Intent intent = new Intent("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
            intent.setClass(getApplicationContext(), ViaVpnService.class);
            startService(intent);

            Log.i(LOG_PREFIX, "KnoxVpnService stopConnection returning" + profileName);
            return 0;
        }
    };

    /**
     * Calls application.initialize, or logs and returns when application is null.
     */
    private void initApp(ViaApplication application) {

        Log.i(LOG_PREFIX, "KnoxVpnService App initialization...");
        if(application == null)
        {
            Log.e(LOG_PREFIX, "Can't initialize app. Null application object");
            return;
        }
        application.initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_PREFIX, "KnoxVpnService onBind called");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_PREFIX, "creating KnoxVpnService");

        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // AppInitializer's onPostExecute replays any startConnection deferred while this
        // initialization runs.
        new AppInitializer().execute();

        Log.i(LOG_PREFIX, "Created KnoxVpnService");
    }

    /**
     * Completes the deferred-start hand-off once the ViaAppInitializer work is done.
     */
    private class AppInitializer extends ViaAppInitializer {
        @Override
        protected void onPostExecute(Void result) {
            Log.i(LOG_PREFIX, "KnoxVpnService AppInitializer finished");
            boolean retry;
            synchronized (KnoxVpnService.this) {
                retry = retryConnectOnAppInit;
                retryConnectOnAppInit = false;
            }
            if(true == retry)
            {

                ViaApplication.getInstance().getViaData();

                try {
                    Log.i(LOG_PREFIX, "KnoxVpnService calling StartConnection after application is initialized");
                    mBinder.startConnection(knoxProfileName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }


            }
        }
    }

}
