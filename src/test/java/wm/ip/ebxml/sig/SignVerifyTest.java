/*
 * Signs a fixed SOAP envelope and one payload through sig.util:sign and checks the result with
 * sig.util:verify. The RSA and DSA keys and certificates are generated once in setUp. Verification
 * is expected to catch a changed payload or header but not a change to the nextMSH AckRequested
 * element. The KeyInfo certificate is accepted only when the CA directory named by the system
 * property holds its CA. The tests also switch the wm.ebxml.signature setting off and on by
 * loading other config files, clearing Config.config after each load.
 */
package wm.ip.ebxml.sig;

import static org.junit.jupiter.api.Assertions.*;
import static wm.ip.ebxml.Fixtures.*;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signing and verifying through sig.util:sign and sig.util:verify. */
public class SignVerifyTest {
    /**
     * A minimal ebXML envelope. The tests edit the MessageId m1 and the eb:signed attribute of the
     * nextMSH AckRequested element to tamper with a signed message.
     */
    static final String HEADER = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:eb=\"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd\">\n"
            + "<soap:Header>\n<eb:MessageHeader><eb:MessageId>m1</eb:MessageId></eb:MessageHeader>\n"
            + "<eb:AckRequested soap:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\" eb:signed=\"false\"/>\n"
            + "</soap:Header>\n<soap:Body/>\n</soap:Envelope>";
    /**
     * System property naming the directory of trusted CA certificates. It is set per test and
     * cleared after each test by clearTrust.
     */
    static final String CADIR = "watt.security.ssl.cadir";

    static final String U = "wm.ip.ebxml.sig.util:";
    static KeyPair rsa, dsa;
    static byte[] caCert, rsaCert, dsaCert;
    /**
     * trusted receives ca.der in setUp, while empty stays without certificates.
     */
    @TempDir
    static Path trusted;
    @TempDir
    static Path empty;

    @BeforeAll
    static void setUp() throws Exception {
        wm.ip.ebxml.Config.create("packages/WmebXML/config/config.cnf");
        Config.config = null;
        rsa = keys("RSA");
        dsa = keys("DSA");
        caCert = cert("CN=Test CA", ca().getPublic());
        rsaCert = cert("CN=Signer,O=Test", rsa.getPublic());
        dsaCert = cert("CN=DSA Signer", dsa.getPublic());
        Files.write(trusted.resolve("ca.der"), caCert);
    }

    @AfterEach
    void clearTrust() {
        System.clearProperty(CADIR);
    }

    /**
     * sigPositionIndex "1" places the signature right after eb:MessageHeader, as the first test
     * checks. The certificate may be PEM text or DER bytes, and the tests pass both.
     */
    static String sign(PrivateKey key, byte[] cert, String version) throws Exception {
        IData p = invoke(U + "sign", "envStream", in(HEADER), "sigPositionIndex", "1",
                "uris", new String[] {"cid:payload-1"}, "dataStreams", new Object[] {in("payload")},
                "signerPrivateKey", key.getEncoded(), "verifyingCertificate", cert, "version", version);
        return new String(((InputStream) ValuesEmulator.get(p, "signedStream")).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The URI is given here as "cid:<payload-1>", in angle brackets, while sign used
     * "cid:payload-1", so verify must match the two forms. A null signerCert leaves the
     * certificate to be taken from the signature, as keyInfoCertificateMustBeTrusted relies on.
     */
    static IData verify(String signed, String payload, byte[] signerCert, Object caCerts) throws Exception {
        return invoke(U + "verify", "envStream", in(signed), "uris", new String[] {"cid:<payload-1>"},
                "dataStreams", new InputStream[] {in(payload)}, "signerCert", signerCert, "signerCaCerts", caCerts);
    }

    /**
     * The MIME Base64 encoder breaks the DER text into lines of 76 characters, as PEM expects.
     */
    static String pem(byte[] der) {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
    }

    @Test
    void signedMessageVerifiesWithRsaAndDsa() throws Exception {
        // RSA is signed with a PEM certificate and version "2.0", and DSA below with raw DER and
        // "1.0". Each must produce its matching xmldsig algorithm URI.
        String rsaSigned = sign(rsa.getPrivate(), pem(rsaCert).getBytes(), "2.0");
        int at = rsaSigned.indexOf("<dsig:Signature");
        // Index 1 puts the signature between the end of MessageHeader and the start of
        // AckRequested.
        assertTrue(at > rsaSigned.indexOf("</eb:MessageHeader>") && at < rsaSigned.indexOf("<eb:AckRequested"), rsaSigned);
        assertTrue(rsaSigned.contains("xmldsig#rsa-sha1") && rsaSigned.contains("URI=\"cid:payload-1\""));
        assertEquals("true", ValuesEmulator.get(verify(rsaSigned, "payload", rsaCert, null), "verify"));

        String dsaSigned = sign(dsa.getPrivate(), dsaCert, "1.0");
        assertTrue(dsaSigned.contains("xmldsig#dsa-sha1"));
        assertEquals("true", ValuesEmulator.get(verify(dsaSigned, "payload", dsaCert, null), "verify"));
    }

    @Test
    void changedPayloadOrHeaderFails() throws Exception {
        String signed = sign(rsa.getPrivate(), rsaCert, "2.0");
        // A changed payload gives errorCode "1" and a message that names the failing reference
        // URI.
        IData p = verify(signed, "changed", rsaCert, null);
        assertEquals("false", ValuesEmulator.get(p, "verify"));
        assertEquals("1", ValuesEmulator.get(p, "errorCode"));
        assertTrue(((String) ValuesEmulator.get(p, "errorMessage")).contains("cid:payload-1"));

        // Changing the MessageId from m1 to m2 must also fail, which shows the envelope itself is
        // covered by the signature.
        p = verify(signed.replace(">m1<", ">m2<"), "payload", rsaCert, null);
        assertEquals("false", ValuesEmulator.get(p, "verify"));
        assertNotNull(ValuesEmulator.get(p, "errorMessage"));

        // the nextMSH element is left out of the signature
        p = verify(signed.replace("eb:signed=\"false\"", "eb:signed=\"true\""), "payload", rsaCert, null);
        assertEquals("true", ValuesEmulator.get(p, "verify"));
    }

    @Test
    void keyInfoCertificateMustBeTrusted() throws Exception {
        String signed = sign(rsa.getPrivate(), rsaCert, "2.0");
        // With the CA certificate in the trusted directory and no signerCert, the certificate
        // taken from the signature is accepted.
        System.setProperty(CADIR, trusted.toString());
        assertEquals("true", ValuesEmulator.get(verify(signed, "payload", null, null), "verify"));

        System.setProperty(CADIR, empty.toString());
        // With the directory empty, passing the CA certificate as signerCaCerts is still not
        // enough, and verify reports the certificate as not trusted.
        IData p = verify(signed, "payload", null, new Object[] {caCert});
        assertEquals("false", ValuesEmulator.get(p, "verify"));
        assertTrue(((String) ValuesEmulator.get(p, "errorMessage")).contains("not trusted"));
    }

    @Test
    void signatureSettingOffDoesNothing(@TempDir Path dir) throws Exception {
        // A config file whose only line turns wm.ebxml.signature off. With it loaded, isEnable is
        // "false", sign produces no signedStream, and verify produces no verify output.
        Path cnf = Files.writeString(dir.resolve("config.cnf"), "wm.ebxml.signature=false\n");
        wm.ip.ebxml.Config.create(cnf.toString());
        Config.config = null;
        try {
            assertEquals("false", ValuesEmulator.get(invoke(U + "isEnable"), "enabled"));
            assertNull(ValuesEmulator.get(invoke(U + "sign", "envStream", in(HEADER),
                    "signerPrivateKey", rsa.getPrivate().getEncoded()), "signedStream"));
            assertNull(ValuesEmulator.get(invoke(U + "verify", "envStream", in(HEADER)), "verify"));
        } finally {
            // The package config is restored in finally so later tests run with signing on again,
            // which the assertion after the block confirms.
            wm.ip.ebxml.Config.create("packages/WmebXML/config/config.cnf");
            Config.config = null;
        }
        assertEquals("true", ValuesEmulator.get(invoke(U + "isEnable"), "enabled"));
    }
}
