// Stand-in for the XML signature library's Position: where a new Signature element goes, as the
// child index (counting all child nodes, from 0) under the element an XPath selects; an index out
// of range appends it.
package iaik.ixsil.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Position {
    final String xpath;
    final String prefixes;
    final int index;

    /** prefixes: "prefix uri" pairs separated by spaces, binding the XPath's prefixes. */
    public Position(String xpath, String prefixes, int index) {
        this.xpath = xpath;
        this.prefixes = prefixes;
        this.index = index;
    }

    /** The first node the XPath selects in the document, or null. */
    static Node select(Document doc, String xpath, String prefixes) throws Exception {
        String[] p = prefixes.trim().split("\\s+");
        Map<String, String> ns = new HashMap<>();
        for (int i = 0; i + 1 < p.length; i += 2) {
            ns.put(p[i], p[i + 1]);
        }
        javax.xml.xpath.XPath x = XPathFactory.newInstance().newXPath();
        x.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return ns.getOrDefault(prefix, "");
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        return (Node) x.evaluate(xpath, doc, XPathConstants.NODE);
    }
}
