// Stand-in for the host integration server's ThreadManager: runs a target on a thread of its own.
package com.wm.app.b2b.server;

public class ThreadManager {
    public static void runTarget(Runnable target) {
        Thread t = new Thread(target, "ThreadManager");
        t.setDaemon(true);
        t.start();
    }
}
