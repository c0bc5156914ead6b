/*
 * The rules Mcp.validate applies to one stdio server entry from the settings or an ACP client.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class McpTest {
    @Test
    void validateAcceptsOneWellFormedEntryPerName() throws Exception {
        // Collects every name validate accepts; the refused cases below reuse it, so "files"
        // already counts as taken when the duplicate case runs.
        var names = new HashSet<String>();
        // An accepted entry has an absolute command, string args and env as objects with string
        // name and value, and its name is added to names.
        Mcp.validate(Json.obj("name", "files", "command", "/usr/bin/node", "args", List.of("a"), "env", List.of(Json.obj("name", "K", "value", "v"))), names);
        assertEquals(java.util.Set.of("files"), names);
        // Each refused input maps to its exact message; Map.of has no fixed order, so each case
        // uses its own name and none depends on another.
        Map<Object, String> refused = Map.of(
                List.of(), "Each MCP server must be an object",
                Json.obj("command", "/bin/x"), "Each MCP server needs a non-empty name",
                Json.obj("name", " ", "command", "/bin/x"), "Each MCP server needs a non-empty name",
                Json.obj("name", "files", "command", "/bin/x"), "MCP server name is used twice: files",
                Json.obj("name", "b", "command", "node"), "MCP server b: command must be an absolute path",
                Json.obj("name", "c", "command", "/bin/x", "args", List.of(1L)), "MCP server c: args must be an array of strings",
                Json.obj("name", "d", "command", "/bin/x", "env", List.of(Json.obj("name", "K"))),
                "MCP server d: env must be an array of {\"name\", \"value\"} strings");
        // Every refused input must throw IOException with exactly that message.
        for (var entry : refused.entrySet())
            assertEquals(entry.getValue(), assertThrows(java.io.IOException.class, () -> Mcp.validate(entry.getKey(), names)).getMessage());
    }
}
