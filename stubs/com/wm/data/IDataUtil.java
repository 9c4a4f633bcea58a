// Stand-in for the host integration server's IDataUtil: cursor and copy helpers on IData.
package com.wm.data;

import java.io.IOException;

import com.wm.util.Values;

public class IDataUtil {
    public static Object get(IDataCursor cursor, String key) {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    /** Replaces the first entry of the key, or adds one after the cursor's entries. */
    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.setValue(value);
            return;
        }
        while (cursor.next()) {
        }
        cursor.insertAfter(key, value);
    }

    /** Appends every entry of source to the end of target. */
    public static void append(IData source, IData target) {
        if (source == null || target == null) {
            return;
        }
        IDataCursor t = target.getCursor();
        while (t.next()) {
        }
        IDataCursor c = source.getCursor();
        while (c.next()) {
            t.insertAfter(c.getKey(), c.getValue());
        }
    }

    /** A copy in which nested records and record arrays are copied too. */
    public static IData deepClone(IData data) throws IOException {
        if (data == null) {
            return null;
        }
        Values copy = new Values();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            copy.add(c.getKey(), cloneValue(c.getValue()));
        }
        c.destroy();
        return copy;
    }

    private static Object cloneValue(Object value) throws IOException {
        if (value instanceof IData[]) {
            IData[] from = (IData[]) value;
            IData[] to = new IData[from.length];
            for (int i = 0; i < from.length; i++) {
                to[i] = deepClone(from[i]);
            }
            return to;
        }
        if (value instanceof Values) {
            return deepClone((IData) value);
        }
        if (value instanceof String[]) {
            return ((String[]) value).clone();
        }
        return value;
    }
}
