// Stand-in for the host integration server's IDataCursor: a position among an IData's entries.
package com.wm.data;

public interface IDataCursor {
    boolean first();
    boolean first(String key);
    boolean next();
    String getKey();
    Object getValue();
    void setKey(String key);
    void setValue(Object value);
    void insertAfter(String key, Object value);
    boolean delete();
    void destroy();
}
