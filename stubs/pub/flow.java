// Stand-in for the host integration server's pub.flow services: setResponse sets the body (and its
// content type) of the current invocation's response.
package pub;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class flow {
    public static final void setResponse(IData pipeline) throws Exception {
        Object response = ValuesEmulator.get(pipeline, "response");
        if (response == null) {
            response = ValuesEmulator.get(pipeline, "responseBytes");
        }
        String encoding = ValuesEmulator.getString(pipeline, "encoding");
        if (encoding == null || "autodetect".equals(encoding)) {
            encoding = "UTF-8";
        }
        byte[] body = response instanceof byte[] ? (byte[]) response
                : response == null ? new byte[0] : response.toString().getBytes(encoding);
        Service.setResponse(body);
        String contentType = ValuesEmulator.getString(pipeline, "contentType");
        if (contentType != null) {
            Service.getHttpResponseHeader().setField("Content-Type", contentType);
        }
    }
}
