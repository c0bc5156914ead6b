/*
 * Reads and writes JSON text for every protocol and file the program handles. parse turns text
 * into LinkedHashMap, ArrayList, String, Long for whole numbers, BigDecimal for fractions, Boolean
 * and null, and throws IllegalArgumentException on anything malformed. write gives compact text
 * with keys in insertion order, so a value has the same text alone and inside a document. The
 * remaining helpers read loosely typed values: a missing or mistyped value yields an empty
 * string, an empty container or the given default instead of an exception.
 */
package tiramisu;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Json instance is a one-shot recursive-descent parser. text is fixed and at is its only state,
 * a cursor that each private reader moves past what it consumed. The constructor is private and
 * only parse calls it, so each parse gets its own instance. value dispatches on the first
 * non-space character to the object, array, string, literal or number reader, and those call value
 * again for nested members, so nesting depth is limited by the thread's stack. Writing needs no
 * instance: the static write recurses through maps and iterables into one StringBuilder, and quote
 * escapes every string and key.
 */
final class Json {
    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        var parser = new Json(text);
        var value = parser.value();
        parser.space();
        // After the value and any trailing whitespace the cursor must sit at the end. "1 2" parses
        // 1, stops at position 2 and throws here.
        if (parser.at != text.length()) throw parser.error("Unexpected text after JSON value");
        return value;
    }

    static String write(Object value) {
        var output = new StringBuilder();
        write(output, value);
        return output.toString();
    }

    /** Builds a mutable map from alternating keys and values. */
    static Map<String, Object> obj(Object... pairs) {
        var map = new LinkedHashMap<String, Object>();
        // Keys are cast to String, so a non-string key throws ClassCastException. An odd trailing
        // argument is dropped because the loop needs index + 1 in range, so obj("a", 1, "b") gives
        // {a=1}. A repeated key keeps its later value.
        for (int index = 0; index + 1 < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }

    /** The value itself when it is a map, otherwise a new empty one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    /** The value itself when it is a list, otherwise a new empty one. */
    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        return value instanceof List<?> list ? (List<Object>) list : new ArrayList<>();
    }

    /** Walks map keys from the root; null when a key is absent or a step is not a map. */
    static Object at(Object root, String... keys) {
        var value = root;
        for (var key : keys) {
            // at({"a": [1]}, "a", "b") returns null at the list step; with no keys the root itself
            // comes back.
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(key);
        }
        return value;
    }

    static String atString(Object root, String... keys) {
        return str(at(root, keys));
    }

    static String str(Object value) {
        // Any non-null value uses toString, so Long 5 gives "5" and BigDecimal 1.50 keeps its
        // scale as "1.50".
        return value == null ? "" : value.toString();
    }

    /** Whole numbers and numeric strings as a long; anything else gives the fallback. */
    static long number(Object value, long fallback) {
        if (!(value instanceof Number) && !(value instanceof String)) return fallback;
        // Going through BigDecimal accepts 12, "12", " 12 " and 12.0. longValueExact rejects 12.5
        // and anything beyond the long range, and either case returns the fallback.
        try { return new BigDecimal(value.toString().strip()).longValueExact(); }
        catch (NumberFormatException | ArithmeticException notWhole) { return fallback; }
    }

    static boolean bool(Object value) {
        // Only a real Boolean true counts; the string "true" or the number 1 give false.
        return Boolean.TRUE.equals(value);
    }

    private static void write(StringBuilder output, Object value) {
        // Boolean and the integral boxes print through toString. BigDecimal prints through its own
        // toString, which may use exponent form such as 1E+3, still a valid JSON number.
        if (value == null) output.append("null");
        else if (value instanceof String string) quote(output, string);
        else if (value instanceof Boolean || value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) output.append(value);
        else if (value instanceof BigDecimal decimal) output.append(decimal);
        else if (value instanceof Number number) {
            // Other numbers such as Double go through doubleValue. 3.0 is written as 3, 2.5 as
            // 2.5, and 1e20, being at least 1e15, as 1.0E20.
            var amount = number.doubleValue();
            if (!Double.isFinite(amount)) throw new IllegalArgumentException("JSON numbers must be finite");
            output.append(amount == Math.rint(amount) && Math.abs(amount) < 1e15 ? String.valueOf((long) amount) : String.valueOf(amount));
        } else if (value instanceof Map<?, ?> map) {
            output.append('{');
            var first = true;
            for (var entry : map.entrySet()) {
                if (!first) output.append(',');
                first = false;
                // Keys pass through String.valueOf, so a Long key 7 becomes "7" and a null key
                // becomes "null".
                quote(output, String.valueOf(entry.getKey()));
                output.append(':');
                write(output, entry.getValue());
            }
            output.append('}');
        } else if (value instanceof Iterable<?> list) {
            // Any Iterable is written as an array, not only a List, so a Set serializes in its
            // iteration order.
            output.append('[');
            var first = true;
            for (var item : list) {
                if (!first) output.append(',');
                first = false;
                write(output, item);
            }
            output.append(']');
        } else throw new IllegalArgumentException("Unsupported JSON value: " + value.getClass().getSimpleName());
    }

    private static void quote(StringBuilder output, String value) {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            var character = value.charAt(index);
            switch (character) {
                case '"' -> output.append("\\\"");
                case '\\' -> output.append("\\\\");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                default -> {
                    if (character < 0x20) output.append(String.format("\\u%04x", (int) character));
                    else output.append(character);
                }
            }
        }
        output.append('"');
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + at);
    }

    /**
     * Only these four whitespace characters are skipped; any other character reaches number and
     * fails as an invalid value.
     */
    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private Object value() {
        space();
        // Empty input, or input ending where a value is due such as "[1,", throws here.
        if (at >= text.length()) throw error("Unexpected end of JSON");
        var character = text.charAt(at);
        switch (character) {
            case '{': {
                at++;
                var map = new LinkedHashMap<String, Object>();
                space();
                // The empty case is tested before the loop so "{}" never demands a key. A trailing
                // comma, as in {"a":1,}, then fails at the key check because '}' is not a quote.
                if (peek('}')) return map;
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') throw error("Expected a string key");
                    var key = string();
                    space();
                    expect(':');
                    // Duplicate keys are accepted. LinkedHashMap.put keeps the last value but the
                    // first key's position.
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            case '[': {
                at++;
                var list = new ArrayList<Object>();
                space();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            }
            case '"':
                return string();
            case 't':
                return literal("true", Boolean.TRUE);
            case 'f':
                return literal("false", Boolean.FALSE);
            case 'n':
                return literal("null", null);
            default:
                // Anything else, stray characters included, is tried as a number, and number
                // reports "Invalid JSON value".
                return number();
        }
    }

    /**
     * The character is consumed only on a match, so peek doubles as a test for an optional token.
     */
    private boolean peek(char expected) {
        if (at < text.length() && text.charAt(at) == expected) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(char expected) {
        if (!peek(expected)) throw error("Expected '" + expected + "'");
    }

    private Object literal(String word, Object value) {
        // Only the prefix is checked, so "trueish" reads true here. The leftover text then fails
        // in the enclosing reader or in parse.
        if (!text.startsWith(word, at)) throw error("Invalid literal");
        at += word.length();
        return value;
    }

    private String string() {
        // Skips the opening quote, which each caller has already checked.
        at++;
        var output = new StringBuilder();
        while (true) {
            if (at >= text.length()) throw error("Unterminated string");
            var character = text.charAt(at++);
            if (character == '"') return output.toString();
            // Raw control characters must be escaped inside JSON strings, so a literal newline
            // inside a string is rejected.
            if (character < 0x20) throw error("Control character in string");
            if (character != '\\') {
                output.append(character);
                continue;
            }
            if (at >= text.length()) throw error("Unterminated escape");
            var escape = text.charAt(at++);
            switch (escape) {
                case '"', '\\', '/' -> output.append(escape);
                case 'b' -> output.append('\b');
                case 'f' -> output.append('\f');
                case 'n' -> output.append('\n');
                case 'r' -> output.append('\r');
                case 't' -> output.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length()) throw error("Invalid unicode escape");
                    try { output.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); }
                    catch (NumberFormatException invalid) { throw error("Invalid unicode escape"); }
                    at += 4;
                }
                default -> throw error("Invalid escape");
            }
        }
    }

    private Object number() {
        var start = at;
        peek('-');
        if (peek('0')) {
            // Leading zeros are refused: "0" and "0.5" pass but "01" throws. A lone "-" fails
            // because no digits follow.
            if (digits()) throw error("Leading zero in number");
        } else if (!digits()) throw error("Invalid JSON value");
        var whole = true;
        if (peek('.')) {
            whole = false;
            if (!digits()) throw error("Invalid fraction");
        }
        if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
            whole = false;
            at++;
            // An exponent takes at most one sign, either + or -.
            if (!peek('+')) peek('-');
            if (!digits()) throw error("Invalid exponent");
        }
        var literal = text.substring(start, at);
        if (whole) {
            // Integers become Long, so "42" gives 42L. A literal just past the long range, such as
            // 9223372036854775808, falls back to BigDecimal. Any fraction or exponent gives
            // BigDecimal, so 1e2 is never a Long.
            try { return Long.parseLong(literal); }
            catch (NumberFormatException tooLarge) { return new BigDecimal(literal); }
        }
        return new BigDecimal(literal);
    }

    private boolean digits() {
        var start = at;
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
        // True when at least one digit was consumed; the cursor is left just after the last digit.
        return at > start;
    }
}
