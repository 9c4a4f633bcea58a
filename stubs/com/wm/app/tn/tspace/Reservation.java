// Stand-in for TN's tspace Reservation as handed out by ReservationAgent: a com.wm.util.tspace
// Reservation that can also be written.
package com.wm.app.tn.tspace;

import java.io.IOException;
import java.io.OutputStream;

public class Reservation extends com.wm.util.tspace.Reservation {
    public Reservation(int size) {
        super(size);
    }

    /** Appends to the written bytes; writing past the reserved size is an error. */
    public OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Reservation.this) {
                    if (used + len > data.length) {
                        throw new IOException("tspace reservation full (" + data.length + " bytes)");
                    }
                    System.arraycopy(b, off, data, used, len);
                    used += len;
                }
            }
        };
    }
}
