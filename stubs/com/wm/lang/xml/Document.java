// Stand-in for the host integration server's XML document: a parsed DOM that keeps the original
// markup.
package com.wm.lang.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Name;
import com.wm.util.Values;

public class Document extends Node {
    private final String markup;

    private Document(org.w3c.dom.Document dom, String markup) {
        super(dom, null);
        this.markup = markup;
    }

    /** Parses the stream (namespace aware). */
    public static Document parse(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            org.w3c.dom.Document dom = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            return new Document(dom, new String(bytes, dom.getXmlEncoding() == null ? "UTF-8" : dom.getXmlEncoding()));
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public org.w3c.dom.Document getDOM() {
        return (org.w3c.dom.Document) dom;
    }

    public Document getDocument() {
        return this;
    }

    public void appendOriginalMarkup(StringBuffer sb) {
        sb.append(markup);
    }

    /** Prefix to namespace URI (as Name) of every declaration in the document, first one kept. */
    public IData getNamespaces() {
        Values ns = new Values();
        collect(getDOM().getDocumentElement(), ns);
        return ns;
    }

    private static void collect(org.w3c.dom.Node n, Values ns) {
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String qn = a.getName();
            if (qn.equals("xmlns") || qn.startsWith("xmlns:")) {
                String prefix = qn.equals("xmlns") ? "" : qn.substring(6);
                if (ValuesEmulator.get(ns, prefix) == null) {
                    ns.add(prefix, Name.create(a.getValue()));
                }
            }
        }
        for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                collect(c, ns);
            }
        }
    }
}
