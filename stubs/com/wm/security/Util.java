// Stand-in for the host integration server's security Util: loads X.509 certificates (DER or PEM)
// and PKCS#8 private keys (DER or PEM, RSA or DSA).
package com.wm.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class Util {
    public static java.security.cert.X509Certificate loadCertificate(byte[] data)
            throws CertificateException {
        return new iaik.x509.X509Certificate((java.security.cert.X509Certificate) CertificateFactory
                .getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)));
    }

    public static PrivateKey loadRSAPrivateKey(byte[] data) throws Exception {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (text.contains("-----BEGIN PRIVATE KEY-----")) {
            text = text.substring(text.indexOf("KEY-----") + 8, text.indexOf("-----END"));
            data = Base64.getMimeDecoder().decode(text);
        }
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("DSA").generatePrivate(spec);
        }
    }
}
