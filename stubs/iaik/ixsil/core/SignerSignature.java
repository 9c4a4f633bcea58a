// Stand-in for the XML signature library's SignerSignature: builds the Signature element with the
// JDK's XML signature API (javax.xml.crypto.dsig) and places it in the document.
package iaik.ixsil.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderInterface;

public class SignerSignature {
    private final Document doc;
    private final Position position;
    private final SignerSignedInfo signedInfo = new SignerSignedInfo();
    private String id;
    private KeyManagerImpl keyManager;

    SignerSignature(Document doc, Position position) {
        this.doc = doc;
        this.position = position;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SignerSignedInfo getSignerSignedInfo() {
        return signedInfo;
    }

    public void setKeyManager(KeyManagerImpl keyManager) {
        this.keyManager = keyManager;
    }

    public void sign() throws Exception {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        List<Reference> refs = new ArrayList<>();
        Map<String, InputStream> explicit = new HashMap<>();
        for (SignerReference r : signedInfo.references) {
            List<Transform> transforms = new ArrayList<>();
            for (Algorithm t : r.transforms) {
                transforms.add(fac.newTransform(t.getURI(), (TransformParameterSpec) t.getParameterSpec()));
            }
            refs.add(fac.newReference(r.uri, fac.newDigestMethod(r.digest.getURI(), null), transforms,
                    null, null));
            if (r.data != null) {
                explicit.put(r.uri, r.data);
            }
        }
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(signedInfo.canonicalization.getURI(),
                        (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(signedInfo.signatureAlgorithm.getURI(), null), refs);
        KeyInfo ki = null;
        if (keyManager != null) {
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            List<XMLStructure> content = new ArrayList<>();
            for (KeyProviderInterface p : keyManager.getKeyProviders()) {
                p.addTo(content, kif);
            }
            ki = kif.newKeyInfo(content);
        }
        Node parent = Position.select(doc, position.xpath, position.prefixes);
        if (parent == null) {
            throw new iaik.ixsil.exceptions.SignatureException("No element at " + position.xpath);
        }
        NodeList kids = parent.getChildNodes();
        DOMSignContext ctx = position.index >= 0 && position.index < kids.getLength()
                ? new DOMSignContext(signedInfo.signatureAlgorithm.getKey(), parent, kids.item(position.index))
                : new DOMSignContext(signedInfo.signatureAlgorithm.getKey(), parent);
        ctx.setDefaultNamespacePrefix("dsig");
        ctx.setURIDereferencer(dereferencer(fac, explicit));
        fac.newXMLSignature(si, ki, null, id, null).sign(ctx);
    }

    /** Serves the explicit data of a reference's URI, else resolves it as the JDK does. */
    static URIDereferencer dereferencer(XMLSignatureFactory fac, Map<String, InputStream> explicit) {
        URIDereferencer def = fac.getURIDereferencer();
        return (ref, ctx) -> explicit.containsKey(ref.getURI())
                ? new OctetStreamData(explicit.get(ref.getURI()), ref.getURI(), null)
                : def.dereference(ref, ctx);
    }
}
