/*
 * Integration Server services that install the ebXML package. startup sets ACLs, registers a
 * multipart content handler when needed and an email transaction, loads the config file and runs
 * the TN, coder and signature initializers, then registers the envelope document types, the ebXML
 * processing rule and the delivery service with Trading Networks. registerDefaultDocTypes adds
 * each of five types through the wm.tn.doctype services and updates existing ones only when asked;
 * reloadConfig re-reads the config, resets TempCache and runs TN:init again. Failures in the setup
 * phase of startup abort it, while registration failures are only logged.
 */
package wm.ip.ebxml;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.tn.doc.BizDocType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import wm.ip.ebxml.coder.EnvelopeConstants;
import wm.ip.ebxml.doc.ebXMLEnvelopeDocType;
import wm.ip.ebxml.resources.BundleUtil;
import wm.ip.ebxml.trp.ContentHandlerFactory_MP_REL;

public final class ebif implements EnvelopeConstants {

    /**
     * Writes the five envelope document type IDs into the pipeline under fixed keys; it reads no
     * input.
     */
    public static final void getDefaultDocIDs(com.wm.data.IData pipeline)
            throws com.wm.app.b2b.server.ServiceException {

        // --- <<IS-START(getDefaultDocIDs)>> ---
        // @sigtype java 3.5
        ValuesEmulator.put(pipeline, "defaultDocID", ebXMLEnvelopeDocType.DOCTYPEID_DEFAULT);
        ValuesEmulator.put(pipeline, "payloadDocID", ebXMLEnvelopeDocType.DOCTYPEID_PAYLOAD);
        ValuesEmulator.put(pipeline, "receiptDocID", ebXMLEnvelopeDocType.DOCTYPEID_RECEIPT);
        ValuesEmulator.put(pipeline, "errorDocID", ebXMLEnvelopeDocType.DOCTYPEID_ERROR);
        ValuesEmulator.put(pipeline, "routingDocID", ebXMLEnvelopeDocType.DOCTYPEID_ROUTING);
        // --- <<IS-END>> ---
    }

    public static final void registerDefaultDocTypes(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(registerDefaultDocTypes)>> ---
        // @sigtype java 3.5
        boolean update;
        BundleUtil.log(6, "ESEBXL.000000.000009");
        // Only the exact string "true" turns on updating of types that already exist; absent or
        // any other value only adds the missing ones.
        if ("true".equals(ValuesEmulator.getString(pipeline, "doUpdate"))) {
            update = true;
        } else {
            update = false;
        }

        // All five registrations run; exist becomes true if at least one type was already
        // registered, not only when all were.
        boolean exist = false;
        if (registerDocType(ebXMLEnvelopeDocType.createDefaultDocType(), update)) {
            exist = true;
        }
        if (registerDocType(ebXMLEnvelopeDocType.createPayloadDocType(), update)) {
            exist = true;
        }
        if (registerDocType(ebXMLEnvelopeDocType.createReceiptDocType(), update)) {
            exist = true;
        }
        if (registerDocType(ebXMLEnvelopeDocType.createErrorDocType(), update)) {
            exist = true;
        }
        if (registerDocType(ebXMLEnvelopeDocType.createRoutingDocType(), update)) {
            exist = true;
        }

        ValuesEmulator.put(pipeline, "exist", (exist ? "true" : "false"));
        // --- <<IS-END>> ---
    }

    /**
     * Registers TN:reliableDelivery with TN as the delivery service "ebXML"; TN calls it with
     * bizdoc, retriesRemaining and time. Registering again replaces the earlier registration.
     */
    public static final void registerDeliveryService(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(registerDeliveryService)>> ---
        // @sigtype java 3.5
        IData pl = IDataFactory.create();
        ValuesEmulator.put(pl, "serviceName", "ebXML");
        ValuesEmulator.put(pl, "service", "wm.ip.ebxml.TN:reliableDelivery");
        try {
            Service.doInvoke(NSName.create("wm.tn.delivery:registerService"), pl);
        } catch (ServiceException e) {
            // A ServiceException passes through unchanged; any other exception is wrapped with its
            // toString() as the message.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e.toString());
        }
        // --- <<IS-END>> ---
    }

    /**
     * Returns whether the view probe found the type, whatever happens in the add or update that
     * follows.
     */
    private static boolean registerDocType(final BizDocType docType,
            boolean update) {
        // --- <<IS-START(registerDocType)>> ---
        boolean exists = false;
        // check if it exists
        IData pl = IDataFactory.create();
        ValuesEmulator.put(pl, "typeId", docType.getId());
        try {
            // Any exception from the view service, as well as a result without an IData under
            // type, counts as not existing, which leads to an add.
            Service.doInvoke(NSName.create("wm.tn.doctype:view"), pl);
            if (ValuesEmulator.get(pl, "type") instanceof IData) {
                BundleUtil.log(6, "ESEBXL.000000.000010",
                        docType.getName());
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }

        // add or update
        pl = IDataFactory.create();
        ValuesEmulator.put(pl, "type", docType);

        // An existing type with update false is left as it is.
        if (exists) {
            if (update) {
                try {
                    Service.doInvoke(NSName.create("wm.tn.doctype:update"), pl);
                    BundleUtil.log(6, "ESEBXL.000000.000011",
                            docType.getName());
                } catch (Exception e) {
                    // Failures of update or add are only logged, so the caller never sees them.
                    BundleUtil.log(6, "ESEBXL.000000.000013",
                            e.toString());
                }
            }
        } else {
            try {
                Service.doInvoke(NSName.create("wm.tn.doctype:add"), pl);
                BundleUtil.log(6, "ESEBXL.000000.000012",
                        docType.getName());
            } catch (Exception e) {
                BundleUtil.log(6, "ESEBXL.000000.000014",
                        e.getMessage());
            }
        }

        return exists;
        // --- <<IS-END>> ---
    }

    /**
     * Registers the TN processing rule "ebXML" for the five default document types; it persists
     * them. Registering again replaces the earlier rule.
     */
    public static final void registerProcessingRules(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(registerProcessingRules)>> ---
        // @sigtype java 3.5
        IData flags = IDataFactory.create();
        ValuesEmulator.put(flags, "persist?", "yes");
        IData rule = IDataFactory.create();
        ValuesEmulator.put(rule, "RuleName", "ebXML");
        // The rule lists the DOCTYPE_ names, while getDefaultDocIDs hands out the DOCTYPEID_
        // constants.
        ValuesEmulator.put(rule, "DocTypes", new String[] {
                ebXMLEnvelopeDocType.DOCTYPE_DEFAULT, ebXMLEnvelopeDocType.DOCTYPE_PAYLOAD,
                ebXMLEnvelopeDocType.DOCTYPE_RECEIPT, ebXMLEnvelopeDocType.DOCTYPE_ERROR,
                ebXMLEnvelopeDocType.DOCTYPE_ROUTING});
        ValuesEmulator.put(rule, "Flags", flags);
        IData pl = IDataFactory.create();
        ValuesEmulator.put(pl, "rule", rule);
        try {
            Service.doInvoke(NSName.create("wm.tn.route:addRule"), pl);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e.toString());
        }
        // --- <<IS-END>> ---
    }

    public static final void reloadConfig(IData pipeline)
            throws ServiceException {

        // --- <<IS-START(reloadConfig)>> ---
        // @subtype unknown
        // @sigtype java 3.5
        Config.create("packages/WmebXML/config/config.cnf");

        // Dropping the TempCache instance makes the next current() build a fresh one that reads
        // wm.ebxml.caching from the config just re-created, with no named caches, so puts are
        // ignored until create is called again.
        TempCache.init();

        try {
            IData pl = com.wm.data.IDataFactory.create();
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:init"), pl);
        } catch (Exception e) {
            throw new ServiceException(e.toString());
        }
        // --- <<IS-END>> ---
    }

    public static final void startup(IData pipeline) throws ServiceException {

        // --- <<IS-START(startup)>> ---
        // @sigtype java 3.5
        BundleUtil.log(4, "ESEBXL.000000.000007");

        ServiceManager.setAclGroup("wm.ip.ebxml",
                "Developers");
        ServiceManager.setAclGroup("wm.ip.ebxml.MSH:receive",
                "Anonymous");

        try {
            ContentHandler multipartHandler = ServerAPI.getContentHandler(
                    CONTENT_TYPE_VAL);
            // A handler for CONTENT_TYPE_VAL is kept only when its class name starts with
            // wm.ip.trp; a missing one or any other is replaced by ContentHandlerFactory_MP_REL.
            if ((multipartHandler == null)
                    || ((!multipartHandler.getClass().getName().startsWith(
                            "wm.ip.trp")))) {
                ServerAPI.registerContentHandler(CONTENT_TYPE_VAL,
                        new ContentHandlerFactory_MP_REL());
                BundleUtil.log(6, "ESEBXL.000000.000019");
            }

            com.wm.data.IData pl = com.wm.data.IDataFactory.create();
            ValuesEmulator.put(pl, "name", "ebXMLEmailTransaction");
            ValuesEmulator.put(pl, "className",
                    "wm.ip.ebxml.smtp.ebXMLEmailTransaction");

            Service.doInvoke(NSName.create(
                    "wm.server.net.email:registerEmailTransaction"), pl);

            Config.create("packages/WmebXML/config/config.cnf");

            // The same pl, still holding name and className from the email registration, is passed
            // to TN:init.
            Service.doInvoke(NSName.create("wm.ip.ebxml.TN:init"), pl);

            wm.ip.ebxml.coder.util.init();

            wm.ip.ebxml.sig.Config.current();
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ServiceException(t.toString());
        }

        // Failures from here on are logged and swallowed, so startup completes even if
        // registration fails; since both invokes share one try, a failed rule registration skips
        // the delivery service.
        try {
            IData pl = IDataFactory.create();
            // Called directly with a fresh pipeline that has no doUpdate, so existing types are
            // not updated at startup.
            registerDefaultDocTypes(pl);
            ValuesEmulator.getString(pl, "exist");
            Service.doInvoke(NSName.create(
                    "wm.ip.ebxml.ebif:registerProcessingRules"), pl);

            Service.doInvoke(NSName.create(
                    "wm.ip.ebxml.ebif:registerDeliveryService"), pl);

        } catch (Exception e) {
            BundleUtil.log(6, "ESEBXL.000000.000008",
                    e.getMessage());
        }
        // --- <<IS-END>> ---
    }
    // --- <<IS-START-SHARED>> ---
    static final ebif _instance = new ebif();

    static ebif _cast(Object o) {

        return (ebif)o;
    }

    static ebif _newInstance() {

        return new ebif();
    }
    // --- <<IS-END-SHARED>> ---
}
