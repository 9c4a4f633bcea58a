// Stand-in for the host integration server's CGIBinCoder: decodes name=value&... form input.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import com.wm.util.Values;

public class CGIBinCoder {
    public CGIBinCoder() {
    }

    public Values decode(InputStream in, BaseService service) throws IOException {
        Values v = new Values();
        String text = new String(in.readAllBytes(), "UTF-8");
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            v.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return v;
    }
}
