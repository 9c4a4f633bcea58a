// Stand-in for the XML signature library's KeyValue provider: the signer's public key in KeyInfo.
package iaik.ixsil.keyinfo;

import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.w3c.dom.Document;

public class KeyProviderImplKeyValue implements KeyProviderInterface {
    private PublicKey key;

    public KeyProviderImplKeyValue(Document doc) {
    }

    public void setVerifierKey(PublicKey key) {
        this.key = key;
    }

    public void addTo(List<XMLStructure> keyInfo, KeyInfoFactory factory) throws Exception {
        keyInfo.add(factory.newKeyValue(key));
    }
}
