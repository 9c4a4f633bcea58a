// Stand-in for the XML signature library's X509Data provider: the X509Data elements of KeyInfo and,
// when verifying, the trust manager that decides whether their certificate may be used.
package iaik.ixsil.keyinfo.x509;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.w3c.dom.Document;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyProviderInterface;

public class KeyProviderImplX509Data implements KeyProviderInterface {
    private final List<X509Data> data = new ArrayList<>();
    private X509TrustManagerInterface trustManager;

    public KeyProviderImplX509Data(Document doc) {
    }

    public void insertX509DataAt(X509Data x509, int index) {
        data.add(index, x509);
    }

    public void setTrustManager(X509TrustManagerInterface trustManager) {
        this.trustManager = trustManager;
    }

    public void addTo(List<XMLStructure> keyInfo, KeyInfoFactory factory) {
        for (X509Data d : data) {
            keyInfo.add(factory.newX509Data(d.hints));
        }
    }

    /**
     * The public key of the first certificate when the trust manager accepts it; null without a
     * trust manager or a certificate. An untrusted certificate throws.
     */
    public PublicKey getTrustedKey() throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        for (X509Data d : data) {
            for (Object h : d.hints) {
                if (h instanceof X509Certificate) {
                    certs.add((X509Certificate) h);
                }
            }
        }
        if (trustManager == null || certs.isEmpty()) {
            return null;
        }
        trustManager.putCertificates(certs.toArray(new X509Certificate[0]));
        if (!trustManager.isTrusted(certs.get(0))) {
            throw new SignatureException("The signer's certificate "
                    + certs.get(0).getSubjectX500Principal() + " is not trusted");
        }
        return certs.get(0).getPublicKey();
    }
}
