/*
 * Carries the cancellation and steering state one running turn shares across threads. cancel sets
 * a flag and aborts the registered request and child process, and process and request check that
 * flag after registering, so work registered just after a cancel is still stopped. steering queues
 * user text that nextSteering drains, and boundary and accounting are replaceable hooks that
 * default to doing nothing.
 */
package tiramisu;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class Control {
    @FunctionalInterface interface Boundary { void check() throws Exception; }
    @FunctionalInterface interface Accounting { void record(Session session, Map<String,Object> usage) throws Exception; }
    Boundary boundary = () -> {}; Accounting accounting = (s,u) -> {};
    final AtomicBoolean cancelled = new AtomicBoolean();
    final ConcurrentLinkedQueue<String> steering = new ConcurrentLinkedQueue<>();
    volatile Consumer<String> onText, onDelta;
    private volatile Process process; private volatile Future<?> request;
    /**
     * Draining stops at an entry starting with a slash or exclamation mark, which stays in the
     * queue.
     */
    boolean hasSteering() { String first = steering.peek(); return first != null && !first.startsWith("/") && !first.startsWith("!"); }
    String nextSteering() {
        StringBuilder text = new StringBuilder();
        while (hasSteering()) { String next = steering.poll(); if (next == null) break; if (!text.isEmpty()) text.append('\n'); text.append(next); }
        return text.isEmpty() ? null : text.toString();
    }
    /**
     * Also honors thread interruption, so either path raises the same InterruptedException.
     */
    void check() throws InterruptedException { if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedException("Interrupted by the user"); }
    void boundary() throws Exception { check(); boundary.check(); }
    void account(Session session, Map<String,Object> usage) throws Exception { accounting.record(session, usage); }
    void process(Process child) { process = child; if (cancelled.get() && child != null) kill(child); }
    void request(Future<?> value) { request = value; if (cancelled.get() && value != null) value.cancel(true); }
    void cancel() {
        cancelled.set(true); Future<?> future = request; if (future != null) future.cancel(true);
        Process child = process; if (child != null) kill(child);
    }
    /**
     * Descendants are listed first, then the parent is destroyed before them, so it cannot run a
     * next command when a child dies and killing it does not leave its children running.
     */
    static void kill(Process child) { var descendants = child.descendants().toList(); child.destroyForcibly(); descendants.forEach(ProcessHandle::destroyForcibly); }
}
