// Stand-in for the host integration server's ThreadManager: runs a target on a thread of its own,
// and lets the host wait until every target has finished.
package com.wm.app.b2b.server;

public class ThreadManager {
    private static int running;

    public static void runTarget(Runnable target) {
        synchronized (ThreadManager.class) {
            running++;
        }
        Thread t = new Thread(() -> {
            try {
                target.run();
            } finally {
                synchronized (ThreadManager.class) {
                    running--;
                    ThreadManager.class.notifyAll();
                }
            }
        }, "ThreadManager");
        t.setDaemon(true);
        t.start();
    }

    /** Waits until no target is running, at most the given time. */
    public static synchronized void awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (running > 0 && System.currentTimeMillis() < end) {
            ThreadManager.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }
}
