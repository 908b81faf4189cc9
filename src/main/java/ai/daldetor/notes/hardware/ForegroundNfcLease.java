/*
 * Holds at most one active reader and calls the stop callback on the one it replaces or releases;
 * retaining the same reference again does nothing.
 */
package ai.daldetor.notes.hardware;

import java.util.function.Consumer;

final class ForegroundNfcLease<T> {
    private final Consumer<T> stop;
    private T reader;

    ForegroundNfcLease(Consumer<T> stop) { this.stop = stop; }

    void retain(T next) {
        if (reader == next) return;
        release();
        reader = next;
    }

    void release() {
        T current = reader;
        reader = null;
        if (current != null) stop.accept(current);
    }
}
