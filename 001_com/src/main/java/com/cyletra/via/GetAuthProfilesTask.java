/*
 * Fetches the login page of the server named by the first parameter over HTTPS and extracts the
 * authentication profile list from a script array embedded in it. The v2 array is used when
 * present, and the older array only when v2 is absent. With a v2 page, the first value after the
 * cert auth port marker is also stored as serverCertAlias in the shared ConnectionState. Results
 * and errors are only logged here, through onResult and onError.
 */
package com.cyletra.via;

import android.content.Context;

import com.cyletra.via.config.AuthProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class GetAuthProfilesTask extends ViaConnectionAsyncTask<String, List<AuthProfile>> {

	/**
	 * Each marker ends at the opening parenthesis, so the next character is the opening quote,
	 * which the parser skips with +1.
	 */
	private static final String		AUTH_PROFILES_MARKER	= "var via_auth_profiles = new Array(";
	private static final String		AUTH_PROFILES_MARKER_V2	= "var via_auth_profiles_v2 = new Array(";
	private static final String		AUTH_PORT				= "via_cert_auth_port = new String(";

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Log.i("ArubaVia", "Retrieving auth profiles from server....");
	}

	@Override
	protected final List<AuthProfile> doInBackgroundImpl(String... param) throws ConnectionException, IOException {
		String serverAddress = param[0];

		String authProfileString = "";
		URL serverURL = new URL("https://" + serverAddress + ":443/via/login");
		HttpsURLConnection conn = (HttpsURLConnection) serverURL.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(120000);
		conn.setReadTimeout(120000);
		setURLConnectionHostNameVerifier(conn);
		SSLSocketFactory sslFactory = getClientAuthSSLSockFactory("");
		conn.setSSLSocketFactory(sslFactory);

		InputStream inputStream;
		try {
			// getResponseCode sends the request. An IOException from it or from getInputStream,
			// including one raised for an error status, disconnects the connection before being
			// rethrown.
			conn.getResponseCode();
			inputStream = conn.getInputStream();
		}
		catch (IOException error) {
			conn.disconnect();
			throw error;
		}

		try {
			authProfileString = ViaHelper.readStreamToString(inputStream);
		}
		catch (Exception error) {
			Log.e("ArubaVia", "Error in getting auth profiles", error);
			throw new ConnectionException("Error in getting auth profiles");
		}
		finally {
			inputStream.close();
			conn.disconnect();
		}

		// Parse output from server
		Log.i("ArubaVia", "Parsing auth profiles...");

		List<AuthProfile> authProfiles = new ArrayList<AuthProfile>();
		// Indices are computed from the v2 marker before checking it exists; entries are only
		// parsed when both the marker and the end are found.
		int authListProfileMarkerIndex = authProfileString.indexOf(AUTH_PROFILES_MARKER_V2);
		int authListProfileStartIndex = authListProfileMarkerIndex + AUTH_PROFILES_MARKER_V2.length();
		int authListProfileEndIndex = authProfileString.indexOf("N/A\")", authListProfileStartIndex);
		// For new Array("0/p1/dom/2","0/p2","N/A") the substring runs from after the first quote
		// up to the N of N/A, giving 0/p1/dom/2","0/p2",". Splitting on "," then yields two
		// entries, because split drops the trailing empty string.
		String authListProfileEntries[] = (authListProfileMarkerIndex < 0 || authListProfileEndIndex < 0) ? new String[0] : authProfileString.substring(authListProfileStartIndex + 1, authListProfileEndIndex).split("\",\"");

		if (authListProfileMarkerIndex < 0) {

			authListProfileMarkerIndex = authProfileString.indexOf(AUTH_PROFILES_MARKER);
			authListProfileStartIndex = authListProfileMarkerIndex + AUTH_PROFILES_MARKER.length();
			authListProfileEndIndex = authProfileString.indexOf("N/A\")", authListProfileStartIndex);
			authListProfileEntries = (authListProfileMarkerIndex < 0 || authListProfileEndIndex < 0) ? new String[0] : authProfileString.substring(authListProfileStartIndex + 1, authListProfileEndIndex).split("\",\"");

		} else {
			int certAuthListProfileStartIndex = authProfileString.indexOf(AUTH_PORT);
			if (certAuthListProfileStartIndex >= 0) {
				certAuthListProfileStartIndex = certAuthListProfileStartIndex + AUTH_PORT.length();
				int certAuthListProfileEndIndex = authProfileString.indexOf("\")", certAuthListProfileStartIndex);
				if (certAuthListProfileEndIndex >= 0) {
					// Only the first quoted value is kept. For pages without the v2 array,
					// serverCertAlias is left as it was.
					String certAuthProfile[] = authProfileString.substring(certAuthListProfileStartIndex + 1, certAuthListProfileEndIndex).split("\",\"");

					ConnectionState ViaData = ViaApplication.getInstance().getViaData();
					ViaData.serverCertAlias = certAuthProfile[0];
				}
			}

		}

		// Reached when neither marker exists or no N/A end follows the marker. In that case an
		// empty list is returned, not an error.
		if ((authListProfileMarkerIndex < 0) || (authListProfileEndIndex <= authListProfileMarkerIndex)) {
			// return empty list
			return authProfiles;
		}

		for (String authProfileEntry : authListProfileEntries) {
			AuthProfile profile = null;
			String authProfileElements[];

			// An entry of exactly N/A stops parsing.
			if (authProfileEntry.equals("N/A")) {
				break;
			}
			// Parts are slash-separated: part 0 is ignored, 1 is the name, 2 the domain and 3 the
			// priority, so "0/p1/dom/2" gives name p1, domain dom and priority 2. A non-numeric
			// priority throws NumberFormatException out of this method, and an entry with fewer
			// than two parts is skipped.
			authProfileElements = authProfileEntry.split("/");

			Log.i("ArubaVia", "Auth profile : " + authProfileEntry);

			if (authProfileElements.length >= 2) {
				profile = new AuthProfile();

				profile.name = authProfileElements[1];
				if (authProfileElements.length > 2) {
					profile.domain = authProfileElements[2];
				}

				if (authProfileElements.length > 3) {
					profile.priority = Integer.parseInt(authProfileElements[3]);
				}
			} else {
				Log.w("ArubaVia", String.format("Invalid auth profile : %s", authProfileEntry));
				continue;
			}

			authProfiles.add(profile);
		}

		return authProfiles;
	}

	public GetAuthProfilesTask(Context context)
	{
		super(context);
	}

	@Override
	protected void onResult(List<AuthProfile> result) {
		Log.i("ArubaVia", String.format("Retrieved %d auth profiles from server", result.size()));
	}

	@Override
	protected void onError(Exception ex) {
		Log.e("ArubaVia", "Error retrieving auth profiles", ex);
	}
}
