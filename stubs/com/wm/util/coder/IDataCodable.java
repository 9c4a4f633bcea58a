// Stand-in for the host integration server's IDataCodable: an object that converts to and from IData.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
    IData getIData();

    void setIData(IData data);
}
