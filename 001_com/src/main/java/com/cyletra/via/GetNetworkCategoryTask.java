/*
 * Classifies the current network by requesting the login page from the given internal host and
 * checking a response header. Offline gives NO_CONNECTIVITY and an empty host gives UNKNOWN.
 * Otherwise the result is TRUSTED only when the header decrypts to the host string itself, and
 * UNTRUSTED on any mismatch or failure. A static flag is set in onPreExecute and cleared on
 * completion or error.
 */
package com.cyletra.via;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetNetworkCategoryTask extends ViaConnectionAsyncTask<String, NetworkCategory> {
	private static final String	VIA_HEADER		= "X-VIA";
	private static final String	VIA_HEADER_AK	= "X-VIA-AK";

	/**
	 * Static, so it is one flag shared by every instance of this task.
	 */
	private static boolean bIsNetworkDetectionInProgress = false;
	public static boolean isbIsNetworkDetectionInProgress() { return bIsNetworkDetectionInProgress; }

	public GetNetworkCategoryTask(Context context) {
		super(context);
	}

	@Override
	protected void onError(Exception e) {
		bIsNetworkDetectionInProgress = false;
		Log.wtf("ArubaVia", "Unexpected error detection network category", e);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Log.i("ArubaVia", "Detection network category....");

		bIsNetworkDetectionInProgress = true;
	}

	@Override
	protected final NetworkCategory doInBackgroundImpl(String... params) {
		String internalDomainIP = params[0];

		if (!EnvironmentProvider.isOnline(getContext())) {
			return NetworkCategory.NO_CONNECTIVITY;
		}

		if (TextUtils.isEmpty(internalDomainIP)) {
			return NetworkCategory.UNKNOWN;
		}

		// Default result: every exception below, including a missing header, is caught and leaves
		// UNTRUSTED.
		NetworkCategory networkCategory = NetworkCategory.UNTRUSTED;

		try {
			testConnect(internalDomainIP);

			DefaultHttpClient httpClient = createHttpClient();

			try {
				String egdHeaderValue = null;
				HttpGet httpGet = null;
				Header egdHeader = null;

				Log.i("ArubaVia", "Request to server...");

				// Server response
				if (ViaApplication.getInstance().getViaData().config.settings.akEnabled) {
					// With akEnabled in the shared config, the request adds ak=1 and the X-VIA-AK
					// header is read instead of X-VIA.
					httpGet = new HttpGet(
							URIUtils.createURI("https", internalDomainIP, 443, "/via/login?tc&ak=1", null, null));

					HttpResponse httpResponse = httpClient.execute(httpGet);
					checkHttpResponse(httpResponse, true, false);

					Log.i("ArubaVia", "Parsing AK server response...");

					egdHeader = httpResponse.getFirstHeader(VIA_HEADER_AK);
				} else {
					httpGet = new HttpGet(
							URIUtils.createURI("https", internalDomainIP, 443, "/via/login?tc", null, null));

					HttpResponse httpResponse = httpClient.execute(httpGet);
					checkHttpResponse(httpResponse, true, false);

					Log.i("ArubaVia", "Parsing server response...");

					egdHeader = httpResponse.getFirstHeader(VIA_HEADER);
				}

				if (egdHeader == null) {
					throw new ConnectionException("No VIA header");
				}
				egdHeaderValue = egdHeader.getValue();

				// Aborting once the header is read releases the connection without reading the
				// body.
				httpGet.abort();

				// Comparing decrypted result with string for equality

				if (!TextUtils.isEmpty(egdHeaderValue)) {
					String cryptedResult = ViaCrypto.decryptStored(egdHeaderValue);

					if (cryptedResult.equals(internalDomainIP)) {
						// Device is in corporate trusted network
						Log.i("ArubaVia", "Internal IP validation successful");

						networkCategory = NetworkCategory.TRUSTED;
					} else {
						Log.w("ArubaVia", "Internal IP validation failed");
					}
				} else {
					Log.w("ArubaVia", "Invalid VIA header");
				}
			}
			finally {
				// Runs on every path, so the client's connections are shut down even when execute
				// or decryption throws.
				httpClient.getConnectionManager().shutdown();
			}
		}
		catch (Exception ex) {
			Log.w("ArubaVia", "Detect trusted network failed", ex);
		}

		return networkCategory;
	}

	@Override
	protected void onPostExecute(NetworkCategory networkCategory) {
		// The flag is cleared before the base class runs, so it is already false for whatever the
		// base class calls next.
		bIsNetworkDetectionInProgress = false;
		super.onPostExecute(networkCategory);
	}

	@Override
	protected void onResult(NetworkCategory networkCategory) {
		bIsNetworkDetectionInProgress = false;
		Log.i("ArubaVia", String.format("Detected network category : %s", networkCategory.toString()));
	}

}
