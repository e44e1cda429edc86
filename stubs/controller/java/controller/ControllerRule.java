/*
 * The controller stand-in for a test class (a JUnit class rule): it runs on 127.0.0.1:443 and
 * 8443 while the class's tests run, and gives its certificate as the build exports it.
 */
package controller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.rules.ExternalResource;

public class ControllerRule extends ExternalResource {
    private List<ServerSocket> sockets;

    @Override
    protected void before() throws Exception {
        sockets = ControllerStandIn.start(443, 8443);
    }

    @Override
    protected void after() {
        for (ServerSocket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The stand-in's certificate (target/native/controller.der, exported from its keystore by the build). */
    public static X509Certificate certificate() throws Exception {
        try (InputStream in = new FileInputStream("target/native/controller.der")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
