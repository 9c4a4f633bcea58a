// Stand-in for the XML signature library's X509TrustManagerInterface: decides whether a KeyInfo
// certificate may be used to verify.
package iaik.ixsil.keyinfo.x509;

import java.security.cert.X509Certificate;

import iaik.ixsil.exceptions.X509TrustManagerException;

public interface X509TrustManagerInterface {
    void putCertificates(X509Certificate[] certs) throws X509TrustManagerException;

    boolean isTrusted(X509Certificate cert) throws X509TrustManagerException;
}
