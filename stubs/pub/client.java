// Stand-in for the host integration server's pub.client services. http posts with
// HttpURLConnection; smtp sends a mail with javax.mail, either built from to/from/subject/body or a
// whole MIME stream (mimeStream) as it is.
package pub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;
import com.wm.util.Values;

public final class client {
    /** In: url, method (POST), headers (IData), data (byte[] or InputStream). Out: status, headers, body. */
    public static final void http(IData pipeline) throws Exception {
        Values p = Values.use(pipeline);
        HttpURLConnection con = (HttpURLConnection) new URL((String) p.get("url")).openConnection();
        String method = p.getString("method");
        con.setRequestMethod(method == null ? "POST" : method);
        IData headers = (IData) p.get("headers");
        if (headers != null) {
            IDataCursor c = headers.getCursor();
            while (c.next()) {
                con.setRequestProperty(c.getKey(), String.valueOf(c.getValue()));
            }
        }
        // Here data is the raw byte[] or InputStream. In the host server's pub.client:http, data
        // is a document holding fields such as string, bytes or args.
        Object data = p.get("data");
        if (data != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                if (data instanceof InputStream) {
                    ((InputStream) data).transferTo(out);
                } else {
                    out.write((byte[]) data);
                }
            }
        }
        int status = con.getResponseCode();
        Values respHeaders = new Values();
        for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
            if (h.getKey() != null) {
                respHeaders.put(h.getKey(), String.join(", ", h.getValue()));
            }
        }
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        // The stub puts status, headers and body directly into the pipeline. The host server's
        // service returns them inside header and body documents.
        p.put("status", Integer.toString(status));
        p.put("headers", respHeaders);
        p.put("body", in == null ? new byte[0] : in.readAllBytes());
        con.disconnect();
    }

    /** In: to, from, subject, body, or mimeStream; mailhost (host or host:port), else the host's setting. */
    public static final void smtp(IData pipeline) throws Exception {
        Values p = Values.use(pipeline);
        String mailhost = p.getString("mailhost");
        if (mailhost == null) {
            mailhost = Config.getProperty(null, "watt.server.smtpServer");
        }
        if (mailhost == null) {
            throw new ServiceException("pub.client:smtp: no mailhost");
        }
        Properties props = new Properties();
        int colon = mailhost.lastIndexOf(':');
        props.put("mail.smtp.host", colon < 0 ? mailhost : mailhost.substring(0, colon));
        props.put("mail.smtp.port", colon < 0 ? Config.getProperty("25", "watt.server.smtpServerPort")
                : mailhost.substring(colon + 1));
        Session session = Session.getInstance(props);
        MimeMessage msg;
        InputStream mime = (InputStream) p.get("mimeStream");
        if (mime != null) {
            msg = new MimeMessage(session, mime);
        } else {
            msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(p.getString("from")));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(p.getString("to")));
            msg.setSubject(p.getString("subject"));
            msg.setText(p.getString("body") == null ? "" : p.getString("body"));
        }
        Transport.send(msg);
    }
}
