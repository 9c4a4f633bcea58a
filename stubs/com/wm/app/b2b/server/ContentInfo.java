// Stand-in for the host integration server's ContentInfo: a request's Content-Type.
package com.wm.app.b2b.server;

public class ContentInfo {
    private final String contentTypeString;

    public ContentInfo(String contentTypeString) {
        this.contentTypeString = contentTypeString;
    }

    /** The media type, lowercased, without parameters. */
    public String getContentType() {
        if (contentTypeString == null) {
            return null;
        }
        int i = contentTypeString.indexOf(';');
        return (i < 0 ? contentTypeString : contentTypeString.substring(0, i)).trim().toLowerCase();
    }

    public String getContentTypeString() {
        return contentTypeString;
    }
}
