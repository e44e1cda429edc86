/*
 * Logs in to a controller by POSTing a form-encoded login request over HTTPS to /via/login as the
 * background work of a ViaConnectionAsyncTask. m_authType picks the request: types 1 and 3 send
 * user name and password to port 443, and type 2 sends only opcode and vap to the shared
 * certAuthPort through a socket factory built from a certificate password. After the body is
 * written, setViaSessionCookie reads the response headers. The new cookie manager and the socket
 * factory are stored on the shared ViaData only when a VIA_SESSION cookie is found; otherwise
 * ConnectionException is thrown.
 */
package com.cytalia.via;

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

    /**
     * Chooses the request shape in doInBackgroundImpl: 1 or 3 for user name and password, 2 for a
     * client certificate. Any other value sends nothing and returns null. The one-argument
     * constructor sets 1.
     */
    protected int m_authType;

    public LoginOnControllerTask(Context context) {
        super(context);
        m_authType = 1;
    }

    public LoginOnControllerTask(Context context, int authType) {
        super(context);
        this.m_authType = authType;
    }

    /**
     * Encodes each key and value with URLEncoder in UTF-8, joins them as key=value with '&', then
     * cuts the trailing '&'. For example, {needxml=0, uid=a b} gives "needxml=0&uid=a+b", with
     * pairs in the map's iteration order, which a HashMap does not fix. An empty map gives an
     * empty string.
     */
    private String getParametersString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            result.append("&");
        }
        String resultString = result.toString();
        return resultString.length() > 0
                ? resultString.substring(0, resultString.length() - 1)
                : resultString;
    }

    private void setViaSessionCookie(HttpsURLConnection connection) throws ConnectionException, IOException {
        // Forces the request to complete so the response headers are available. The status code
        // itself is not checked; success is judged only by the session cookie.
        connection.getResponseCode();
        CookieManager cookieManager = new CookieManager();
        boolean viaSessionCookieSet = false;
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                // Stops at the first Set-Cookie header containing VIA_SESSION and keeps only the
                // first cookie that HttpCookie.parse returns from it.
                if (cookie.contains("VIA_SESSION")) {
                    List<HttpCookie> cookieList = HttpCookie.parse(cookie);
                    cookieManager.getCookieStore().add(null, cookieList.get(0));
                    viaSessionCookieSet = true;
                    break;
                }
            }
        }
        
        if (viaSessionCookieSet) {
            // The shared manager is replaced by a new one holding just this cookie; when no cookie
            // is found, the existing manager is left as it was.
            ViaApplication.getInstance().getViaData().cookieManager = cookieManager;
        } else {
            throw new ConnectionException("No VIA session cookie");
        }
    }

    /**
     * Only affects a request if called before doInBackgroundImpl reads m_authType.
     */
    public void SetAuthType(int authType) {
        this.m_authType = authType;
    }

    @Override
    protected void onError(Exception e) {
        Log.e("ArubaVia", "Login failed", e);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ArubaVia", "Logging in to controller....");
    }

    /**
     * params are read by position, and their meaning depends on m_authType; too few entries for
     * the chosen type throw ArrayIndexOutOfBoundsException. A null vap entry leaves the vap field
     * out of the request.
     */
    @Override
    protected final Void doInBackgroundImpl(String... params) throws ConnectionException, IOException {

        // auth types 1 and 3: host, username, password and vap
        if ((m_authType == 1) || (m_authType == 3)) {
            String host = params[0];
            String username = params[1];
            String password = params[2];
            String loginUrl = params[3];

            URL url = new URL("https://" + host + ":443/via/login");

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestMethod("POST");

            // Setup connection parameters
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            setURLConnectionHostNameVerifier(connection);
            // Create the SSL connection
            SSLSocketFactory tempSslSocketFactory = getClientAuthSSLSockFactory("");
            // The factory is applied to this connection now but stored on ViaData only after the
            // session cookie is confirmed.
            connection.setSSLSocketFactory(tempSslSocketFactory);

            Log.i("ArubaVia", String.format("Connecting to %s controller....", host));

            // Use URLConnection for HTTPS
            Map<String, String> urlParameters = new HashMap<>();
            urlParameters.put("opcode", "login");
            urlParameters.put("url", "/via/login");
            urlParameters.put("needxml", "0");
            urlParameters.put("uid", username);
            urlParameters.put("passwd", password);
            if (loginUrl != null) {
                urlParameters.put("vap", loginUrl);
            }
            connection.setDoOutput(true);

            // Try-with-resources closes the stream, and finally disconnects the connection, also
            // when setViaSessionCookie throws.
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                wr.writeBytes(getParametersString(urlParameters));
                wr.flush();
                setViaSessionCookie(connection);
                // Reached only after setViaSessionCookie returns normally, so a failed login keeps
                // the previously stored factory.
                ViaApplication.getInstance().getViaData().sslSocketFactory = tempSslSocketFactory;
            } finally {
                connection.disconnect();
            }

        } else if (m_authType == 2) {
            // auth type 2: host, client certificate password, vap
            String host = params[0];
            // For type 2 the password unlocks the client certificate for the socket factory and is
            // not sent in the body.
            String password = params[1];
            String loginUrl = params[2];

            SSLSocketFactory tempSslSocketFactory = getClientAuthSSLSockFactory(password);

            // The port comes from ViaData.certAuthPort instead of the fixed 443 used for types 1
            // and 3.
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + ":" + ViaApplication.getInstance().getViaData().certAuthPort + "/via/login").openConnection();

            connection.setRequestMethod("POST");

            // Setup connection parameters
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            setURLConnectionHostNameVerifier(connection);
            // Create the SSL connection
            connection.setSSLSocketFactory(tempSslSocketFactory);

            // Built by hand rather than with getParametersString; only vap is encoded, since the
            // fixed pairs contain no reserved characters.
            String loginParameters = "opcode=login&needxml=0";

            if (loginUrl != null) {
                loginParameters += "&vap=" + URLEncoder.encode(loginUrl, "UTF-8");
            }

            connection.setDoOutput(true);

            // Send request
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                wr.writeBytes(loginParameters);
                wr.flush();
                setViaSessionCookie(connection);
                ViaApplication.getInstance().getViaData().sslSocketFactory = tempSslSocketFactory;
            } finally {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onResult(Void result) {
        Log.i("ArubaVia", "Logged in to controller");
    }
}
