/*
 * Fetches the controller's login page over HTTPS and extracts auth profile entries from a
 * JavaScript array in its body, returning them as IkeSetting objects. doInBackgroundImpl makes the
 * request with the base class's timeouts, host name verifier and socket factory, then hands the
 * body to parseAuthProfiles, which can also be called directly on a string. When the v2 array is
 * present, parsing also writes the certificate auth port into the shared application data.
 */
package com.cytalia.via;

import android.content.Context;

import com.cytalia.via.config.IkeSetting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Controller task for retrieving auth profiles from the server.
 * 
 * <p>Returns the list of auth profiles as IKE settings.
 */
public class GetAuthProfilesTask extends ViaConnectionAsyncTask<String, List<IkeSetting>> { 
    
	/**
	 * The parse offsets 38 and 35 are the lengths of the two profile markers plus the opening
	 * quote, so changing a marker means changing its offset too.
	 */
	private static final String AUTH_PROFILES_MARKER_V2 = "var via_auth_profiles_v2 = new Array(";
    private static final String AUTH_PROFILES_MARKER = "var via_auth_profiles = new Array(";
    private static final String AUTH_PORT = "via_cert_auth_port = new String(";
    
	public GetAuthProfilesTask(Context context) {
		super(context);
	}

	@Override
	protected void onError(Exception e) {
		Log.e("VpnClient", "Error retrieving auth profiles", e);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("VpnClient", "Retrieving auth profiles from server....");
	}

	@Override
	protected final List<IkeSetting> doInBackgroundImpl(String... args) throws ConnectionException, IOException {
		String server = args[0];
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + server + ":443/via/login").openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
        conn.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
        setURLConnectionHostNameVerifier(conn);
        conn.setSSLSocketFactory(getClientAuthSSLSockFactory(""));
        String responseBody = null;
        // A failure while reading the body becomes a ConnectionException, and the stream and
        // connection are closed in every case.
        InputStream istr = openResponseBody(conn);
        try {
        	responseBody = ViaHelper.readString(istr);
        } catch (Exception e) {
        	Log.e("VpnClient", "Error in getting auth profiles", e);
        	throw new ConnectionException("Error in getting auth profiles");
        } finally {
        	istr.close();
        	conn.disconnect();
        }

        return parseAuthProfiles(responseBody);
	}

	/** The auth profiles of the controller's login page (v2 form, else the legacy one). */
	static List<IkeSetting> parseAuthProfiles(String responseBody) {
        Log.i("VpnClient", "Parsing auth profiles...");
        int mStartIndex;
        int mEndIndex;
        String[] mAuthProfiles;
        
        List<IkeSetting> authProfiles = new ArrayList<IkeSetting>();
     
        // The list runs from the marker to the first N/A") after it; when the v2 marker is absent,
        // the legacy marker is tried the same way, and the auth port is read only in the v2 case.
        mStartIndex = responseBody.indexOf(AUTH_PROFILES_MARKER_V2);
        mEndIndex = responseBody.indexOf("N/A\")", mStartIndex + AUTH_PROFILES_MARKER_V2.length());
        // Example: Array("a/p1","b/p2","N/A") leaves a/p1","b/p2"," which splits to [a/p1, b/p2],
        // because split drops the trailing empty string.
        mAuthProfiles = mStartIndex < 0 || mEndIndex < 0 ? null : responseBody.substring(mStartIndex + 38, mEndIndex).split("\",\"");
        if(mStartIndex < 0) {
        	mStartIndex = responseBody.indexOf(AUTH_PROFILES_MARKER);
        	mEndIndex = responseBody.indexOf("N/A\")", mStartIndex + AUTH_PROFILES_MARKER.length());
        	mAuthProfiles = mStartIndex < 0 || mEndIndex < 0 ? null : responseBody.substring(mStartIndex + 35, mEndIndex).split("\",\"");
        }
        else {
        	// use this contents to retrieve the certificate server port and store it in keystore Path
        	int authPortStartIndex = responseBody.indexOf(AUTH_PORT);
            int authportEndIndex = responseBody.indexOf("\")", authPortStartIndex + AUTH_PORT.length());
            // Offset 33 is the 32-character AUTH_PORT marker plus the quote; only the first
            // element is kept as certAuthPort.
            if (authPortStartIndex >= 0 && authportEndIndex >= 0) {
                String[] authports = responseBody.substring(authPortStartIndex + 33, authportEndIndex).split("\",\"");
                ViaApplication.getInstance().getViaData().certAuthPort = authports[0];
            }
        }

        // Also covers a missing end marker (index -1), which leaves mAuthProfiles null; when no
        // marker is found the result is an empty list rather than an error.
        if(mStartIndex < 0 || mEndIndex <= mStartIndex) {
    		return authProfiles;
        }
        
        for(String mAuthProfile : mAuthProfiles) {
        	if(mAuthProfile.equals("N/A")) {
        		break;
        	}
            // Example: x/corp/Corp/1 splits into four tokens, giving name corp, label Corp and
            // authType 1, while token 0 is not used; entries with fewer than two tokens are
            // skipped, and a non-numeric fourth token makes parseInt throw NumberFormatException
            // out of this method.
            String[] mAuthProfileTokens = mAuthProfile.split("/");
            Log.i("VpnClient", "Auth profile : " + mAuthProfile);
            if (mAuthProfileTokens.length >= 2)
            {
		        IkeSetting mAuthProfileInfo = new IkeSetting();
		        mAuthProfileInfo.name = mAuthProfileTokens[1];
		        if (mAuthProfileTokens.length > 2)
		        {
		        	mAuthProfileInfo.label = mAuthProfileTokens[2];
		        }
		        if (mAuthProfileTokens.length > 3)
		        {
		        	mAuthProfileInfo.authType = Integer.parseInt(mAuthProfileTokens[3]);
		        }
		        authProfiles.add(mAuthProfileInfo);
            }
            else {
            	Log.w("VpnClient", String.format("Invalid auth profile : %s", mAuthProfile));
            }
        }
        
        return authProfiles;
	}

	@Override
	protected void onResult(List<IkeSetting> result) {
		Log.i("VpnClient", String.format("Retrieved %d auth profiles from server", result.size()));
	}
}
