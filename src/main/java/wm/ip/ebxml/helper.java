/*
 * setConID sets the pipeline's conID string as the conversation ID of the pipeline's bizdoc,
 * prints the value to standard output, and puts the bizdoc back under bizdoc.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class helper {

    public static final void setConID(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(setConID)>> ---
        // @sigtype java 3.5

        IDataCursor idc = pipeline.getCursor();
        // Any exception, such as a NullPointerException from a missing bizdoc, is printed and
        // swallowed, so the service returns normally.
        try {
            BizDocEnvelope bizdoc = (BizDocEnvelope)IDataUtil.get(
                    idc, "bizdoc");
            String conID = (String)IDataUtil.get(idc, "conID");
            System.out.println("\n\n ################ conID = " + conID);
            bizdoc.setConversationId(conID);

            idc.destroy();
            // Putting through a fresh cursor stores the same bizdoc object under bizdoc again.
            idc = pipeline.getCursor();
            IDataUtil.put(idc, "bizdoc", bizdoc);
            idc.destroy();

        } catch (Exception e) {
            e.printStackTrace();
            idc.destroy();
        }
        // --- <<IS-END>> ---
    }
    // --- <<IS-START-SHARED>> ---
    static final helper _instance = new helper();

    static helper _newInstance() {

        return new helper();
    }

    static helper _cast(Object o) {

        return (helper)o;
    }
    // --- <<IS-END-SHARED>> ---
}
