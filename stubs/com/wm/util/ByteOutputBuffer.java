// Stand-in for the host integration server's ByteOutputBuffer: an in-memory output stream that
// can also be read back from the start.
package com.wm.util;

import java.io.ByteArrayOutputStream;

public class ByteOutputBuffer extends ByteArrayOutputStream {
    private int readPos;

    public ByteOutputBuffer() {
    }

    /** The next byte written so far, or -1 when all have been read. */
    public synchronized int read() {
        return readPos < count ? buf[readPos++] & 0xff : -1;
    }
}
