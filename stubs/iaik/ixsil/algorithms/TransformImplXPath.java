// Stand-in for the XML signature library's XPath filter transform: the expression and the namespace
// declarations it uses.
package iaik.ixsil.algorithms;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import iaik.ixsil.util.URI;

public class TransformImplXPath extends Algorithm {
    private final Map<String, String> namespaces = new HashMap<>();
    private String xpath;

    public void addNSDeclaration(String prefix, URI uri) {
        namespaces.put(prefix, uri.toString());
    }

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return new XPathFilterParameterSpec(xpath, namespaces);
    }
}
