package wm.ip.ebxml;

import java.util.HashSet;
import java.util.Set;

/**
 * A process-wide lock on a bizdoc internal ID. The state lives in a shared table keyed by the ID,
 * so the lock is not owned by a thread or an instance: one service may take it and another
 * release it.
 */
public class BizdocLock {

    private static final Set<String> held = new HashSet<String>();

    /** How long createLock waits for a held ID, in milliseconds. */
    static long maxWait = 60000;

    private final String bizdocId;

    public BizdocLock(String bizdocId) {
        this.bizdocId = bizdocId;
    }

    /**
     * Takes the lock, waiting while the ID is held; throws when the wait runs out.
     */
    public void createLock() throws Exception {
        long end = System.currentTimeMillis() + maxWait;
        synchronized (held) {
            while (held.contains(bizdocId)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new Exception("Timed out waiting for the lock on bizdoc " + bizdocId);
                }
                held.wait(left);
            }
            held.add(bizdocId);
        }
    }

    /**
     * Frees the ID; harmless when it is not held.
     */
    public void releaseLock() {
        synchronized (held) {
            if (held.remove(bizdocId)) {
                held.notifyAll();
            }
        }
    }
}
