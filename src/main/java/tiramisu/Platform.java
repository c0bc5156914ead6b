/*
 * Differences between operating systems and the process's standard input. Input reads lines from
 * standard input for the plain chat loop and sign-in prompts, one byte at a time so nothing past
 * the line is taken from a later reader. shell gives the argument list that runs a command line,
 * and localShell runs one on the user's own terminal and returns its exit status.
 */
package tiramisu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class Platform {
    private Platform() {}

    static final class Input {
        /** One line without its line ending; null at end of input with nothing read. */
        String readLine() throws IOException {
            var line = new ByteArrayOutputStream();
            int value;
            while ((value = System.in.read()) != -1 && value != '\n') line.write(value);
            if (value == -1 && line.size() == 0) return null;
            var text = line.toString(StandardCharsets.UTF_8);
            return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        }

        /** Bytes standard input can give without blocking. */
        static int available() throws IOException {
            return System.in.available();
        }
    }

    /**
     * sh -c on Unix and PowerShell on Windows; profile lets PowerShell load the user's profile,
     * as a command the user types in their own terminal expects.
     */
    static List<String> shell(String command, boolean profile) {
        if (!Main.WINDOWS) return List.of("sh", "-c", command);
        var arguments = new ArrayList<>(List.of("powershell.exe", "-NoLogo"));
        if (!profile) arguments.add("-NoProfile");
        arguments.addAll(List.of("-Command", command));
        return arguments;
    }

    /** Runs the command with the terminal's own input and output; an interrupt ends the child. */
    static int localShell(String command, Path directory) throws IOException, InterruptedException {
        var child = new ProcessBuilder(shell(command, true)).directory(directory.toFile()).inheritIO().start();
        try {
            return child.waitFor();
        } finally {
            if (child.isAlive()) Control.kill(child);
        }
    }
}
