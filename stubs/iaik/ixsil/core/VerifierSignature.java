// Stand-in for the XML signature library's VerifierSignature: verifies a Signature element with the
// JDK's XML signature API (javax.xml.crypto.dsig). SHA-1, which the messages use, is refused by the
// JDK's secure validation, so that is turned off for this validation only.
package iaik.ixsil.core;

import java.io.InputStream;
import java.security.Key;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Node;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509SubjectName;

public class VerifierSignature {
    private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    private final DOMValidateContext ctx;
    private final XMLSignature xs;
    private final VerifierSignedInfo signedInfo;
    private KeyManagerImpl keyManager;
    private Key key;

    VerifierSignature(Node sig) throws Exception {
        ctx = new DOMValidateContext(new KeySelector() {
            public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) {
                return () -> key;
            }
        }, sig);
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        xs = fac.unmarshalXMLSignature(ctx);
        List<?> refs = xs.getSignedInfo().getReferences();
        VerifierReference[] vrefs = new VerifierReference[refs.size()];
        for (int i = 0; i < vrefs.length; i++) {
            vrefs[i] = new VerifierReference((Reference) refs.get(i));
        }
        signedInfo = new VerifierSignedInfo(vrefs);
        if (xs.getKeyInfo() != null) {
            keyManager = new KeyManagerImpl(null);
            for (Object o : xs.getKeyInfo().getContent()) {
                if (o instanceof KeyValue) {
                    KeyProviderImplKeyValue kv = new KeyProviderImplKeyValue(null);
                    kv.setVerifierKey(((KeyValue) o).getPublicKey());
                    keyManager.addKeyProvider(kv);
                } else if (o instanceof X509Data) {
                    iaik.ixsil.keyinfo.x509.X509Data d = new iaik.ixsil.keyinfo.x509.X509Data();
                    int n = 0;
                    for (Object h : ((X509Data) o).getContent()) {
                        if (h instanceof String) {
                            d.insertHintAt(new X509SubjectName((String) h), n++);
                        } else if (h instanceof java.security.cert.X509Certificate) {
                            d.insertHintAt(new iaik.x509.X509Certificate((java.security.cert.X509Certificate) h), n++);
                        }
                    }
                    KeyProviderImplX509Data xd = new KeyProviderImplX509Data(null);
                    xd.insertX509DataAt(d, 0);
                    keyManager.addKeyProvider(xd);
                }
            }
        }
    }

    /** The key providers of the signature's KeyInfo, or null when it has none. */
    public KeyManagerImpl getKeyManager() {
        return keyManager;
    }

    public VerifierSignedInfo getVerifierSignedInfo() {
        return signedInfo;
    }

    /**
     * Verifies with the key set on the signature method, else with the KeyInfo certificate its
     * trust manager accepts; throws when there is no such key or the signature does not verify.
     */
    public void verify() throws Exception {
        key = signedInfo.algorithm.getKey();
        if (key == null && keyManager != null) {
            for (KeyProviderInterface p : keyManager.getKeyProviders()) {
                if (key == null && p instanceof KeyProviderImplX509Data) {
                    key = ((KeyProviderImplX509Data) p).getTrustedKey();
                }
            }
        }
        if (key == null) {
            throw new SignatureException("No key to verify the signature with");
        }
        Map<String, InputStream> explicit = new HashMap<>();
        for (VerifierReference r : signedInfo.references) {
            if (r.data != null) {
                explicit.put(r.getURI(), r.data);
            }
        }
        ctx.setURIDereferencer(SignerSignature.dereferencer(fac, explicit));
        if (!xs.validate(ctx)) {
            if (!xs.getSignatureValue().validate(ctx)) {
                throw new SignatureException("The signature value does not verify");
            }
            for (VerifierReference r : signedInfo.references) {
                if (!r.ref.validate(ctx)) {
                    throw new SignatureException("The digest of reference \"" + r.getURI() + "\" does not match");
                }
            }
        }
    }
}
