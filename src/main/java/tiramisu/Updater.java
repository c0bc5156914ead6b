/*
 * Installs, updates and rolls back Tiramisu releases under an install prefix. A release source
 * holds, per channel, a listing SOURCE/CHANNEL/latest.json of the form
 * {"version": ..., "file": ..., "sha256": ...} beside the release jar it names. install downloads
 * that jar, refuses it when its SHA-256 differs from the listing, keeps it as
 * PREFIX/lib/tiramisu/releases/VERSION/tiramisu.jar beside the earlier ones and makes it active:
 * PREFIX/lib/tiramisu/state.json names the active and the previous version, and the launcher
 * PREFIX/bin/tiramisu (tiramisu.cmd on Windows) runs the active jar with the Java running now.
 * rollback makes the previous release active again. run parses the command line Main hands over.
 */
package tiramisu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

final class Updater {
    private final Config config;
    private final Path prefix, releases, state, launcher;

    Updater(Config config, Path prefix) {
        this.config = config;
        this.prefix = prefix.toAbsolutePath().normalize();
        releases = this.prefix.resolve(Path.of("lib", "tiramisu", "releases"));
        state = this.prefix.resolve(Path.of("lib", "tiramisu", "state.json"));
        launcher = this.prefix.resolve("bin").resolve(Main.WINDOWS ? "tiramisu.cmd" : "tiramisu");
    }

    /**
     * arguments[0] is install, update or rollback. Without --stable or --dev the channel is the
     * release_channel setting, read from the home Main uses; the source is TIRAMISU_RELEASE_URL.
     */
    static void run(String[] arguments) throws Exception {
        var environment = System.getenv();
        var rollback = arguments[0].equals("rollback");
        String channel = null, prefix = null;
        for (int index = 1; index < arguments.length; index++)
            switch (arguments[index]) {
                case "--stable", "--dev" -> {
                    if (rollback) throw new IllegalArgumentException("rollback does not take " + arguments[index]);
                    channel = arguments[index].substring(2);
                }
                case "--prefix" -> {
                    if (++index >= arguments.length) throw new IllegalArgumentException("--prefix requires a path");
                    prefix = arguments[index];
                }
                default -> throw new IllegalArgumentException("Unknown argument: " + arguments[index]);
            }
        var home = Path.of(environment.getOrDefault("TIRAMISU_HOME", Path.of(System.getProperty("user.home"), ".tiramisu").toString()));
        var config = new Config(home, environment, message -> System.err.println("Tiramisu: " + message));
        var updater = new Updater(config, prefix == null ? defaultPrefix(environment) : Path.of(prefix));
        var version = rollback ? updater.rollback()
                : updater.install(channel == null ? config.get("release_channel") : channel,
                        environment.getOrDefault("TIRAMISU_RELEASE_URL", "https://releases.example"));
        System.out.println("Tiramisu " + version + " is active; start it with " + updater.launcher);
    }

    /** %LOCALAPPDATA%\Tiramisu on Windows, ~/.local elsewhere. */
    static Path defaultPrefix(Map<String, String> environment) {
        var home = System.getProperty("user.home");
        return Main.WINDOWS
                ? Path.of(environment.getOrDefault("LOCALAPPDATA", Path.of(home, "AppData", "Local").toString()), "Tiramisu")
                : Path.of(environment.getOrDefault("HOME", home), ".local");
    }

    /** Downloads, checks and activates the channel's newest release and gives its version. */
    String install(String channel, String source) throws Exception {
        var listing = Http.uri(source.strip().replaceAll("/+$", "") + "/" + channel + "/latest.json");
        String version;
        try (var http = new Http(config)) {
            var control = new Control();
            Object release;
            try { release = http.json("GET", listing.toString(), Map.of(), null, control, true); }
            catch (IOException failure) { throw new IOException("Cannot read the release listing " + listing + ": "
                    + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()), failure); }
            version = Json.atString(release, "version");
            var file = Json.atString(release, "file");
            var expected = Json.atString(release, "sha256").toLowerCase(Locale.ROOT);
            // The version names a folder under the prefix, so it must be one plain path segment.
            if (!version.matches("[A-Za-z0-9][A-Za-z0-9._+-]*") || file.isEmpty() || expected.isEmpty())
                throw new IOException("Invalid release listing " + listing);
            Files.createDirectories(releases);
            var download = Files.createTempFile(releases, ".download-", ".jar");
            try {
                var digest = MessageDigest.getInstance("SHA-256");
                var address = listing.resolve(file).toString();
                var reply = http.request("GET", address, Map.of(), (byte[]) null, control, true, (status, type, stream) -> {
                    if (status == 200)
                        try (var output = new DigestOutputStream(Files.newOutputStream(download), digest)) { stream.transferTo(output); }
                    return new Http.Reply(status, type, "");
                });
                if (reply.status() != 200) throw new IOException("Cannot download " + address + ": HTTP " + reply.status());
                var actual = HexFormat.of().formatHex(digest.digest());
                if (!actual.equals(expected))
                    throw new IOException("Refused release " + version + ": its SHA-256 " + actual + " does not match the listing's " + expected);
                var jar = releases.resolve(version).resolve("tiramisu.jar");
                Files.createDirectories(jar.getParent());
                Files.move(download, jar, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(download);
            }
        }
        // Installing the active version again keeps the earlier previous one to roll back to.
        var active = read("active");
        activate(version, version.equals(active) ? read("previous") : active);
        return version;
    }

    /** Makes the previous release active again; the one it replaces becomes the previous. */
    String rollback() throws IOException {
        var previous = read("previous");
        if (previous.isEmpty() || !Files.isRegularFile(releases.resolve(previous).resolve("tiramisu.jar")))
            throw new IOException("No earlier release to roll back to in " + prefix);
        activate(previous, read("active"));
        return previous;
    }

    /** Points the launcher at the version's jar, then records it as active. */
    private void activate(String version, String previous) throws IOException {
        var jar = releases.resolve(version).resolve("tiramisu.jar");
        var java = Path.of(System.getProperty("java.home"), "bin", Main.WINDOWS ? "java.exe" : "java");
        Files.createDirectories(launcher.getParent());
        Files.writeString(launcher, Main.WINDOWS ? "@\"" + java + "\" -jar \"" + jar + "\" %*\r\n"
                : "#!/bin/sh\nexec " + quote(java) + " -jar " + quote(jar) + " \"$@\"\n");
        launcher.toFile().setExecutable(true);
        Storage.atomic(state, Json.write(Json.obj("active", version, "previous", previous)) + "\n");
    }

    private String read(String key) throws IOException {
        return Files.exists(state) ? Json.atString(Json.parse(Files.readString(state)), key) : "";
    }

    /** One sh word: the path in single quotes, with any single quote in it spelled '\''. */
    private static String quote(Path path) {
        return "'" + path.toString().replace("'", "'\\''") + "'";
    }
}
