/*
 * Tests the wm.ip.ebxml.util services through the fixture invoke call: conversions between bytes,
 * strings and streams, zip compression, content and stream arrays, cloning records, array and
 * string helpers, localized messages, system properties, invoking services inline or on another
 * thread, sleeping and console output. Many cases check what happens with missing, wrongly typed
 * or failing input, such as streams that throw and charsets that do not exist. record is called by
 * name as a service, and it talks to the test thread through the static ran latch and ranOn field.
 * Properties set by a test are cleared or restored in finally blocks.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** The stream and general utilities of wm.ip.ebxml.util. */
public class UtilServicesTest {
    /**
     * Prefix of every util service name used in this class.
     */
    static final String U = "wm.ip.ebxml.util:";

    @Test
    void bytesStreamsAndStrings() throws Exception {
        byte[] latin = "gr\u00fc\u00df".getBytes("ISO-8859-1");
        IData p = invoke(U + "bytesToStream", "bytes", latin);
        // Decoding with the same charset used to encode gives back the original four characters.
        p = invoke(U + "streamToString", "stream", get(p, "stream"), "encoding", "ISO-8859-1");
        assertEquals("gr\u00fc\u00df", get(p, "string"));
        p = invoke(U + "stringToStream", "string", "gr\u00fc\u00df"); // UTF-8 when no encoding
        p = invoke(U + "streamToBytes", "stream", get(p, "stream"));
        assertArrayEquals("gr\u00fc\u00df".getBytes("UTF-8"), (byte[]) get(p, "bytes"));
        p = invoke(U + "stringToStream", "string", "\u00fc", "encoding", "no-such-charset"); // platform default
        assertArrayEquals("\u00fc".getBytes(), ((InputStream) get(p, "stream")).readAllBytes());

        // A String under "bytes" is reported as missing, not converted.
        ServiceException e = assertThrows(ServiceException.class, () -> invoke(U + "bytesToStream", "bytes", "text"));
        assertTrue(e.getMessage().contains("missing bytes"));
        e = assertThrows(ServiceException.class, () -> invoke(U + "streamToString",
                "stream", new ByteArrayInputStream(latin), "encoding", "no-such-charset"));
        // An unknown charset fails when reading, although stringToStream falls back to the default
        // charset instead.
        assertTrue(e.getMessage().startsWith("No support for the encoding - no-such-charset"));
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        e = assertThrows(ServiceException.class, () -> invoke(U + "streamToBytes", "stream", broken));
        // The IOException's message is kept after the "IO error: " prefix.
        assertEquals("IO error: broken", e.getMessage());

        // no input: streamToBytes sets bytes to null, the others write nothing
        p = invoke(U + "streamToBytes");
        // Cast to Values for containsKey, which tells a key holding null apart from a key that is
        // absent.
        assertTrue(((com.wm.util.Values) p).containsKey("bytes"));
        // A String where a stream is expected yields no string.
        assertNull(get(invoke(U + "streamToString", "stream", "text"), "string"));
        // An empty string produces no stream.
        assertNull(get(invoke(U + "stringToStream", "string", ""), "stream"));
    }

    @Test
    void compressedRoundTrip() throws Exception {
        byte[] data = new byte[5000]; // larger than the pipes' and the loops' buffers
        for (int i = 0; i < data.length; i++) {
            // i * 7 cast to a byte repeats every 256 bytes, so the data is not a single repeated
            // value.
            data[i] = (byte) (i * 7);
        }
        IData p = invoke(U + "getCompressedStream", "stream", new ByteArrayInputStream(data));
        byte[] zip = ((InputStream) get(p, "compressedStream")).readAllBytes();
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry entry = z.getNextEntry();
        // The compressed stream is a zip with a single entry named "data".
        assertEquals("data", entry.getName());
        assertArrayEquals(data, z.readAllBytes());
        // After that single entry the zip has no further entries.
        assertNull(z.getNextEntry());

        p = invoke(U + "getUncompressedStream", "compressedStream", new ByteArrayInputStream(zip));
        assertArrayEquals(data, ((InputStream) get(p, "stream")).readAllBytes());

        // a read that breaks off fails at the end of the stream instead of passing for complete
        InputStream cut = (InputStream) get(invoke(U + "getUncompressedStream", "compressedStream",
                new ByteArrayInputStream(java.util.Arrays.copyOf(zip, zip.length / 2))), "stream");
        assertThrows(IOException.class, cut::readAllBytes);
        InputStream breaks = new InputStream() {
            int n;

            public int read() throws IOException {
                // The source yields 3 bytes and then throws, which tests an error that happens
                // after compression has started.
                if (n++ < 3) {
                    return 'a';
                }
                throw new IOException("broken");
            }
        };
        InputStream zipped = (InputStream) get(invoke(U + "getCompressedStream", "stream", breaks), "compressedStream");
        // The error from the source shows up as an IOException when the compressed stream is read.
        assertThrows(IOException.class, zipped::readAllBytes);

        // what is not a zip ends the stream early instead of failing
        p = invoke(U + "getUncompressedStream", "compressedStream", new ByteArrayInputStream(data));
        // Uncompressed bytes passed in as a zip give an empty stream instead of an exception.
        assertEquals(0, ((InputStream) get(p, "stream")).readAllBytes().length);

        // Calling either service without its stream input is refused.
        assertThrows(ServiceException.class, () -> invoke(U + "getCompressedStream"));
        assertThrows(ServiceException.class, () -> invoke(U + "getUncompressedStream"));
    }

    @Test
    void contentsAndStreamsKeepTheirPositions() throws Exception {
        byte[] de = "de".getBytes();
        InputStream abc = in("abc");
        Object[] c = (Object[]) get(invoke(U + "getContentsFromStreams", "dataStreams",
                new Object[] {abc, de, "other"}), "contents");
        // A stream is read into bytes; a byte array is passed through as the same instance; any
        // other type gives null at its position.
        assertArrayEquals("abc".getBytes(), (byte[]) c[0]);
        assertSame(de, c[1]);
        assertNull(c[2]);
        System.setProperty("tn.BigDocThreshold", "0"); // any content goes to a tspace reservation
        try {
            // The call runs under a preemptive 20 second timeout, so a hang while writing to the
            // reservation fails the test instead of stopping it.
            c = (Object[]) get(assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> invoke(U
                    + "getContentsFromStreams", "dataStreams", new Object[] {new java.io.BufferedInputStream(in("abc"))})),
                    "contents");
            // getUsed of 3 shows all of "abc" went into the reservation.
            assertEquals(3, ((com.wm.util.tspace.Reservation) c[0]).getUsed());
        } finally {
            System.clearProperty("tn.BigDocThreshold");
        }

        InputStream fgh = in("fghi");
        InputStream[] s = (InputStream[]) get(invoke(U + "getStreamFromContents", "contents",
                new Object[] {de, fgh, 5}), "dataStreams");
        // A byte array becomes a new stream with the same bytes, while an existing stream is
        // passed through as is.
        assertArrayEquals(de, s[0].readAllBytes());
        assertSame(fgh, s[1]);
        // An Integer is neither bytes nor a stream, so its position is null.
        assertNull(s[2]);

        IData p = invoke(U + "getMaxSizeFromContents", "contents",
                new Object[] {de, new ByteArrayInputStream(new byte[3]), "longer string"});
        // The 2-byte array and the 3-byte stream are measured, while the longer String is not
        // counted, so the maximum is 3.
        assertEquals("3", get(p, "maxSize"));
        // An empty contents array gives "0".
        assertEquals("0", get(invoke(U + "getMaxSizeFromContents", "contents", new Object[0]), "maxSize"));
    }

    @Test
    void recordsAndArrays() throws Exception {
        IData inner = IDataFactory.create();
        ValuesEmulator.put(inner, "k", "v");
        IData data = IDataFactory.create();
        ValuesEmulator.put(data, "inner", inner);
        IData clone = (IData) get(invoke(U + "cloneIData", "data", data), "clone");
        // Changing the original's inner record after cloning must not show up in the clone, which
        // proves the nested record was copied too.
        ValuesEmulator.put(inner, "k", "changed");
        IData innerClone = (IData) get(clone, "inner");
        assertRecord(clone, "inner", innerClone);
        assertRecord(innerClone, "k", "v");
        // Without data, the clone is null.
        assertNull(get(invoke(U + "cloneIData"), "clone"));

        assertEquals("c", get(invoke(U + "getLastItem", "items", new String[] {"a", "b", "c"}), "item"));
        // An empty array gives a null item.
        assertNull(get(invoke(U + "getLastItem", "items", new String[0]), "item"));

        String[] ids = {"x", "y"};
        String[] types = {"A", "B"};
        // "Y" matches "y" and "b" matches "B", so both comparisons ignore case and the match is at
        // index 1.
        assertEquals("1", get(invoke(U + "getIndex", "externalIDs", ids, "externalIDTypes", types,
                "ID", "Y", "Type", "b"), "index"));
        // an ID counts only where the type at the same position matches
        assertEquals("-1", get(invoke(U + "getIndex", "externalIDs", ids, "externalIDTypes", types,
                "ID", "x", "Type", "B"), "index"));
        // PARTNER_URI is in the list, but only under type URI, so a DUNS lookup finds nothing.
        assertEquals("-1", get(invoke(U + "getIndex", "externalIDs", new String[] {"123456789", PARTNER_URI, "987654321"},
                "externalIDTypes", new String[] {"DUNS", "URI", "DUNS"}, "ID", PARTNER_URI, "Type", "DUNS"), "index"));
        // the last matching type wins
        assertEquals("1", get(invoke(U + "getIndex", "externalIDs", new String[] {"x", "x"},
                "externalIDTypes", new String[] {"A", "A"}, "ID", "x", "Type", "A"), "index"));
        // A null entry among the types is refused with ServiceException.
        assertThrows(ServiceException.class, () -> invoke(U + "getIndex", "externalIDs", ids,
                "externalIDTypes", new String[] {null}, "ID", "x", "Type", "A"));
    }

    @Test
    void stringsFilenamesMessagesAndProperties() throws Exception {
        assertEquals("true", get(invoke(U + "isEqual", "string1", "Ab", "string2", "Ab"), "isEqual"));
        // isEqual compares with case, unlike getIndex above; with no inputs the answer is "false".
        assertEquals("false", get(invoke(U + "isEqual", "string1", "Ab", "string2", "ab"), "isEqual"));
        assertEquals("false", get(invoke(U + "isEqual"), "isEqual"));
        assertEquals("true", get(invoke(U + "startsWith", "string", "cid:x", "tag", "cid:"), "startsWith"));
        assertEquals("false", get(invoke(U + "startsWith", "string", "x", "tag", "cid:"), "startsWith"));
        // A missing string gives "false" rather than an error.
        assertEquals("false", get(invoke(U + "startsWith", "tag", "cid:"), "startsWith"));

        char sep = File.separatorChar;
        // Both backslash and slash are replaced by the platform's file separator.
        assertEquals("a" + sep + "b" + sep + "c.xml",
                get(invoke(U + "getCorrectFilename", "filename", "a\\b/c.xml"), "filename"));

        // reading an entry's strings leaves the entry's pattern as it was
        assertEquals("No support for the encoding - y\t[ESEBXL.000000.000016] ",
                wm.ip.ebxml.resources.BundleUtil.getStrings("ESEBXL.000000.000016", new String[] {"y"})[0]);
        assertEquals("No support for the encoding - x\t[ESEBXL.000000.000016] ", get(invoke(
                U + "getLocalizedMessage", "messageID", "ESEBXL.000000.000016", "arg", "x"), "localizedMessage"));
        // An unknown message ID is returned as its own text.
        assertEquals("NO.SUCH.ID", get(invoke(U + "getLocalizedMessage", "messageID", "NO.SUCH.ID"), "localizedMessage"));

        // setProperty returns the old value, which the finally block restores.
        String old = setProperty("wm.ebxml.test.prop", "on");
        try {
            assertEquals("on", get(invoke(U + "getSystemProperty", "name", "wm.ebxml.test.prop"), "property"));
            // Setting null removes the property, and getSystemProperty then gives null.
            setProperty("wm.ebxml.test.prop", null);
            assertNull(get(invoke(U + "getSystemProperty", "name", "wm.ebxml.test.prop"), "property"));
        } finally {
            setProperty("wm.ebxml.test.prop", old);
        }
    }

    /**
     * Counted down by record; the test creates it just before the threaded invoke and waits on it.
     */
    static CountDownLatch ran;
    /**
     * The thread that record last ran on, compared with the test thread.
     */
    static Thread ranOn;

    public static void record(IData pipeline) {
        ranOn = Thread.currentThread();
        ValuesEmulator.put(pipeline, "ran", "yes");
        ran.countDown();
    }

    @Test
    void invokeServiceInlineOrOnAThread() throws Exception {
        IData p = invoke(U + "invokeService", "service", U + "isEqual", "string1", "a", "string2", "a");
        // An inline invoke places the service's output in the same pipeline that invokeService
        // returns.
        assertEquals("true", get(p, "isEqual"));

        // a large request waits for every running invoke, though a shorter one ended meanwhile
        Thread slow = new Thread(() -> {
            try {
                // Runs a 1500 ms sleep through invokeService on its own thread.
                invoke(U + "invokeService", "service", U + "sleep", "time", "1500");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        // Gives the slow invoke 300 ms to start before the other calls.
        Thread.sleep(300);
        // A short invoke that ends while the slow one is still running.
        invoke(U + "invokeService", "service", U + "isEqual");
        // 9999999999 is beyond the range of an int; a request this large waits for the slow
        // invoke, so it is finished when the call returns.
        invoke(U + "invokeService", "service", U + "isEqual", "dataSize", "9999999999");
        assertFalse(slow.isAlive());

        ran = new CountDownLatch(1);
        // With threadInvoke "true", the service runs on another thread.
        p = invoke(U + "invokeService", "service", "wm.ip.ebxml.UtilServicesTest:record", "threadInvoke", "true");
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn);
        // The output of the threaded run shows up in the pipeline returned here.
        assertEquals("yes", get(p, "ran"));
        // A service name without a colon is refused when it is to run on a thread.
        assertThrows(ServiceException.class, () -> invoke(U + "invokeService", "service", "noColon",
                "threadInvoke", "true"));

        // a failing service: rethrown unless throwException is "false"
        assertThrows(ServiceException.class, () -> invoke(U + "invokeService", "service", U + "bytesToStream",
                "throwException", "no"));
        // With "false", the failure of bytesToStream (called without bytes) is swallowed.
        invoke(U + "invokeService", "service", U + "bytesToStream", "throwException", "false");
        // A missing service name is refused even when throwException is "false".
        ServiceException e = assertThrows(ServiceException.class, () -> invoke(U + "invokeService",
                "throwException", "false"));
        assertTrue(e.getMessage().contains("missing service"));
    }

    @Test
    void sleepAndConsole() throws Exception {
        long t = System.nanoTime();
        invoke(U + "sleep", "time", "50");
        // The sleep lasts at least the requested 50 ms.
        assertTrue(System.nanoTime() - t >= 50_000_000L);
        // A time that is not a number is ignored, with no exception.
        invoke(U + "sleep", "time", "soon"); // ignored

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured in a buffer, and System.out is restored in the finally block.
        System.setOut(new PrintStream(buf, true));
        try {
            for (Object m : new Object[] {"hi", "by".getBytes(), new ByteArrayInputStream(new byte[0]), 7, null}) {
                invoke(U + "msgToConsole", "msg", m);
            }
        } finally {
            System.setOut(out);
        }
        // A String and bytes are printed as text, a stream is only named and never read, other
        // types show their class, and null prints nothing, so five inputs give four lines.
        assertEquals(String.join(System.lineSeparator(), "msgToConsole: msg=hi", "msgToConsole: msg=by",
                "msgToConsole: msg is an InputStream", "msgToConsole: msg class=java.lang.Integer", ""), buf.toString());
    }
}
