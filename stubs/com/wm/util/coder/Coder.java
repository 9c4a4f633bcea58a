// Stand-in for the host integration server's Coder: writes a record to a stream in some format.
package com.wm.util.coder;

import java.io.IOException;
import java.io.OutputStream;

import com.wm.util.Values;

public abstract class Coder {
    public abstract void encode(OutputStream out, Values values) throws IOException;
}
