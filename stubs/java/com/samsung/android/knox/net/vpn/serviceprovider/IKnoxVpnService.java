// Stand-in for the Knox SDK type of this name, which these machines lack: the interface a Knox VPN
// provider's binder implements. Only the methods the app's KnoxVpnService overrides.
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.samsung.android.knox.keystore.CertificateInfo;

import java.util.List;

public interface IKnoxVpnService extends IInterface {

    int createConnection(String profileName) throws RemoteException;

    List<String> getAllConnections() throws RemoteException;

    String getConnection(String profileName) throws RemoteException;

    CertificateInfo getCACertificate(String profileName) throws RemoteException;

    String getErrorString(String profileName) throws RemoteException;

    int getState(String profileName) throws RemoteException;

    CertificateInfo getUserCertificate(String profileName) throws RemoteException;

    int getVpnModeOfOperation(String profileName) throws RemoteException;

    int removeConnection(String profileName) throws RemoteException;

    boolean setAutoRetryOnConnectionError(String profileName, boolean autoRetry) throws RemoteException;

    boolean setCACertificate(String profileName, byte[] certificate) throws RemoteException;

    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean userAlert,
            List criteria, int userAcceptanceTimeout) throws RemoteException;

    boolean setUserCertificate(String profileName, byte[] pkcs12, String password) throws RemoteException;

    int setVpnModeOfOperation(String profileName, int mode) throws RemoteException;

    int startConnection(String profileName) throws RemoteException;

    int stopConnection(String profileName) throws RemoteException;

    /**
     * The binder a provider returns from onBind; a caller in the same process gets it back from
     * queryLocalInterface.
     */
    abstract class Stub extends Binder implements IKnoxVpnService {
        public Stub() {
            attachInterface(this, IKnoxVpnService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
