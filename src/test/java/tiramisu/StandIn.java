/*
 * Test support: starts stubs/standin.py on a free loopback port and runs Tiramisu as a user
 * would, in its own JVM with a temporary TIRAMISU_HOME and the stand-in's TIRAMISU_* settings.
 */
package tiramisu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class StandIn implements AutoCloseable {
    static final String KEY = "test-key";
    private static StandIn shared;

    final Process process;
    /** The settings the stand-in printed, plus a fresh home. */
    final Map<String, String> env = new HashMap<>();
    final String base;

    record Result(int code, String out, String err) {}

    private StandIn(List<String> options) throws IOException {
        var command = new ArrayList<>(List.of("python3", "stubs/standin.py", "--port", "0", "--key", KEY));
        command.addAll(options);
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && line.startsWith("export ")) {
            var pair = line.substring(7).split("=", 2);
            env.put(pair[0], pair[1]);
            if (pair[0].equals("TIRAMISU_RELEASE_URL")) break;
        }
        base = env.get("TIRAMISU_OPENAI_API_BASE").replaceFirst("/openai/v1$", "");
        env.put("TIRAMISU_HOME", Files.createTempDirectory("tiramisu-home-").toString());
    }

    /** One stand-in with default options for the whole test run. */
    static synchronized StandIn shared() throws IOException {
        if (shared == null) {
            shared = new StandIn(List.of());
            Runtime.getRuntime().addShutdownHook(new Thread(shared.process::destroy));
        }
        return shared;
    }

    static StandIn start(String... options) throws IOException {
        return new StandIn(List.of(options));
    }

    /** The stand-in's settings with a new home and the given extra variables. */
    Map<String, String> env(String... pairs) throws IOException {
        var result = new HashMap<>(env);
        result.put("TIRAMISU_HOME", Files.createTempDirectory("tiramisu-home-").toString());
        for (int index = 0; index + 1 < pairs.length; index += 2) result.put(pairs[index], pairs[index + 1]);
        return result;
    }

    /** Runs the program with the environment, working directory and standard input given. */
    static Result run(Map<String, String> env, Path directory, String input, String... arguments) throws Exception {
        var child = builder(env, directory, arguments).start();
        var out = new StringBuilder();
        var err = new StringBuilder();
        var readers = List.of(drain(child.getInputStream(), out), drain(child.getErrorStream(), err));
        try (var stdin = child.getOutputStream()) { stdin.write(input.getBytes(StandardCharsets.UTF_8)); }
        if (!child.waitFor(120, TimeUnit.SECONDS)) child.destroyForcibly();
        for (var reader : readers) reader.join();
        return new Result(child.waitFor(), out.toString(), err.toString());
    }

    private static Thread drain(java.io.InputStream stream, StringBuilder text) {
        return Thread.ofVirtual().start(() -> {
            try { text.append(new String(stream.readAllBytes(), StandardCharsets.UTF_8)); }
            catch (IOException ignored) {}
        });
    }

    /** The command line that runs the program in its own JVM, for callers that keep its streams open. */
    static ProcessBuilder builder(Map<String, String> env, Path directory, String... arguments) throws Exception {
        var java = ProcessHandle.current().info().command().orElse("java");
        var classpath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
                + Path.of(org.jline.terminal.Terminal.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        var command = new ArrayList<>(List.of(java, "-cp", classpath, "tiramisu.Main"));
        command.addAll(List.of(arguments));
        var builder = new ProcessBuilder(command).directory(directory.toFile());
        builder.environment().keySet().removeIf(name -> name.startsWith("TIRAMISU_") || name.endsWith("_API_KEY"));
        builder.environment().putAll(env);
        return builder;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
