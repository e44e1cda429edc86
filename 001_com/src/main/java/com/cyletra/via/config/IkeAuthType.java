/*
 * Enumerates authentication types. Each one carries a string resource for its title, whether it
 * needs a certificate, a group id, a numeric code that fromCode looks up, and a variant recording
 * which constructor built it.
 */
package com.cyletra.via.config;

import com.cyletra.via.R;

public enum IkeAuthType
{
    PRE_SHARED(R.string.auth_type_password, false, 0),
    RSA_SIG(R.string.auth_type_certificate, true, 1),
    USER_CERT(R.string.auth_type_certificate, true, 1, 0),
    // 13 - is identifier of EAP_TLS
    EAP_TLS(R.string.auth_type_eap_tls, true, 3, 13),
    // 26 - is identifier of EAP_MSCHAPv2
    EAP_MSCHAPv2(R.string.auth_type_eap_mschapv2, false, 2, 26),
    /**
     * Built by the no-argument constructor: title resource, group and code are -1, no certificate,
     * and variant 0.
     */
    ECDSA_256,
    ECDSA_384;


    private final int titleResId;
    private final boolean requiresCertificate;
    private final int groupId;
    private final int code;
    private final int variant;

    private IkeAuthType()
    {
        this(-1, false, -1, -1, 0);
    }

    /**
     * Scans values() in declaration order and returns the first match. So fromCode(-1) yields
     * PRE_SHARED, though RSA_SIG, ECDSA_256 and ECDSA_384 also have code -1, and fromCode(13)
     * yields EAP_TLS. A code with no match throws IllegalArgumentException.
     */
    public static IkeAuthType fromCode(int code)
    {
        for (IkeAuthType entry : IkeAuthType.values())
        {
            if (entry.code == code)
            {
                return entry;
            }
        }

        throw new IllegalArgumentException(String.format("Unknown IkeAuthenticationType value %d", code));
    }

    /**
     * Sets code -1 and variant 1.
     */
    private IkeAuthType(int stringResId, boolean requiresCertificate, int group)
    {
        this(stringResId, requiresCertificate, group, -1, 1);
    }

    /**
     * Sets variant 2.
     */
    private IkeAuthType(int stringResId, boolean requiresCertificate, int group, int code)
    {
        this(stringResId, requiresCertificate, group, code, 2);
    }

    private IkeAuthType(int stringResId, boolean requiresCertificate, int group, int code, int variant)
    {
        this.titleResId = stringResId;
        this.requiresCertificate = requiresCertificate;
        this.groupId = group;
        this.code = code;
        this.variant = variant;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getVariant()
    {
        return variant;
    }

    public int getTitleResId()
    {
        return titleResId;
    }

    public boolean isRequiresCertificate()
    {
        return requiresCertificate;
    }
}
