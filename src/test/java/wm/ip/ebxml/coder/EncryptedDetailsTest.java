/*
 * Checks that getEncryptedDetails returns the decoded body of an enveloped-data S/MIME part twice,
 * once as a byte array and once as a stream, along with its Content-ID and Content-Type. It also
 * checks that a plain text part yields no content.
 */
package wm.ip.ebxml.coder;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.tn.mime.MimeData;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.util.Base64;

import javax.mail.internet.MimeBodyPart;

import org.junit.jupiter.api.Test;

/** coder.mime:getEncryptedDetails. */
class EncryptedDetailsTest {
    static IData details(String part) throws Exception {
        return invoke("wm.ip.ebxml.coder.mime:getEncryptedDetails", "mimeData", new MimeData(new MimeBodyPart(in(part))));
    }

    @Test
    void encryptedPartIsReturnedWhole() throws Exception {
        // The bytes are sent base64-encoded below, so getting them back as they stand shows that
        // the transfer encoding is undone.
        byte[] enc = {0x30, (byte) 0x80, 6, 9, 0x2a, 0, (byte) 0xff};
        IData p = details("Content-Type: application/pkcs7-mime; smime-type=enveloped-data\r\n"
                + "Content-Transfer-Encoding: base64\r\nContent-ID: <enc-1>\r\n\r\n"
                + Base64.getEncoder().encodeToString(enc) + "\r\n");
        assertArrayEquals(enc, (byte[]) ValuesEmulator.get(p, "content"));
        assertArrayEquals(enc, ((InputStream) ValuesEmulator.get(p, "stream")).readAllBytes());
        assertEquals("<enc-1>", ValuesEmulator.get(p, "Content-ID"));
        assertTrue(((String) ValuesEmulator.get(p, "Content-Type")).startsWith("application/pkcs7-mime"));

        // A text/plain part is not treated as encrypted, so content is null.
        p = details("Content-Type: text/plain\r\n\r\nplain");
        assertNull(ValuesEmulator.get(p, "content"));
    }
}
