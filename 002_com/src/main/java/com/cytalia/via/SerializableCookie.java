/*
 * Wraps an Apache HttpClient cookie so it can be Java-serialized. writeObject writes name, value,
 * comment, domain, expiry, path, version and secure flag in that order, and readObject reads them
 * back into a new BasicClientCookie. getCookie returns the rebuilt cookie after deserialization
 * and the wrapped one otherwise.
 */
package com.cytalia.via;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = -6215260755904540456L;
    private final transient Cookie mCookie;
    private transient BasicClientCookie mClientCookie;

    public SerializableCookie(Cookie cookie) {
        this.mCookie = cookie;
    }

    /**
     * The read order must match writeObject exactly, since the fields are written without names.
     */
    private void readObject(ObjectInputStream in) {
        try {
            String name = (String) in.readObject();
            String value = (String) in.readObject();
            mClientCookie = new BasicClientCookie(name, value);
            mClientCookie.setComment((String) in.readObject());
            mClientCookie.setDomain((String) in.readObject());
            mClientCookie.setExpiryDate((Date) in.readObject());
            mClientCookie.setPath((String) in.readObject());
            mClientCookie.setVersion(in.readInt());
            mClientCookie.setSecure(in.readBoolean());
        } catch (Throwable t) { throw rethrow(t);}
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.writeObject(mCookie.getName());
            out.writeObject(mCookie.getValue());
            out.writeObject(mCookie.getComment());
            out.writeObject(mCookie.getDomain());
            out.writeObject(mCookie.getExpiryDate());
            out.writeObject(mCookie.getPath());
            out.writeInt(mCookie.getVersion());
            out.writeBoolean(mCookie.isSecure());
        } catch (Throwable t) {throw rethrow(t);}
    }

    public Cookie getCookie() {
        return mClientCookie != null ? mClientCookie : mCookie;
    }

    /**
     * An unchecked generic cast lets checked stream exceptions propagate unchanged without being
     * declared or wrapped. The return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
