/*
 * Wraps an HttpClient Cookie so it can pass through Java serialization. writeObject writes eight
 * cookie attributes in a fixed order, and readObject reads them back in that same order into a new
 * BasicClientCookie. getCookie then returns that rebuilt cookie in place of the wrapped one.
 */
package com.cyletra.via;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable
{
		/**
		 * Set only by the constructor. Because it is transient, it stays null on a deserialized
		 * instance, and the copy lives in mClientCookie instead.
		 */
		private transient final Cookie mCookie;
		private transient BasicClientCookie mClientCookie;
		private static final long serialVersionUID = -6215260755904540456L;

		public SerializableCookie(Cookie cookie)
		{
			{
				mCookie = cookie;
			}
		}

		@SneakyThrows
		private void readObject(ObjectInputStream in)
		{
			{
				// The reads must mirror writeObject exactly: name, value, comment, domain, expiry,
				// path, version, secure. Changing one side without the other shifts every later
				// field.
				String name = (String) in.readObject();
				String value = (String) in.readObject();

				mClientCookie = new BasicClientCookie(name, value);

				mClientCookie.setComment((String) in.readObject());
				mClientCookie.setDomain((String) in.readObject());
				mClientCookie.setExpiryDate((Date) in.readObject());
				mClientCookie.setPath((String) in.readObject());
				mClientCookie.setVersion(in.readInt());
				mClientCookie.setSecure(in.readBoolean());
			}
		}

		@SneakyThrows
		private void writeObject(ObjectOutputStream out)
		{
			{
				out.writeObject(mCookie.getName());
				out.writeObject(mCookie.getValue());
				out.writeObject(mCookie.getComment());
				out.writeObject(mCookie.getDomain());
				out.writeObject(mCookie.getExpiryDate());
				out.writeObject(mCookie.getPath());
				out.writeInt(mCookie.getVersion());
				out.writeBoolean(mCookie.isSecure());
			}
		}

		public Cookie getCookie()
		{
			Cookie bestCookie = mCookie;

			// Non-null only on an instance built by readObject, so deserialized copies hand back
			// the rebuilt cookie.
			if (mClientCookie != null)
			{
				bestCookie = mClientCookie;
			}

			return bestCookie;
		}
}
