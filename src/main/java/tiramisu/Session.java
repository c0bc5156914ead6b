/*
 * One conversation kept as a JSONL transcript, HOME/sessions/ID.jsonl, one record per line: user,
 * assistant and tool messages, usage readings and compaction checkpoints. Records are appended to
 * the file as they happen and kept in memory as the same map objects, so the request cache can
 * compare them by identity. contextRecords is the history the model sees: after the newest
 * checkpoint, its summary and retained records stand for everything before it. acquire takes an
 * exclusive lock on the transcript, which other processes respect, and reads what they appended
 * meanwhile. Ids start with the creation time, so they sort by age.
 */
package tiramisu;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Session {
    /** An exclusive lock on a file, released with its channel on close. */
    static final class Lease implements AutoCloseable {
        final FileChannel channel;
        final FileLock lock;

        Lease(FileChannel channel, FileLock lock) {
            this.channel = channel;
            this.lock = lock;
        }

        @Override
        public void close() throws IOException {
            try { if (lock.isValid()) lock.release(); } finally { channel.close(); }
        }
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss-SSS");
    private static final Set<String> MESSAGES = Set.of("user", "assistant", "tool");

    final Path file;
    final String id;
    private final List<Map<String, Object>> records = new ArrayList<>();
    /** Summary messages built from checkpoints, kept so every call returns the same objects. */
    private final Map<Map<String, Object>, Map<String, Object>> summaries = new IdentityHashMap<>();
    /** Bytes of the file already read into records. */
    private long loaded;
    /**
     * The lease this object took last. While its channel is open, reads and writes go through it:
     * closing any other channel on the file would release this process's lock.
     */
    private volatile Lease lease;

    Session(Path file) throws IOException {
        this.file = file.toAbsolutePath();
        var name = this.file.getFileName().toString();
        id = name.endsWith(".jsonl") ? name.substring(0, name.length() - 6) : name;
        load();
    }

    /** A new, empty transcript under HOME/sessions. */
    static Session create(Config config) throws IOException {
        var directory = config.home.resolve("sessions");
        Storage.directory(directory);
        var id = STAMP.format(ZonedDateTime.now(ZoneOffset.UTC)) + "-" + UUID.randomUUID().toString().substring(0, 8);
        var file = directory.resolve(id + ".jsonl");
        Files.createFile(file);
        Storage.privateFile(file);
        return new Session(file);
    }

    /** The newest transcript that holds records, or a new one when there is none. */
    static Session latest(Config config) throws IOException {
        var directory = config.home.resolve("sessions");
        if (Files.isDirectory(directory))
            try (var files = Files.list(directory)) {
                var newest = files.filter(path -> path.getFileName().toString().endsWith(".jsonl") && path.toFile().length() > 0)
                        .max(Comparator.comparing(path -> path.getFileName().toString()));
                if (newest.isPresent()) return new Session(newest.get());
            }
        return create(config);
    }

    /** Waits until no other holder has the transcript, then reads what others appended. */
    Lease acquire() throws IOException {
        var channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            Storage.privateFile(file);
            for (int wait = 0; ; wait++) {
                FileLock lock = null;
                try { lock = channel.tryLock(); } catch (OverlappingFileLockException busy) {}
                if (lock != null) {
                    lease = new Lease(channel, lock);
                    load();
                    return lease;
                }
                if (wait == 600) throw new IOException("Session is in use by another Tiramisu: " + file);
                Thread.sleep(50);
            }
        } catch (InterruptedException interrupted) {
            channel.close();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the session");
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    private synchronized void load() throws IOException {
        if (!Files.exists(file)) return;
        var size = Files.size(file);
        if (size < loaded) {
            records.clear();
            loaded = 0;
        }
        if (size == loaded) return;
        byte[] bytes;
        var held = held();
        try (var own = held == null ? FileChannel.open(file, StandardOpenOption.READ) : null) {
            var channel = held == null ? own : held;
            var buffer = ByteBuffer.allocate((int) (size - loaded));
            while (buffer.hasRemaining() && channel.read(buffer, loaded + buffer.position()) > 0) {}
            bytes = buffer.array();
        }
        int start = 0;
        for (int index = 0; index < bytes.length; index++) {
            if (bytes[index] != '\n') continue;
            var line = new String(bytes, start, index - start, StandardCharsets.UTF_8).strip();
            start = index + 1;
            if (line.isEmpty()) continue;
            try { records.add(Json.object(Json.parse(line))); }
            catch (IllegalArgumentException invalid) { throw new IOException("Invalid session record in " + file, invalid); }
        }
        // A line still being written by another process is read once it is complete.
        loaded += start;
    }

    synchronized void append(Map<String, Object> record) throws IOException {
        var line = (Json.write(record) + "\n").getBytes(StandardCharsets.UTF_8);
        var held = held();
        if (held == null) Files.write(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        else for (var buffer = ByteBuffer.wrap(line); buffer.hasRemaining(); ) held.write(buffer, held.size());
        records.add(record);
        loaded += line.length;
    }

    void user(String text) throws IOException {
        append(Json.obj("type", "user", "text", text));
    }

    void assistant(String provider, String text, List<Object> calls, List<Object> raw) throws IOException {
        append(Json.obj("type", "assistant", "provider", provider, "text", text, "calls", calls, "raw", raw));
    }

    void tool(String id, String name, String text, boolean error) throws IOException {
        append(Json.obj("type", "tool", "id", id, "name", name, "text", text, "error", error));
    }

    /** Appends and returns a usage reading with its own usageId; known is false when the provider sent none. */
    Map<String, Object> usage(long input, long output, long cached, long reasoning, long total, boolean known)
            throws IOException {
        var record = Json.obj("type", "usage", "usageId", UUID.randomUUID().toString(), "input", input,
                "output", output, "cached", cached, "reasoning", reasoning, "total", total, "known", known);
        append(record);
        return record;
    }

    /** Forces the appended records to disk. */
    void commit() throws IOException {
        var held = held();
        if (held != null) held.force(true);
        else if (Files.exists(file))
            try (var channel = FileChannel.open(file, StandardOpenOption.WRITE)) { channel.force(true); }
    }

    /** The channel of the lease this object holds, or null when it holds none. */
    private FileChannel held() {
        var current = lease;
        return current != null && current.channel.isOpen() ? current.channel : null;
    }

    synchronized List<Map<String, Object>> records() {
        return List.copyOf(records);
    }

    /** Messages after the newest checkpoint, led by its summary and retained records. */
    synchronized List<Map<String, Object>> contextRecords() {
        var result = new ArrayList<Map<String, Object>>();
        for (var record : records) {
            var type = Json.str(record.get("type"));
            if (type.equals("checkpoint")) {
                result.clear();
                result.add(summaries.computeIfAbsent(record, checkpoint -> Json.obj("type", "user",
                        "text", "Summary of the earlier conversation:\n" + Json.str(checkpoint.get("summary")))));
                for (var retained : Json.array(record.get("retained"))) result.add(Json.object(retained));
            } else if (MESSAGES.contains(type)) result.add(record);
        }
        return result;
    }

    /** Sum of the usage totals. */
    synchronized long tokens() {
        long total = 0;
        for (var record : records)
            if ("usage".equals(record.get("type"))) total = add(total, Json.number(record.get("total"), 0));
        return total;
    }

    /** Input, output, cached and reasoning tokens of every usage reading. */
    synchronized long[] totals() {
        var totals = new long[4];
        var keys = List.of("input", "output", "cached", "reasoning");
        for (var record : records)
            if ("usage".equals(record.get("type")))
                for (int index = 0; index < 4; index++)
                    totals[index] = add(totals[index], Json.number(record.get(keys.get(index)), 0));
        return totals;
    }

    /** Adds counts without overflowing past Long.MAX_VALUE. */
    static long add(long left, long right) {
        var sum = left + right;
        return ((left ^ sum) & (right ^ sum)) < 0 ? (left < 0 ? Long.MIN_VALUE : Long.MAX_VALUE) : sum;
    }

    /** Empties the transcript through the lease that holds it. */
    synchronized void clearLocked(Lease lease) throws IOException {
        lease.channel.truncate(0);
        lease.channel.force(true);
        records.clear();
        summaries.clear();
        loaded = 0;
    }
}
