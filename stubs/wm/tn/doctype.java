// Stand-in for TN's wm.tn.doctype services and its document type registry.
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.doc.BizDocTypeRegistry;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public final class doctype {
    /**
     * Document types exist only in this static registry and are lost when the JVM exits, whereas
     * Trading Networks keeps its document types in its database.
     */
    private static final BizDocTypeRegistry registry = new BizDocTypeRegistry();

    public static BizDocTypeRegistry getRegistry() {
        return registry;
    }

    /** In: typeId. Out: type, when registered. */
    public static final void view(IData pipeline) {
        BizDocType t = registry.get(ValuesEmulator.getString(pipeline, "typeId"));
        if (t != null) {
            ValuesEmulator.put(pipeline, "type", t);
        }
    }

    /** In: type (BizDocType), not yet registered. */
    public static final void add(IData pipeline) throws ServiceException {
        try {
            registry.add(type(pipeline));
        } catch (BizDocTypeException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /** In: type (BizDocType), already registered. */
    public static final void update(IData pipeline) throws ServiceException {
        try {
            registry.update(type(pipeline));
        } catch (BizDocTypeException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    private static BizDocType type(IData pipeline) throws ServiceException {
        Object t = ValuesEmulator.get(pipeline, "type");
        if (!(t instanceof BizDocType)) {
            throw new ServiceException("Missing type");
        }
        return (BizDocType) t;
    }
}
