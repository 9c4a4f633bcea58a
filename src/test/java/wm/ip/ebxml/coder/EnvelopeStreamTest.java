package wm.ip.ebxml.coder;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.mime.MimeData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/** J12: coder.util:getEnvelopeStream. */
class EnvelopeStreamTest {
    @Test
    void envelopeStreamGivesTheWholeEntity() throws Exception {
        MimeMultipart mp = new MimeMultipart("related");
        MimeBodyPart header = new MimeBodyPart();
        header.setText("<soap:Envelope/>", "UTF-8", "xml");
        MimeBodyPart payload = new MimeBodyPart();
        payload.setContent(new String(new char[200000]).replace('\0', 'x'), "text/plain");
        mp.addBodyPart(header);
        mp.addBodyPart(payload);
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setContent(mp);
        msg.saveChanges();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        msg.writeTo(expected);

        // larger than the pipe's buffer, so the writer must run on its own thread
        InputStream in = (InputStream) get(invoke("wm.ip.ebxml.coder.util:getEnvelopeStream",
                "mimeData", new MimeData(msg)), "envStream");
        assertArrayEquals(expected.toByteArray(), in.readAllBytes());
        assertThrows(ServiceException.class, () -> invoke("wm.ip.ebxml.coder.util:getEnvelopeStream", "mimeData", msg));
    }
}
