/*
 * Placeholder until install, update and rollback land: the members Main and Gui use.
 */
package tiramisu;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

final class Updater {
    Updater(Config config, Path prefix) {}

    static void run(String[] arguments) throws Exception { throw new IOException("Updates are not available yet"); }

    static Path defaultPrefix(Map<String, String> environment) { return Path.of(System.getProperty("user.home"), ".local"); }

    void install(String channel, String source) throws Exception { throw new IOException("Updates are not available yet"); }

    void rollback() throws Exception { throw new IOException("Updates are not available yet"); }
}
