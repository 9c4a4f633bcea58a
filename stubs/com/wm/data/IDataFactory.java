// Stand-in for the host integration server's IDataFactory: creates empty IData records.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
    public static IData create() {
        return new Values();
    }

    public static IData create(int size) {
        return new Values();
    }
}
