/*
 * install, update --dev, rollback and the checksum refusal, run as a user would against the
 * release server stand-in serving a folder that stubs/release.py builds from the compiled program.
 */
package tiramisu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.spi.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One jar built from target/classes is turned into a release folder by stubs/release.py and served
 * by a StandIn started for this class. Each test installs into its own prefix under the shared
 * work folder.
 */
class UpdaterTest {
    @TempDir static Path work;
    static StandIn standIn;

    @BeforeAll
    static void serve() throws Exception {
        var jar = work.resolve("tiramisu.jar").toString();
        // The jar tool runs in this JVM through ToolProvider, and a nonzero result stops the
        // setup.
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "--create", "--file", jar, "--main-class", "tiramisu.Main", "-C", "target/classes", "."));
        var releases = work.resolve("releases");
        assertEquals(0, new ProcessBuilder("python3", "stubs/release.py", jar, releases.toString()).inheritIO().start().waitFor());
        // A copy of the dev channel whose listing names another checksum.
        var tampered = Files.createDirectories(releases.resolve("tampered/dev"));
        Files.copy(releases.resolve("dev/tiramisu-0.2.0-dev.jar"), tampered.resolve("tiramisu-0.2.0-dev.jar"));
        Files.writeString(tampered.resolve("latest.json"),
                Files.readString(releases.resolve("dev/latest.json")).replaceAll("[0-9a-f]{64}", "0".repeat(64)));
        standIn = StandIn.start("--releases", releases.toString());
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    private static StandIn.Result tiramisu(String... arguments) throws Exception {
        // Each run gets a new home from env(), with work as its directory and no stdin.
        return StandIn.run(standIn.env(), work, "", arguments);
    }

    /** What PREFIX/bin/tiramisu --version prints. */
    private static String launched(Path prefix) throws Exception {
        // The installed launcher is run directly, so the test sees the version the prefix would
        // start.
        var child = new ProcessBuilder(prefix.resolve("bin/tiramisu").toString(), "--version").redirectErrorStream(true).start();
        return new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
    }

    @Test
    void installPutsALauncherForTheChannelsRelease() throws Exception {
        var prefix = work.resolve("install");
        // Without a channel flag or setting, install gives 0.1.0.
        assertEquals(0, tiramisu("install", "--prefix", prefix.toString()).code());
        assertEquals("0.1.0", launched(prefix));
        // Without a channel flag, the release_channel setting names the channel.
        var dev = work.resolve("install-dev");
        var env = standIn.env("TIRAMISU_RELEASE_CHANNEL", "dev");
        assertEquals(0, StandIn.run(env, work, "", "install", "--prefix", dev.toString()).code());
        assertEquals("0.2.0-dev", launched(dev));
    }

    @Test
    void updateToDevThenRollBack() throws Exception {
        var prefix = work.resolve("update").toString();
        assertEquals(0, tiramisu("install", "--stable", "--prefix", prefix).code());
        // The stable install comes first so that rollback has an earlier release to return to.
        assertEquals(0, tiramisu("update", "--dev", "--prefix", prefix).code());
        assertEquals("0.2.0-dev", launched(Path.of(prefix)));
        assertEquals(0, tiramisu("rollback", "--prefix", prefix).code());
        assertEquals("0.1.0", launched(Path.of(prefix)));
    }

    @Test
    void checksumMismatchIsRefusedAndTheActiveReleaseStays() throws Exception {
        var prefix = work.resolve("tampered");
        assertEquals(0, tiramisu("install", "--prefix", prefix.toString()).code());
        // Adding /tampered to the release URL serves the altered listing for the dev channel.
        var env = standIn.env("TIRAMISU_RELEASE_URL", standIn.env.get("TIRAMISU_RELEASE_URL") + "/tampered");
        var result = StandIn.run(env, work, "", "update", "--dev", "--prefix", prefix.toString());
        assertEquals(1, result.code());
        assertTrue(result.err().startsWith("Tiramisu: Refused release 0.2.0-dev: its SHA-256"), result.err());
        // After the refusal the launcher still starts 0.1.0.
        assertEquals("0.1.0", launched(prefix));
    }

    @Test
    void rollbackWithNothingEarlierAndWrongArgumentsFail() throws Exception {
        // This prefix has had nothing installed, so there is no earlier release.
        var empty = tiramisu("rollback", "--prefix", work.resolve("empty").toString());
        assertEquals(1, empty.code());
        assertTrue(empty.err().startsWith("Tiramisu: No earlier release to roll back to"), empty.err());
        assertEquals("Tiramisu: Unknown argument: --beta", tiramisu("install", "--beta").err().strip());
        assertEquals("Tiramisu: rollback does not take --dev", tiramisu("rollback", "--dev").err().strip());
    }
}
