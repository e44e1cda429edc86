/*
 * Logs in to a controller's /via/login endpoint over HTTPS in the background. It uses either a
 * form-encoded user name and password or a client certificate, chosen by m_authType. In both
 * cases, sending the POST makes setViaSessionCookie read the response. setViaSessionCookie then
 * keeps the VIA_SESSION cookie in a new CookieManager stored on the shared ViaData. The SSL socket
 * factory used is saved there only after the cookie was found.
 */
package com.cyletra.via;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class LoginOnControllerTask extends ViaConnectionAsyncTask<String, Void> {

	// 1 and 3: user name and password, 2: client certificate
	protected int m_authType = 1;

	/**
	 * URL-encodes each key and value as UTF-8 and joins the pairs as "k=v&k=v" after trimming the
	 * trailing "&"; an empty map gives "". HashMap order is not fixed, so the parameter order can
	 * vary.
	 */
	private String getParametersString(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder paramsBuilder = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			paramsBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			paramsBuilder.append("=");
			paramsBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			paramsBuilder.append("&");
		}

		String params2 = paramsBuilder.toString();
		if (0 < params2.length()) {
			params2 = params2.substring(0, params2.length() - 1);
		}

		return params2;
	}

	private void setViaSessionCookie(HttpsURLConnection conn) throws ConnectionException, IOException {
		// Forces the request to be sent and the response to be read before the headers are
		// examined.
		conn.getResponseCode();

		CookieManager cookieManager = new CookieManager(); // Allows to set VIA_SESSION cookie to be used

		List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
		boolean haveSessionCookie = false;
		if (null != cookies) {
			// Only the first Set-Cookie header containing VIA_SESSION is used, and only the first
			// cookie parsed from it is stored.
			for (String cookie : cookies) {
				if (cookie.contains("VIA_SESSION")) {
					String cookieHeader = cookie;
					List<HttpCookie> cookies1 = HttpCookie.parse(cookieHeader);
					cookieManager.getCookieStore().add(null, cookies1.get(0));
					haveSessionCookie = true;
					break;
				}
			}
		}

		// Without that cookie this throws, and the ViaData cookie manager keeps its old value.
		if (!haveSessionCookie) {
			throw new ConnectionException("No VIA session cookie");
		}

		ViaApplication.getInstance().getViaData().cookieManager = cookieManager;
	}

	public LoginOnControllerTask(Context context) {
		super(context);
	}
	public LoginOnControllerTask(Context context, int authType) {
		super(context);
		m_authType = authType;
	}


	public void SetAuthType(int authType) {
		m_authType = authType;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("ArubaVia", "Logging in to controller....");
	}

	@Override
	protected final Void doInBackgroundImpl(String... args) throws ConnectionException, IOException {
		// Types 1 and 3 expect args as controller, user name, password and vap; type 2 expects
		// controller, client alias and vap.
		if ((1 == m_authType) || (3 == m_authType)) {
			String controller = args[0];
			String userName = args[1];
			String password = args[2];
			String vap = args[3];
			// The port is fixed at 443 for the password login.
			URL url = new URL("https://" + controller + ":443/via/login");

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);

			setURLConnectionHostNameVerifier(conn);

			// An empty alias is passed because these types do not present a client certificate.
			SSLSocketFactory sslFactory = getClientAuthSSLSockFactory("");
			conn.setSSLSocketFactory(sslFactory);

			Log.i("ArubaVia", String.format("Connecting to %s controller....", controller));

			Map<String, String> params = new HashMap<String, String>();
			params.put("opcode", "login");
			params.put("url", "/via/login");
			params.put("needxml", "0");
			params.put("uid", userName);
			params.put("passwd", password);

			// vap is sent only when supplied.
			if (vap != null) {
				params.put("vap", vap);
			}

			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

			try {
				wr.writeBytes(getParametersString(params));

				// The body must be written before this call, since reading the response code
				// completes the request.
				setViaSessionCookie(conn);
				ViaApplication.getInstance().getViaData().sslSocketFactory = sslFactory;
			} finally {
				// The stream and connection are closed even when the cookie check throws.
				wr.flush();
				wr.close();
				conn.disconnect();
			}
		} else if (2 == m_authType) {
			String controller = args[0];
			String clientAlias = args[1];
			String vap = args[2];

			SSLSocketFactory mutualAuthFactory = getClientAuthSSLSockFactory(clientAlias);
			// The port segment comes from ViaData's serverCertAlias field.
			URL url = new URL("https://" + controller + ":"
					+ ViaApplication.getInstance().getViaData().serverCertAlias + "/via/login");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(120000);
			conn.setReadTimeout(120000);
			setURLConnectionHostNameVerifier(conn);
			conn.setSSLSocketFactory(mutualAuthFactory);

			// The body is built by hand here; vap is URL-encoded and omitted when null.
			String params = "opcode=login&needxml=0"
					+ (vap != null ? "&vap=" + URLEncoder.encode(vap, "UTF-8") : "");
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			try {
				wr.writeBytes(params);

				setViaSessionCookie(conn);
				ViaApplication.getInstance().getViaData().sslSocketFactory = mutualAuthFactory;
			} finally {
				wr.flush();
				wr.close();
				conn.disconnect();
			}
		}
		// Any other m_authType sends nothing and returns normally.
		return null;
	}

	@Override
	protected void onResult(Void drivesInfo) {
		Log.i("ArubaVia", "Logged in to controller");
	}

	@Override
	protected void onError(Exception e) {
		Log.e("ArubaVia", "Login failed", e);
	}
}
