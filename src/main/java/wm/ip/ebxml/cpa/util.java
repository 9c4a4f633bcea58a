/*
 * Reads and applies ebXML collaboration-agreement (CPA) data held in webMethods Trading Networks.
 * Each public method is a service step that reads its inputs from the pipeline IData and writes
 * its results back into the same IData. retrieveTPA loads a TPA, caching it per sender, receiver
 * and CPAId, and can bump its control number under a store lock. applyTPAConstraints then checks
 * that TPA's time window and invocation limit. createProfile builds or extends a partner profile
 * from a PartyInfo block, using parseURL and the private helpers getTypeCode, isIDExists and
 * isEqual. The remaining methods map CPA fields to delivery settings, pick a packaging part and
 * test for an object. Rule breaks are reported as an "error" IData with severity, location and
 * errorMsg, and missing required inputs throw ServiceException.
 */
package wm.ip.ebxml.cpa;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.tpa.TPAStoreException;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Debug;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import wm.ip.ebxml.Config;
import wm.ip.ebxml.TempCache;
import wm.ip.ebxml.resources.BundleUtil;

/**
 * Has no instance state; every operation is a static method that works only on the pipeline it is
 * given.
 */
public final class util
{

// fields
static final util _instance = wm.ip.ebxml.cpa.util._newInstance();

/**
 * Level given to each Debug.log call in this class: the profile, ID and connection details built
 * in createProfile and lock-release failures in retrieveTPA.
 */
private static int debugLevel = 6;
// methods
static util _cast(Object a) { return (util)a; }
static util _newInstance() { return new util(); }


/**
 * Checks a TPA against its Start/End window and its ConversationConstraints invocationLimit. A
 * broken rule does not throw: it puts an "error" record into the pipeline and returns, so later
 * checks are skipped. The time check runs only when both Start and End are present. The limit
 * check runs only when invocationLimit is present.
 */
public static final void applyTPAConstraints (IData pipelineIn) throws ServiceException
{
    IData tpa = (IData)ValuesEmulator.get(pipelineIn, "tpa");
    if (tpa == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:applyTPAConstraints", "tpa"}));
    }
    IData tpaData = (IData)ValuesEmulator.get(tpa, "tpaData");
    String start = ValuesEmulator.getString(tpaData, "Start");
    String end = ValuesEmulator.getString(tpaData, "End");
    if (start != null && end != null)
    {
        IData pipelineOut;
        String val;
        SimpleDateFormat sdf;
        Date now;
        Date t1;
        Date t2;
        // The quoted 'Z' is a literal character, not a zone field, so the current time and both
        // bounds are read in the formatter's default zone and compare consistently.
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        pipelineOut = IDataFactory.create(1);
        ValuesEmulator.put(pipelineOut, "pattern", pattern);

        try
        {
            // The current time comes from the dateTimeString service in the same pattern, so it
            // can be parsed by the same formatter as Start and End.
            Service.doInvoke(NSName.create("wm.ip.ebxml.coder.util:dateTimeString"), pipelineOut);
            val = ValuesEmulator.getString(pipelineOut, "value");
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }

        sdf = new SimpleDateFormat(pattern);
        now = null;
        t1 = null;
        t2 = null;
        try
        {
            now = sdf.parse(val, new ParsePosition(0));
            t1 = sdf.parse(start);
            t2 = sdf.parse(end);
        }
        catch (Exception e)
        {
            throw new ServiceException("Cannot parse timestamp string for Start/End");
        }
        // The bounds are inclusive: a current time exactly equal to Start passes, and only a
        // strictly earlier one is rejected.
        if (now.before(t1))
        {
            IData err = IDataFactory.create(3);
            ValuesEmulator.put(err, "severity", "Error");
            ValuesEmulator.put(err, "location", "TPA/Start");
            ValuesEmulator.put(err, "errorMsg", "Cannot parse timestamp string");
            ValuesEmulator.put(pipelineIn, "error", err);
            return;
        }
        // Likewise, only a time strictly after End is rejected; equal to End still passes.
        if (now.after(t2))
        {
            IData err = IDataFactory.create(3);
            ValuesEmulator.put(err, "severity", "Error");
            ValuesEmulator.put(err, "location", "TPA/End");
            ValuesEmulator.put(err, "errorMsg", "Cannot parse timestamp string");
            ValuesEmulator.put(pipelineIn, "error", err);
            return;
        }
    }
    IData cc = (IData)ValuesEmulator.get(tpaData, "ConversationConstraints");
    String limitStr = (cc == null) ? null : ValuesEmulator.getString(cc, "invocationLimit");
    if (limitStr != null)
    {
        int limit = -1;
        try
        {
            // A non-numeric limit is a hard failure (exception), unlike a limit breach, which only
            // sets the pipeline error.
            limit = Integer.parseInt(limitStr);
        }
        catch (Exception e)
        {
            throw new ServiceException("Cannot parse invocationLimit");
        }
        int cn = -1;
        // A real TPA object gives its control number as an int. A plain IData is read from its
        // "controlNumber" string. If that string cannot be parsed, cn stays -1, which exceeds no
        // limit of -1 or more.
        if (tpa instanceof TPA)
        {
            TPA t = (TPA)tpa;
            cn = t.getControlNumberInt();
        }
        else
        {
            String cnStr = ValuesEmulator.getString(tpa, "controlNumber");
            try
            {
                cn = Integer.parseInt(cnStr);
            }
            catch (Exception e) {}
        }
        // Strictly greater: with invocationLimit "3", control number 3 passes and 4 sets the
        // error.
        if (cn > limit)
        {
            IData err = IDataFactory.create(3);
            ValuesEmulator.put(err, "severity", "Error");
            ValuesEmulator.put(err, "location", "TPA/ConversationConstraints/invocationLimit");
            ValuesEmulator.put(err, "errorMsg", "Exceeds invocationLimit");
            ValuesEmulator.put(pipelineIn, "error", err);
            return;
        }
    }
}


/**
 * Creates a Trading Networks profile from a CPA PartyInfo block, or extends an existing one. With
 * no matching profile, it builds a new one with corporation, IDs and destinations and saves it
 * with addProfile, writing the new partnerID back as profileID. With an existing profile and
 * updateExistingProfile "true", it updates the corporation and adds only new IDs and connections.
 */
public static final void createProfile (IData pipelineIn) throws ServiceException
{
    IData partyInfo = (IData)ValuesEmulator.get(pipelineIn, "partyInfo");
    if (partyInfo == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:createProfile", "partyInfo"}));
    }
    String profileID = ValuesEmulator.getString(pipelineIn, "profileID");
    String replaceFlag = ValuesEmulator.getString(pipelineIn, "updateExistingProfile");
    Profile profile = null;
    if (profileID != null)
    {

        try
        {
            // Looks up the existing profile by its partner ID; any lookup failure is rethrown as
            // ServiceException.
            IData pipelineOut = IDataFactory.create();
            ValuesEmulator.put(pipelineOut, "partnerID", profileID);
            Service.doInvoke("wm.tn.profile", "getProfile", pipelineOut);
            profile = (Profile)ValuesEmulator.get(pipelineOut, "profile");
        }
        catch (Exception e)
        {
            throw new ServiceException(e.toString());
        }
    }
    // An existing profile is left untouched unless the flag is exactly "true"; any other value or
    // a missing flag returns here. A profileID that finds no profile is dropped, and a new profile
    // is added as with none.
    if (profile == null)
    {
        profile = new Profile();
        profileID = null;
    }
    else if (!"true".equals(replaceFlag))
    {
        return;
    }
    Corporation corp;
    // From here on, a non-null profileID means the update path and null means a fresh profile.
    if (profileID != null)
    {
        corp = profile.getCorporation();
    }
    else
    {
        corp = new Corporation();
        profile.setCorporation(corp);
        // Fixed settings for a new partner: not the local enterprise, partner type TNServer,
        // status Active.
        corp.setSelf(false);
        corp.setPartnerType("TNServer");
        corp.setStatus("Active");
        // The corporation name is the CollaborationRole's Role name, from @name or else @tns:name,
        // plus a generated ID, so role "Buyer" gives "Buyer-" followed by the ID from IDMaker.
        IData partyRole = (IData)ValuesEmulator.get((IData)ValuesEmulator.get(partyInfo, "tns:CollaborationRole"), "tns:Role");
        String roleName = ValuesEmulator.getString(partyRole, "@name");
        if (roleName == null)
            roleName = ValuesEmulator.getString(partyRole, "@tns:name");
        corp.setCorporationName(roleName + "-" + IDMaker.get());
    }
    // Delivery retries and wait come from ReliableMessaging. Each value is applied only if present
    // and numeric; a bad number leaves the corporation's existing value.
    IData relMsg = (IData)ValuesEmulator.get((IData)ValuesEmulator.get((IData)ValuesEmulator.get(partyInfo, "tns:DocExchange"), "tns:ebXMLBinding"), "tns:ReliableMessaging");
    if (relMsg != null)
    {
        String delivery = ValuesEmulator.getString(relMsg, "tns:Retries");
        if (delivery != null)
        {
            try
            {
                // Short.parseShort also rejects values above 32767, which are then skipped
                // silently.
                corp.setDeliveryRetries(Short.parseShort(delivery));
            }
            catch (Exception e) {}
        }
        delivery = ValuesEmulator.getString(relMsg, "tns:RetryInterval");
        if (delivery != null)
        {
            try
            {
                // retry interval is given in seconds, delivery wait in milliseconds
                corp.setDeliveryWait(Integer.parseInt(delivery) * 1000);
            }
            catch (Exception e) {}
        }
    }
    Debug.log(debugLevel, corp.toString());

    // Holds new IDs for an existing profile only; a new profile receives its IDs directly.
    Vector addList = new Vector();
    IData[] tpaPartyId = (IData[])ValuesEmulator.get(partyInfo, "tns:PartyId");
    IData pipelineOut = IDataFactory.create();
    try
    {
        // A failed getIDTypes call is ignored here; type codes are then resolved from whatever
        // "idTypes" holds.
        Service.doInvoke("wm.tn.profile", "getIDTypes", pipelineOut);
    }
    catch (Exception e) {}
    Hashtable idTypeTbl = (Hashtable)ValuesEmulator.get(pipelineOut, "idTypes");
    for (int i = 0; i < tpaPartyId.length; i++)
    {
        String extId = ValuesEmulator.getString(tpaPartyId[i], "*body");
        String type = ValuesEmulator.getString(tpaPartyId[i], "@type");
        if (type == null)
        {
            type = ValuesEmulator.getString(tpaPartyId[i], "@tns:type");
        }
        // PartyIds whose type resolves to a negative code are skipped rather than failing the
        // whole profile.
        int idType = getTypeCode(type, idTypeTbl);
        if (idType < 0)
            continue;
        // For a new profile, IDs are attached to the profile object and saved with it by
        // addProfile.
        if (profileID == null)
        {
            ID oid = new ID();
            profile.addID(oid);
            oid.setIDType(idType);
            oid.setExternalID(extId);
            Debug.log(debugLevel, oid.toString());
            continue;
        }
        // For an existing profile, an ID is queued only if no partner already owns that external
        // ID and type.
        if (!isIDExists(extId, idType))
        {
            ID oid = new ID();
            oid.setIDType(idType);
            oid.setExternalID(extId);
            addList.addElement(oid);
            Debug.log(debugLevel, oid.toString());
        }
    }
    Vector connList = new Vector();
    // Builds one Destination per Endpoint across all Transports, splitting each endpoint URI with
    // parseURL.
    IData[] tpaTransport = (IData[])ValuesEmulator.get(partyInfo, "tns:Transport");
    for (int i = 0; i < tpaTransport.length; i++)
    {
        IData[] tpaEndpoint = (IData[])ValuesEmulator.get(tpaTransport[i], "tns:Endpoint");
        for (int j = 0; j < tpaEndpoint.length; j++)
        {
            String location = ValuesEmulator.getString(tpaEndpoint[j], "@uri");
            if (location == null)
            {
                location = ValuesEmulator.getString(tpaEndpoint[j], "@tns:uri");
            }
            String useType = ValuesEmulator.getString(tpaEndpoint[j], "@type");
            if (useType == null)
            {
                useType = ValuesEmulator.getString(tpaEndpoint[j], "@tns:type");
            }
            Destination conn = new Destination();
            IData urlData = IDataFactory.create();
            ValuesEmulator.put(urlData, "url", location);
            parseURL(urlData);
            String protocol = ValuesEmulator.getString(urlData, "protocol");
            String host = ValuesEmulator.getString(urlData, "host");
            String port = ValuesEmulator.getString(urlData, "port");
            location = ValuesEmulator.getString(urlData, "location");
            conn.setProtocol(protocol);
            if (host != null)
                conn.setHost(host);
            if (port != null)
                conn.setPort(port);
            conn.setLocation(location);
            // Endpoints typed "request" or "allPurpose" are marked primary; others are added as
            // non-primary.
            if ("request".equals(useType) || "allPurpose".equals(useType))
            {
                conn.setPrimary(true);
            }
            Debug.log(debugLevel, conn.toString());
            connList.addElement(conn);
        }
    }
    if (profileID == null)
    {
        profile.setDestinations(connList);
    }
    else
    {
        // drop connections the existing profile already has
        Vector v = profile.getDestinationVector();
        if (v != null && v.size() > 0 && connList.size() > 0)
        {
            Destination[] savedConnList = new Destination[v.size()];
            v.copyInto(savedConnList);
            Destination[] tpaConnList = new Destination[connList.size()];
            connList.copyInto(tpaConnList);
            for (int i = 0; i < tpaConnList.length; i++)
            {
                String host = tpaConnList[i].getHost();
                String port = tpaConnList[i].getPort();
                String location = tpaConnList[i].getLocation();
                for (int j = 0; j < savedConnList.length; j++)
                {
                    // A CPA connection is dropped when host, port and location all match a saved
                    // one, compared case-insensitively with nulls matching nulls; protocol is not
                    // compared.
                    if (!isEqual(host, savedConnList[j].getHost()) || !isEqual(port, savedConnList[j].getPort()) || !isEqual(location, savedConnList[j].getLocation()))
                      continue;
                    connList.remove(tpaConnList[i]);
                    Debug.log(debugLevel, "Remove: " + tpaConnList[i].toString());
                    break;
                }
            }
        }
    }
    if (profileID == null)
    {

        try
        {
            IData pipelineOut2 = IDataFactory.create();
            ValuesEmulator.put(pipelineOut2, "profile", profile);
            Service.doInvoke(NSName.create("wm.tn.profile:addProfile"), pipelineOut2);
            // addProfile assigns the partner ID, and it is returned to the caller as profileID.
            ValuesEmulator.put(pipelineIn, "profileID", ValuesEmulator.get(pipelineOut2, "partnerID"));
        }
        catch (Exception e)
        {
            throw new ServiceException(e.toString());
        }
    }
    else
    {

        // Updates go in order: corporation, then IDs, then connections. An exception at any step
        // is rethrown and the later steps do not run.
        try
        {
            IData pipelineOut2 = IDataFactory.create();
            ValuesEmulator.put(pipelineOut2, "corporation", corp);
            Service.doInvoke(NSName.create("wm.tn.profile:updateCorporation"), pipelineOut2);
        }
        catch (Exception e)
        {
            throw new ServiceException(e.toString());
        }
        if (addList.size() > 0)
        {

            try
            {
                ID[] idlist = new ID[addList.size()];
                addList.copyInto(idlist);
                IData pipelineOut2 = IDataFactory.create();
                ValuesEmulator.put(pipelineOut2, "ids", idlist);
                ValuesEmulator.put(pipelineOut2, "partnerID", profileID);
                Service.doInvoke(NSName.create("wm.tn.profile:addIDs"), pipelineOut2);
            }
            catch (Exception e)
            {
                throw new ServiceException(e.toString());
            }
        }
        // connList is empty when every CPA connection already exists, and then no call is made.
        if (connList.size() > 0)
        {

            try
            {
                Destination[] connlist = new Destination[connList.size()];
                connList.copyInto(connlist);
                IData pipelineOut3 = IDataFactory.create();
                ValuesEmulator.put(pipelineOut3, "connections", connlist);
                ValuesEmulator.put(pipelineOut3, "partnerID", profileID);
                Service.doInvoke(NSName.create("wm.tn.profile:addConnections"), pipelineOut3);
            }
            catch (Exception e)
            {
                throw new ServiceException(e.toString());
            }
        }
    }
}


/**
 * Chooses the sending, receiving and error-reporting channel names from endpoint URIs. Each
 * channel defaults to "Preferred Protocol". Within a transport, the first endpoint of the wanted
 * type decides. The break leaves only the endpoint loop, so a later transport with a matching
 * endpoint overrides an earlier one.
 */
public static final void deliveryChannels (IData pipelineIn) throws ServiceException
{
    IData[] receiverTransport = (IData[])ValuesEmulator.get(pipelineIn, "receiverTransport");
    String sendingChannelId = "Preferred Protocol";
    if (receiverTransport != null)
    {
        for (int i = 0; i < receiverTransport.length; i++)
        {
            // Transports without endpoints are skipped. Endpoints are matched on "@type" only.
            IData[] tpaEndpoint = (IData[])ValuesEmulator.get(receiverTransport[i], "tns:Endpoint");
            if (tpaEndpoint == null)
                continue;
            for (int j = 0; j < tpaEndpoint.length; j++)
            {
                String type = ValuesEmulator.getString(tpaEndpoint[j], "@type");
                if (type != null)
                {
                    if ("request".equals(type))
                    {
                        String location = ValuesEmulator.getString(tpaEndpoint[j], "@uri");
                        // https is tested before http because every "https" URI also starts with
                        // "http".
                        if (location.toLowerCase().startsWith("https"))
                        {
                            sendingChannelId = "Primary HTTPS";
                            break;
                        }
                        if (location.toLowerCase().startsWith("http"))
                        {
                            sendingChannelId = "Primary HTTP";
                            break;
                        }
                        // Any request URI that is neither HTTPS nor HTTP, such as a mailto
                        // address, maps to email.
                        sendingChannelId = "Primary Email";
                        break;
                    }
                    continue;
                }
            }
        }
    }
    IData[] senderTransport = (IData[])ValuesEmulator.get(pipelineIn, "senderTransport");
    String receivingChannelId = "Preferred Protocol";
    if (senderTransport != null)
    {
        for (int i = 0; i < senderTransport.length; i++)
        {
            IData[] tpaEndpoint = (IData[])ValuesEmulator.get(senderTransport[i], "tns:Endpoint");
            if (tpaEndpoint == null)
                continue;
            for (int j = 0; j < tpaEndpoint.length; j++)
            {
                String type = ValuesEmulator.getString(tpaEndpoint[j], "@type");
                if (type != null)
                {
                    // The receiving channel is taken from the sender's endpoints typed "response".
                    if ("response".equals(type))
                    {
                        String location = ValuesEmulator.getString(tpaEndpoint[j], "@uri");
                        if (location.toLowerCase().startsWith("https"))
                        {
                            receivingChannelId = "Primary HTTPS";
                            break;
                        }
                        if (location.toLowerCase().startsWith("http"))
                        {
                            receivingChannelId = "Primary HTTP";
                            break;
                        }
                        receivingChannelId = "Primary Email";
                        break;
                    }
                    continue;
                }
            }
        }
    }
    IData[] errorTransport = (IData[])ValuesEmulator.get(pipelineIn, "senderTransport");
    String errorChannelId = "Preferred Protocol";
    if (errorTransport != null)
    {
        for (int i = 0; i < errorTransport.length; i++)
        {
            IData[] tpaEndpoint = (IData[])ValuesEmulator.get(errorTransport[i], "tns:Endpoint");
            if (tpaEndpoint == null)
                continue;
            for (int j = 0; j < tpaEndpoint.length; j++)
            {
                String type = ValuesEmulator.getString(tpaEndpoint[j], "@type");
                if (type != null)
                {
                    // The error channel is taken from endpoints typed "error".
                    if ("error".equals(type))
                    {
                        String location = ValuesEmulator.getString(tpaEndpoint[j], "@uri");
                        if (location.toLowerCase().startsWith("https"))
                        {
                            errorChannelId = "Primary HTTPS";
                            break;
                        }
                        if (location.toLowerCase().startsWith("http"))
                        {
                            errorChannelId = "Primary HTTP";
                            break;
                        }
                        errorChannelId = "Primary Email";
                        break;
                    }
                    continue;
                }
            }
        }
    }
    // All three names are always written, even when no transport was supplied.
    ValuesEmulator.put(pipelineIn, "sendingChannel", sendingChannelId);
    ValuesEmulator.put(pipelineIn, "receivingChannel", receivingChannelId);
    ValuesEmulator.put(pipelineIn, "errorReportingChannel", errorChannelId);
}


/**
 * Translates CPA delivery flags into transport settings. Any value other than null or the exact
 * lowercase "false" counts as true, so "yes" or "FALSE" turn the feature on. For syncReplyMode,
 * the off values are null or "none".
 */
public static final void deliveryCharacteristics (IData pipelineIn) throws ServiceException
{
    String synMode = ValuesEmulator.getString(pipelineIn, "syncReplyMode");
    if (synMode == null || "none".equals(synMode))
    {
        ValuesEmulator.put(pipelineIn, "syncReply", "False");
    }
    else
    {
        ValuesEmulator.put(pipelineIn, "syncReply", "True");
    }
    String attr = ValuesEmulator.getString(pipelineIn, "nonrepudiationOfOrigin");
    if (attr == null || "false".equals(attr))
    {
        ValuesEmulator.put(pipelineIn, "XMLSignature", "none");
    }
    else
    {
        ValuesEmulator.put(pipelineIn, "XMLSignature", "sign");
    }
    attr = ValuesEmulator.getString(pipelineIn, "nonrepudiationOfReceipt");
    if (attr == null || "false".equals(attr))
    {
        ValuesEmulator.put(pipelineIn, "ackRequested", "None");
    }
    else
    {
        ValuesEmulator.put(pipelineIn, "ackRequested", "Signed");
    }
    attr = ValuesEmulator.getString(pipelineIn, "secureTransport");
    // Written with the test reversed from the other flags, but the rule is the same: only null or
    // "false" gives plain HTTP.
    if (attr != null && !"false".equals(attr))
    {
        ValuesEmulator.put(pipelineIn, "deliveryMethod", "Primary HTTPS");
    }
    else
    {
        ValuesEmulator.put(pipelineIn, "deliveryMethod", "Primary HTTP");
    }
    attr = ValuesEmulator.getString(pipelineIn, "confidentiality");
    if (attr == null || "false".equals(attr))
    {
        ValuesEmulator.put(pipelineIn, "SMIMEType", "plain");
    }
    else
    {
        ValuesEmulator.put(pipelineIn, "SMIMEType", "encrypted");
    }
}


/**
 * A blank or whitespace-only invocationLimit counts as no limit, just as a missing
 * ConversationConstraints does.
 */
private static boolean hasInvocationLimit (TPA tpa)
{
    String val;
    IData tpaData = tpa.getTPAData();
    IData cc = (IData)ValuesEmulator.get(tpaData, "ConversationConstraints");
    if (cc == null)
    {
        return false;
    }
    if ((val = ValuesEmulator.getString(cc, "invocationLimit")) == null || val.trim().length() == 0)
    {
        return false;
    }
    return true;
}


/**
 * Maps a PartyId type string to a Trading Networks ID type code; -1 means unusable. A null type
 * gives -1.
 */
private static int getTypeCode (String desc, Hashtable idTypeTbl)
{
    int code = -1;
    if (desc == null)
        return -1;
    // A "urn:" prefix is dropped and any text containing "duns" is upper-cased, so "urn:duns" is
    // looked up as "DUNS".
    if (desc.startsWith("urn:"))
    {
        desc = desc.substring(4);
    }
    if (desc.indexOf("duns") > -1)
    {
        desc = desc.toUpperCase();
    }
    if (idTypeTbl.get(desc) == null)
    {

        try
        {
            IData pipelineOut = IDataFactory.create();
            ValuesEmulator.put(pipelineOut, "description", desc);
            code = Integer.parseInt(ValuesEmulator.getString(pipelineOut, "id"));
        }
        catch (Exception e)
        {
            code = -1;
        }
    }
    else
    {
        // A known description returns the code stored for it in the idTypes table.
        code = (Integer)idTypeTbl.get(desc);
    }
    return code;
}


/**
 * Sets "hasObject" to the string "true" or "false" depending on whether an "object" entry is
 * present.
 */
public static final void hasObject (IData pipelineIn) throws ServiceException
{
    Object obj = ValuesEmulator.get(pipelineIn, "object");
    if (obj == null)
    {
        ValuesEmulator.put(pipelineIn, "hasObject", "false");
    }
    else
    {
        ValuesEmulator.put(pipelineIn, "hasObject", "true");
    }
}


/**
 * Case-insensitive equality in which two nulls are equal and a null never equals a non-null.
 */
private static boolean isEqual (String a, String b)
{
    if (a == null && b == null)
        return true;
    if (a != null)
        return a.equalsIgnoreCase(b);
    return false;
}


/**
 * Asks getInternalID for the partner that owns this external ID and type. Any failure counts as
 * "does not exist", so the caller would then queue the ID for adding.
 */
private static boolean isIDExists (String extId, int type)
{
    IData inp = IDataFactory.create();
    ValuesEmulator.put(inp, "id", extId);
    ValuesEmulator.put(inp, "idTypeCode", Integer.toString(type));
    try
    {
        Service.doInvoke("wm.tn.profile", "getInternalID", inp);
        String partnerID = ValuesEmulator.getString(inp, "partnerID");
        if (partnerID != null)
        {
            return true;
        }
    }
    catch (Exception exception) {}
    return false;
}


/**
 * Splits a URL into protocol, host, port and location. The port stays null when no colon comes
 * before the path. Anything not starting with "http", in any case, is treated as an SMTP address.
 */
public static final void parseURL (IData pipelineIn) throws ServiceException
{
    int hostStart;
    String protocol = null;
    String host = null;
    String port = null;
    String location = null;
    String url = ValuesEmulator.getString(pipelineIn, "url");
    if (url == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:parseURL", "url"}));
    }
    if (url.toLowerCase().startsWith("http"))
    {
        hostStart = 7;
        if (url.toLowerCase().startsWith("https://"))
        {
            hostStart = 8;
        }
        protocol = (hostStart == 8) ? "https" : "http";
        int pathStart = url.indexOf("/", hostStart);
        // Without a path the host part runs to the end and the location is empty.
        if (pathStart < 0)
            pathStart = url.length();
        int colonIndex = url.indexOf(":", hostStart);
        if (colonIndex < pathStart && colonIndex > 0)
        {
            host = url.substring(hostStart, colonIndex);
            port = url.substring(colonIndex + 1, pathStart);
            location = url.substring(pathStart);
        }
        else
        {
            host = url.substring(hostStart, pathStart);
            location = url.substring(pathStart);
        }
    }
    else
    {
        // Non-HTTP URIs keep no host or port; the whole string is the location.
        protocol = "smtp";
        location = url;
    }
    ValuesEmulator.put(pipelineIn, "protocol", protocol);
    ValuesEmulator.put(pipelineIn, "host", host);
    ValuesEmulator.put(pipelineIn, "port", port);
    ValuesEmulator.put(pipelineIn, "location", location);
}


public static final void pickPackaging (IData pipelineIn) throws ServiceException
{
    IData err;
    String partID = ValuesEmulator.getString(pipelineIn, "partID");
    IData pack = (IData)ValuesEmulator.get(pipelineIn, "Packaging");
    if (partID == null || pack == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:pickPackaging", "partID or Packaging"}));
    }
    IData[] simpleParts = (IData[])ValuesEmulator.get(pack, "SimplePart");
    if (simpleParts == null || simpleParts.length == 0)
    {
        err = IDataFactory.create(3);
        ValuesEmulator.put(err, "severity", "Error");
        ValuesEmulator.put(err, "location", "TPA/tpaData/Packaging/SimplePart");
        ValuesEmulator.put(err, "errorMsg", "Missing SimplePart in Packaging");
        ValuesEmulator.put(pipelineIn, "error", err);
        return;
    }
    // For example "<part1>" becomes "part1", which is then compared exactly, case included, with
    // each @id.
    String id = stripSeparator(partID);
    for (int i = 0; i < simpleParts.length; i++)
    {
        String sid = ValuesEmulator.getString(simpleParts[i], "@id");
        // The first matching SimplePart wins; later duplicates are ignored.
        if (!id.equals(sid))
            continue;
        ValuesEmulator.put(pipelineIn, "SimplePart", simpleParts[i]);
        return;
    }
    err = IDataFactory.create(3);
    ValuesEmulator.put(err, "severity", "Error");
    ValuesEmulator.put(err, "location", "TPA/tpaData/Packaging/SimplePart");
    ValuesEmulator.put(err, "errorMsg", "Cannot find matching SimplePart for partID:" + id);
    ValuesEmulator.put(pipelineIn, "error", err);
}


/**
 * Returns the TPA for a sender, receiver and CPAId, using a per-server cache keyed by the three
 * IDs. When isNextControlNumber is "true", the control number is increased and stored under a TPA
 * lock. If no TPA exists for the pair, it falls back to the agreement-wide TPA. Nothing is written
 * to "tpa" when none is found.
 */
public static final void retrieveTPA (IData pipelineIn) throws ServiceException
{
    TPA tpa = null;
    String sID = ValuesEmulator.getString(pipelineIn, "senderInternalID");
    String rID = ValuesEmulator.getString(pipelineIn, "receiverInternalID");
    String cID = ValuesEmulator.getString(pipelineIn, "CPAId");
    String isNextControlNumber = ValuesEmulator.getString(pipelineIn, "isNextControlNumber");
    if (sID == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:retrieveTPA", "senderInternalID"}));
    }
    if (rID == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:retrieveTPA", "receiverInternalID"}));
    }
    if (cID == null)
    {
        throw new ServiceException(BundleUtil.format("ESEBXL.000000.000002", new String[] {"wm.ip.ebxml.cpa.util:retrieveTPA", "CPAId"}));
    }

    IData cacheIn = IDataFactory.create();
    // The key is the three IDs joined with no separator.
    ValuesEmulator.put(cacheIn, "s_r_a_ID", sID + rID + cID);
    IData cacheOut = TempCache.current().get("tpas", cacheIn);
    if (cacheOut != null)
    {
        tpa = (TPA)ValuesEmulator.get(cacheOut, "tpa");
        // A cached TPA with an invocation limit is reloaded so that its control number is
        // increased and checked against the store. A cached TPA without a limit is returned as is,
        // and its control number is not increased.
        if (tpa != null && "true".equals(isNextControlNumber))
        {
            if (hasInvocationLimit(tpa))
            {
                tpa = null;
            }
        }
    }
    if (tpa == null)
    {
        TPALock tpaLock = null;
        TPAStore tpaStore = TPAStore.current();

        try
        {
            if ("true".equals(isNextControlNumber))
            {
                // Holding the lock makes the read-increment-write of the control number atomic
                // among callers that also lock.
                tpaLock = tpaStore.getTPALock(sID, rID, cID);
                if (tpaLock == null)
                {
                    // fall back to the default TPA for this agreement
                    tpaLock = tpaStore.getTPALock("000000000000000000000000", "000000000000000000000000", cID);
                }
                if (tpaLock != null)
                {
                    tpa = tpaStore.getTPA(tpaLock);
                    // For example control number 4 becomes "5", set on the returned TPA and
                    // persisted to the store.
                    String tmpCN = Integer.toString(tpa.getControlNumberInt() + 1);
                    tpa.setControlNumber(tmpCN);
                    tpaStore.updateControlNumber(tpaLock, tmpCN);
                }
            }
            else
            {
                tpa = tpaStore.getTPA(sID, rID, cID);
                if (tpa == null)
                {
                    tpa = tpaStore.getTPA("000000000000000000000000", "000000000000000000000000", cID);
                }
            }
        }
        catch (TPAException te)
        {
            // A TPAException is reported through the pipeline error and nothing is cached or
            // returned; store failures are thrown instead.
            ValuesEmulator.put(pipelineIn, "error", te.getIData());
            return;
        }
        catch (TPAStoreException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            // The lock is released on every path, including after exceptions. A failed release is
            // only logged, so it does not hide the result.
            if (tpaLock != null)
            {
                try
                {
                    tpaStore.releaseTPALock(tpaLock);
                }
                catch (Exception e)
                {
                    Debug.log(debugLevel, "retrieveTPA: " + e.toString());
                }
            }
        }
        if (tpa != null)
        {
            // The loaded or incremented TPA replaces the cache entry, so later non-incrementing
            // reads see the new control number.
            IData cacheIn1 = IDataFactory.create();
            ValuesEmulator.put(cacheIn1, "s_r_a_ID", sID + rID + cID);
            IData cacheOut1 = IDataFactory.create();
            ValuesEmulator.put(cacheOut1, "tpa", tpa);
            TempCache.current().put("tpas", cacheIn1, cacheOut1);
        }
    }
    if (tpa != null)
    {
        ValuesEmulator.put(pipelineIn, "tpa", tpa);
    }
}


/**
 * Removes wrapping separators from a content ID when its first character is one of "<>[]" or a
 * configured separator. Only the first character is checked, and the last character is then
 * removed too, so "[abc]" gives "abc".
 */
private static String stripSeparator (String val)
{
    String seps = Config.getProperty("wm.ebxml.cidSeparator");
    seps = "<>[]" + seps;
    for (int i = 0; i < seps.length(); i++)
    {
        if (val.charAt(0) != seps.charAt(i))
            continue;
        return val.substring(1, val.length() - 1);
    }
    return val;
}


}
