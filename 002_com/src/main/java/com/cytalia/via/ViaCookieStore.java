/*
 * Keeps HTTP cookies in a concurrent in-memory map keyed by cookie name and mirrors each change
 * into ViaPreferences, so they are kept across restarts. The constructor reads the saved name set
 * and turns each stored string back into a cookie by Java deserialization of a SerializableCookie,
 * then drops any that have expired. addCookie and clearExpired store or remove the cookie string
 * and then rewrite the saved name set from the map's keys, which keeps the saved names matching
 * the map; clear empties both.
 */
package com.cytalia.via;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class ViaCookieStore implements CookieStore {

    private final ViaPreferences preferences;
    /**
     * Keys are cookie names and values are Cookie objects; a concurrent map lets clearExpired
     * remove entries while it walks entrySet without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap cookieMap;

    public ViaCookieStore(Context ctx) {
        preferences = new ViaPreferences(ctx);

        cookieMap = new ConcurrentHashMap();
        // Must come after both fields are assigned, since loading reads preferences and fills
        // cookieMap.
        loadCookies();
    }

    /**
     * Returns null on any failure, such as a malformed string or an object that is not a
     * SerializableCookie; the error is only logged, and loadCookies skips the null.
     */
    private Cookie decodeCookie(String cookieStr) {
        Cookie cookie = null;
        byte[] bytes = CipherUtil.hexToBytes(cookieStr);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

        try {
            ObjectInputStream ois = new ObjectInputStream(bis);
            cookie = ((SerializableCookie)ois.readObject()).getCookie();
        } catch (Exception e) {
            Log.e("VpnClient", "Decryption cookie error", e);
        } finally {
            try {
                bis.close();
            } catch (Exception e) {
                Log.e("VpnClient", "Decryption cookie error", e);
            }
        }

        return cookie;
    }

    /**
     * Serializes the wrapper and turns the bytes into a string with CipherUtil; on failure it logs
     * and returns null.
     */
    private String encodeCookie(SerializableCookie cookie) {
        String cookieString = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            ObjectOutputStream ooo = new ObjectOutputStream(os);
            ooo.writeObject(cookie);
            cookieString = CipherUtil.bytesToHex(os.toByteArray());
        } catch (Exception e) {
            Log.e("VpnClient", "Encryption cookie error", e);
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                Log.e("VpnClient", "Encryption cookie error", e);
            }
        }

        return cookieString;
    }

    private void loadCookies() {
        Set<String> cookieNames = preferences.getCookieNames();
        if (cookieNames != null) {
            for(String name : cookieNames) {
                String cookieStr = preferences.getCookie(name);
                if (cookieStr != null) {
                    Cookie cookie = decodeCookie(cookieStr);
                    if (cookie != null) {
                        cookieMap.put(name, cookie);
                    }
                }
            }

            // Drops cookies that expired while the app was not running; this runs only when a
            // saved name set existed.
            clearExpired(new Date());
        }
    }

    @Override
    public void addCookie(Cookie cookie) {
        // Cookies are keyed by name alone, so a new cookie replaces any earlier one with the same
        // name, whatever its domain or path.
        String name = cookie.getName();
        // An already-expired cookie works as a delete, which is how a server removes a cookie.
        if (!cookie.isExpired(new Date())) {
            cookieMap.put(name, cookie);
            preferences.setCookie(name, encodeCookie(new SerializableCookie(cookie)));
        } else {
            cookieMap.remove(name);
            preferences.removeCookie(name);
        }

        // Runs after either branch, so the saved name set always matches the map's keys.
        preferences.setCookieNames(cookieMap.keySet());
    }

    @Override
    public void clear() {
        cookieMap.clear();
        preferences.clearCookies();
    }

    @Override
    public boolean clearExpired(Date date) {
        boolean clearedAny = false;

        for (Object entry: cookieMap.entrySet()) {
            String key = (String)((Map.Entry)entry).getKey();
            Cookie cookie = (Cookie)((Map.Entry)entry).getValue();

            if (cookie.isExpired(date)) {
                cookieMap.remove(key);
                preferences.removeCookie(key);
                clearedAny = true;
            }
        }

        // The name set is rewritten only when something was removed, which avoids a needless
        // preferences write.
        if(clearedAny)
            preferences.setCookieNames(cookieMap.keySet());

        return clearedAny;
    }

    @Override
    public List<Cookie> getCookies() {
        // Returns a copy, so callers cannot change the store through the list.
        return new ArrayList(cookieMap.values());
    }

    public static final class CookieNames {
        public static final String VIA_SESSION = "VIA_SESSION";
    }

}
