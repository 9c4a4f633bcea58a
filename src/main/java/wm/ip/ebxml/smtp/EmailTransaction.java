/*
 * Takes one received mail message, finds the server service to run for it, turns the message into
 * service input, runs that service and can mail the results back to the sender. The constructor
 * resolves the service first. processMessage then branches on the content type. The multipart path
 * and the plain-text path both fill inService from a plain-text body, and fill the per-part arrays
 * msgInV and gProp, before handing a RunService to ThreadManager.runTarget. RunService.run sets
 * the listener key and the user, calls write once per non-null msgInV entry, and collects encoded
 * results in outputInfo. Reply then mails that output back when replies are enabled.
 * setListenerKey, setAuthorize and setReply supply fields that run reads, so they take effect only
 * if set before processing.
 */
package wm.ip.ebxml.smtp;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_XML;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.ContentManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.net.email.EmailException;
import com.wm.net.email.EmailTransactionIf;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.Debug;
import com.wm.util.Debug2;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.template.Reporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An instance built with the default constructor has no message and acts as a factory through
 * create, while each instance built by the protected constructor handles exactly one message.
 */
public class EmailTransaction implements EmailTransactionIf {

    protected static Namespace ns = Namespace.current();
    /**
     * Shared by all transactions; isMimeTypeSupported checks part content types against the types
     * this manager lists.
     */
    protected static ContentManager cmanager = new ContentManager();
    protected static final String SUBJECT = "subject";
    protected static final String FROM = "from";
    protected static final String TO = "to";
    protected static final String CC = "cc";
    protected static final String BCC = "bcc";
    protected static final String REPLYTO = "replyto";
    protected static final String RECIPIENTS = "recipients";
    protected static final String RECVDATE = "recvdate";
    protected static final String SENTDATE = "sentdate";
    protected static final String MAINBODY = "mainbody";       
    protected static final String FILENAME = "filename";
    protected static final String CONTENTTYPE = "contenttype";
    protected static final String CONTENT = "content";
    /**
     * These two keys are taken out of the decoded body arguments in decodeBody and out of service
     * output in rmMsgInfo.
     */
    protected static final String USERNAME = "$user";
    protected static final String PASSWORD = "$pass";

    protected String tid;
    protected String encoding;
    protected String subject;
    protected String subject_service;
    protected String query;
    protected String username;
    protected String password;
    /**
     * One protocol-property entry per invocation slot, filled by putMsgInfo and wrapped in
     * EmailProtocolInfo by RunService.run for the matching index.
     */
    protected Values[] gProp;

    /**
     * Set to the shared everyone user by setAuthorize, or looked up from the $user argument in run
     * when authentication is required.
     */
    protected User user = null;
    protected NSName service;
    protected BaseService bservice = null;
    protected boolean msgReply = false;
    protected boolean msgReplyonErr = false;
    protected boolean authRequired = false;
    /**
     * run refuses to invoke anything while this is null.
     */
    protected String listenerKey = null;
    
    protected byte[] data;
    protected long started;
    protected long size;
    
    protected boolean test = false;         // test only

    protected String finalService;
    /**
     * Indexed like the message parts; a null entry tells RunService.run to skip that index, and
     * the multipart path leaves the main body and other unnamed text/plain parts null.
     */
    protected Values[] msgInV;
    /**
     * Arguments decoded from the plain-text body; write copies them into the input of every
     * invocation of this message.
     */
    protected Values inService;
    protected Message msg;
    protected String email;
    /**
     * Filled in order by RunService.write, using its outlen counter as the index, and read by
     * processOutput to build reply attachments.
     */
    protected OutputInfo[] outputInfo = null;

    /**
     * default constructor.
     */
    public EmailTransaction() {
    }

    /**
     * protected Constructor.
     */
    protected EmailTransaction(Message msg, String serviceName,
        String defaultServiceName, boolean replyOnError, String email)
        throws EmailException {
        this();
        this.msg = msg;
        started = System.currentTimeMillis();
        msgReplyonErr = replyOnError;
        this.email = email;
        // initService can throw for returned-mail subjects or unresolved services, so such a
        // message never yields a transaction object.
        initService(serviceName, defaultServiceName);
    }

    /**
     * Stores the string form of each address as a String[] under field; a null array leaves the
     * field absent, and an empty array stores an empty String[].
     */
    protected void addAddressInfo(Address[] a, String field, Values m) {
        if (a == null)
            return;
        String[] s = new String[a.length];
        for (int i=0; i<a.length; i++)
            s[i] = a[i].toString();
        m.put(field, s);
    }

    /**
     * creates a transaction for the message.
     */
    public EmailTransactionIf create(Message msg, String serviceName,
        String defaultServiceName, boolean replyOnError, String email)
        throws Exception {
        // Every argument is passed straight to the protected constructor, so the factory instance
        // keeps none of this message's state.
        return new EmailTransaction(msg, serviceName,
            defaultServiceName, replyOnError, email);
    }

    /**
     * The trimmed body is decoded by CGIBinCoder against the resolved service. A decoded $pass or
     * $user is moved into password or username and removed from inService, so credentials never
     * reach the service as arguments. For example, decoded keys {order, $user, $pass} leave
     * inService holding only order. Any decoding exception sets inService to null and logs it, and
     * processing then goes on without body arguments.
     */
    private void decodeBody(String s) {
         query = s.trim();
         if (query != null)
         try {
            // String.getBytes here uses the platform default charset.
            inService = new CGIBinCoder().decode(
               new ByteArrayInputStream(query.getBytes()), bservice);
            if (inService.containsKey(PASSWORD)) {
               password = inService.getString(PASSWORD);
               inService.remove(PASSWORD);
            }
            if (inService.containsKey(USERNAME)) {
              username = inService.getString(USERNAME);
              inService.remove(USERNAME);
            }
         } catch (Exception e) {
            inService = null;
            Debug2.log(11, 68);
         }
    }

    /**
     * Both paths are canonicalized, which resolves ".." and links, and the base is forced to end
     * in a separator. A null dir means the working directory. For example, base "/srv/tpl/"
     * rejects "/srv/tpl/../x.xml", which becomes "/srv/x.xml", and also rejects "/srv/tplx/a.xml",
     * which the trailing separator keeps from matching.
     */
    private static boolean isInDir(File dir, File f) throws IOException {
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

    /**
     * Keeps the subject text before the first '?' or '#'. For example, "pkg:svc?x=1" gives
     * "pkg:svc". A subject made only of those characters gives null.
     */
    private void decodeSubject() {
         if (subject == null)
            return;
         StringTokenizer st = new StringTokenizer(subject, "?#");
         subject_service = (st.hasMoreTokens() ? st.nextToken() : null);
    }

    /**
     * get the service to be invoked.
     */
    protected void initService(String serviceName, String defaultServiceName)
        throws EmailException {

        // A subject that cannot be read counts as having no subject.
        try {
            subject = msg.getSubject();
        } catch (Exception e) {
            subject = null; 
        }
        // A subject that starts with "returned" after trimming, ignoring case, and also contains
        // "mail" anywhere, such as "Returned mail: see transcript", is rejected before any service
        // lookup.
        if ((subject != null) && subject.trim().toLowerCase().startsWith(
           "returned") && (subject.toLowerCase().indexOf("mail") != -1))
            throw new EmailException(EmailExceptionBundle.EMAIL_SKIP_RETURNED_MSG);

        // A non-empty explicit name wins. Otherwise the default is used even when it is an empty
        // string, and only a null default fails here.
        if ((serviceName != null) && (serviceName.length() > 0))
            finalService = serviceName;
        else if (defaultServiceName != null)
            finalService = defaultServiceName;
        else
            throw new EmailException(EmailExceptionBundle.EMAIL_INVALID_SVC);

        service = NSName.create(finalService);
        bservice = Namespace.getService(service);
        // A second lookup with the default name happens only when the first name did not resolve
        // and the default is a different, non-null name.
        if ((bservice == null) && !finalService.equals(defaultServiceName) &&
            (defaultServiceName != null)) {
            finalService = defaultServiceName;
            service = NSName.create(finalService);
            bservice = Namespace.getService(service);
        }

        // The error reply goes out only when reply-on-error is enabled, and its own failures are
        // ignored so that the EmailException always reaches the caller.
        if (bservice == null) {
           try {
              sendErrMsg("ERROR: Invalid service: " + finalService);
           } catch (Exception e) {}
           throw new EmailException(EmailExceptionBundle.EMAIL_INVALID_SVC + ": " + finalService);
        }
    }

    /**
     * The match is case-insensitive against every type the content manager lists. A miss is logged
     * with the service name and returns false, which leaves write without a content handler for
     * that part.
     */
    public boolean isMimeTypeSupported(String mimeType) {
        for (Enumeration e = cmanager.getSupportedTypes(); e.hasMoreElements();){
            if (mimeType.equalsIgnoreCase((String)e.nextElement()))
               return true;
        }
        Debug2.log(25, 68, mimeType,
           ((NSService) bservice).toString());
        return false;
    }

    /**
     * process the message.
     */
    public void processMessage() throws Exception {

	String contentType = null;
	String subject = null; 

        // The local subject here shadows the field that initService set.
        contentType = msg.getContentType().toLowerCase();
        subject = msg.getSubject();

        Debug.log(6, "Content type: " + contentType + '\n' +
          "Service: " + finalService);

        if (test)                       // test only
            System.out.println("Content type: " + contentType + '\n' +
              "Subject: " + subject);

        // The lowercased type picks the path: any multipart type goes to processMultiPart and
        // text/plain goes to processNoFileMsg. Any other type only produces an error reply, when
        // replies on error are enabled, and no service call.
        if (contentType.startsWith("multipart"))
            processMultiPart();
        else if (contentType.startsWith("text/plain"))
            processNoFileMsg();
        else 
            sendErrMsg("Could not process message: Main message body " +
               "must have content type of text/plain");
    }


    /**
     * This processes messages containing multiple parts.
     */
    public void processMultiPart() throws Exception {

        Multipart mParts =  (Multipart) msg.getContent();
        int count = mParts.getCount();
        // All per-part arrays are sized to the part count so that index i refers to the same body
        // part in msgInV, gProp, outputInfo, outBuffer, contentTypes and filenames.
        msgInV = new Values[count];
        BodyPart mainBody = null;
        String[] contentTypes = null;
        String[] filenames = null;
        ByteOutputBuffer outBuffer[] = null;
        boolean needToProcess = false; 

        // this array holds the output from any request / response
        // work flows.
        outputInfo = new OutputInfo[count];

        gProp = new Values[count];

        outBuffer = new ByteOutputBuffer[count];
        contentTypes = new String[count];
        filenames = new String[count];

        // before processing any attachments, get the posted service arguments
        // and put them in the inputs array, first search parts for plain text
        // body..stop at first instance
        for (int i=0; i<count; i++) {
            // First pass: the first part that has no file name and is text/plain becomes the main
            // body. Its String content is decoded into the service arguments, and the loop stops
            // there.
            if (mParts.getBodyPart(i).getFileName() == null) {
                BodyPart p = mParts.getBodyPart(i);
                if (mParts.getBodyPart(i).getContentType().toLowerCase().
                    startsWith("text/plain")) {
                    try {
                        mainBody = p;
                        if (mainBody.getContent() instanceof String)
                            decodeBody((String) mainBody.getContent());
                        break;
                    } catch (Exception e) {
                        Debug2.log(10, 68);
                        sendErrMsg("Could not process message: Could not"
                        +" decode message body"); 
                        // A body that cannot be read aborts the whole message after the error
                        // reply, so no attachment is processed.
                        throw e;
                    }
                }
            }
        }

       // process the body parts that are attachments or not plain text
       for (int i=0; i<count; i++) {
           BodyPart mBodyPart = mParts.getBodyPart(i);
           if (mBodyPart.getFileName() != null ||
                   !mBodyPart.getContentType().toLowerCase().startsWith("text/plain")) {
               needToProcess = true;
               msgInV[i] = new Values();
               contentTypes[i] = mBodyPart.getContentType().toLowerCase();
               if (!test) {                            // test only

                   // The part stream is drained in 8 KB chunks into memory and closed even when a
                   // read fails.
                   byte[] buffer = new byte[8192];
                   ByteOutputBuffer gBuffer = new ByteOutputBuffer();
                   int n;
                   InputStream is = mBodyPart.getInputStream();
                   try {
                      while ((n = is.read(buffer)) > 0)
                         gBuffer.write(buffer, 0, n);
                   } finally {
                      is.close();
                   }
                   // This copy goes into the part's protocol properties as CONTENT, while gBuffer
                   // itself is kept for the content handler in write.
                   ByteArrayInputStream bais =
                       new ByteArrayInputStream(gBuffer.toByteArray());

                   // keeping track of main body
                   putMsgInfo(msgInV[i], msg, mainBody, mBodyPart, bais, i);
                   outBuffer[i] = gBuffer;
                   filenames[i] = mBodyPart.getFileName();
               }
               if (test) {
                   System.out.println("Part " + i + " with Content Type: " +
                       contentTypes);
                   Enumeration headers = mBodyPart.getAllHeaders();
                   Header h;
                   while (headers.hasMoreElements()) {
                       h = (Header)headers.nextElement();
                       System.out.println(h.getName()+": "+h.getValue());
                   }
                   int b;
                   while ((b = outBuffer[i].read()) != -1)
                       System.out.write(b);
                   System.out.println("\n");
                 }
             }
         }
         if (!test) {                            // test only
           try {
             Runnable rh = null;
             // needToProcess stays false only when every part is unnamed text/plain. In that case
             // one message-level slot at index 0 replaces the per-part arrays, with no raw bytes,
             // so the service input comes from the decoded body alone.
             if (needToProcess) {
                rh = new RunService(outBuffer, msgInV, 
                   contentTypes, filenames);
             } else {
                /*
                 * Message consists entirely of text/plain, so msgInV is
                 * set up with a single entry for the message.
                 */
                msgInV = new Values[1];
                msgInV[0] = new Values();
                putMsgInfo(msgInV[0], msg, null, null, 0);
                /*
                 * No binary data is posted; the decoded body arguments
                 * and msgInV carry the input to the service.
                */
                rh = new RunService(null, msgInV[0], "text/plain", null);
            }
            // Failures from handing the runnable to ThreadManager are logged and rethrown to the
            // caller of processMessage.
            ThreadManager.runTarget(rh);
         } catch (Exception e) {
            Debug2.log(13, 68,
               e.getMessage());
          throw e;
         }
      }
    }
    
   
    /** 
     * This processes a message with no attachments.
     */
     public void processNoFileMsg() throws Exception {

        String contentType = null;

        // One slot is enough because a single-part message is invoked once.
        outputInfo = new OutputInfo[1];
        gProp = new Values[1];

        contentType = msg.getContentType();

        try {
            // Non-String content is skipped, so inService stays null and the service gets only the
            // message details.
            if (msg.getContent() instanceof String)
               decodeBody((String) msg.getContent());
        } catch (Exception e) {
           Debug2.log(10, 68);
           sendErrMsg("Could not process message: Could not decode"
                      +" message body");
           throw e;
        }

        msgInV = new Values[1];
        msgInV[0] = new Values();
        putMsgInfo(msgInV[0], msg, null, null, 0);
        try {
           // Passing null bytes means write uses no content handler and builds the input from the
           // decoded body arguments.
           ThreadManager.runTarget((new RunService(
              null, msgInV[0], contentType, null)));
        } catch (Exception e) {
           Debug2.log(13, 68,
              e.getMessage());
           throw e;
        }
    }

    /**
     * This processes a message with no attachments, posting the raw
     * message content to the service.
     */
     public void processSingleMsg() throws Exception {

        // Unlike processNoFileMsg, this path posts the whole raw message stream, so the content
        // handler for the message's content type parses the input instead of the body arguments
        // being decoded here.
        byte[] buffer = null;
        String contentType = null;
        int n;

        outputInfo = new OutputInfo[1];
        gProp = new Values[1];

        contentType = msg.getContentType();

        // set up the buffering of the input
        ByteOutputBuffer outb = new ByteOutputBuffer();
        buffer = new byte[8192];
        InputStream is = msg.getInputStream();
        while ((n = is.read(buffer)) > 0)
            outb.write(buffer, 0, n);

        if (test) {                             // test only
            int b;
            while ((b= is.read()) != -1)
                System.out.write(b);
            return;
        } 

        /*
         * The buffered message content is posted to the service as the
         * first argument, next to the message info in msgInV.
         */ 
        msgInV = new Values[1];
        msgInV[0] = new Values();
        putMsgInfo(msgInV[0], msg, null, null, 0);
        // Failures from runTarget are logged here but, unlike the other paths, not rethrown.
        try {
           ThreadManager.runTarget((new RunService(
             outb, msgInV[0], contentType, null)));
        } catch (Exception e) {
           Debug2.log(13, 68,
              e.getMessage());
        }
    }

    /**
     * Creates msg info object and associates it to gProp[n] object.
     * Accomodates msgs with multipart or single part body.
     */
    protected void putMsgInfo(Values msgInfoObj, Message message,
       BodyPart mainBody, BodyPart attachment, int n) {
       // Same as the full variant with no attachment bytes, so no CONTENT entry is stored.
       putMsgInfo(msgInfoObj, message, mainBody, attachment, null, n);
    }

    /**
     * variation that also stores the attachment content.
     */
    protected void putMsgInfo(Values msgInfoObj, Message message,
       BodyPart mainBody, BodyPart attachment,
       ByteArrayInputStream bis, int n) {

        // The result stored at gProp[n] has the shape {transport: {protocol: "email", email:
        // {subject, sentdate, recvdate, from, to, cc, bcc, replyto, filename, contenttype,
        // content}}}. Only the keys whose values exist are present. The msgInfoObj argument itself
        // is not written to.
        Values transport = new Values();
        Values email= new Values();
        transport.put("protocol", "email");
        String txt;

        if (mainBody != null) {
          // reads the content of the main body
            try {
                // The main body content is fetched and discarded; only read failures are logged.
                mainBody.getContent();
            } catch (MessagingException me) {
                Debug2.log(14, 68,
                   me.getMessage());
            } catch (IOException me) {
                Debug2.log(14, 68,
                   me.getMessage());
            }
        }

        if (bis != null)
           email.put(CONTENT, bis);

        // File name and content type come from the attachment part, not from the message, and a
        // failure on either one skips the rest of this block.
        if (attachment != null) {
           try {
              if ((txt = attachment.getFileName()) != null)
                 email.put(FILENAME, txt);

              if ((txt = attachment.getContentType()) != null)
                 email.put(CONTENTTYPE, txt);
           } catch (MessagingException me) {
              Debug2.log(15, 68,
                 me.getMessage());
           }
        }

        // get info from message and put in the array of strings
        if (message != null) {
           try {
              // Each header missing from the message is left out. A MessagingException stops the
              // remaining header and address entries, but the entries already added stay.
              if (message.getSubject() != null)
                 email.put(SUBJECT, message.getSubject());
              if (message.getSentDate() != null)
                 email.put(SENTDATE, message.getSentDate().toString());
              if (message.getReceivedDate() != null)
                 email.put(RECVDATE, message.getReceivedDate().toString());

              /*
               * Put addresses.
               */
              addAddressInfo(message.getFrom(), FROM, email);
              addAddressInfo(message.getRecipients(Message.RecipientType.TO),
                 TO, email);
              addAddressInfo(message.getRecipients(Message.RecipientType.CC),
                 CC, email);
              addAddressInfo(message.getRecipients(Message.RecipientType.BCC),
                 BCC, email);
              addAddressInfo(message.getReplyTo(), REPLYTO, email);
           } catch (MessagingException me) {
              Debug2.log(16, 68,
                 me.getMessage());
           }
        }

        /*
         * Fully populated object is passed as 'email' in the 'transport'
         * object below:
         */
        transport.put("email", email);

        /*
         * Up to now we were just putting stuff in variable transport, now
         * pass it in the gProp array with key "transport".
         */
        gProp[n] = new Values();
        // This replaces any earlier entry at index n, such as when the multipart path falls back
        // to a single slot at index 0.
        gProp[n].put("transport", transport);
     }

    /**
     * This will return a templated response if it exists.  The logic locates
     * a template and encodes the values with a Reporter.
     */
    public boolean putOutputTemplate(OutputStream out, Values vals)
      throws IOException {

      // Returns true only when a template file was found and written to out, and false when
      // service is null or no template applies. The name comes from $template in vals, or else
      // from the service's default template. It gets the template type as a suffix, "xml" by
      // default, unless it already ends with that text. For example, template "resp" with type
      // "html" resolves to resp.html in the package template directory. isInDir rejects any name
      // that would resolve outside that directory.
      boolean b = false;
      Coder coder;
      com.wm.lang.ns.Package pkg;
      if (service != null) {

         pkg = ((NSNode) bservice).getPackage();
         String type = bservice.getTemplateType();
         if (type == null) type = "xml";

         // first check $template to see name of template requested
         String template = vals.getString("$template");
         // then get default template associated to document
         if (template == null)
             template = bservice.getTemplate();

         // if a template has been specified attempt to normalize name and
         // see if it exists, if so, use it
         if (template != null) {
            File tdir = ((com.wm.app.b2b.server.Package) (Object) pkg).getStore().getTemplateDir();
            File tfile;
            if (!template.endsWith(type))
               tfile = new File(tdir, template+"."+type);
            else
               tfile = new File(tdir, template);

            if (isInDir(tdir, tfile) && tfile.exists()) {
               // use reporter class to get templated output.
               coder = new Reporter(tfile.getName(), tdir);
               coder.encode(out, vals);
               b = true;
            }
         }
      }
      return b;
    }

    /**
     * send messages when email processing error is encountered.
     */
    public void sendErrMsg(String msg) {

     // Does nothing unless reply-on-error was requested. A new Reply is built for each error, and
     // any failure to build or send it is ignored.
     if (!msgReplyonErr) return;
        try {
            Reply r = new Reply();
            r.addBody(msg);
            r.send();
        } catch (Exception e) {}
    }

    /**
     * set the authentication.
     */
    public void setAuthorize(boolean auth, String everyOne) {
        // Without authentication every invocation runs as a User built from everyOne. With
        // authentication the user is cleared here and resolved in run from the $user and $pass
        // body arguments.
        authRequired = auth;
        if (!authRequired)
           user = new User(everyOne);
        else
           user = null;
    }

    public void setListenerKey(String key) {
        listenerKey = key;
    }

    public void setReply(boolean reply) {
        msgReply = reply;
    }

    /**
     * Holds one invocation's result: data becomes a reply attachment named after filename, and
     * processOutput skips the entry when either outV or data is null.
     */
    protected class OutputInfo {
        Values outV = null;
        String filename = null;
        byte[] data;

        public OutputInfo(byte[] d, Values v, String fname) {
           outV = v;
           filename = fname;
           data = d;
        }
    }
   
    /**
     * need Reply to email server.
     */            
    protected class Reply {
        
        String smtp_server = null;
        MimeMessage rmsg = null;
        Multipart mp = null;
        Session rsession = null;
        
    /**
     * Constructor for replying to the email.
     */
        public Reply() throws Exception {
            // The value of watt.server.smtpServer is written into the JVM-wide system properties
            // as mail.smtp.host. When that setting is absent, the existing mail.smtp.host
            // configuration is read but not copied in.
            Properties props = System.getProperties();
            smtp_server = Config.getProperty(null, "watt.server.smtpServer");
            if (smtp_server == null)
                smtp_server = Config.getProperty(null, "mail.smtp.host");
            else
                props.put("mail.smtp.host", smtp_server);
            // Session.getDefaultInstance returns the JVM's shared default session, which takes
            // these properties only on its first creation.
            rsession = Session.getDefaultInstance(props, null);
            rmsg = new MimeMessage(rsession);
            Address[] recips = null;
            // The reply goes to Reply-To, or to From when there is none. With neither, the
            // constructor throws, and callers end up with no reply object.
            if ((recips = msg.getReplyTo()) == null)
                recips = msg.getFrom();
            if (recips == null)
                throw new Exception("No recipients to reply to");
            rmsg.setRecipients(Message.RecipientType.TO, recips);
            // The reply is sent as the first To address of the original message; without one,
            // setFrom() uses the session's local address.
            if ((recips = msg.getRecipients(Message.RecipientType.TO)) != null)
               rmsg.setFrom(recips[0]);
            else
               rmsg.setFrom();
            rmsg.setSubject("Re: " + msg.getSubject());
            rmsg.setSentDate(new java.util.Date());
        }

        /**
         * The multipart is created on the first attachment. Each part is named filename plus
         * ".out", or "xml.out" when no name is given, and is marked 7bit. Any failure drops that
         * attachment silently.
         */
        public void addAttachment(byte[] data, String filename) {
            try {
               if (mp == null)
                   mp = new MimeMultipart();
               InternetHeaders headers = new InternetHeaders();
               MimeBodyPart b = new MimeBodyPart(headers, data);
               /*
                * if no file name is given, default to "xml.out".
                */
               if (filename != null)
                  b.setFileName(filename + ".out");
               else
                  b.setFileName("xml.out");
               b.setHeader("Content-Transfer-Encoding", "7bit");
               mp.addBodyPart(b);
            } catch (Exception e) {}
        }

        public void addBody(String b) {
           try {
               // Sets plain-text content on the reply; if attachments exist, send replaces this
               // content with the multipart, so the text does not appear.
               rmsg.setContent(b, "text/plain");
           } catch (Exception e) {}
        }

        /**
         * Attachments, when any exist, become the whole message content just before sending.
         * Transport failures are logged with the first To recipient and not thrown.
         */
        public void send() throws MessagingException {
            if (rmsg == null) return;
            if (mp != null) rmsg.setContent(mp);
            try {
                Transport.send(rmsg);
            } catch (MessagingException me) {
               Debug2.log(22, 68,
                  rmsg.getRecipients(Message.RecipientType.TO)[0].toString());
            }
        }
    }

    /**
     * class to run service depending upon the message type.
     */                  
     public class RunService implements Runnable {

         ByteOutputBuffer[] in = null;
         Values [] msgInV = null;
         String[] mimeType = null;
         String[] filenames = null;

         Reply reply = null;
         int outlen = 0;
         
         // Used for a single input
         public RunService(ByteOutputBuffer in, Values msgInV,
             String mimeType, String filename) {
            // Wraps the single input in one-element arrays so run and write handle both message
            // shapes through the same loop.
            this.in = new ByteOutputBuffer[1];
            this.msgInV = new Values[1];
            this.mimeType = new String[1];
            this.filenames = new String[1];

            this.in[0] = in;
            this.msgInV[0] = msgInV;
            this.mimeType[0] = mimeType;
            this.filenames[0] = filename;
            try {
                reply = new Reply();
            } catch (Exception e) {}
         }

         // Used with multipart messages
         public RunService(ByteOutputBuffer[] input, Values[] msgInV,
            String[] mimeType, String[] filenames) {
            this.in = input;
            this.msgInV = msgInV;
            this.mimeType = mimeType;
            this.filenames = filenames;

            try {
                // When no Reply can be built, for example because the message has no reply
                // address, reply stays null and processOutput sends nothing.
                reply = new Reply();
            } catch (Exception e) {}
         }

         /**
          * Runs only when a reply object exists and replies are enabled. It attaches the first
          * outlen results that have both values and data, then sends the reply; failures are
          * logged.
          */
         private void processOutput() {
            if (reply == null) return;

            // setup reply
            if (!msgReply) return;
            if (outputInfo == null) return;

            try {
                for (int i=0; i< outlen ; i++){
                     if (outputInfo[i].outV == null || outputInfo[i].data == null)
                         continue;
                     reply.addAttachment(outputInfo[i].data, outputInfo[i].filename);
                }
                reply.send();
            } catch (Exception e) {
                Debug2.log(13, 68,
                   e.getMessage());
            }
         }

        /**
         * This will return a templated response if it exists.  The logic locates
         * a template and encodes the values with a Reporter.
         */
        private boolean putOutputTemplate(OutputStream out, Values vals)
            throws IOException {

            boolean b = false;
            Coder coder;
            com.wm.lang.ns.Package pkg;
            if (service != null) {

               pkg = ((NSNode) bservice).getPackage();
               String type = bservice.getTemplateType();
               if (type == null) type = "xml";

               // first check $template to see name of template requested
               String template = vals.getString("$template");
               // then get default template associated to document
              if (template == null)
                  template = bservice.getTemplate();

               // if a template has been specified attempt to normalize name and
               // see if it exists, if so, use it
               if (template != null) {
                  File tdir = ((com.wm.app.b2b.server.Package) (Object) pkg).getStore().getTemplateDir();
                  File tfile;
                  if (!template.endsWith(type))
                      tfile = new File(tdir, template+"."+type);
                  else
                      tfile = new File(tdir, template);

                  if (isInDir(tdir, tfile) && tfile.exists()) {
                     // use reporter class to get templated output.
                     coder = new Reporter(tfile.getName(), tdir);
                     coder.encode(out, vals);
                     b = true;
                  }
             }
          }
          return b;
        }

        /**
         * Keeps credential fields out of the output before it is encoded into reply attachments.
         */
        private void rmMsgInfo(Values outV) {
           // Prevent username and password from being set for output
           if (outV.containsKey(PASSWORD))
               outV.remove(PASSWORD);
           if (outV.containsKey(USERNAME))
               outV.remove(USERNAME);
        }

        /**
         * The order matters: the listener key is set first, then the user is checked and bound to
         * the invoke state, and only then are the parts invoked. A failed check sends an error
         * reply and invokes nothing.
         */
        public void run()  {

            // Serious error: cannot process requests unless listener key
            // is set up.
            if (listenerKey == null) {
                Debug2.log(12, 68);
                return;
            }

            // Internal listener key used to define protocol info
            InvokeState.setCurrentListenerKey(listenerKey);

            /*
             * User validation - if not required use the user set by
             * setAuthorize.
             */
            if (authRequired) {
                user = UserManager.getUser(username);
                // A missing user or a missing password fails the same way as a wrong password.
                if (user == null || password == null) {
                    sendErrMsg("Authorization Failed");
                    return;
                }
                if (!user.checkPassword(password)) {
                    sendErrMsg("Authorization Failed");
                    return;
                }
                InvokeState.setCurrentUser(user);
                InvokeState.setSessionUser(user);
            } else {
                InvokeState.setCurrentUser(user);
                InvokeState.setSessionUser(user);
            }

            // Each non-null slot gets protocol info from gProp at the same index. When no invoke
            // state exists yet, that is only attached once write has created one. An
            // AccessException stops all remaining parts, while any other failure is logged and the
            // next part is still tried.
            int len = in.length;
            // messages can contain multiple parts or a single part;
            // parts without input are skipped
            for (int i=0; i<len; i++) {
                if (msgInV[i] == null) continue;
                // create a protocol object, await to set until
                // invoke state is created in write()
                EmailProtocolInfo pinfo = new EmailProtocolInfo(gProp[i]);
                if (InvokeState.getCurrentState() != null)
                    InvokeState.getCurrentState().setProtocolInfoIf(pinfo);
                try {
                    write(in[i], msgInV[i], mimeType[i], filenames[i]);
                } catch (AccessException ae) {
                    sendErrMsg("Access denied for user " + user.toString() +
                        " to service " + service.toString());
                    Debug2.log(9, 68,
                             user.toString(), service.toString());
                    return;
                } catch (Exception e) {
                    Debug2.log(13, 68,
                       e.getMessage());
                }
            }

            /*
             * Send the collected output as a reply.
             */
            if (outputInfo != null)
                processOutput();
        }

        /**
         *  Write input msgInV and mimeType to the service.
         */
        public void write(ByteOutputBuffer in, Values msgInV,
            String mimeType, String filename) throws IOException,
            EmailException, com.wm.app.b2b.server.AccessException {
            
            // Merges the handler's parsed values, then the decoded body arguments, then msgInV
            // into one input. It invokes the service resolved in initService and stores the
            // encoded output in the next outputInfo slot.
            Values output = null;

            try {
                // look up the service and its content handler
                BaseService bservice = Namespace.getService(service);
                if (bservice == null)
                    throw new EmailException("no such service: " + service);
                ContentInfo cinfo = new ContentInfo(mimeType);
                String ctype = cinfo.getContentType();
                ContentHandler chandler = null;
                // A handler is used only when there are raw bytes and their type is supported. An
                // unsupported type leaves the input built without parsing those bytes.
                if (in != null && isMimeTypeSupported(ctype)) {
                    chandler = ServerAPI.getContentHandler(ctype);
                    if (chandler == null)
                    throw new EmailException("unknown content type: " + ctype);
                }

                InvokeState invstate = InvokeState.getCurrentState();
                if (invstate == null) {
                    invstate = new InvokeState();
                    InvokeState.setCurrentState(invstate);
                }
                invstate.setService(bservice);
                invstate.setContentInfo(cinfo);

                Values input = null;
                if (in == null || chandler == null)
                  input = new Values();
                else
		  input = chandler.getInputValues(
                     new ByteArrayInputStream(in.toByteArray()), invstate);

                if (inService != null)
                   input.copyFrom(inService);

                if (msgInV != null)
                   input.copyFrom(msgInV);

                // The invoke uses the outer service resolved in initService, while the local
                // lookup above only feeds the invoke state.
                output = ServiceManager.invoke(EmailTransaction.this.bservice, input, false);
                rmMsgInfo(output);

                // A service may set the private field $msgBytesOut, a byte
                // array that is used as the entire response/reply.
                byte[] tdata = (byte[]) output.getPrivate("$msgBytesOut");
                // A $msgBytesOut byte array in the output is used as the attachment verbatim,
                // skipping all encoding.
                if (tdata != null) {
                   outputInfo[outlen] = new OutputInfo(tdata, output, filename);
                   outlen++;
                } else {
                   ByteOutputBuffer outbuf = new ByteOutputBuffer();
                 // Encoding falls through three steps: a template if one exists, then the part's
                 // own handler for types other than text/plain, and otherwise XML. For example, a
                 // text/plain message with no template gets its output encoded by
                 // ContentHandler_XML.
                 if (!putOutputTemplate(outbuf, output)) {
                   if (chandler != null && !ctype.toLowerCase().startsWith("text/plain"))
                       chandler.putOutputValues(outbuf, output, invstate);
                   else {
                       chandler = new ContentHandler_XML();
                       chandler.putOutputValues(outbuf, output, invstate);
                   }
                 }
                 if (outbuf.size() == 0)
                      tdata = new byte[0];
                 else
                      tdata = outbuf.toByteArray();
                 // outlen grows by one per successful invocation, so it never exceeds the part
                 // count that outputInfo was sized to.
                 outputInfo[outlen] = new OutputInfo(tdata, output, filename);
                 outlen++;
             }
          } catch (com.wm.app.b2b.server.AccessException ae) {
               // Access errors are passed through unchanged so run can report the denial. Every
               // other failure is wrapped as an EmailException with a "Server Error" message.
               throw ae;
          } catch (Exception ee) {
               throw new EmailException("Server Error: " + ee.getMessage());
          }
       }
    }

    /**
     * Email protocol key info.
     */
    protected class EmailProtocolInfo implements ProtocolInfoIf {
        /**
         * The gProp entry for one slot, whose only key is "transport".
         */
        Values props;

        /**
         * creates the email protocol information.
         */
        public EmailProtocolInfo(Values v) {
            props = v;
        }
        /**
         * retrives values.
         */
        public Object getProtocolProperty(String key) {
            if (props == null) return null;
            return props.get(key);
        }
        /**
         * returns the property keys.
         */
        public String[] getProtocolPropertyList() {
            return props.getValueKeys();
        }
        /**
         * returns null.
         */
        public IData getResponseProtocolProperties() {
            return null;
        }
        /**
         * return false.
         */
        public boolean setProtocolProperty(String key, String val) {
           // Always refuses, so services can read the email properties but cannot change them.
           return false;
       }
    }
}
