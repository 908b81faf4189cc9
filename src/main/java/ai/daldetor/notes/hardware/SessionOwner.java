/*
 * Owns at most one closeable session until closed. A second attach closes the incoming session and
 * throws, any attach after close closes it and returns false, and close is idempotent.
 */
package ai.daldetor.notes.hardware;

final class SessionOwner<T extends AutoCloseable> implements AutoCloseable {
    private T value;
    private boolean closed;

    synchronized boolean attach(T next) throws Exception {
        if (closed) { next.close(); return false; }
        if (value != null) { next.close(); throw new IllegalStateException("Session already attached"); }
        value = next;
        return true;
    }

    @Override public synchronized void close() throws Exception {
        if (closed) return;
        closed = true;
        T owned = value;
        value = null;
        if (owned != null) owned.close();
    }
}
