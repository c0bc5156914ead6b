/*
 * The one HTTP client every provider, catalog, sign-in and search request goes through. request
 * sends a method, URL, headers and an optional body and gives back a Reply, either buffered as
 * text or handed to a streaming Handler while the body arrives. Each attempt is registered with
 * the caller's Control, so a cancel aborts the exchange or the body being read, and waits for
 * response headers are bounded by api_timeout. Where the caller allows it, connection failures
 * and transient statuses are retried up to api_retries times with a growing pause. json is the
 * shortcut for JSON requests that must succeed, and uri checks the URLs the settings accept.
 */
package tiramisu;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

final class Http implements AutoCloseable {
    /** Statuses worth another attempt when the caller allows retries. */
    private static final Set<Integer> TRANSIENT = Set.of(408, 425, 429, 500, 502, 503, 504);

    /** A buffered reply; body is empty when a Handler consumed the stream itself. */
    record Reply(int status, String contentType, String body) {
        Object json() throws IOException {
            try { return Json.parse(body); }
            catch (IllegalArgumentException invalid) { throw new IOException("Invalid JSON reply (HTTP " + status + ")", invalid); }
        }
    }

    /** A reply whose status the caller cannot use. */
    static final class Failure extends IOException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** Reads a streamed body as it arrives and returns the Reply the caller sees. */
    @FunctionalInterface
    interface Handler {
        Reply handle(int status, String contentType, InputStream stream) throws IOException;
    }

    private final Config config;
    private final HttpClient client;

    Http(Config config) {
        this.config = config;
        client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30)).build();
    }

    @Override
    public void close() {
        client.close();
    }

    /** Accepts absolute http and https URLs with a host; anything else throws IllegalArgumentException. */
    static URI uri(String value) {
        var uri = URI.create(value.strip());
        var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null || uri.getHost().isEmpty())
            throw new IllegalArgumentException("Expected an http or https URL with a host: " + value);
        return uri;
    }

    static Reply buffer(int status, String contentType, InputStream stream) throws IOException {
        try (stream) { return new Reply(status, contentType, new String(stream.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    Reply request(String method, String url, Map<String, String> headers, String body, Control control, boolean retry)
            throws IOException, InterruptedException {
        return request(method, url, headers, bytes(body), control, retry, config.integer("api_timeout"), null);
    }

    /** timeout, in seconds, replaces api_timeout for quick look-ups. */
    Reply request(String method, String url, Map<String, String> headers, String body, Control control, boolean retry,
                  int timeout) throws IOException, InterruptedException {
        return request(method, url, headers, bytes(body), control, retry, timeout, null);
    }

    Reply request(String method, String url, Map<String, String> headers, byte[] body, Control control, boolean retry)
            throws IOException, InterruptedException {
        return request(method, url, headers, body, control, retry, config.integer("api_timeout"), null);
    }

    Reply request(String method, String url, Map<String, String> headers, byte[] body, Control control, boolean retry,
                  Handler handler) throws IOException, InterruptedException {
        return request(method, url, headers, body, control, retry, config.integer("api_timeout"), handler);
    }

    /** Sends a JSON body when one is given and parses the reply; a status outside 2xx throws Failure. */
    Object json(String method, String url, Map<String, String> headers, Object body, Control control, boolean retry)
            throws IOException, InterruptedException {
        var sent = new LinkedHashMap<>(headers);
        sent.putIfAbsent("Accept", "application/json");
        if (body != null) sent.putIfAbsent("Content-Type", "application/json");
        var reply = request(method, url, sent, body == null ? null : Json.write(body), control, retry);
        if (reply.status() < 200 || reply.status() >= 300) throw new Failure(reply.status());
        return reply.json();
    }

    private static byte[] bytes(String body) {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    private Reply request(String method, String url, Map<String, String> headers, byte[] body, Control control,
                          boolean retry, int timeout, Handler handler) throws IOException, InterruptedException {
        var builder = HttpRequest.newBuilder(uri(url)).timeout(Duration.ofSeconds(timeout))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        headers.forEach(builder::header);
        var request = builder.build();
        int attempts = retry ? 1 + config.integer("api_retries") : 1;
        for (int attempt = 1; ; attempt++) {
            control.check();
            HttpResponse<InputStream> response;
            try {
                response = send(request, control);
            } catch (IOException failure) {
                if (attempt >= attempts) throw failure;
                pause(attempt, control);
                continue;
            }
            if (attempt < attempts && TRANSIENT.contains(response.statusCode())) {
                response.body().close();
                pause(attempt, control);
                continue;
            }
            return read(response, control, handler);
        }
    }

    /** Waits for the response headers; a cancel through control aborts the exchange. */
    private HttpResponse<InputStream> send(HttpRequest request, Control control) throws IOException, InterruptedException {
        var future = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
        control.request(future);
        try {
            return future.get();
        } catch (InterruptedException interrupted) {
            future.cancel(true);
            throw interrupted;
        } catch (ExecutionException failure) {
            control.check();
            var cause = failure.getCause();
            // A failure without a message, such as a refused connection, names the host it was for.
            if (cause.getMessage() == null)
                throw new IOException("Request to " + request.uri().getAuthority() + " failed (" + cause.getClass().getSimpleName() + ")", cause);
            if (cause instanceof IOException io) throw io;
            throw new IOException(cause.getMessage(), cause);
        } catch (java.util.concurrent.CancellationException cancelled) {
            control.check();
            throw new IOException("Request cancelled");
        } finally {
            control.request(null);
        }
    }

    /**
     * The body is read on this thread; while it is read, a cancel closes the stream and interrupts
     * this thread, and the interrupt is cleared again before the cancellation is reported.
     */
    private Reply read(HttpResponse<InputStream> response, Control control, Handler handler)
            throws IOException, InterruptedException {
        var stream = response.body();
        var reader = Thread.currentThread();
        var abort = new CompletableFuture<Void>() {
            @Override
            public boolean cancel(boolean interrupt) {
                try { stream.close(); } catch (IOException ignored) {}
                reader.interrupt();
                return super.cancel(interrupt);
            }
        };
        control.request(abort);
        try {
            var type = response.headers().firstValue("Content-Type").orElse("");
            return handler == null ? buffer(response.statusCode(), type, stream) : handler.handle(response.statusCode(), type, stream);
        } catch (IOException failure) {
            // A cancel reports as the interruption it is; finally clears the interrupt it sent.
            if (control.cancelled.get()) control.check();
            throw failure;
        } finally {
            control.request(null);
            if (abort.isCancelled()) Thread.interrupted();
            stream.close();
        }
    }

    /** 0.5, 1, 2, 4 then 8 seconds between attempts, cut short by a cancel. */
    private static void pause(int attempt, Control control) throws InterruptedException {
        var end = System.nanoTime() + Duration.ofMillis(500L << Math.min(attempt - 1, 4)).toNanos();
        while (System.nanoTime() < end) {
            control.check();
            Thread.sleep(50);
        }
    }
}
