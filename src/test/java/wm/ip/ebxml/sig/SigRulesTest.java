/*
 * Checks the smaller sig.util services one at a time by calling them with hand-built records from
 * rec and reading single outputs with get. The services covered are enforceTPA,
 * verifyReferenceDigests, getExplicitData and getExplicitDataURIs, the C14N-transform and
 * DSIG-namespace edits on an envelope stream, and the signature position and selector helpers. The
 * service prefix U is shared with SignVerifyTest, and text turns an envStream output back into a
 * string.
 */
package wm.ip.ebxml.sig;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;
import static wm.ip.ebxml.sig.SignVerifyTest.U;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** The rules of the other sig.util services. */
class SigRulesTest {
    /**
     * Reads the whole output stream. "UTF8" is a Java alias for the UTF-8 charset.
     */
    static String text(IData p) throws Exception {
        return new String(((InputStream) get(p, "envStream")).readAllBytes(), "UTF8");
    }

    @Test
    void enforceTPA() throws Exception {
        // With no input at all, enforceTPA reports a failed verify with a message rather than
        // throwing. An empty signingReferences array, by contrast, makes it throw.
        IData p = invoke(U + "enforceTPA");
        assertEquals("false", get(p, "verify"));
        assertEquals("Cannot find Reference element in Signature element", get(p, "errorMessage"));
        assertThrows(ServiceException.class, () -> invoke(U + "enforceTPA", "signingReferences", new IData[0]));

        // The reference URI "cid:<p1>" matches the header whose content-id is p1. Part p2 has no
        // reference, so it fails as unsigned. Once it is marked inSignature "false" it is no
        // longer required, and verify becomes true.
        IData[] refs = {rec("URI", "cid:<p1>")};
        IData[] headers = {rec("content-id", "p1"), rec("Content-ID", "p2")};
        p = invoke(U + "enforceTPA", "signingReferences", refs, "payloadHeaders", headers,
                "packagingPart", new IData[] {rec("@id", "p2")});
        assertEquals("false", get(p, "verify"));
        assertEquals("Payload part - p2 is not signed", get(p, "errorMessage"));
        p = invoke(U + "enforceTPA", "signingReferences", refs, "payloadHeaders", headers,
                "packagingPart", new IData[] {rec("@id", "p2", "inSignature", "false")});
        assertEquals("true", get(p, "verify"));
    }

    @Test
    void verifyReferenceDigests() throws Exception {
        // No references on either side counts as a match.
        assertEquals("true", get(invoke(U + "verifyReferenceDigests"), "verify"));
        IData[] sig = {rec("URI", "cid:a", "DigestAlgorithm", "sha1", "DigestValue", "AA")};
        // A signing reference with no receipt reference to match it fails.
        IData p = invoke(U + "verifyReferenceDigests", "signingReferences", sig, "receiptReferences", new IData[0]);
        assertEquals("false", get(p, "verify"));
        assertNotNull(get(p, "errorMessage"));
        // "CID:A" still matches "cid:a", so URIs are compared without regard to case. The digest
        // values, by contrast, must be equal, as the "AB" case below shows.
        p = invoke(U + "verifyReferenceDigests", "signingReferences", sig, "receiptReferences",
                new IData[] {rec("URI", "CID:A", "DigestAlgorithm", "sha1", "DigestValue", "AA")});
        assertEquals("true", get(p, "verify"));
        p = invoke(U + "verifyReferenceDigests", "signingReferences", sig, "receiptReferences",
                new IData[] {rec("URI", "cid:a", "DigestAlgorithm", "sha1", "DigestValue", "AB")});
        assertEquals("false", get(p, "verify"));
    }

    @Test
    void explicitDataKeepsSignedParts() throws Exception {
        IData[] headers = {rec("n", "1"), rec("n", "2")};
        Object[] contents = {"c1", "c2"};
        // The inSignature flags pair with headers and contents by index. Only index 1 is "true",
        // so only the second header and "c2" are kept.
        IData p = invoke(U + "getExplicitData", "inSignature", new String[] {"false", "true"},
                "headers", headers, "contents", contents);
        assertArrayEquals(new Object[] {headers[1]}, (Object[]) get(p, "headers"));
        assertArrayEquals(new Object[] {"c2"}, (Object[]) get(p, "contents"));
        // When every flag is "true", the same contents array object comes back (assertSame), not a
        // filtered copy.
        p = invoke(U + "getExplicitData", "inSignature", new String[] {"true", "true"}, "headers", headers, "contents", contents);
        assertSame(contents, get(p, "contents"));
        // A bare content ID "a" becomes the URI "cid:a".
        assertArrayEquals(new String[] {"cid:a"}, (String[]) get(invoke(U + "getExplicitDataURIs", "contentIDs", new String[] {"a"}), "uris"));
    }

    @Test
    void c14nTransformAndNamespaceEdits() throws Exception {
        String env = "<e><dsig:Signature Id=\"s\"><dsig:Transforms><dsig:Transform Algorithm=\"x\"/></dsig:Transforms></dsig:Signature></e>";
        String c14n = "<dsig:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>";
        // The C14N Transform is added as the last child of dsig:Transforms, after the existing
        // one. Deleting it gives back the original text exactly.
        String added = text(invoke(U + "insertC14NTransformation", "envStream", in(env)));
        assertEquals(env.replace("</dsig:Transforms>", c14n + "</dsig:Transforms>"), added);
        assertEquals(env, text(invoke(U + "deleteC14NTransformation", "envStream", in(added))));

        // The xmldsig namespace is declared on the Signature start tag after its existing
        // attributes. A second insert leaves the text unchanged.
        String declared = text(invoke(U + "insertDSIGNamespace", "envStream", in(env)));
        assertTrue(declared.startsWith("<e><dsig:Signature Id=\"s\" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">"));
        assertEquals(declared, text(invoke(U + "insertDSIGNamespace", "envStream", in(declared))));
    }

    @Test
    void signaturePositionAndSelector() throws Exception {
        IData h = rec("eb:MessageHeader", "", "eb:TraceHeaderList", "", "eb:Via", "");
        // The header keys, in order, are MessageHeader, TraceHeaderList and Via. The expected
        // index, counting from 0, is 2, which is right after eb:MessageHeader and
        // eb:TraceHeaderList.
        assertEquals("2", get(invoke(U + "findSignatureIndex", "soapHeader", h), "sigPositionIndex"));
        h = rec("eb:MessageHeader", "", "dsig:Signature", "", "eb:Via", "");
        // A dsig:Signature already in the header gives its own position, 1.
        assertEquals("1", get(invoke(U + "findSignatureIndex", "soapHeader", h), "sigPositionIndex"));
        assertNull(get(invoke(U + "findSignatureIndex"), "sigPositionIndex"));

        // The selector is an XPath that picks any element whose Id attribute is the given
        // signature ID. Without a signatureID the service throws.
        assertEquals("//*[@Id=\"S1\"]", get(invoke(U + "findSignatureSelector", "signatureID", "S1"), "signatureSelector"));
        assertThrows(ServiceException.class, () -> invoke(U + "findSignatureSelector"));
    }
}
