/*
 * Tests receiving ebXML messages by e-mail through the host's email.receiveMail and through an
 * EmailTransaction, with a small SMTP server on the loopback address catching replies. The server
 * thread stores each mail's RCPT lines and data as one string in mails, and tests poll that list
 * with await, since a reply can arrive after the receive call returns. wm.ebxml.smtpServer points
 * the package at this server while the class runs.
 */
package wm.ip.ebxml;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wm.ip.ebxml.smtp.EmailTransaction;
import wm.server.net.email;

/** ebXML messages by e-mail through the host's e-mail listener, error replies by mail. */
class EmailReceiveTest {
    /**
     * Bound to port 0, so the system picks a free port.
     */
    static ServerSocket smtp;
    /**
     * The server thread appends while the test threads read, hence a copy-on-write list.
     */
    static final List<String> mails = new CopyOnWriteArrayList<>();

    /** A small SMTP server on 127.0.0.1 that keeps each mail's envelope recipient and data. */
    @BeforeAll
    static void startMailServer() throws Exception {
        start();
        // Backlog of 5, listening on the loopback address only.
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Connections are served one at a time; after stopMailServer closes the socket, accept
            // throws, the catch swallows it and the closed check ends the loop.
            while (!smtp.isClosed()) {
                try (Socket s = smtp.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    // The greeting goes out before any command is read.
                    out.print("220 test\r\n");
                    out.flush();
                    StringBuilder mail = new StringBuilder();
                    for (String line; (line = in.readLine()) != null;) {
                        // After DATA, every line up to the lone "." is kept as the mail body; the
                        // loop then falls through to send 250 as the reply to the end of the data.
                        if (line.startsWith("DATA")) {
                            out.print("354 go\r\n");
                            out.flush();
                            while (!(line = in.readLine()).equals(".")) {
                                mail.append(line).append('\n');
                            }
                            mails.add(mail.toString());
                        } else if (line.startsWith("RCPT")) {
                            // RCPT lines are kept in the stored mail so tests can check the
                            // envelope recipient.
                            mail.append(line).append('\n');
                        } else if (line.startsWith("QUIT")) {
                            out.print("221 bye\r\n");
                            out.flush();
                            // The loop breaks before the 250 below, so QUIT gets only 221.
                            break;
                        }
                        // Every other command, such as HELO and MAIL, gets 250.
                        out.print("250 ok\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                    // the next connection
                }
            }
        });
        // A daemon thread, so a blocked accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // Set as a system property; Config.getProperty falls back to system properties for names
        // the config file does not set.
        System.setProperty("wm.ebxml.smtpServer", "127.0.0.1:" + smtp.getLocalPort());
    }

    @AfterAll
    static void stopMailServer() throws Exception {
        // Cleared so later test classes do not send to the closed server.
        System.clearProperty("wm.ebxml.smtpServer");
        smtp.close();
    }

    static MimeMessage mail(String subject, String contentType, byte[] body) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The Reply-To header is the address error replies are expected at.
        raw.writeBytes(("From: partner@example.com\r\nTo: host@example.com\r\nReply-To: errors@example.com\r\n"
                + "Subject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes());
        raw.writeBytes(body);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
    }

    static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 seconds, then one final check gives the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    void ebxmlMailIsReceivedAndStored() throws Exception {
        byte[] body = multipart(envelope("mail-1", PARTNER_URI, "urn:orders", "NewOrder", "cpa-1", 1), "<o/>".getBytes());
        // receiveMail returns true when the mail is taken for the named service.
        assertTrue(email.receiveMail(mail("order", CONTENT_TYPE, body), "wm.ip.ebxml.MSH:receive"));
        assertTrue(await(() -> !docs("mail-1").isEmpty()));
        // A stored document with user status Payload matches the Payload classification of
        // findProcessingType.
        assertEquals("Payload", docs("mail-1").get(0).getUserStatus());
    }

    @Test
    void plainTextAndRepliesAreNotTaken() throws Exception {
        // A text/plain mail is not taken.
        assertFalse(email.receiveMail(mail("hello", "text/plain", "hi".getBytes()), "wm.ip.ebxml.MSH:receive"));
        byte[] body = multipart(envelope("mail-2", PARTNER_URI, "urn:orders", "NewOrder", "cpa-1", 0));
        // Even with the ebXML content type, a subject starting with "Re:" is not taken.
        assertFalse(email.receiveMail(mail("Re: order", CONTENT_TYPE, body), "wm.ip.ebxml.MSH:receive"));
    }

    @Test
    void unknownSenderGetsSoapErrorMailAtReplyTo() throws Exception {
        // The From party is unknown to TN, so no document is stored and a SOAP error reply naming
        // the From path is expected instead.
        byte[] body = multipart(envelope("mail-3", "urn:example:nobody", "urn:orders", "NewOrder", "cpa-1", 0));
        assertTrue(email.receiveMail(mail("order", CONTENT_TYPE, body), "wm.ip.ebxml.MSH:receive"));
        assertTrue(await(() -> mails.stream().anyMatch(m -> m.contains("eb:ErrorList"))), mails.toString());
        String reply = mails.stream().filter(m -> m.contains("eb:ErrorList")).findFirst().get();
        // The reply must go to the Reply-To address, not to the From address.
        assertTrue(reply.contains("RCPT TO:<errors@example.com>") && reply.contains("Subject: SOAP error")
                && reply.contains("/Envelope/Header/MessageHeader/From"), reply);
        assertTrue(docs("mail-3").isEmpty());
    }

    @Test
    void attachmentWithoutContentHandlerGetsTheServiceOutputAsReply() throws Exception {
        // These properties point the host's own mail sending at the test server; both are cleared
        // in the finally block.
        System.setProperty("watt.server.smtpServer", "127.0.0.1");
        System.setProperty("mail.smtp.port", Integer.toString(smtp.getLocalPort()));
        try {
            // A multipart/mixed body: a text part naming the property mail.smtp.port and an image
            // attachment with no ebXML content.
            byte[] body = ("--b\r\nContent-Type: text/plain\r\n\r\nname=mail.smtp.port\r\n--b\r\nContent-Type: image/png\r\n"
                    + "Content-Disposition: attachment; filename=p.png\r\n\r\npng\r\n--b--\r\n").getBytes();
            EmailTransaction t = (EmailTransaction) new EmailTransaction().create(mail("convert",
                    "multipart/mixed; boundary=b", body), "wm.ip.ebxml.util:getSystemProperty", null, false, "x");
            t.setListenerKey("email:test");
            t.setAuthorize(false, "Anonymous");
            // A reply is requested; it is expected with subject "Re: convert", an attachment name
            // ending in p.png.out, and the port number the service read back.
            t.setReply(true);
            t.processMessage();
            assertTrue(await(() -> mails.stream().anyMatch(m -> m.contains("Subject: Re: convert")
                    && m.contains("p.png.out") && m.contains(Integer.toString(smtp.getLocalPort())))), mails.toString());
        } finally {
            System.clearProperty("watt.server.smtpServer");
            System.clearProperty("mail.smtp.port");
        }
    }
}
