// Stand-in for the host integration server's e-mail transaction interface: what the e-mail listener
// calls on a registered transaction class.
package com.wm.net.email;

import javax.mail.Message;

public interface EmailTransactionIf {
    EmailTransactionIf create(Message msg, String service, String defaultService,
            boolean replyOnError, String user) throws Exception;

    void processMessage() throws Exception;

    void setAuthorize(boolean auth, String user);

    void setListenerKey(String key);
}
