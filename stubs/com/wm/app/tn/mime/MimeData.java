// Stand-in for TN's MimeData: a parsed MIME entity.
package com.wm.app.tn.mime;

import javax.mail.internet.MimePart;

public class MimeData {
    public MimePart _thisPart;

    public MimeData(MimePart part) {
        _thisPart = part;
    }
}
