// Stand-in for the XML signature library's KeyProviderInterface: a source of KeyInfo content.
package iaik.ixsil.keyinfo;

import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

public interface KeyProviderInterface {
    /** Adds this provider's KeyInfo children, made with the JDK's factory, to the list. */
    void addTo(List<XMLStructure> keyInfo, KeyInfoFactory factory) throws Exception;
}
