/*
 * Classifies the current network by requesting the login page from the given server address over
 * HTTPS and checking a header in the reply. doInBackgroundImpl reads the AK mode flag from the
 * shared config to pick the query and header name, decrypts the header with CipherUtil, and
 * reports TRUSTED only when the result equals the address it was asked about. A static flag, set
 * in onPreExecute and cleared on error, result or post-execute, lets other code ask whether a
 * detection is running.
 */
package com.cytalia.via;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Controller task for detecting the current network category
 * (trusted or untrusted network).
 * It requeries the VIA server using the https endpoint and attempts
 * to verify if a VIA header is returned and if the internal IP
 * matches the specified IP.
 */
public class GetNetworkCategoryTask extends ViaConnectionAsyncTask<String, NetworkCategory> {
	    
    private static final String VIA_HEADER = "X-VIA";
    private static final String VIA_HEADER_AK = "X-VIA-AK";
    /**
     * One flag for every instance: any task start sets it and any task end clears it, so
     * overlapping tasks are not counted.
     */
    private static boolean bIsNetworkDetectionInProgress = false;

    public GetNetworkCategoryTask(Context context) {
        super(context);
	}  
    
    public static boolean isbIsNetworkDetectionInProgress(){
    	return bIsNetworkDetectionInProgress;
    }

	@Override
	protected void onError(Exception e) {
		bIsNetworkDetectionInProgress = false;
		Log.wtf("VpnClient", "Unexpected error detection network category", e);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("VpnClient", "Detection network category....");
		bIsNetworkDetectionInProgress = true;
	}

	@Override
	protected final NetworkCategory doInBackgroundImpl(String... args) {
        final String serverIpAddress = args[0];
        
        // No connectivity wins over an empty address, and an empty address gives UNKNOWN before
        // any network call is made.
        if(!EnvironmentProvider.isOnline(getContext())) {
        	// No connectivity
        	return NetworkCategory.NO_CONNECTIVITY;
        }
        
        if(TextUtils.isEmpty(serverIpAddress)) {
        	// Unknown IP address
        	return NetworkCategory.UNKNOWN;
        }
        
        // Default result; any exception from testConnect, the request, a missing header or
        // decryption leaves it UNTRUSTED.
        NetworkCategory result = NetworkCategory.UNTRUSTED;
        try {
	        testConnect(serverIpAddress);
	        
            String responseVia = null;
            
            DefaultHttpClient httpClient = createHttpClient();
			try {
				Log.i("VpnClient", "Request to server...");
				
				// Apply AK on our Request Header
		        HttpGet loginRequest;
		        Header viaHeader;
				final ViaData data = ViaApplication.getInstance().getViaData();
				if(data.viaConfig.ikeSettings.akMode) {
					// AK mode adds ak=1 to the query and reads X-VIA-AK instead of X-VIA.
					String serverSslAddr = URIUtils.createURI("https" , serverIpAddress, HTTPS_PORT, "/via/login?tc&ak=1", null, null).toString();
					loginRequest  = new HttpGet(serverSslAddr);
			        HttpResponse response = httpClient.execute(loginRequest);
			        checkHttpResponse(response, true, false);
					
			        Log.i("VpnClient", "Parsing AK server response...");
			        viaHeader = response.getFirstHeader(VIA_HEADER_AK);
				}
				else {
					String serverSslAddr = URIUtils.createURI("https" , serverIpAddress, HTTPS_PORT, "/via/login?tc", null, null).toString();
					loginRequest  = new HttpGet(serverSslAddr);
			        HttpResponse response = httpClient.execute(loginRequest);
			        checkHttpResponse(response, true, false);
					
			        Log.i("VpnClient", "Parsing server response...");
			        viaHeader = response.getFirstHeader(VIA_HEADER);
				}
				
		        if(viaHeader == null) {
		        	throw new ConnectionException("No VIA header");
		        }
		        responseVia = viaHeader.getValue();
		        loginRequest.abort();
			} finally {
                // Runs after abort and releases the client's connections whether or not the header
                // was found.
                httpClient.getConnectionManager().shutdown();
            }
            
            if(!TextUtils.isEmpty(responseVia)) {	
                String decryptedVia = CipherUtil.decryptString(responseVia);
                if(decryptedVia.equals(serverIpAddress)) {
                	result = NetworkCategory.TRUSTED;
                    Log.i("VpnClient", "Internal IP validation successful");
                }
                else {
                	Log.w("VpnClient", "Internal IP validation failed");
                }
            }
            else {
            	Log.w("VpnClient", "Invalid VIA header");
            }
	    }
	    catch (Exception e) {
	    	Log.w("VpnClient", "Detect trusted network failed", e);
	    }

        return result;
    }

	@Override
	protected void onResult(NetworkCategory result) {
		bIsNetworkDetectionInProgress = false;
		Log.i("VpnClient", String.format("Detected network category : %s", result.toString()));
	}

	@Override
	protected void onPostExecute(NetworkCategory result) {
		// Cleared before super so the flag is already false when the base class handles the
		// result.
		bIsNetworkDetectionInProgress = false;
		super.onPostExecute(result);
	}
}
