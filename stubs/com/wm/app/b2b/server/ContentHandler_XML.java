// Stand-in for the host integration server's XML content handler (text/xml): the body becomes the
// input {node: com.wm.lang.xml.Document}; output values are written as a small XML record.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.lang.xml.Document;
import com.wm.util.Values;

public class ContentHandler_XML implements ContentHandler {
    public ContentHandler_XML() {
    }

    public String getContentType() {
        return "text/xml";
    }

    public Values getInputValues(InputStream in, InvokeState state) throws IOException {
        Values v = new Values();
        v.put("node", Document.parse(in));
        return v;
    }

    public void putOutputValues(OutputStream out, Values values, InvokeState state) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<Values>");
        for (String key : values.getValueKeys()) {
            Object v = values.get(key);
            if (v instanceof String) {
                sb.append("<value name=\"").append(escape(key)).append("\">")
                        .append(escape((String) v)).append("</value>");
            }
        }
        out.write(sb.append("</Values>\n").toString().getBytes("UTF-8"));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
