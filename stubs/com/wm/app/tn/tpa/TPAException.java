// Stand-in for TN's TPAException: a TPA cannot be used; getIData gives the error record
// {severity, location, errorMsg}.
package com.wm.app.tn.tpa;

import com.wm.data.IData;
import com.wm.util.Values;

public class TPAException extends Exception {
    public TPAException(String message) {
        super(message);
    }

    public IData getIData() {
        Values v = new Values();
        v.put("severity", "Error");
        v.put("location", "TPA");
        v.put("errorMsg", getMessage());
        return v;
    }
}
