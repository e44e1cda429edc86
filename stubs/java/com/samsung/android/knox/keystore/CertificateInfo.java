// Stand-in for the Knox SDK type of this name, which these machines lack: the certificate value
// the Knox VPN binder returns. The app only names the type.
package com.samsung.android.knox.keystore;

public class CertificateInfo {
}
