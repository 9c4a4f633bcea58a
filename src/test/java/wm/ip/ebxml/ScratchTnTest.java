package wm.ip.ebxml;

import static wm.ip.ebxml.TNTestData.*;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;
import org.junit.jupiter.api.Test;

class ScratchTnTest {
    static IData rec(Object... kv) { IData d = IDataFactory.create(); for (int i = 0; i < kv.length; i += 2) ValuesEmulator.put(d, (String) kv[i], kv[i+1]); return d; }
    @Test
    void scratch() throws Exception {
        start();
        ebXMLEnvelopeDocType t = new ebXMLEnvelopeDocType(rec("TypeID", "u-" + uid(), "TypeName", "Orders",
            "IdentifyingQueries", new String[] {"/soap:Envelope/soap:Header/eb:MessageHeader/eb:Action[.='Order']"},
            "AttributeQueries", rec("Service", "//eb:Service"), "EnvelopeQueries", rec("GroupID", "//eb:Action")));
        invoke("wm.tn.doctype:add", "type", t);
        String duns = uid(); partner(duns);
        IData p = message("Payload", "m-" + uid(), duns, HOST_DUNS);
        Service.doInvoke(NSName.create("wm.ip.ebxml.TN:recognize"), p);
        System.out.println("DOC " + ValuesEmulator.get(p, "bizdoc"));
        com.wm.app.tn.tspace.Reservation r = com.wm.app.tn.tspace.ReservationAgent.current().createReservation(4);
        java.io.OutputStream o = r.getOutputStream(); o.write("abcd".getBytes());
        com.wm.app.tn.tspace.ReservationAgent.current().resizeReservation(r, 8); o.write("efg".getBytes());
        com.wm.app.tn.tspace.ReservationAgent.current().resizeReservation(r, 7);
        System.out.println("RES " + new String(new com.wm.app.tn.mime.SharedTSpaceInputStream_WM(512, r).readAllBytes()) + r.getUsed());
    }
}
