/*
 * One authentication profile entry with a name, an optional label and an auth type;
 * ViaConfig.authProfiles holds these and compares them through equals, and toString gives the
 * label, or the name when the label is empty.
 */
package com.cytalia.via.config;

import android.text.TextUtils;

public class IkeSetting {
    public String name;
    public String label; // description
    public int authType = 1; // auth_type (1 password, 2 certificate, 3 SAML)

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IkeSetting)) return false;

        IkeSetting that = (IkeSetting) o;

        // authType is not compared, so two profiles that differ only there are equal.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(label)
                ? name
                : label;
    }
}
