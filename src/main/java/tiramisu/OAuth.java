/*
 * Placeholder until browser and device sign-in land: the members Main.login uses.
 */
package tiramisu;

import java.io.IOException;
import java.util.function.Consumer;

final class OAuth {
    @FunctionalInterface
    interface Reader { String read(String prompt) throws IOException; }

    OAuth(Config config, Auth auth, Http http, Consumer<String> out) {}

    void xaiDevice(Control control) throws Exception { throw new IOException("Sign-in is not available yet"); }

    boolean openaiDevice(Control control) throws Exception { return false; }

    void openaiBrowser(Reader read, Control control) throws Exception { throw new IOException("Sign-in is not available yet"); }

    void openrouter(Reader read, Control control) throws Exception { throw new IOException("Sign-in is not available yet"); }
}
