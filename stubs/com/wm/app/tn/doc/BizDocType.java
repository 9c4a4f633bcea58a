// Stand-in for TN's BizDocType: a document type, also readable as an IData (TypeID, TypeName,
// TypeDescription, LastModified).
package com.wm.app.tn.doc;

import java.sql.Timestamp;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

public abstract class BizDocType implements IData {
    private String id;
    private String name;
    private String description;
    private Timestamp lastModified;

    public abstract BizDocEnvelope createEnvelope(IData pipeline) throws BizDocTypeException;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Timestamp getLastModifiedTime() { return lastModified; }
    public void setLastModifiedTime(Timestamp t) { lastModified = t; }

    public IData getIData() {
        Values v = new Values();
        v.put("TypeID", id);
        v.put("TypeName", name);
        v.put("TypeDescription", description);
        v.put("LastModified", lastModified);
        return v;
    }

    public void setIData(IData data) {
        id = ValuesEmulator.getString(data, "TypeID");
        name = ValuesEmulator.getString(data, "TypeName");
        description = ValuesEmulator.getString(data, "TypeDescription");
        lastModified = (Timestamp) ValuesEmulator.get(data, "LastModified");
    }

    /** A cursor over a snapshot of getIData(). */
    public IDataCursor getCursor() {
        return getIData().getCursor();
    }
}
