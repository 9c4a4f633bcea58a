// Stand-in for the host integration server's ControlledThreadPool: runs targets on its own threads.
package com.wm.app.b2b.server.control;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ControlledThreadPool {
    private final ExecutorService pool;

    public ControlledThreadPool(String name, int max, int min, int timeout) {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public void runTarget(Runnable target) {
        pool.execute(target);
    }

    /** Called by a target when it is done; the pool needs nothing more. */
    public void onComplete() {
    }
}
