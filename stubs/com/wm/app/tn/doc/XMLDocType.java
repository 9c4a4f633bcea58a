// Stand-in for TN's XMLDocType: an XML document type. Its identifying queries are XPath
// expressions that must all match a document; envelope queries (SenderID, ReceiverID, DocumentID,
// ConversationID, GroupID) and attribute queries fill envelope fields from it. Prefixes in the
// expressions are those the document declares.
package com.wm.app.tn.doc;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;

public abstract class XMLDocType extends BizDocType {
    private static Map<String, XPathExpression> queryCache;

    private String[] identifyingQueries;
    private IData envelopeQueries;
    private IData attributeQueries;

    public XMLDocType() {
    }

    /** Compiled queries are kept until clearQueryCache. */
    public static synchronized void createQueryCache(int size) {
        queryCache = new HashMap<>(size);
    }

    public static synchronized void clearQueryCache() {
        queryCache = null;
    }

    public String[] getIdentifyingQueries() {
        return identifyingQueries;
    }

    public BizDocEnvelope newEnvelope() {
        return new BizDocEnvelope(this);
    }

    /** True when the type has identifying queries and every one matches the pipeline's node. */
    public boolean recognize(IData pipeline) throws BizDocTypeException {
        Object node = ValuesEmulator.get(pipeline, "node");
        if (!(node instanceof Node) || identifyingQueries == null || identifyingQueries.length == 0) {
            return false;
        }
        for (String q : identifyingQueries) {
            if (!(Boolean) eval(q, (Node) node, XPathConstants.BOOLEAN)) {
                return false;
            }
        }
        return true;
    }

    public void applyEnvelopeQueries(Document doc, BizDocEnvelope env) throws BizDocTypeException {
        IDataCursor c = envelopeQueries == null ? null : envelopeQueries.getCursor();
        while (c != null && c.next()) {
            String v = (String) eval((String) c.getValue(), doc, XPathConstants.STRING);
            if (v == null || v.isEmpty()) {
                continue;
            }
            switch (c.getKey()) {
                case "SenderID": env.setSenderId(v); break;
                case "ReceiverID": env.setReceiverId(v); break;
                case "DocumentID": env.setDocumentId(v); break;
                case "ConversationID": env.setConversationId(v); break;
                case "GroupID": env.setGroupId(v); break;
                default: throw new BizDocTypeException("Unknown envelope field " + c.getKey());
            }
        }
    }

    public void applyAttributeQueries(Document doc, BizDocEnvelope env) throws BizDocTypeException {
        IDataCursor c = attributeQueries == null ? null : attributeQueries.getCursor();
        while (c != null && c.next()) {
            String v = (String) eval((String) c.getValue(), doc, XPathConstants.STRING);
            if (v != null && !v.isEmpty()) {
                env.getAttributes().put(c.getKey(), v);
            }
        }
    }

    private static Object eval(String query, Node node, QName type) throws BizDocTypeException {
        IData ns = node.getDocument().getNamespaces();
        String key = query + " " + ns;
        try {
            XPathExpression x;
            synchronized (XMLDocType.class) {
                x = queryCache == null ? null : queryCache.get(key);
            }
            if (x == null) {
                XPath xp = XPathFactory.newInstance().newXPath();
                xp.setNamespaceContext(new NamespaceContext() {
                    public String getNamespaceURI(String prefix) {
                        Object uri = ValuesEmulator.get(ns, prefix);
                        return uri == null ? null : uri.toString();
                    }

                    public String getPrefix(String uri) {
                        return null;
                    }

                    public java.util.Iterator<String> getPrefixes(String uri) {
                        return null;
                    }
                });
                x = xp.compile(query);
                synchronized (XMLDocType.class) {
                    if (queryCache != null) {
                        queryCache.put(key, x);
                    }
                }
            }
            return x.evaluate(node.getDOMNode(), type);
        } catch (XPathExpressionException e) {
            throw new BizDocTypeException("Bad query " + query + ": " + e.getMessage());
        }
    }

    public IData getIData() {
        IData d = super.getIData();
        ValuesEmulator.put(d, "IdentifyingQueries", identifyingQueries);
        ValuesEmulator.put(d, "EnvelopeQueries", envelopeQueries);
        ValuesEmulator.put(d, "AttributeQueries", attributeQueries);
        return d;
    }

    public void setIData(IData data) {
        super.setIData(data);
        identifyingQueries = (String[]) ValuesEmulator.get(data, "IdentifyingQueries");
        envelopeQueries = (IData) ValuesEmulator.get(data, "EnvelopeQueries");
        attributeQueries = (IData) ValuesEmulator.get(data, "AttributeQueries");
    }
}
