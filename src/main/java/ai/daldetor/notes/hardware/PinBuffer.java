/*
 * Holds one PIN at most once: set copies it and wipes the caller's array even when it refuses,
 * copyForOperation hands out a fresh copy the caller owns, and clear zeroes the PIN and closes the
 * buffer for good.
 */
package ai.daldetor.notes.hardware;

import java.util.Arrays;

final class PinBuffer {
    private char[] value;
    private boolean closed;

    synchronized void set(char[] pin) {
        try {
            if (closed || value != null) throw new IllegalStateException("PIN input is no longer active");
            value = pin.clone();
        } finally {
            Arrays.fill(pin, '\0');
        }
    }

    synchronized char[] copyForOperation() {
        if (closed || value == null) throw new IllegalStateException("PIN input was cancelled");
        return value.clone();
    }

    synchronized void clear() {
        closed = true;
        if (value == null) return;
        Arrays.fill(value, '\0');
        value = null;
    }
}
