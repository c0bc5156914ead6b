/*
 * Placeholder until the web app lands: the members Main uses.
 */
package tiramisu;

import java.io.IOException;

final class Pwa {
    static void launch(Config config, boolean continueSession, String provider, String model, boolean noSession,
                       String host, Integer port, String token) throws Exception {
        throw new IOException("The web app is not available yet");
    }

    void output(String text, boolean error) {}

    String requestInput(String prompt, boolean secret) throws IOException { throw new IOException("No input"); }
}
