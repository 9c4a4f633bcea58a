// Stand-in for the host integration server's IData: the pipeline record that services read and write.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
