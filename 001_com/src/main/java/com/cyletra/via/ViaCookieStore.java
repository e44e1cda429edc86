/*
 * Keeps cookies in a concurrent map keyed by cookie name and copies every change into preferences.
 * Each cookie is stored there as hex text of its serialized wrapper, and a separate set records
 * which names exist. Construction reads that set back, decodes each stored entry and drops expired
 * cookies. addCookie, clearExpired and clear write to preferences at once, so no separate save
 * call is needed. Because the key is the name alone, two cookies with the same name but a
 * different domain or path replace each other.
 */
package com.cyletra.via;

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

/**
 * Cookie store persisted in the preferences. Cookies are restored on construction
 * and serialized using SerializableCookie.
 */
public class ViaCookieStore implements CookieStore
{
    public static final class CookieNames
    {
        public static final String VIA_SESSION = "VIA_SESSION";
    }
    
    private final ViaPreferences preferences;
    /**
     * Keyed by cookie name only. The concurrent map lets clearExpired remove entries while it
     * iterates without throwing.
     */
    private final ConcurrentHashMap< String, Cookie > cookieMap;
    
    public ViaCookieStore( final Context context )
    {
        preferences = new ViaPreferences( context );
        cookieMap = new ConcurrentHashMap< String, Cookie >();
        restoreCookies();
    }
    
    private void restoreCookies()
    {
        // Null when no name set was ever saved. In that case nothing is restored and no expiry
        // sweep runs.
        final Set< String > cookieNamesInStore = preferences.getCookieNames();
        if ( cookieNamesInStore != null )
        {
            String encryptedCookieString;
            Cookie decodedCookie;
            for ( String storedCookieName : cookieNamesInStore )
            {
                encryptedCookieString = preferences.getCookie( storedCookieName );
                if ( encryptedCookieString != null )
                {
                    // An entry that fails to decode comes back as null and is left out of the map.
                    decodedCookie = loadCookie( encryptedCookieString );
                    if ( decodedCookie != null )
                    {
                        cookieMap.put( storedCookieName, decodedCookie );
                    }
                }
            }
            // Removes cookies that expired while stored, and rewrites the name set if any were
            // dropped.
            this.clearExpired( new Date() );
        }
    }
    
    @Override
    public void addCookie( final Cookie cookie )
    {
        final String name = cookie.getName();
        // A cookie that is already expired when added acts as a delete of any stored cookie with
        // that name.
        if ( !cookie.isExpired( new Date() ) )
        {
            cookieMap.put( name, cookie );
            
            final SerializableCookie _serializableCookie = new SerializableCookie( cookie );
            // serializeCookie returns null if writing fails; that null is what reaches setCookie.
            preferences.setCookie( name, serializeCookie( _serializableCookie ) );
        }
        else
        {
            cookieMap.remove( name );
            preferences.removeCookie( name );
        }
        
        // The name set is rewritten on both branches so that after each add it matches the map's
        // keys.
        preferences.setCookieNames( cookieMap.keySet() );
    }
    
    @Override
    public void clear()
    {
        cookieMap.clear();
        preferences.clearCookies();
    }
    
    @Override
    public boolean clearExpired( final Date date )
    {
        boolean cookieRemoved = false;
        
        for ( Map.Entry< String, Cookie > entry : cookieMap.entrySet() )
        {
            final String key = entry.getKey();
            final Cookie c = entry.getValue();
            
            if ( c.isExpired( date ) )
            {
                cookieMap.remove( key );
                preferences.removeCookie( key );
                cookieRemoved = true;
            }
        }
        
        if ( cookieRemoved )
        {
            preferences.setCookieNames( cookieMap.keySet() );
        }
        
        return cookieRemoved;
    }
    
    @Override
    public List< Cookie > getCookies()
    {
        // Returns a copy, so changes to the list do not alter the store.
        return new ArrayList< Cookie >( cookieMap.values() );
    }
    
    private Cookie loadCookie( final String cookieStr )
    {
        // The stored string is hex text, which hexToBytes turns back into the serialized object
        // bytes.
        final byte[] bytes = ViaCrypto.hexToBytes( cookieStr );
        final ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        Cookie cookie = null;
        try
        {
            final ObjectInputStream ois = new ObjectInputStream( bais );
            // Any failure, such as corrupt bytes or an unexpected class, is logged and leaves the
            // result null.
            final SerializableCookie cookieWrapper = (SerializableCookie)ois.readObject();
            cookie = cookieWrapper.getCookie();
        }
        catch ( Exception e )
        {
            Log.e( "ArubaVia", "Decryption cookie error", e );
        }
        finally
        {
            try
            {
                bais.close();
            }
            catch ( Exception e )
            {
                Log.e( "ArubaVia", "Decryption cookie error", e );
            }
        }
        return cookie;
    }
    
    private String serializeCookie( final SerializableCookie cookie )
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String serializedCookie = null;
        try
        {
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( cookie );
            final byte[] bytes = baos.toByteArray();
            // The bytes are turned into hex so the result can be stored as a preference string.
            serializedCookie = ViaCrypto.bytesToHex( bytes );
        }
        catch ( Exception e )
        {
            Log.e( "ArubaVia", "Encryption cookie error", e );
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch ( Exception e )
            {
                Log.e( "ArubaVia", "Encryption cookie error", e );
            }
        }
        return serializedCookie;
    }
}
