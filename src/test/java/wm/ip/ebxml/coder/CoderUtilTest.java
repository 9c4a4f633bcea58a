/*
 * Exercises the coder utility services and reads their results out of the returned pipeline
 * records, mostly by calling invoke with a service name built from the C prefix. The tests cover
 * building and splitting MIME parts, content-ID and Content-Type strings in the old and new ID
 * formats, and timestamp formatting, conversion and expiry. They also cover namespace rewriting in
 * SOAP envelopes, array and record helpers, reading files, resetting streams, and streaming a
 * whole MIME message. Tests that change a server property or the JVM default time zone put the
 * previous value back in a finally block, so the change does not reach other tests.
 */
package wm.ip.ebxml.coder;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.mime.MimeData;
import com.wm.data.IData;
import com.wm.lang.xml.Document;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/** The MIME, envelope and time helpers of wm.ip.ebxml.coder.util. */
class CoderUtilTest {
    /**
     * Namespace prefix for the services under test; each invoke in this class joins it to a
     * service name, so a renamed namespace needs changing only here.
     */
    static final String C = "wm.ip.ebxml.coder.util:";

    @Test
    void mimePartIsBuiltAndItsContentReadBack() throws Exception {
        // Each header is written as "name: value" ending in a bare \n, followed by one empty line
        // and then the content. The second call swaps the two headers to show that the output
        // order follows the record, not a fixed header list.
        IData p = invoke(C + "getMimeStream", "mimeContent", in("<a/>"),
                "mimeHeader", rec("Content-ID", "<p1>", "Content-Type", "text/xml"));
        String mime = new String(((InputStream) get(p, "mimeStream")).readAllBytes());
        assertEquals("Content-ID: <p1>\nContent-Type: text/xml\n\n<a/>", mime);
        p = invoke(C + "getMimeStream", "mimeContent", in("<a/>"),
                "mimeHeader", rec("Content-Type", "text/xml", "Content-ID", "<p1>"));
        assertEquals("Content-Type: text/xml\nContent-ID: <p1>\n\n<a/>",
                new String(((InputStream) get(p, "mimeStream")).readAllBytes())); // all headers before the blank line
        // Feeding the stream built above to getMimeContentStream drops the headers up to the first
        // blank line and returns only the body.
        p = invoke(C + "getMimeContentStream", "mimeStream", in(mime));
        assertEquals("<a/>", new String(((InputStream) get(p, "content")).readAllBytes()));

        // A missing mimeHeader, a missing mimeContent, or a String where an InputStream is
        // expected each raise ServiceException rather than giving an empty result.
        assertThrows(ServiceException.class, () -> invoke(C + "getMimeStream", "mimeContent", in("x")));
        assertThrows(ServiceException.class, () -> invoke(C + "getMimeStream", "mimeHeader", rec()));
        assertThrows(ServiceException.class, () -> invoke(C + "getMimeContentStream", "mimeStream", "text"));
    }

    @Test
    void contentIdsInNewAndOldFormat() throws Exception {
        // Passing null clears the flag, and the returned previous setting is kept for the finally
        // block.
        String old = setProperty("wm.ebxml.oldContentIDFormat", null);
        try {
            // Both settings run through the same calls, so the four services are checked against
            // each format in turn.
            for (boolean oldFormat : new boolean[] {false, true}) {
                // Only the value "TRUE" is used to select the old format here; leaving the
                // property unset gives the new format.
                setProperty("wm.ebxml.oldContentIDFormat", oldFormat ? "TRUE" : null);
                String id = (String) get(invoke(C + "createContentID"), "contentID");
                // New-format IDs are wrapped in angle brackets and old-format ones are not; in
                // both, a dot-separated number is followed by ".JavaMail.".
                assertTrue(id.matches(oldFormat ? "[^<>]+\\.\\d+\\.JavaMail\\.[^<>]+" : "<.+\\.\\d+\\.JavaMail\\..+>"), id);

                String[] ids = (String[]) get(invoke(C + "getAddressableContentIDs", "headerIDs",
                        new String[] {"a@x"}), "contentIDs");
                assertEquals(oldFormat ? "a@x" : "<a@x>", ids[0]);

                IData p = invoke(C + "getCIDHrefPrefixAndSuffix");
                // Prefix and suffix are joined so one assertion covers both. In the old format
                // together they give "///"; in the new format both must be empty strings, since a
                // null would print as "null".
                assertEquals(oldFormat ? "///" : "", get(p, "cidHrefPrefix") + "" + get(p, "cidHrefSuffix"));

                // The header name is given in lower case; getContentIDs edits this record in
                // place, renaming the key to Content-ID and leaving other headers as they are.
                IData h = rec("content-id", "<a@x>", "Content-Type", "text/xml");
                invoke(C + "getContentIDs", "headers", new IData[] {h});
                // The brackets go the opposite way from getAddressableContentIDs: in the new
                // format the stored value loses its angle brackets, while in the old format it
                // keeps them.
                assertRecord(h, "Content-ID", oldFormat ? "<a@x>" : "a@x", "Content-Type", "text/xml");
            }
        } finally {
            // Puts back whatever the property held before the test, including null.
            setProperty("wm.ebxml.oldContentIDFormat", old);
        }
    }

    @Test
    void contentTypeStrings() throws Exception {
        // An ID this long pushes the header past the folding width, which is why the created
        // string must contain a CRLF.
        String id = "<0123456789.0123456789.JavaMail.user@host.example>";
        String ct = (String) get(invoke(C + "createContentTypeString", "contentID", id), "contentTypeString");
        assertTrue(ct.contains("\r\n"), ct); // long values are folded
        // Unfolding removes the CRLF, and the expected text keeps the tab that followed it, so the
        // result reads "; \tstart=".
        ct = (String) get(invoke(C + "formatContentTypeString", "contentTypeString", ct), "contentTypeString");
        assertEquals("multipart/related; type=\"text/xml\"; \tstart=\"" + id + "\"", ct);
        // Without a contentID the create service returns no string instead of failing, while
        // formatContentTypeString with no input throws.
        assertNull(get(invoke(C + "createContentTypeString"), "contentTypeString"));
        assertThrows(ServiceException.class, () -> invoke(C + "formatContentTypeString"));

        // The parameter name is matched regardless of case ("Charset"), and the quotes around the
        // value are removed.
        assertEquals("ISO-8859-1", get(invoke(C + "getContentEncoding",
                "contentTypeString", "text/xml; Charset=\"ISO-8859-1\""), "charset"));
        // When there is no charset parameter the result is null, not a default charset.
        assertNull(get(invoke(C + "getContentEncoding", "contentTypeString", "text/xml"), "charset"));
        // a last parameter with nothing after its '=' is empty
        assertEquals("UTF-8", get(invoke(C + "getContentEncoding",
                "contentTypeString", "text/xml; charset=UTF-8; x="), "charset"));
    }

    /**
     * A fixed-offset zone ID, so the expected local offset is +02:00 on every date.
     */
    static final String GMT_PLUS_2 = "GMT+02:00";

    /** Runs the body with the server's default zone at GMT+2 (no daylight saving). */
    static void inZone(Runnable0 body) throws Exception {
        // The previous default is saved first so the finally block can restore it even when the
        // body throws. The default zone is JVM-wide, so anything running at the same time sees
        // GMT+2 as well.
        TimeZone def = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(GMT_PLUS_2));
        try {
            body.run();
        } finally {
            TimeZone.setDefault(def);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies that call invoke need
     * no try/catch.
     */
    interface Runnable0 {
        void run() throws Exception;
    }

    /**
     * Parses the stamp with the given formatter and passes when it lies within five seconds of the
     * clock either way, which checks a "now" stamp without knowing the exact time.
     */
    static void assertNow(String stamp, DateTimeFormatter f) {
        long diff = OffsetDateTime.parse(stamp, f).toInstant().toEpochMilli() - System.currentTimeMillis();
        assertTrue(Math.abs(diff) < 5000, stamp);
    }

    @Test
    void timestampsInPatternsAndZones() throws Exception {
        inZone(() -> {
            DateTimeFormatter iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            // The requested GMT+05:00 is ignored for default1: the value ends in Z and carries
            // milliseconds.
            String v = (String) get(invoke(C + "dateTimeString", "pattern", "default1", "timeZone", "GMT+05:00"), "value");
            assertTrue(v.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"), v); // always GMT
            assertNow(v, iso);
            // default3 writes the time in the requested zone with its offset, and parsing it back
            // must still land on the current instant.
            v = (String) get(invoke(C + "dateTimeString", "pattern", "default3", "timeZone", "GMT+05:00"), "value");
            assertTrue(v.endsWith("+05:00"), v);
            assertNow(v, iso);
            // timeOffset is in milliseconds, so 3600000 moves the stamp one hour later. Reading
            // the same wall time as -07:00 takes that hour back off: at 12:00 UTC the stamp reads
            // 05:00-08:00, and 05:00-07:00 is 12:00 UTC again.
            v = (String) get(invoke(C + "dateTimeString", "pattern", "default3", "timeZone", "GMT-08:00",
                    "timeOffset", "3600000"), "value");
            assertTrue(v.endsWith("-08:00"), v);
            assertNow(v.substring(0, 19) + "-07:00", iso); // an hour ahead
            // a pattern of one's own, in the local zone, gets the zone's hour offset appended
            v = (String) get(invoke(C + "dateTimeString", "pattern", "yyyyMMddHHmmss", "timeZone", "local"), "value");
            // The check formatter adds XXX to the same pattern, so the appended suffix must be a
            // colon-separated offset, here +02:00 from inZone.
            assertNow(v, DateTimeFormatter.ofPattern("yyyyMMddHHmmssXXX"));
            assertTrue(v.endsWith("+02:00"), v);

            // no pattern given: the wm.ebxml.timestamp setting, else default1
            String old = setProperty("wm.ebxml.timestamp", "default2");
            try {
                v = (String) get(invoke(C + "dateTimeString"), "value");
                // default2 output has no offset, so Z is appended for parsing; matching now shows
                // the stamp is written in UTC even though the default zone is GMT+2.
                assertNow(v + "Z", iso);
            } finally {
                setProperty("wm.ebxml.timestamp", old);
            }

            // 10:00 at GMT+2 is 08:00 GMT and 13:00 at GMT+5
            IData p = invoke(C + "changeTimestampFormat", "timestamp1", "2001-02-03 10:00", "pattern1",
                    "yyyy-MM-dd HH:mm", "timeZone1", GMT_PLUS_2);
            // With no pattern2 and no timeZone2, the output takes the default1 form: UTC with
            // milliseconds and Z.
            assertTrue(((String) get(p, "timestamp2")).matches("2001-02-03T08:00:00\\.\\d{3}Z"));
            p = invoke(C + "changeTimestampFormat", "timestamp1", "2001-02-03 10:00", "pattern1",
                    "yyyy-MM-dd HH:mm", "pattern2", "default2", "timeZone2", "GMT+05:00");
            // default2 drops both milliseconds and offset, leaving only the converted wall time in
            // timeZone2.
            assertEquals("2001-02-03T13:00:00", get(p, "timestamp2")); // timeZone1 defaults to local
            // A timestamp that does not fit the default pattern throws instead of giving an empty
            // result.
            assertThrows(ServiceException.class, () -> invoke(C + "changeTimestampFormat", "timestamp1", "x"));
        });
    }

    @Test
    void expiryComparesInstantsAcrossZones() throws Exception {
        inZone(() -> {
            // Each row is compared as instants after parsing with the given pattern, or the
            // default when null. Row two turns 06:05:06.789+02:00 into 04:05:06.789Z, the same
            // instant as the time to live, so equal counts as expired. Row three is 03:30Z, before
            // 04:00Z, so it is not expired.
            String[][] cases = { // timestamp, timeToLive, pattern, isExpired
                {"2001-02-03T04:05:06.789Z", "2001-02-03T05:00:00Z", null, "false"},
                {"2001-02-03T06:05:06.789+02:00", "2001-02-03T04:05:06.789Z", null, "true"}, // equal
                {"2001-02-03T05:30:00+02:00", "2001-02-03T04:00:00Z", "default1", "false"},
                {"200102030405", "200102030406", "yyyyMMddHHmm", "false"},
            };
            for (String[] c : cases) {
                // The result is the string "true" or "false", and the row's timestamp is the
                // failure message so a failing row can be identified.
                assertEquals(c[3], get(invoke(C + "isExpired", "timestamp", c[0], "timeToLive", c[1],
                        "pattern", c[2]), "isExpired"), c[0]);
            }
            // An unparsable timestamp gives this fixed message; a missing timeToLive throws as
            // well.
            ServiceException e = assertThrows(ServiceException.class, () -> invoke(C + "isExpired",
                    "timestamp", "yesterday", "timeToLive", "2001-02-03T04:00:00Z"));
            assertEquals("Cannot parse timestamps", e.getMessage());
            assertThrows(ServiceException.class, () -> invoke(C + "isExpired", "timestamp", "2001-02-03T04:00:00Z"));
        });
    }

    @Test
    void namespaceDeclarationsAndSchemaLocations() throws Exception {
        // The root declares the 2.0 message-header namespace and an unrelated prefix x, and the
        // signature prefix ds is declared only on a nested element.
        String xml = "<?xml version=\"1.0\"?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:eb=\"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd\""
                + " xmlns:x=\"http://example.com/x\"><SOAP-ENV:Header><ds:Signature"
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"/></SOAP-ENV:Header></SOAP-ENV:Envelope>";
        // The service takes a parsed Document node; the raw string is rejected further down.
        IData p = invoke(C + "getNamespacesDecl", "node", Document.parse(in(xml)));
        assertEquals("2.0", get(p, "version"));
        IData nsDecls = (IData) get(p, "nsDecls");
        IData changeList = (IData) get(nsDecls, "changeList");
        IData additionals = (IData) get(nsDecls, "additionals");
        assertRecord(nsDecls, "changeList", changeList, "additionals", additionals);
        // changeList maps each known role (soap, dsig) to the prefix this document uses for it,
        // including one declared below the root. additionals keeps the other declarations by
        // prefix and URI.
        assertRecord(changeList, "soap", "SOAP-ENV", "dsig", "ds");
        assertRecord(additionals, "x", "http://example.com/x");
        // With the 1.0 header namespace the version reads 1.0 and no nsDecls record is returned at
        // all.
        p = invoke(C + "getNamespacesDecl", "node", Document.parse(in("<eb:Envelope"
                + " xmlns:eb=\"http://www.ebxml.org/namespaces/messageHeader\"/>")));
        assertEquals("1.0", get(p, "version"));
        assertNull(get(p, "nsDecls"));
        assertThrows(ServiceException.class, () -> invoke(C + "getNamespacesDecl", "node", xml));

        // a prefix renamed, another made the default namespace
        p = invoke(C + "replaceNamespaceDecl", "xmldata", "<soap:E xmlns:soap=\"s\" xmlns:eb=\"e\"><eb:M/></soap:E>",
                "nsDecls", rec("soap", "SOAP-ENV", "eb", "prefix"));
        // Mapping soap to SOAP-ENV renames both the element prefix and its xmlns declaration.
        // Mapping eb to the value "prefix" turns xmlns:eb into plain xmlns and strips eb: from the
        // elements.
        assertEquals("<SOAP-ENV:E xmlns:SOAP-ENV=\"s\" xmlns=\"e\"><M/></SOAP-ENV:E>", get(p, "xmldata"));
        assertThrows(ServiceException.class, () -> invoke(C + "replaceNamespaceDecl"));

        // The attribute is inserted just before the second '>' in the text, which in this input
        // closes the first element after the prolog, and it starts on a new line. The location
        // pairs are joined by single spaces.
        p = invoke(C + "insertSchemaLocations", "xmldata", "<?xml version=\"1.0\"?><a:E><b/></a:E>",
                "nsLocations", new String[] {"u1 s1.xsd", "u2 s2.xsd"});
        assertEquals("<?xml version=\"1.0\"?><a:E\n xsi:schemaLocation=\"u1 s1.xsd u2 s2.xsd\"><b/></a:E>",
                get(p, "xmldata")); // one attribute
        assertEquals("<a/>", get(invoke(C + "insertSchemaLocations", "xmldata", "<a/>",
                "nsLocations", new String[] {"u s"}), "xmldata")); // no second '>'
        assertThrows(ServiceException.class, () -> invoke(C + "insertSchemaLocations"));
    }

    @Test
    void itemsRecordsChainsAndIds() throws Exception {
        IData a = rec("k", "1");
        // With no items given, appendItem starts a new array holding the item.
        IData p = invoke(C + "appendItem", "item", a);
        p = invoke(C + "appendItem", "item", a, "items", get(p, "items"));
        assertEquals(2, ((IData[]) get(p, "items")).length); // stays IData[]
        // Appending to a String[] gives the old elements followed by the new one.
        Object[] o = (Object[]) get(invoke(C + "appendItem", "item", "b", "items", new String[] {"a"}), "items");
        assertArrayEquals(new Object[] {"a", "b"}, o);
        assertSame(o, get(invoke(C + "appendItem", "items", o), "items")); // no item: unchanged
        assertThrows(ServiceException.class, () -> invoke(C + "appendItem", "item", a, "items", new Object[0]));

        IData target = rec("t", "0");
        // appendIData copies each key of source into target in place; target's own keys stay and
        // come first.
        invoke(C + "appendIData", "source", rec("s", "1", "u", "2"), "target", target);
        assertRecord(target, "t", "0", "s", "1", "u", "2");

        // The chain is cert followed by the cacert entries in their given order; leaving out cert
        // throws.
        Object[] chain = (Object[]) get(invoke(C + "certChain", "cert", "ee", "cacert", new Object[] {"ca1", "ca2"}),
                "certChain");
        assertArrayEquals(new Object[] {"ee", "ca1", "ca2"}, chain);
        assertThrows(ServiceException.class, () -> invoke(C + "certChain", "cacert", new Object[0]));

        // Two calls must give different IDs; nothing else about their form is checked.
        Object u1 = get(invoke(C + "getUID"), "uid");
        assertNotNull(u1);
        assertNotEquals(u1, get(invoke(C + "getUID"), "uid"));
    }

    @Test
    void iso8601HelpersOnSeveralThreadsAtOnce() throws Exception {
        // Four threads round-trip 5000 values each through the two ISO 8601 helpers at the same
        // time. Any mismatch or RuntimeException counts as wrong, and every thread must report
        // zero.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4);
        java.util.List<java.util.concurrent.Future<Integer>> wrong = new java.util.ArrayList<>();
        for (int n = 0; n < 4; n++) {
            long base = 979084800000L + n * 7200000L; // 2001-01-10, two hours apart
            wrong.add(pool.submit(() -> {
                int w = 0;
                for (int i = 0; i < 5000; i++) {
                    try {
                        // A step of 1001 ms changes both the seconds and the millisecond digits,
                        // so each value formats differently (i = 1 gives base + 1 s + 1 ms).
                        // Parsing must give back the exact millisecond.
                        w += util.getDateTime(util.getDateTimeISO8601(base + i * 1001L)) == base + i * 1001L ? 0 : 1;
                    } catch (RuntimeException e) {
                        w++;
                    }
                }
                return w;
            }));
        }
        for (java.util.concurrent.Future<Integer> w : wrong) {
            // Future.get waits for the task and rethrows anything it threw, so a thread that
            // failed also fails the test.
            assertEquals(0, w.get());
        }
        pool.shutdown();
    }

    @Test
    void filesAndStreamReset() throws Exception {
        // The temp file is deleted in finally; the reads after that block rely on it being gone.
        Path f = Files.createTempFile("coder", ".txt");
        try {
            Files.writeString(f, "file text");
            assertArrayEquals("file text".getBytes(), (byte[]) get(invoke(C + "readFromFile", "fileName", f.toString()), "bytes"));
            // Counts this process's open descriptors through /proc/self/fd, which exists only on
            // Linux. If each of the 100 reads left its file open, the count would pass the margin
            // of 50.
            int open = new java.io.File("/proc/self/fd").list().length;
            for (int i = 0; i < 100; i++) {
                invoke(C + "readFromFile", "fileName", f.toString());
            }
            assertTrue(new java.io.File("/proc/self/fd").list().length < open + 50); // the file is closed after reading
            // loadAs "stream" hands back an open FileInputStream that the caller must close, hence
            // the try-with-resources.
            try (InputStream s = (InputStream) get(invoke(C + "readFromFile", "fileName", f.toString(), "loadAs", "stream"), "stream")) {
                assertInstanceOf(FileInputStream.class, s);
            }
            // The buffered form supports mark: "f" is read, the mark is set, "i" is read, and
            // after the reset service "i" comes again.
            try (InputStream s = (InputStream) get(invoke(C + "readFromFile", "fileName", f.toString(),
                    "loadAs", "BufferedInputStream"), "stream")) {
                assertEquals('f', s.read());
                s.mark(100);
                assertEquals('i', s.read());
                invoke(C + "resetInputStream", "inputStream", s); // back to the last mark
                assertEquals('i', s.read());
            }
            // A plain FileInputStream does not support mark, so the reset service fails with this
            // fixed message.
            try (InputStream s = new FileInputStream(f.toFile())) {
                ServiceException e = assertThrows(ServiceException.class, () -> invoke(C + "resetInputStream", "inputStream", s));
                assertEquals("Reset is not supported.", e.getMessage());
            }
        } finally {
            Files.delete(f);
        }
        // After the delete, the same path fails, as do a blank file name and a non-stream given to
        // resetInputStream.
        assertThrows(ServiceException.class, () -> invoke(C + "readFromFile", "fileName", f.toString()));
        assertThrows(ServiceException.class, () -> invoke(C + "readFromFile", "fileName", " "));
        assertThrows(ServiceException.class, () -> invoke(C + "resetInputStream", "inputStream", "x"));
    }

    @Test
    void envelopeStreamGivesTheWholeEntity() throws Exception {
        // Builds a two-part related message with a large text payload and records its full
        // serialised form as the expected bytes.
        MimeMultipart mp = new MimeMultipart("related");
        MimeBodyPart header = new MimeBodyPart();
        header.setText("<soap:Envelope/>", "UTF-8", "xml");
        MimeBodyPart payload = new MimeBodyPart();
        // A new char[200000] holds only NUL characters; replacing them gives a string of 200000
        // 'x'.
        payload.setContent(new String(new char[200000]).replace('\0', 'x'), "text/plain");
        mp.addBodyPart(header);
        mp.addBodyPart(payload);
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setContent(mp);
        // saveChanges fixes the headers, including the multipart boundary, before the expected
        // copy is written, so a later write of the same message can match it byte for byte.
        msg.saveChanges();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        msg.writeTo(expected);

        // larger than the pipe's buffer, so the writer must run on its own thread
        InputStream in = (InputStream) get(invoke(C + "getEnvelopeStream", "mimeData", new MimeData(msg)), "envStream");
        // The stream must carry the message headers and every part, not only the envelope part.
        assertArrayEquals(expected.toByteArray(), in.readAllBytes());
        // A bare MimeMessage that is not wrapped in MimeData is rejected.
        assertThrows(ServiceException.class, () -> invoke(C + "getEnvelopeStream", "mimeData", msg));
    }
}
