// Stand-in for TN's document type registry: the registered document types by ID, in order.
package com.wm.app.tn.doc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BizDocTypeRegistry {
    private final Map<String, BizDocType> types = new LinkedHashMap<>();

    /** The registered types of that class, in registration order. */
    public synchronized BizDocType[] getTypes(String className) {
        List<BizDocType> l = new ArrayList<>();
        for (BizDocType t : types.values()) {
            if (t.getClass().getName().equals(className)) {
                l.add(t);
            }
        }
        return l.toArray(new BizDocType[0]);
    }

    public synchronized BizDocType get(String id) {
        return types.get(id);
    }

    public synchronized void add(BizDocType type) throws BizDocTypeException {
        if (types.containsKey(type.getId())) {
            throw new BizDocTypeException("Document type " + type.getId() + " already exists");
        }
        types.put(type.getId(), type);
    }

    public synchronized void update(BizDocType type) throws BizDocTypeException {
        if (!types.containsKey(type.getId())) {
            throw new BizDocTypeException("No document type " + type.getId());
        }
        types.put(type.getId(), type);
    }
}
