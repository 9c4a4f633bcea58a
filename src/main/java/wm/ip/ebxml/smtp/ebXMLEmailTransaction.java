/*
 * Wraps a received ebXML email as a server transaction. create accepts only multipart/related
 * messages whose type parameter is text/xml, and returns null for anything else. initService drops
 * reply and bounce messages by their subject, then resolves the target service from the normal
 * name with a fallback to the default name. If neither name resolves, it emails the sender and
 * throws. processMessage serializes the whole message and runs it on a server thread. The methods
 * share state through inherited fields: msg, subject, finalService, service, bservice and the
 * msgInV, outputInfo and gProp arrays.
 */
package wm.ip.ebxml.smtp;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.net.email.EmailException;
import com.wm.net.email.EmailTransactionIf;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Debug2;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.Message;

import wm.ip.ebxml.trp.ContentInfo;

/**
* Email protocol-specific transaction details, derived from EmailTransaction
*
*/
public class ebXMLEmailTransaction
    extends EmailTransaction
{
    /**
    * Constructor.
    */
    public ebXMLEmailTransaction()
    {

    }

    /**
     * Hands every argument to the inherited constructor, and any EmailException it raises
     * propagates to the caller.
     */
    public ebXMLEmailTransaction(Message msg, String normalService, String defaultService, boolean replyOnError, String connUserID) throws EmailException {
        super(msg, normalService, defaultService, replyOnError, connUserID);
    }

    /**
     * For example, "multipart/related; type=\"text/xml\"; boundary=b" passes the check, because
     * ContentInfo strips the quotes and both comparisons ignore case. If the constructor fails,
     * create returns null, exactly as it does for an unsupported type.
     */
    public EmailTransactionIf create(Message msg, String normalService, String defaultService, boolean replyOnError, String connUserID)
            throws Exception
    {
        ContentInfo cti;

        String contentType = msg.getContentType();

        // parse the sub content type and add as attribute
        cti = new ContentInfo(contentType);

        ValuesEmulator.put(IDataFactory.create(), "contentInfo", getContentIData(cti));
        contentType = cti.getContentType();
        // getParam trims and lowercases the key, matching how ContentInfo stored it, and returns
        // null when there is no type parameter, so the check below fails.
        String subtype = cti.getParam("type");

        boolean bSupported = "multipart/related".equalsIgnoreCase(contentType) && "text/xml".equalsIgnoreCase(subtype);
        if (bSupported)
        {
            try
            {
                return new ebXMLEmailTransaction(msg, normalService, defaultService, replyOnError, connUserID);
            }
            catch (Exception e)
            {
                // not handled by this transaction
            }
        }
        return null;
    }

    /**
     * Copies the main type under "Content-type" and then each parameter under its lowercased name.
     * Hashtable enumeration order is unspecified, so the parameter entries appear in no fixed
     * order.
     */
    private IData getContentIData(ContentInfo ci)
    {
        IData result = IDataFactory.create();
        IDataCursor cur = result.getCursor();
        cur.insertAfter("Content-type", ci.getContentType());

        Hashtable table = ci.getContentTypeParameters();
        String key = null;
        String value = null;

        Enumeration keys = table.keys();
        while (keys.hasMoreElements())
        {
           key = (String)keys.nextElement();
           value = (String)table.get(key);
           cur.insertAfter(key, value);
        }
        cur.destroy();
        return result;
    }


    /**
    * Calculate the final target service
    * notify email sender of errors
    *
    * @param normalService   normal extracted service name
    * @param defaultService  default container service name
    * @exception EmailException    maps any error messages
    */
    protected void initService(String normalService, String defaultService)
        throws EmailException
    {
        // read the subject to skip reply and returned messages
        try
        {
            // A subject that cannot be read is treated as no subject, so neither skip filter
            // applies.
            super.subject = super.msg.getSubject();
        }
        catch (Exception e)
        {
            super.subject = null; // Ignore exception
        }
        // skip reply email msg
        if ( super.subject != null )
        {
            // The reply check is case-sensitive and needs the trailing space, so "RE: x" is not
            // skipped. The bounce check matches a subject like "Returned mail: see transcript"
            // because, lowercased and trimmed, it starts with "returned" and contains "mail".
            if ( super.subject.startsWith("Re: ") )
            {
                throw new EmailException("Skipping processing reply email message");
            }
            else if ( super.subject.trim().toLowerCase().startsWith("returned") && (super.subject.toLowerCase().indexOf("mail") != -1 ) )
                throw new EmailException(EmailExceptionBundle.EMAIL_SKIP_RETURNED_MSG);
        }
        // An empty normal name counts as absent. Only null excludes the default name, so an empty
        // default name is still accepted here.
        if (normalService != null && normalService.length() > 0)
        {
            super.finalService = normalService;
        }
        else if (defaultService != null)
        {
            super.finalService = defaultService;
        }
        else
        {
            throw new EmailException(EmailExceptionBundle.EMAIL_INVALID_SVC);
        }
        super.service = NSName.create(super.finalService);
        super.bservice = Namespace.getService(super.service);

        // if not successful, try again with default service if it exists and unique
        if (super.bservice == null)
        {
            // Retries only when a default exists and differs from the name that just failed, so
            // the same lookup never runs twice.
            if (!super.finalService.equals(defaultService) && (defaultService != null))
            {
                super.finalService = defaultService;
                super.service = NSName.create(super.finalService);
                super.bservice = Namespace.getService(super.service);
            }
        }
        // if still not successful, notify sender of error
        if (super.bservice == null)
        {
            try
            {
                // A failure to notify the sender is ignored so that the EmailException below is
                // still thrown.
                sendErrMsg("ERROR: Invalid service: " + super.finalService);
            }
            catch (Exception e)
            {
                // ignore failures while notifying the sender
            }

            // The message is the bundle key followed by the service name, for example
            // "emailInvalidSvc: pkg:svc".
            throw new EmailException(EmailExceptionBundle.EMAIL_INVALID_SVC  + ": " + super.finalService);
        }
    }

    /**
     * All MIME types are accepted.
     *
     */
   public boolean isMimeTypeSupported(String contentType)
   {

       // Returns true for every argument, including null.
       return true;
   }

    /**
    * Process the received email message.
    *
    * @exception Exception any errors while reading the message
    */

    public void processMessage() throws Exception
    {
        // Each array holds a single slot because the whole message is processed as one unit.
        super.outputInfo = new OutputInfo[1];
        super.gProp = new Values[1];
        String contentType = super.msg.getContentType();
        ByteOutputBuffer msgBuffer = new ByteOutputBuffer();
        // Message.writeTo writes the headers together with the content, so the buffer holds the
        // full raw message.
        super.msg.writeTo(msgBuffer);
        super.msgInV = new Values[1];
        super.msgInV[0] = new Values();
        // Fills msgInV[0] before the service starts so that RunService receives the message
        // details along with the buffer.
        putMsgInfo(super.msgInV[0], super.msg, null, null, 0);
        try
        {
            // Any exception is logged and not rethrown, so the caller sees a normal return.
            ThreadManager.runTarget( new RunService(msgBuffer, super.msgInV[0], contentType, null ));
        }
        catch (Exception e)
        {
            Debug2.log(13, 68, e.getMessage());

        }
    }


}
