// Stand-in for the host integration server's HTTP listener: delivers a POST to a service the way the
// host does. The request's content type and protocol info ({transport: {protocol: "http", http:
// {requestHdrs}}}) go into a fresh InvokeState, the content handler for the type turns the body
// into the input, and what the service set as response (200 and an empty body when it set
// nothing) is returned.
package com.wm.app.b2b.server;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class HttpListener {
    public static class Response {
        public int status;
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
    }

    public static Response post(String service, Map<String, String> requestHeaders, byte[] body) {
        InvokeState previous = InvokeState.getCurrentState();
        InvokeState state = new InvokeState();
        InvokeState.setCurrentState(state);
        Response r = new Response();
        try {
            Values hdrs = new Values();
            String contentType = null;
            for (Map.Entry<String, String> h : requestHeaders.entrySet()) {
                hdrs.put(h.getKey(), h.getValue());
                if (h.getKey().equalsIgnoreCase("Content-Type")) {
                    contentType = h.getValue();
                }
            }
            Values http = new Values();
            http.put("requestHdrs", hdrs);
            Values transport = new Values();
            transport.put("protocol", "http");
            transport.put("http", http);
            state.setContentInfo(new ContentInfo(contentType));
            state.setProtocolInfoIf(key -> "transport".equals(key) ? transport : null);
            ContentHandler handler = ServerAPI.getContentHandler(state.getContentInfo().getContentType());
            Values input;
            if (handler != null) {
                input = handler.getInputValues(new ByteArrayInputStream(body), state);
            } else {
                input = new Values();
                input.put("contentStream", new ByteArrayInputStream(body));
            }
            Service.doInvoke(NSName.create(service), input);
            r.status = state.getHttpResponseHeader().getResponseCode();
            r.headers.putAll(state.getHttpResponseHeader().getFields());
            r.body = state.getResponse() == null ? new byte[0] : state.getResponse();
        } catch (Exception e) {
            r.status = 500;
            r.body = String.valueOf(e.getMessage()).getBytes();
        } finally {
            InvokeState.setCurrentState(previous);
        }
        return r;
    }
}
