/*
 * Helpers for a newline-delimited protocol. line reads one message at a time, key serialises a
 * value to JSON text, and validId accepts only strings and Long or Integer ids.
 */
package tiramisu;

import java.io.IOException;
import java.io.Reader;

final class Wire {
    static final int MAX_LINE = 8 * 1024 * 1024;

    private Wire() {}

    /**
     * Returns the line without its newline. A trailing carriage return is kept. Null means end of
     * stream with nothing read, and an unterminated final line is still returned. Input beyond
     * MAX_LINE characters throws.
     */
    static String line(Reader reader) throws IOException {
        var output = new StringBuilder();
        int value;
        while ((value = reader.read()) != -1) {
            if (value == '\n') return output.toString();
            if (output.length() >= MAX_LINE)
                throw new IOException("Protocol message exceeds 8 MiB");
            output.append((char) value);
        }
        return output.isEmpty() ? null : output.toString();
    }

    static String key(Object value) {
        return Json.write(value);
    }

    static boolean validId(Object value) {
        return value instanceof String || value instanceof Long || value instanceof Integer;
    }
}
