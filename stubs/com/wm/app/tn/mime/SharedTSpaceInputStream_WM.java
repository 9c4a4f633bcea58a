// Stand-in for TN's SharedTSpaceInputStream_WM: reads the content of a tspace reservation.
package com.wm.app.tn.mime;

import java.io.IOException;
import java.io.InputStream;

import com.wm.app.tn.tspace.Reservation;

public class SharedTSpaceInputStream_WM extends InputStream {
    private final InputStream in;

    public SharedTSpaceInputStream_WM(int bufferSize, Reservation reservation) throws IOException {
        in = reservation.getInputStream();
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }
}
