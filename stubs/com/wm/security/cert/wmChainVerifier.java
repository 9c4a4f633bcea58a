// Stand-in for the host integration server's certificate chain verifier. The host's trusted CA
// certificates are the files (DER or PEM) in the directory that the host setting
// watt.security.ssl.cadir names (a JVM system property here); without it nothing is trusted.
package com.wm.security.cert;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.wm.security.Util;
import com.wm.util.Config;

import iaik.x509.ChainVerifier;

public class wmChainVerifier extends ChainVerifier {
    private final List<X509Certificate> cas = new ArrayList<>();

    /** A verifier holding the CA certificates the host setting names at this moment. */
    public static wmChainVerifier getDefault() throws CertificateException {
        wmChainVerifier v = new wmChainVerifier();
        String dir = Config.getProperty(null, "watt.security.ssl.cadir");
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (files != null) {
            for (File f : files) {
                try {
                    v.cas.add(Util.loadCertificate(Files.readAllBytes(f.toPath())));
                } catch (java.io.IOException e) {
                    throw new CertificateException(e);
                }
            }
        }
        return v;
    }

    /** True when the chain's last certificate is a trusted CA certificate or is signed by one. */
    public boolean isTrustedChain(X509Certificate[] chain) {
        X509Certificate top = chain[chain.length - 1];
        for (X509Certificate ca : cas) {
            if (ca.equals(top)) {
                return true;
            }
            if (ca.getSubjectX500Principal().equals(top.getIssuerX500Principal())) {
                try {
                    top.verify(ca.getPublicKey());
                    return true;
                } catch (Exception e) {
                    // not this CA
                }
            }
        }
        return false;
    }
}
