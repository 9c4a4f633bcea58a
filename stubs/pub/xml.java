// Stand-in for the host integration server's pub.xml services: xmlNodeToDocument turns a parsed XML
// node into a record. Element keys are qualified names with the prefixes nsDecls (prefix -> URI)
// asks for, else the document's own; attributes are @prefix:name; the text of an element with
// attributes is *body, of one without the value itself; repeated elements are IData[].
package pub;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

public final class xml {
    /**
     * The host server's xmlNodeToDocument also takes inputs such as makeArrays and arrayNames.
     * This stub reads only node and nsDecls, so only an element that repeats becomes an array.
     */
    public static final void xmlNodeToDocument(IData pipeline) throws Exception {
        Values p = Values.use(pipeline);
        com.wm.lang.xml.Node node = (com.wm.lang.xml.Node) p.get("node");
        Values prefixes = new Values();
        IData decls = (IData) p.get("nsDecls");
        if (decls != null) {
            IDataCursor c = decls.getCursor();
            while (c.next()) {
                prefixes.put(String.valueOf(c.getValue()), c.getKey());
            }
        }
        Node dom = node.getDOMNode();
        if (dom.getNodeType() == Node.DOCUMENT_NODE) {
            dom = ((org.w3c.dom.Document) dom).getDocumentElement();
        }
        Values doc = new Values();
        doc.put(name(dom, prefixes), convert(dom, prefixes));
        p.put("document", doc);
    }

    private static String name(Node n, Values prefixes) {
        String uri = n.getNamespaceURI();
        String prefix = uri == null ? null : (String) prefixes.get(uri);
        if (prefix == null) {
            prefix = n.getPrefix();
        }
        String local = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    private static Object convert(Node e, Values prefixes) {
        Values rec = new Values();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                rec.add("@" + name(a, prefixes), a.getValue());
            }
        }
        boolean hasAttributes = rec.size() > 0;
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                hasChildren = true;
                String key = name(c, prefixes);
                Object value = convert(c, prefixes);
                Object old = rec.get(key);
                if (old == null && !rec.containsKey(key)) {
                    rec.add(key, value);
                } else {
                    List<Object> all = new ArrayList<>();
                    if (old instanceof Object[]) {
                        all.addAll(List.of((Object[]) old));
                    } else {
                        all.add(old);
                    }
                    all.add(value);
                    boolean records = all.stream().allMatch(v -> v instanceof IData);
                    rec.put(key, records ? all.toArray(new IData[0]) : all.stream().map(String::valueOf).toArray(String[]::new));
                }
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        String body = text.toString().trim();
        if (!hasAttributes && !hasChildren) {
            return body;
        }
        if (!body.isEmpty()) {
            rec.add("*body", body);
        }
        return rec;
    }
}
