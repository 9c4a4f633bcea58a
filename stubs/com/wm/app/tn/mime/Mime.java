// Stand-in for TN's Mime helpers: writes a MimeData entity (headers and body) to a stream.
package com.wm.app.tn.mime;

import java.io.OutputStream;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class Mime {
    /** In: outputStream, mimeData. */
    public static void writeToStream(IData pipeline) throws Exception {
        OutputStream out = (OutputStream) ValuesEmulator.get(pipeline, "outputStream");
        MimeData md = (MimeData) ValuesEmulator.get(pipeline, "mimeData");
        if (out == null || md == null) {
            throw new IllegalArgumentException("outputStream and mimeData are required");
        }
        md._thisPart.writeTo(out);
        out.flush();
    }
}
