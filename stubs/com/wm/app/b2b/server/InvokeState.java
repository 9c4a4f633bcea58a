// Stand-in for the host integration server's InvokeState: what the host knows of the invocation
// running on the current thread (request content type, protocol, user, response).
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

public class InvokeState {
    private static final ThreadLocal<InvokeState> CURRENT = ThreadLocal.withInitial(InvokeState::new);

    private ContentInfo contentInfo;
    private ProtocolInfoIf protocolInfo;
    private BaseService service;
    private User user;
    private String listenerKey;
    private byte[] response;
    private HttpHeader responseHeader = new HttpHeader();

    public InvokeState() {
    }

    public static InvokeState getCurrentState() {
        return CURRENT.get();
    }

    public static void setCurrentState(InvokeState state) {
        CURRENT.set(state);
    }

    public static void setCurrentListenerKey(String key) {
        getCurrentState().listenerKey = key;
    }

    public static void setCurrentUser(User user) {
        getCurrentState().user = user;
    }

    public static void setSessionUser(User user) {
        getCurrentState().user = user;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(ContentInfo info) {
        contentInfo = info;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfo;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info) {
        protocolInfo = info;
    }

    public BaseService getService() {
        return service;
    }

    public void setService(BaseService service) {
        this.service = service;
    }

    public User getUser() {
        return user;
    }

    public String getListenerKey() {
        return listenerKey;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] body) {
        response = body;
    }

    public HttpHeader getHttpResponseHeader() {
        return responseHeader;
    }
}
