// Stand-in for TN's wm.tn.doc services: content parts and the document store.
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public final class doc {
    private static BizDocEnvelope bizdoc(IData pipeline) throws ServiceException {
        Object d = ValuesEmulator.get(pipeline, "bizdoc");
        if (!(d instanceof BizDocEnvelope)) {
            throw new ServiceException("Missing bizdoc");
        }
        return (BizDocEnvelope) d;
    }

    /**
     * In: bizdoc, partName, mimeType, partIndex, partLength, and partBytes or storageType with
     * storageRef.
     */
    public static final void addContentPart(IData pipeline) throws ServiceException {
        BizDocEnvelope d = bizdoc(pipeline);
        String name = ValuesEmulator.getString(pipeline, "partName");
        String type = ValuesEmulator.getString(pipeline, "mimeType");
        int index = (Integer) ValuesEmulator.get(pipeline, "partIndex");
        Object bytes = ValuesEmulator.get(pipeline, "partBytes");
        if (bytes != null) {
            d.addContentPart(name, type, (byte[]) bytes, index);
        } else {
            d.addContentPart(name, type, index, (Integer) ValuesEmulator.get(pipeline, "partLength"),
                    ValuesEmulator.getString(pipeline, "storageType"), ValuesEmulator.get(pipeline, "storageRef"));
        }
    }

    /** In: internalId. Out: bizdoc, the stored document, when there is one. */
    public static final void view(IData pipeline) {
        BizDocEnvelope d = BizDocStore.get(ValuesEmulator.getString(pipeline, "internalId"));
        if (d != null) {
            ValuesEmulator.put(pipeline, "bizdoc", d);
        }
    }

    /** In: bizdoc, partName. Out: contentPart {PartName, MimeType, Length, Bytes}. */
    public static final void getContentPart(IData pipeline) throws ServiceException {
        BizDocContentPart p = bizdoc(pipeline).getContentPart(ValuesEmulator.getString(pipeline, "partName"));
        if (p != null) {
            Values v = new Values();
            v.put("PartName", p.getPartName());
            v.put("MimeType", p.getMimeType());
            v.put("Length", Integer.valueOf(p.getLength()));
            v.put("Bytes", p.getBytes());
            ValuesEmulator.put(pipeline, "contentPart", v);
        }
    }

    /** In: bizdoc, stored with the parts it holds now. */
    public static final void persist(IData pipeline) throws ServiceException {
        BizDocStore.store(bizdoc(pipeline));
    }
}
