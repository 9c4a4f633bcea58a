package wm.ip.ebxml;

import static wm.ip.ebxml.TNTestData.*;

import com.wm.app.tn.mime.MimeData;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import org.junit.jupiter.api.Test;

class ScratchTnTest {
    static IData rec(Object... kv) { IData d = IDataFactory.create(); for (int i = 0; i < kv.length; i += 2) ValuesEmulator.put(d, (String) kv[i], kv[i+1]); return d; }
    @Test
    void scratch() throws Exception {
        start();
        IData party = rec("tns:PartyId", new IData[] {rec("*body", "123", "@type", "urn:duns"), rec("*body", "urn:x:" + uid(), "@tns:type", "URI")},
            "tns:CollaborationRole", rec("tns:Role", rec("@name", "Buyer")),
            "tns:DocExchange", rec("tns:ebXMLBinding", rec("tns:ReliableMessaging", rec("tns:Retries", "3", "tns:RetryInterval", "2"))),
            "tns:Transport", new IData[] {rec("tns:Endpoint", new IData[] {rec("@uri", "http://h:81/x", "@type", "request"), rec("@uri", "mailto:a@b", "@type", "error")})});
        IData p = invoke("wm.ip.ebxml.cpa.util:createProfile", "partyInfo", party);
        String pid = ValuesEmulator.getString(p, "profileID");
        Profile prof = (Profile) ValuesEmulator.get(invoke("wm.tn.profile:getProfile", "partnerID", pid), "profile");
        System.out.println("PROFILE " + prof + " retries " + prof.getCorporation().getDeliveryRetries() + " wait " + prof.getCorporation().getDeliveryWait());
        p = invoke("wm.ip.ebxml.cpa.util:createProfile", "partyInfo", party, "profileID", pid, "updateExistingProfile", "true");
        System.out.println("PROFILE2 " + invoke("wm.tn.profile:getProfile", "partnerID", pid));
        String cpa = "cpa-" + uid();
        TPAStore.current().createTPA("000000000000000000000000", "000000000000000000000000", cpa, "agreed", "41", null, null, "mutable", "x", rec("ConversationConstraints", rec("invocationLimit", "43")), null);
        for (int i = 0; i < 3; i++) {
            p = invoke("wm.ip.ebxml.cpa.util:retrieveTPA", "senderInternalID", "s", "receiverInternalID", "r", "CPAId", cpa, "isNextControlNumber", "true");
            System.out.println("TPA " + ValuesEmulator.get(p, "tpa") + " " + ((com.wm.app.tn.tpa.TPA) ValuesEmulator.get(p, "tpa")).getControlNumber());
            invoke("wm.ip.ebxml.cpa.util:applyTPAConstraints", "tpa", ValuesEmulator.get(p, "tpa"));
            System.out.println("ERR " + ValuesEmulator.get(invoke("wm.ip.ebxml.cpa.util:applyTPAConstraints", "tpa", ValuesEmulator.get(p, "tpa")), "error"));
        }
        String conv = uid();
        for (String s : new String[] {"0", "2", "1"}) {
            p = invoke("wm.ip.ebxml.order.util:processMessageOrder", "senderID", "a", "receiverID", "b", "conversationID", conv, "bizdocID", "d" + s, "sequenceNumber", s);
            System.out.println("ORDER " + s + " " + p);
        }
        for (int i = 0; i < 3; i++) System.out.println("SEQ " + ValuesEmulator.get(invoke("wm.ip.ebxml.order.util:getNextSequenceNumber", "senderID", "a", "receiverID", "b", "conversationID", conv + "x"), "sequenceNumber"));
        javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(null, new java.io.ByteArrayInputStream("Content-Type: text/plain\r\nSubject: hi\r\n\r\nbody".getBytes()));
        p = invoke("wm.ip.ebxml.coder.util:getEnvelopeStream", "mimeData", new MimeData(m));
        System.out.println("ENV " + new String(((java.io.InputStream) ValuesEmulator.get(p, "envStream")).readAllBytes()));
    }
}
