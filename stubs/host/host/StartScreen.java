/* Start's run inside Robolectric's sandbox (the device): launch, settle, print, PNG. */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Applies Start's options through ViaHost: it launches, prints the screen and writes a PNG
 * (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("via.start.tablet")) {
            ViaHost.useTabletScreen();
        }
        ViaHost host = new ViaHost();
        host.start(System.getProperty("via.start.activity"));
        System.out.print(host.screenText());
        File png = host.png(new File(System.getProperty("via.start.png", "target/screen.png")));
        System.out.println("[screen written to " + png + "]");
    }
}
