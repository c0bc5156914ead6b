/*
 * Placeholder until the MCP client lands: the members its callers use.
 */
package tiramisu;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Mcp {
    Mcp(Config config) {}

    static void validate(Object server, Set<String> names) throws IOException {
        throw new IOException("MCP servers are not available yet");
    }

    void start(Object servers, Path cwd, Control control) throws Exception {
        if (!Json.array(servers).isEmpty()) throw new IOException("MCP servers are not available yet");
    }

    List<Object> schemas() { return List.of(); }

    boolean has(String name) { return false; }

    Tools.Result call(String name, Map<String, Object> arguments, Control control) throws Exception {
        throw new IOException("Unknown MCP tool: " + name);
    }

    void close() {}
}
