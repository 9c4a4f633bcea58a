// Stand-in for the host integration server program itself, for trying the package: it loads the
// package as the host does (runs wm.ip.ebxml.ebif:startup), then delivers each file it is given:
// a *.profiles file adds TN profiles ("name | self | ID type | external ID" lines), a *.eml file
// is a mail for the e-mail listener, any other file an HTTP request (headers, blank line, body)
// POSTed to wm.ip.ebxml.MSH:receive. It prints each response and, at the end, what TN holds.
package com.wm.app.b2b.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

public class Server {
    static final String RECEIVE = "wm.ip.ebxml.MSH:receive";

    public static void main(String[] args) throws Exception {
        Service.doInvoke(NSName.create("wm.ip.ebxml.ebif:startup"), IDataFactory.create());
        for (String file : args) {
            byte[] bytes = Files.readAllBytes(Paths.get(file));
            System.out.println("== " + file);
            if (file.endsWith(".profiles")) {
                addProfiles(new String(bytes, StandardCharsets.UTF_8));
            } else if (file.endsWith(".eml")) {
                MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
                System.out.println("taken by the e-mail listener: " + wm.server.net.email.receiveMail(msg, RECEIVE));
                ThreadManager.awaitIdle(10000);
            } else {
                post(bytes);
            }
        }
        System.out.println("== TN documents");
        for (BizDocEnvelope d : BizDocStore.getDocuments()) {
            System.out.println(d.getInternalId() + "  type=" + d.getDocType().getName() + "  messageId=" + d.getDocumentId()
                    + "  sender=" + d.getSenderId() + "  receiver=" + d.getReceiverId() + "  status=" + d.getUserStatus());
            for (BizDocContentPart p : d.getContentParts()) {
                System.out.println("    part " + p.getPartName() + " (" + p.getMimeType() + ", "
                        + (p.getBytes() == null ? 0 : p.getBytes().length) + " bytes)");
            }
        }
        System.out.println("== TN activity log");
        for (ActivityLogEntry e : wm.tn_2.getEntries()) {
            System.out.println(e);
        }
    }

    static void addProfiles(String text) throws Exception {
        Map<String, Integer> types = wm.tn.dictionary.idTypes();
        for (String line : text.split("\n")) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 4) {
                continue;
            }
            Corporation c = new Corporation();
            c.setCorporationName(f[0].trim());
            c.setSelf(Boolean.parseBoolean(f[1].trim()));
            c.setStatus("Active");
            ID id = new ID();
            id.setIDType(types.get(f[2].trim()));
            id.setExternalID(f[3].trim());
            Profile p = new Profile();
            p.setCorporation(c);
            p.addID(id);
            IData in = IDataFactory.create();
            ValuesEmulator.put(in, "profile", p);
            Service.doInvoke(NSName.create("wm.tn.profile:addProfile"), in);
            System.out.println("profile " + c.getCorporationName() + " = partner " + ValuesEmulator.getString(in, "partnerID"));
        }
    }

    static void post(byte[] request) {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        int crlf = text.indexOf("\r\n\r\n");
        int lf = text.indexOf("\n\n");
        int headEnd = (crlf >= 0 && (lf < 0 || crlf < lf)) ? crlf : lf;
        int bodyStart = headEnd + (headEnd == crlf ? 4 : 2);
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : text.substring(0, headEnd).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        byte[] body = Arrays.copyOfRange(request, bodyStart, request.length);
        headers.put("Content-Length", Integer.toString(body.length));
        HttpListener.Response r = HttpListener.post(RECEIVE, headers, body);
        System.out.println("HTTP " + r.status + (r.body.length == 0 ? "" : "\n" + new String(r.body, StandardCharsets.UTF_8)));
    }
}
