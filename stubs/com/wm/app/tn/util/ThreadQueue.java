// Stand-in for TN's ThreadQueue: runs a service on a thread of its own.
package com.wm.app.tn.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

public class ThreadQueue {
    public static void doThreadInvoke(String folder, String name, IData pipeline) {
        Thread t = new Thread(() -> {
            try {
                Service.doInvoke(folder, name, pipeline);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "ThreadQueue " + folder + ":" + name);
        t.start();
    }
}
