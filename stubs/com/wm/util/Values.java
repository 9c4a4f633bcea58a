// Stand-in for the host integration server's Values: an IData that keeps its entries in order and
// allows a key more than once.
package com.wm.util;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class Values implements IData {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Values() {
    }

    /** The IData itself when it is a Values, else a Values holding its entries. */
    public static Values use(IData data) {
        if (data instanceof Values) {
            return (Values) data;
        }
        Values v = new Values();
        if (data != null) {
            IDataCursor c = data.getCursor();
            while (c.next()) {
                v.add(c.getKey(), c.getValue());
            }
            c.destroy();
        }
        return v;
    }

    public void add(String key, Object value) {
        keys.add(key);
        values.add(value);
    }

    public IDataCursor getCursor() {
        return new Cursor();
    }

    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    public Object get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    public Object getPrivate(String key) {
        return get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public String[] getValueKeys() {
        return keys.toArray(new String[0]);
    }

    /** Replaces the first entry of the key, or appends one; gives the value it replaced. */
    public Object put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            add(key, value);
            return null;
        }
        return values.set(i, value);
    }

    public Object remove(String key) {
        int i = keys.indexOf(key);
        if (i < 0) {
            return null;
        }
        keys.remove(i);
        return values.remove(i);
    }

    /** Puts every entry of the other Values into this one. */
    public void copyFrom(Values other) {
        if (other == null) {
            return;
        }
        for (int i = 0; i < other.keys.size(); i++) {
            put(other.keys.get(i), other.values.get(i));
        }
    }

    public int size() {
        return keys.size();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys.get(i)).append('=');
            Object v = values.get(i);
            if (v instanceof Object[]) {
                sb.append(java.util.Arrays.deepToString((Object[]) v));
            } else if (v instanceof byte[]) {
                sb.append(java.util.Arrays.toString((byte[]) v));
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int pos = -1;

        public boolean first() {
            pos = keys.isEmpty() ? -1 : 0;
            return pos == 0;
        }

        public boolean first(String key) {
            int i = keys.indexOf(key);
            if (i >= 0) {
                pos = i;
            }
            return i >= 0;
        }

        public boolean next() {
            if (pos + 1 < keys.size()) {
                pos++;
                return true;
            }
            return false;
        }

        public String getKey() {
            return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
        }

        public Object getValue() {
            return pos >= 0 && pos < keys.size() ? values.get(pos) : null;
        }

        public void setKey(String key) {
            if (pos >= 0 && pos < keys.size()) {
                keys.set(pos, key);
            }
        }

        public void setValue(Object value) {
            if (pos >= 0 && pos < keys.size()) {
                values.set(pos, value);
            }
        }

        public void insertAfter(String key, Object value) {
            pos++;
            keys.add(pos, key);
            values.add(pos, value);
        }

        public boolean delete() {
            if (pos < 0 || pos >= keys.size()) {
                return false;
            }
            keys.remove(pos);
            values.remove(pos);
            pos--;
            return true;
        }

        public void destroy() {
        }
    }
}
