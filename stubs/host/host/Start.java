/*
 * The program's start on this machine: Robolectric plays the Android device (see ViaHost). It
 * starts the app as the launcher does, lets the screen settle, prints what the screen shows and
 * writes a PNG of it.
 *   Start [--tablet] [--activity NAME] [--png FILE]
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tablet":
                    System.setProperty("via.start.tablet", "true");
                    break;
                case "--activity":
                    System.setProperty("via.start.activity", args[++i]);
                    break;
                case "--png":
                    System.setProperty("via.start.png", args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("usage: Start [--tablet] [--activity NAME] [--png FILE]");
            }
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
