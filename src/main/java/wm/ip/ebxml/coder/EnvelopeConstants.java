package wm.ip.ebxml.coder;

/**
 * This interface is used to define some of the constants used in the
 * ebXML service coder
 */

public interface EnvelopeConstants {

    /**
     * This is the content type for the outer payload.
     */
    public static final String CONTENT_TYPE_KEY = "content-type";
    public static final String CONTENT_TYPE_VAL = "multipart/related";

    /**
     *  The parameter keys
     */
    public static final String TYPE_KEY = "type";
    /**
     * isHeaderContainer lowercases the header value before a prefix match against this, so it must
     * stay lowercase.
     */
    public static final String TYPE_VAL = "text/xml";
    public static final String VERSION_KEY = "version";
    public static final String BOUNDARY_KEY = "boundary";
    public static final String START_KEY = "start";
    public static final String CONTENT_LENGTH_KEY = "Content-Length";
    public static final String CHARSET_KEY = "charset";

    /**
     * Record and schema names passed elsewhere as fully qualified namespace names.
     */
    public static final String EBXML_HEADER_SCHEMA = "wm.ip.ebxml.rec.version10:schema_Envelope";
    public static final String EBXML_HEADER_RECORD = "wm.ip.ebxml.rec:Envelope";
    public static final String EBXML_MESSAGE       = "ebXML_message";
    public static final String EBXML_PROCESSINGTYPE = "processingType";
}
