/*
 * Decides once when an operation may start: it needs both a submitted PIN and a detected device,
 * and only the call that completes the pair gets true.
 */
package ai.daldetor.notes.hardware;

final class KeyReadiness {
    private boolean pin;
    private boolean device;
    private boolean cancelled;
    private boolean started;

    synchronized boolean pinSubmitted() {
        if (cancelled) return false;
        pin = true;
        return take();
    }

    synchronized boolean deviceDetected() {
        if (cancelled) return false;
        device = true;
        return take();
    }

    private boolean take() {
        if (started || !pin || !device) return false;
        started = true;
        return true;
    }

    /**
     * A lost device is forgotten only before start, and cancel blocks every later signal for good.
     */
    synchronized void deviceLost() { if (!started) device = false; }

    synchronized void cancel() { cancelled = true; pin = false; device = false; }
}
