// Stand-in for the host integration server's ContentHandler: turns a request body of one content
// type into a service's input, and its output into a response body.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

public interface ContentHandler {
    String getContentType();

    Values getInputValues(InputStream in, InvokeState state) throws IOException, InvalidDatatypeException;

    void putOutputValues(OutputStream out, Values values, InvokeState state) throws IOException;
}
