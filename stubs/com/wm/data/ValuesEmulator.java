// Stand-in for the host integration server's ValuesEmulator: keyed access to an IData.
package com.wm.data;

public class ValuesEmulator {
    public static Object get(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        Object value = c.first(key) ? c.getValue() : null;
        c.destroy();
        return value;
    }

    public static String getString(IData data, String key) {
        Object value = get(data, key);
        if (value == null || value instanceof IData || value.getClass().isArray()) {
            return value instanceof String ? (String) value : null;
        }
        return value.toString();
    }

    /** Replaces the first entry of the key, or appends one. */
    public static void put(IData data, String key, Object value) {
        IDataUtil.put(data.getCursor(), key, value);
    }

    public static void remove(IData data, String key) {
        IDataCursor c = data.getCursor();
        if (c.first(key)) {
            c.delete();
        }
        c.destroy();
    }
}
