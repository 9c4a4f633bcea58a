// Stand-in for TN's tspace Reservation: a reserved block of shared temporary space holding message
// content too big for memory (kept in memory here).
package com.wm.util.tspace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Reservation {
    protected byte[] data;
    protected int used;

    public Reservation(int size) {
        data = new byte[size];
    }

    /** Bytes written so far. */
    public long getUsed() {
        return used;
    }

    public int getSize() {
        return data.length;
    }

    /** A new stream over the bytes written. */
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data, 0, used);
    }

    /** Changes the reserved size; bytes beyond a smaller size are dropped. */
    public synchronized void resize(int size) {
        byte[] d = new byte[size];
        used = Math.min(used, size);
        System.arraycopy(data, 0, d, 0, used);
        data = d;
    }
}
