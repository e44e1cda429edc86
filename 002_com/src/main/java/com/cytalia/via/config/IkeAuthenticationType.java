package com.cytalia.via.config;

import com.cytalia.via.R;

/**
 * Defines IKE Authentication types that are supported by VIA.
 */
public enum IkeAuthenticationType {
    /**
     * Username and password.
     */
    PRE_SHARED(R.string.auth_type_password, false, 0),

    /**
     * RSA signature certificate.
     */
    RSA_SIG(R.string.auth_type_certificate, true, 1),

    /**
     * User identity certificate.
     */
    USER_CERT(R.string.auth_type_certificate, true, 1, 0),

    /**
     * EAP TLS authentication.
     */
    EAP_TLS(R.string.auth_type_eap_tls, true, 3, 13),

    /**
     * EAP MsChapV2 authentication based on password.
     */
    EAP_MSCHAPv2(R.string.auth_type_eap_mschapv2, false, 2, 26),

    /**
     * ECDSA 256 signature certificate.
     */
    ECDSA_256,

    /**
     * ECDSA 384 signature certificate.
     */
    ECDSA_384;

    /**
     * Value used where an auth type has no resource, auth group or IKE value.
     */
    private static final int IKE_AUTH_NO_VALUE = -1;

    private final int         displayNameResId; // A string resource identifier for the display name of this enum member
    private final boolean     certificateBased; // a flag for certificate authentication.
    private final int         authGroup; // AuthGroup Scheme to which this Authentication Type belongs.
    private final int         ikeValue;  // An integer value which will be forwarded in the configuration and communicated in handshake.
    /**
     * Set by the constructor used: 0 with no arguments, 1 with three arguments, 2 with four.
     */
    private final int         priority; // priority used to decide in cases such as login, strong authentication has priority over password based

    /**
     * Return a matching IKE Authentication value for the given id.
     *
     * @param ikeAuthenticationValueID the id for the ike authentication value.
     * @return The IKE authentication value with the given ID.
     * @throws IllegalArgumentException if no IKE authentication value has the given ID.
     */
    public static IkeAuthenticationType fromValue(int ikeAuthenticationValueID) {
        // Searches in declaration order and returns the first match. PRE_SHARED, RSA_SIG,
        // ECDSA_256 and ECDSA_384 all hold -1, so fromValue(-1) returns PRE_SHARED.
        for (IkeAuthenticationType ikeAuthenticationType : values()) {
            if (ikeAuthenticationType.ikeValue == ikeAuthenticationValueID) {
                return ikeAuthenticationType;
            }
        }
        // Any value not held by a member, such as 5, ends here.
        throw new IllegalArgumentException(String.format("Unknown IkeAuthenticationType value %d", ikeAuthenticationValueID));
    }

    /**
     * Returns the AuthGroup Scheme of this Authentication Type.
     * @return Auth Group Scheme
     */
    public int getAuthGroup() {
        return this.authGroup;
    }

    /**
     * Returns the priority of the Authentication scheme.
     * This priority helps decide which Auth scheme to use when more than one is available
     * Higher number means higher priority
     * @return priority
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * Returns a string resource identifier for the display name of this IKE Authentication Type.
     *
     * @return A string resource identifier for the display name of this IKE Authentication Type.
     */
    public int getDisplayNameResId() {
        return displayNameResId;
    }

    /**
     * Returns a flag indicating if the authentication type is certificate-based or not.
     *
     * @return a flag indicating if the authentication type is certificate-based or not.
     */
    public boolean isCertificateBased() {
        return certificateBased;
    }

    /**
     * Used by ECDSA_256 and ECDSA_384: no display resource, not certificate-based, no auth group
     * or IKE value, and priority 0.
     */
    IkeAuthenticationType() {
        this(IKE_AUTH_NO_VALUE, false,  IKE_AUTH_NO_VALUE, // no resource, no auth group
                IKE_AUTH_NO_VALUE, 0); // no ikeValue, lowest priority
    }

    /**
     * Three-argument form used by PRE_SHARED and RSA_SIG: no IKE value and priority 1.
     */
    IkeAuthenticationType(int displayNameResId, boolean certificateBased, int authGroup) {
        this(displayNameResId, certificateBased,  authGroup, IKE_AUTH_NO_VALUE, 1);
    }

    /**
     * Four-argument form used by USER_CERT, EAP_TLS and EAP_MSCHAPv2: an explicit IKE value and
     * priority 2.
     */
    IkeAuthenticationType(int displayNameResId, boolean certificateBased, int authGroup, int ikeValue) {
        this(displayNameResId, certificateBased,  authGroup, ikeValue, 2);
    }

    IkeAuthenticationType(int displayNameResId, boolean certificateBased, int authGroup, int ikeValue, int priority) {
        this.displayNameResId  = displayNameResId;
        this.certificateBased = certificateBased;
        this.authGroup = authGroup;
        this.ikeValue = ikeValue;
        this.priority = priority;
    }
}
