// Stand-in for the host integration server's XML node: wraps a node of a parsed DOM.
package com.wm.lang.xml;

public class Node {
    protected final org.w3c.dom.Node dom;
    private final Document document;

    public Node(org.w3c.dom.Node dom, Document document) {
        this.dom = dom;
        this.document = document;
    }

    public org.w3c.dom.Node getDOMNode() {
        return dom;
    }

    public Document getDocument() {
        return document;
    }
}
