/*
 * Static helpers for building and reading ebXML messages. Most are server services that read their
 * inputs from the pipeline by key and put results back under other keys. Many raise a
 * ServiceException, usually with a bundled message, when a required input is missing or of the
 * wrong type. They fall into four groups: Content-ID and content-type strings, whose bracketed or
 * bare form is chosen through getBooleanSystemProperty; timestamps, which are parsed and printed
 * in the JVM default zone and moved between zones by whole-hour raw offsets; streams for MIME
 * envelopes, headers and files; and edits to namespace prefixes and schema locations in XML text.
 * init must run before the ISO8601 helpers so GMTOffset is set, the shared ISO8601 formatter is
 * used only under its lock, and getEnvelopeStream takes its writer threads from threadPool.
 */
package wm.ip.ebxml.coder;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.control.ControlledThreadPool;
import com.wm.app.tn.mime.Mime;
import com.wm.app.tn.mime.MimeData;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;
import com.wm.util.Debug;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import wm.ip.ebxml.Config;
import wm.ip.ebxml.resources.BundleUtil;
import wm.ip.ebxml.trp.ContentInfo;

public final class util
{

	static final util _instance = new util();
	/**
	 * Pool that supplies the writer threads for getEnvelopeStream; each writer calls onComplete
	 * when it finishes, which returns its slot to the pool.
	 */
	private static ControlledThreadPool threadPool = new ControlledThreadPool("ebXML", 200, 2, 200);

	/**
	 * Shared formatter with no zone in its pattern, so it parses and prints in the JVM default
	 * zone and GMTOffset shifts around it. Callers hold its lock because SimpleDateFormat keeps
	 * mutable state between calls.
	 */
	static SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS");
	static TimeZone GMT = TimeZone.getTimeZone("GMT");
	/**
	 * Whole hours by which the JVM default zone's raw offset exceeds GMT's. Only init sets it;
	 * until then it stays 0, so both ISO8601 helpers treat local time as GMT. Daylight saving is
	 * not included.
	 */
	static int GMTOffset;
	static SimpleTimeZone TZ_UTC = new SimpleTimeZone(0, "UTC");
	static SimpleDateFormat FORMATER = new SimpleDateFormat();

	static {
		FORMATER.setTimeZone(TZ_UTC);
	}

	static util _cast(Object obj)
	{
		return (util)obj;
	}

	static util _newInstance()
	{
		return new util();
	}

	/**
	 * Hands source and target to IDataUtil.append and puts nothing back into the pipeline, so its
	 * only effect is whatever IDataUtil.append does to the two documents.
	 */
	public static final void appendIData(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(appendIData)>> ---
		// @sigtype java 3.5
		com.wm.data.IData    source = (com.wm.data.IData)com.wm.data.ValuesEmulator.get(pipeline, "source");
		com.wm.data.IData    target   = (com.wm.data.IData)com.wm.data.ValuesEmulator.get(pipeline, "target");
		IDataUtil.append(source, target);
		// --- <<IS-END>> ---
	}

	// ---( server methods )---

	public static final void appendItem(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(appendItem)>> ---
		// @sigtype java 3.5
		Object       item  = com.wm.data.ValuesEmulator.get(pipeline, "item");
		Object       items = com.wm.data.ValuesEmulator.get(pipeline, "items");
		
		// A null item leaves the pipeline untouched, including any existing items array.
		if (item == null) {
			return;
		}
		
		Object[] ia;
		// When the new item is an IData the result stays an IData[], so callers can cast it back;
		// any other item builds a plain Object[]. Either way a new array one longer is made with
		// the item last, so two existing items plus one new give three, with the new one at index
		// 2.
		if (item instanceof IData) {
			if (items != null) {
				// An IData item is refused rather than added to a list that is not already
				// IData[].
				if (! (items instanceof IData[])) {
					//@i18n(uid="00001")
					String msg = BundleUtil.log(6, "ESEBXL.000000.000001",
					                      "wm.ip.ebxml.coder.util:appendItem");
					throw new ServiceException(msg);
				}
				IData[] idata = (IData[])items;
				ia = new IData[idata.length+1];
				for (int i=0; i<idata.length; i++) {
					ia[i] = idata[i];
				}
				ia[idata.length] = (IData)item;
			}
			else {
				ia = new IData[1];
				ia[0] = (IData)item;
			}
		}
		else {
			if (items != null) {
				Object[] val = (Object[])items;
				ia = new Object[val.length+1];
				for (int i=0; i<val.length; i++) {
					ia[i] = val[i];
				}
				ia[val.length] = item;
			}
			else {
				ia = new Object[1];
				ia[0] = item;
			}
		}
				
		// The new array replaces items in the pipeline; the old array is not modified.
		com.wm.data.ValuesEmulator.put(pipeline, "items", ia);
		// --- <<IS-END>> ---
	}

	/**
	 * Builds a certificate chain array with cert at index 0, followed by each entry of cacert in
	 * its order, so a cacert of two certificates gives a chain of three. A missing cert raises a
	 * ServiceException; a missing cacert gives a chain of one.
	 */
	public static final void certChain(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(certChain)>> ---
		// @sigtype java 3.5
		Object       cert = com.wm.data.ValuesEmulator.get(pipeline, "cert");
		Object       cacert   = com.wm.data.ValuesEmulator.get(pipeline, "cacert");
		
		if (cert == null) {
			//@i18n(uid="00002")
			String msg = BundleUtil.log(6, 
			                            "ESEBXL.000000.000002", 
			                            "wm.ip.ebxml.coder.util:certChain",
			                            "cert");
			throw new ServiceException(msg);
		}


		Object[] out = null;
		if (cacert != null) {
			Object[] xcacert = (Object[])cacert;
			
			out = new Object[xcacert.length+1];
			out[0] = cert;
			for (int i=0; i<xcacert.length; i++) {
				out[i+1] = xcacert[i];
			}
		}
		else {
			out = new Object[1];
			out[0] = cert;
		}
		com.wm.data.ValuesEmulator.put(pipeline, "certChain", out);
		// --- <<IS-END>> ---
	}

	/**
	 * Rewrites timestamp1, read with pattern1 as wall-clock time in timeZone1, as wall-clock time
	 * in the output zone formatted by pattern2, and puts the result under timestamp2. Both parsing
	 * and formatting use the JVM default zone, so the only conversion is the whole-hour shift
	 * built from getTime. Daylight saving and fractional-hour offsets are not counted.
	 */
	public static final void changeTimestampFormat(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(changeTimestampFormat)>> ---
		// @sigtype java 3.5
		String pattern1 = com.wm.data.ValuesEmulator.getString(pipeline, "pattern1");
		String timezone1 = com.wm.data.ValuesEmulator.getString(pipeline, "timeZone1");
		String timestamp1 = com.wm.data.ValuesEmulator.getString(pipeline, "timestamp1");
		String pattern2   = com.wm.data.ValuesEmulator.getString(pipeline, "pattern2");
		String timezone2 = com.wm.data.ValuesEmulator.getString(pipeline, "timeZone2");
				
		if (timestamp1 == null || pattern1 == null) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:changeTimestampFormat",
				                           "timestamp or pattern1"
				                       }));
		}
		// Without timeZone1 the input is read as JVM default local time.
		if (timezone1 == null) {
			timezone1 = "local";
		}

		Date date;
		SimpleDateFormat fmt =new SimpleDateFormat(pattern1);
		try {
			// A timestamp that does not match pattern1 throws, and becomes a ServiceException.
			date = fmt.parse(timestamp1);
		}
		catch (Exception e) {
			throw new ServiceException(e.toString());
		}

		long diff1;
		TimeZone tz;
		if (timezone1.equals("local")) {
			tz = TimeZone.getDefault();
			diff1 = getTime(tz);			
		}		
		else {
			tz = TimeZone.getTimeZone(timezone1);
			diff1 = getTime(tz);			
		}

		// The output pattern falls back to the wm.ebxml.timestamp setting, and a missing or
		// one-character setting falls back to default1.
		if (pattern2 == null) {
			pattern2 = Config.getProperty("wm.ebxml.timestamp");
			if (pattern2 == null || pattern2.trim().length() < 2) {
				pattern2 = "default1";
			}
		}

		// default1 prints a literal Z, so the output zone is forced to GMT whatever timeZone2
		// says.
		if ("default1".equals(pattern2)) {
			timezone2 = "GMT";
		}

		if ("local".equals(timezone2)) {
			timezone2 = TimeZone.getDefault().getID();
		}		

		// A null timeZone2 also means GMT. The tz chosen here supplies both the shift and the
		// offset suffix that formatTimestamp appends.
		if (timezone2 == null) {
			tz = TimeZone.getTimeZone("GMT");
		}
	 	else {
			tz = TimeZone.getTimeZone(timezone2);
		}
		long diff2 = getTime(tz);
		// diff1 and diff2 are both the same fixed instant shifted per zone, so their difference is
		// only the hour gap between the two zones. With timeZone1 at GMT+2 and timeZone2 at GMT
		// the gap is 2 hours, so 10:00 becomes 08:00.
		date.setTime(date.getTime() - (diff1 - diff2));    

	    // The suffix uses whole hours of tz's raw offset; with a custom pattern and an output zone
	    // of GMT+2, +02:00 is appended.
	    com.wm.data.ValuesEmulator.put(pipeline, "timestamp2", formatTimestamp(date, pattern2, tz.getRawOffset()/3600000));
	
		// --- <<IS-END>> ---
	}

	/**
	 * Builds a Content-ID by joining three parts with dots: the identity hash of a new
	 * StringBuffer, the current milliseconds, and JavaMail. followed by the local mail address.
	 * The new format wraps the ID in angle brackets; the old format, selected by the
	 * wm.ebxml.oldContentIDFormat property, leaves it bare. The property check also leaves name
	 * and property keys in the pipeline.
	 */
	public static final void createContentID(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(createContentID)>> ---
		// @sigtype java 3.5
		InternetAddress addr = null;	
		String userName = null;
	
		// getLocalAddress with no session uses system properties and the local host. It can return
		// null, and then the fixed fallback address is used.
		addr = InternetAddress.getLocalAddress(null);
		if (addr != null) {
			userName = addr.getAddress();
		}
		else {
			userName = "javamailuser@localhost";
		}
	
		StringBuffer sb = new StringBuffer();
	
		if (getBooleanSystemProperty(pipeline, "wm.ebxml.oldContentIDFormat", false)) {
			sb.append(sb.hashCode()).append('.')
				.append(System.currentTimeMillis()).append('.')
				.append("JavaMail.")
				.append(userName);
		}
		else {
			sb.append('<').append(sb.hashCode()).append('.')
				.append(System.currentTimeMillis()).append('.')
				.append("JavaMail.")
				.append(userName).append('>');
		}

				
		com.wm.data.ValuesEmulator.put(pipeline, "contentID", sb.toString());
		// --- <<IS-END>> ---
	}

	/**
	 * Builds a multipart/related content type whose type parameter is text/xml and whose start
	 * parameter is the given Content-ID, so the root part is named by that ID. Without a contentID
	 * nothing is written. ContentType.toString can quote parameters and fold long values across
	 * lines; formatContentTypeString removes those line breaks.
	 */
	public static final void createContentTypeString(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(createContentTypeString)>> ---
		// @sigtype java 3.5
		String contentID = com.wm.data.ValuesEmulator.getString(pipeline, "contentID");
		
		if (contentID == null) {
			return;
		}

		ContentType ct =new ContentType();
		ct.setPrimaryType("multipart");
		ct.setSubType("related");
		ct.setParameter("type", "text/xml");
		ct.setParameter("start", contentID);
			
		com.wm.data.ValuesEmulator.put(pipeline, "contentTypeString", ct.toString());
		// --- <<IS-END>> ---
	}

	/**
	 * Produces the current time as text in a chosen pattern and zone, and puts it under value.
	 */
	public static final void dateTimeString(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(dateTimeString)>> ---
		// @sigtype java 3.5
		String pattern = com.wm.data.ValuesEmulator.getString(pipeline, "pattern");
		// An empty pattern falls back to wm.ebxml.timestamp, and to default1 when that setting is
		// missing or shorter than two characters.
		if (pattern == null || pattern.trim().length()==0) {
			pattern = Config.getProperty("wm.ebxml.timestamp");
			if (pattern == null || pattern.trim().length() < 2) {
				pattern = "default1";
			}
		}

		String timezone = com.wm.data.ValuesEmulator.getString(pipeline, "timeZone");
		if (timezone == null || timezone.trim().length()==0) {
			timezone = Config.getProperty("wm.ebxml.timezone");
		}

		TimeZone tz;
		// default1 and default2 always print GMT time. Any other pattern uses timeZone, then
		// wm.ebxml.timezone; a missing, one-character or local value becomes the JVM default zone.
		if ("default1".equals(pattern) || 
		    "default2".equals(pattern)) {
			timezone = "GMT";
		}
	 	else {
	 		if (timezone == null || timezone.trim().length() < 2 || 
	 		    timezone.equals("local")) {
				timezone = TimeZone.getDefault().getID();
	 		}
		}	
		tz = TimeZone.getTimeZone(timezone);
		int diff1 = (tz.getRawOffset())/3600000;

		GregorianCalendar gc = new GregorianCalendar();

		int diff2 = (gc.getTimeZone().getRawOffset())/3600000;
		// Moves now from default-zone wall time to tz wall time by the gap between the whole-hour
		// raw offsets. With the default zone at GMT+1 and tz at GMT, diff2 is 1 and diff1 is 0, so
		// one hour is taken off before the default-zone formatter prints it.
		gc.add(Calendar.HOUR, -(diff2-diff1));
   		Date date = gc.getTime();
    
    	// optional offset in milliseconds added to the timestamp
    	String timeOffset = com.wm.data.ValuesEmulator.getString(pipeline, "timeOffset");
    	// timeOffset is in milliseconds and may be negative. Only strings longer than one
    	// character are used, so a single digit such as 5 is ignored, and a value that does not
    	// parse is printed and skipped.
    	if (timeOffset != null && timeOffset.length()>1) {
    		try {
    			long offset = Long.parseLong(timeOffset);
    			date.setTime(date.getTime()+offset);
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
	 	
	 	// When the default calendar zone is in daylight time at the shifted instant, one more hour
	 	// is taken off, because the formatter applies daylight saving but the raw offsets above
	 	// leave it out.
	 	if (Calendar.getInstance().getTimeZone().inDaylightTime(date)) {
	 		try {
	 			date.setTime(date.getTime()-60*60*1000);
	 		}
	 		catch (Exception e) {
	 			e.printStackTrace();
	 		}
	 	}
	 	
 		// The offset suffix, for patterns that print one, comes from tz's raw offset in whole
 		// hours.
 		String rv = formatTimestamp(date, pattern, tz.getRawOffset()/3600000);
	    com.wm.data.ValuesEmulator.put(pipeline, "value", rv);
		// --- <<IS-END>> ---
	}

	/**
	 * Removes every CR and LF from contentTypeString and writes the result back under the same
	 * key, which joins a folded value into one line. All other characters stay, including any
	 * whitespace that began a continuation line.
	 */
	public static final void formatContentTypeString(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(formatContentTypeString)>> ---
		// @sigtype java 3.5
		String str = com.wm.data.ValuesEmulator.getString(pipeline, "contentTypeString");

		if (str == null) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:formatContentTypeString",
				                           "contentTypeString"
				                       }));
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			if (c=='\n' || c=='\r') {
				continue;
			}
			sb.append(c);
		}
		
		// --- <<IS-END>> ---
		com.wm.data.ValuesEmulator.put(pipeline, "contentTypeString", sb.toString());
	}

	/**
	 * Formats date in the JVM default zone, so callers shift the instant beforehand to the
	 * wall-clock time they want printed. default1 appends a literal Z, default2 adds no zone, and
	 * default3 or any other pattern appends a whole-hour suffix built from rawOffset.
	 */
	private static String formatTimestamp(Date date, String pattern, int rawOffset) {
		String rv;
		java.text.SimpleDateFormat fmt = null;
		
		if ("default1".equals(pattern)) {
			fmt =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			rv = fmt.format(date);
		}
		else if ("default2".equals(pattern)) {
			fmt =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			rv = fmt.format(date);
		}
		else if ("default3".equals(pattern)) {
			fmt =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			rv = fmt.format(date);
   			// rawOffset 5 gives +05:00 and -11 gives -11:00, while 0 takes the minus branch and
   			// gives -00:00. The hour is zero-padded to two digits and the minutes are always :00.
   			String offset = rawOffset > 0? Integer.toString(rawOffset): 
   			                               Integer.toString(-rawOffset);
   			String sign = rawOffset > 0? "+": "-";
   			if (offset.length()<2) {
   				offset = new StringBuffer("0").append(offset).toString();
   			}
			offset = new StringBuffer(sign).append(offset).append(":00").toString();
   			rv = new StringBuffer(rv).append(offset).toString();
		}
		else {
   			// A custom pattern goes straight to SimpleDateFormat, which throws
   			// IllegalArgumentException for an invalid pattern.
   			fmt =new SimpleDateFormat(pattern);
			rv = fmt.format(date);
   			String offset = rawOffset > 0? Integer.toString(rawOffset): 
   			                               Integer.toString(-rawOffset);
   			String sign = rawOffset > 0? "+": "-";
   			if (offset.length()<2) {
   				offset = new StringBuffer("0").append(offset).toString();
   			}
			offset = new StringBuffer(sign).append(offset).append(":00").toString();
   			rv = new StringBuffer(rv).append(offset).toString();
		}
				
	 	return rv;
	}

	/**
	 * Puts contentIDs built from headerIDs. In the new format each ID is wrapped in angle
	 * brackets, so abc becomes <abc>; in the old format the same array is passed through. Without
	 * headerIDs nothing is written, and an empty array gives an empty result.
	 */
	public static final void getAddressableContentIDs(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getAddressableContentIDs)>> ---
		// @sigtype java 3.5
		String[] headerIDs = (String[])com.wm.data.ValuesEmulator.get(pipeline, "headerIDs");
		if (headerIDs == null) {
			return;
		}
		if (! getBooleanSystemProperty(pipeline, "wm.ebxml.oldContentIDFormat", false)) {
			String[] contentIDs = new String[headerIDs.length];
			for (int i=0; i<headerIDs.length; i++) {
				contentIDs[i] = new StringBuffer("<").append(headerIDs[i]).append(">").toString();
			}
			com.wm.data.ValuesEmulator.put(pipeline, "contentIDs", contentIDs);
		}
		else {
			com.wm.data.ValuesEmulator.put(pipeline, "contentIDs", headerIDs);
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Reads a true/false setting by invoking the wm.ip.ebxml.util:getSystemProperty service on the
	 * caller's own pipeline. The name key set here and the property key the service returns both
	 * remain in the pipeline afterwards. Only a case-insensitive true makes the result true; any
	 * other value, or none, leaves defval. An invoke failure is printed, and the pipeline's
	 * property value is still read.
	 */
	private static boolean getBooleanSystemProperty(com.wm.data.IData pipeline, String key, boolean defval) {
		boolean rv = defval;

		com.wm.data.ValuesEmulator.put(pipeline, "name", key);
		try {
			com.wm.app.b2b.server.Service.doInvoke("wm.ip.ebxml.util",
					"getSystemProperty", pipeline);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		String tmp = (String)com.wm.data.ValuesEmulator.get(pipeline, "property");
		if (tmp != null && tmp.equalsIgnoreCase("true")) {
			rv = true;
		}
		return rv;
	}

	/**
	 * Puts the strings placed before and after a Content-ID in an href: // and / in the old
	 * Content-ID format, and empty strings in the new one.
	 */
	public static final void getCIDHrefPrefixAndSuffix(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getCIDHrefPrefixAndSuffix)>> ---
		// @sigtype java 3.5
		if (getBooleanSystemProperty(pipeline, "wm.ebxml.oldContentIDFormat", false)) {
			com.wm.data.ValuesEmulator.put(pipeline, "cidHrefPrefix", "//");
			com.wm.data.ValuesEmulator.put(pipeline, "cidHrefSuffix", "/");
		}
		else {
			com.wm.data.ValuesEmulator.put(pipeline, "cidHrefPrefix", "");
			com.wm.data.ValuesEmulator.put(pipeline, "cidHrefSuffix", "");
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Parses contentTypeString with ContentInfo and writes charset only when an encoding is found,
	 * so otherwise any existing charset value in the pipeline stays. A null contentTypeString does
	 * nothing.
	 */
	public static final void getContentEncoding(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getContentEncoding)>> ---
		// @sigtype java 3.5
		String contentTypeString = com.wm.data.ValuesEmulator.getString(pipeline, "contentTypeString");
		
		if (contentTypeString == null) {
			return;
		}
		
		ContentInfo ci = new ContentInfo(contentTypeString);
		if (ci.getContentEncoding() != null) {
			com.wm.data.ValuesEmulator.put(pipeline, "charset", ci.getContentEncoding());
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Normalises each header document in place and writes nothing new to the pipeline. The first
	 * key matching Content-ID in any case is renamed to exactly Content-ID, and in the new format
	 * a value such as <abc> loses its brackets and becomes abc. Headers without a Content-ID are
	 * left alone.
	 */
	public static final void getContentIDs(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getContentIDs)>> ---
		// @sigtype java 3.5
		IData[] mimeHeaders = (IData[])com.wm.data.ValuesEmulator.get(pipeline, "headers");
		if (mimeHeaders == null) {
			return;
		}
		boolean oldFormat = getBooleanSystemProperty(pipeline, "wm.ebxml.oldContentIDFormat", false);

		
		String tmp;
		com.wm.data.IDataCursor mimeCursor;
		
		for (int i=0; i< mimeHeaders.length; i++) {
			mimeCursor = mimeHeaders[i].getCursor();
			tmp = null;
			// The loop stops at the first Content-ID, so a later duplicate keeps its original key
			// and value.
			while (mimeCursor.next()) {
				String key = mimeCursor.getKey();
				if (!"Content-ID".equalsIgnoreCase(key)) {
					continue;
				}
				tmp = (String)mimeCursor.getValue();
				mimeCursor.setKey("Content-ID");
				if (! oldFormat && tmp!=null && (tmp.startsWith("<") && tmp.endsWith(">"))) {
					// strip the enclosing angle brackets
					mimeCursor.setValue(tmp.substring(1, tmp.length()-1));
				}
				break;
			}
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Reads a GMT time in the compact ISO8601 form into epoch milliseconds, returning 0 when it
	 * does not parse. The formatter reads the text as local time, so GMTOffset hours are added
	 * back. With GMTOffset 2, 10:00 is first taken as 10:00 local, which is 08:00 GMT, and adding
	 * two hours gives 10:00 GMT.
	 */
	public static long getDateTime(String dt) {
		long rv = 0;
		Date date;
		try {
			synchronized (ISO8601) {
				date = ISO8601.parse(dt);
			}
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			gc.add(Calendar.HOUR, GMTOffset);
			rv = gc.getTime().getTime();
		}
		catch (ParseException e) {
			rv = 0;
		}
		return rv;		
	}

	public static String getDateTimeISO8601() {
		return getDateTimeISO8601(System.currentTimeMillis());
	}

	/**
	 * Prints instant t as GMT wall-clock time with no zone marker, by taking GMTOffset hours off
	 * before the local-zone formatter prints it. With GMTOffset 2, an instant of 12:00 local
	 * prints as 10:00. Like getDateTime, it counts whole hours only.
	 */
	public static String getDateTimeISO8601(long t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date(t));
		gc.add(Calendar.HOUR, -GMTOffset);
		synchronized (ISO8601) {
			return ISO8601.format(gc.getTime());
		}
	}

	/**
	 * Turns a MimeData into a readable stream: a pool thread writes it through Mime.writeToStream
	 * into a pipe, and the pipe's reading end is returned at once as envStream. Writer and reader
	 * run on different threads because a pipe writer whose output exceeds the pipe buffer waits
	 * until the reader drains it. The caller must therefore read envStream for a large envelope to
	 * finish writing.
	 */
	public static final void getEnvelopeStream(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getEnvelopeStream)>> ---
		// @sigtype java 3.5
		Object mimeData = com.wm.data.ValuesEmulator.get(pipeline, "mimeData");
		if (mimeData == null || (!(mimeData instanceof MimeData))) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:getEnvelopeStream",
				                           "mimeData"
				                       }));
		}
		PipedOutputStream pos = new PipedOutputStream();
		wm.ip.ebxml.util.CheckedPipedInputStream pis;
		try {
			// The input end is connected to pos before the writer starts; writing to an
			// unconnected PipedOutputStream throws IOException.
			pis = new wm.ip.ebxml.util.CheckedPipedInputStream(pos);
			threadPool.runTarget(
				new Runnable() {
					public void run() {
						try {
							com.wm.data.IData inPipeline = IDataFactory.create();
							com.wm.data.ValuesEmulator.put(inPipeline,"outputStream", pos);
							com.wm.data.ValuesEmulator.put(inPipeline,"mimeData", mimeData);
							Mime.writeToStream(inPipeline);
						}
						catch (Exception e) {
							Debug.log(6, e.getMessage());
							pis.failure = new IOException(e.getMessage(), e);
						}
						finally {
							// Closing the output end is what lets the reader see end of stream,
							// and onComplete hands the slot back to the pool. A write failure is
							// logged and reaches the reader at the end of the stream.
							try {
								pos.close();
								threadPool.onComplete();
							}
							catch (IOException e) {
							}
						}
					}
				}
			);
			com.wm.data.ValuesEmulator.put(pipeline, "envStream", pis);
		}
		catch (IOException e) {
			// Only a failure to build the pipe lands here; errors in the writer thread are
			// reported through pis.failure instead.
			throw new ServiceException(e.getMessage());
		}

		// --- <<IS-END>> ---
	}

	/**
	 * Parses mimeStream as a MIME message, using the default mail Session built from system
	 * properties, and returns its body as content. The headers are consumed by the parse and not
	 * returned. A missing mimeStream, or one that is not an InputStream, raises a
	 * ServiceException.
	 */
	public static final void getMimeContentStream(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getMimeContentStream)>> ---
		// @sigtype java 3.5
		InputStream    mimeStream = null;
		Object       mimeStreamTmp =com.wm.data.ValuesEmulator.get(pipeline, "mimeStream");
		if (mimeStreamTmp instanceof InputStream) {
			mimeStream = (InputStream)mimeStreamTmp;
		}
		else {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:getMimeContentStream",
				                           "mimeStream"
				                       }));
		}
		
		try {
			Session sm = Session.getDefaultInstance(System.getProperties(), null);
			MimeMessage mm = new MimeMessage(sm, mimeStream);			
			// getRawInputStream gives the body without decoding its transfer encoding. A failure
			// becomes a ServiceException.
			com.wm.data.ValuesEmulator.put(pipeline, "content", mm.getRawInputStream());
		}
		catch (Exception e) {
			throw new ServiceException(e.toString());
		}
		
		
		// --- <<IS-END>> ---
	}

	/**
	 * Builds a MIME entity stream: the header document is written as Name: value lines in cursor
	 * order, and the content stream is read after them. For a mimeHeader holding Content-Type
	 * text/xml, the stream starts with Content-Type: text/xml, an LF, an empty line, and then the
	 * content bytes.
	 */
	public static final void getMimeStream(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getMimeStream)>> ---
		// @sigtype java 3.5
		InputStream    content = null;
		Object       contentTmp =com.wm.data.ValuesEmulator.get(pipeline, "mimeContent");
		if (contentTmp instanceof InputStream) {
			content = (InputStream)contentTmp;
		}
		else {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:getMimeStream",
				                           "mimeContent"
				                       }));
		}
		
		IData mimeHeader = null;
		Object       mimeHeaderTmp =com.wm.data.ValuesEmulator.get(pipeline, "mimeHeader");
		if (mimeHeaderTmp instanceof IData) {
			mimeHeader = (IData)mimeHeaderTmp;
		}
		else {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:getMimeStream",
				                           "mimeHeader"
				                       }));
		}
		
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			com.wm.data.IDataCursor mimeCursor = mimeHeader.getCursor();
			String tmp = null;
			String end = "";
			while (mimeCursor.next()) {
				String key = mimeCursor.getKey();
				// Each value is cast to String, so a header whose value is not a String ends in
				// the catch below.
				tmp = key + ": " + (String)mimeCursor.getValue() + "\n";
				// With a Content-Type among the headers, a blank line after the last header ends
				// the header block. Lines end in a bare LF, and the bytes use the platform default
				// charset.
				if ("Content-Type".equalsIgnoreCase(key)) {
					end = "\n";
				}
				baos.write(tmp.getBytes());
			}
			// The blank line is written once, after all headers, however many Content-Type keys
			// there are.
			baos.write(end.getBytes());
			mimeCursor.destroy();
			// content is not read until the header bytes run out, and closing sis also closes
			// content.
			SequenceInputStream sis = new SequenceInputStream(
				new ByteArrayInputStream(baos.toByteArray()), 
				content
			);
			com.wm.data.ValuesEmulator.put(pipeline, "mimeStream", sis);
		}
		catch (Exception e) {
			throw new ServiceException("wm.ip.ebxml.coder.util:getMimeStream: " + e.getMessage());
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Inspects the namespace declarations of a parsed XML document. It reports where their
	 * prefixes differ from the fixed ones listed above, which other http namespaces are declared,
	 * and which ebXML message header version is present.
	 */
	public static final void getNamespacesDecl(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getNamespacesDecl)>> ---
		// @sigtype java 3.5
		//"http://schemas.xmlsoap.org/soap/envelope/" -> "soap"
		//"http://www.ebxml.org/namespaces/messageHeader" -> "eb"
		//"http://www.w3.org/1999/xlink" -> "xlink"
		//"http://www.w3.org/2000/10/XMLSchema-instance" -> "xsi"
		//"http://www.w3.org/2001/XMLSchema" -> "xsi"
		//"http://www.w3.org/2000/09/xmldsig#" -> "dsig"
		
		Object    nodeTmp =com.wm.data.ValuesEmulator.get(pipeline, "node");
		if (nodeTmp instanceof Document) {
			//do nothing
		}
		else {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:getNamespacesDecl",
				                           "node"
				                       }));
		}
		Document node = (Document)nodeTmp;
		
		try {
			// The map goes from each declared prefix to its namespace Name; the loop reads the URI
			// from the value and the prefix from the key.
			IData nsUriAndNames = (IData)node.getNamespaces();
			com.wm.data.IDataCursor cursor = nsUriAndNames.getCursor();
			String nsUri;
			
			IData nsChangeList = IDataFactory.create();
			com.wm.data.IDataCursor changeCursor = nsChangeList.getCursor();
			IData additionals = IDataFactory.create();
			com.wm.data.IDataCursor addCursor = additionals.getCursor();
			
			String version = null;	
			
			while (cursor.next()) {
				nsUri = ((Name)cursor.getValue()).toString();
				
				if ("http://schemas.xmlsoap.org/soap/envelope/".equalsIgnoreCase(nsUri)) {
					if (! ("soap".equals(cursor.getKey())) ) {
						// changeList entries are keyed by the fixed prefix, with the document's
						// own prefix as the value, so a soap envelope declared as SOAP-ENV adds
						// soap -> SOAP-ENV. A document already using the fixed prefix adds
						// nothing, and two prefixes bound to one URI add two entries under the
						// same key.
						changeCursor.insertAfter("soap", cursor.getKey());
					}
				}
				else if ("http://www.ebxml.org/namespaces/messageHeader".equalsIgnoreCase(nsUri)) {
					if (! ("eb".equals(cursor.getKey())) ) {
						changeCursor.insertAfter("eb", cursor.getKey());
					}
					// version records which ebXML header namespace was seen, 1.0 or 2.0. The last
					// match wins, and version stays null when neither appears.
					version = "1.0";
				}
				else if ("http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd".equalsIgnoreCase(nsUri)) {
					if (! ("eb".equals(cursor.getKey())) ) {
						changeCursor.insertAfter("eb", cursor.getKey());
					}
					version = "2.0";
				}
				else if ("http://www.w3.org/1999/xlink".equalsIgnoreCase(nsUri)) {
					if (! ("xlink".equals(cursor.getKey())) ) {
						changeCursor.insertAfter("xlink", cursor.getKey());
					}
				}
				else if ("http://www.w3.org/2000/10/XMLSchema-instance".equalsIgnoreCase(nsUri) 
						|| "http://www.w3.org/2001/XMLSchema".equalsIgnoreCase(nsUri)) {

					if (! ("xsi".equals(cursor.getKey())) ) {
						changeCursor.insertAfter("xsi", cursor.getKey());
					}
				}
				else if ("http://www.w3.org/2000/09/xmldsig#".equalsIgnoreCase(nsUri)) {
					if (! ("dsig".equals(cursor.getKey())) ) {
						changeCursor.insertAfter("dsig", cursor.getKey());
					}
				}
				else if (nsUri != null && nsUri.toLowerCase().startsWith("http")) {
					addCursor.insertAfter(cursor.getKey(), nsUri);
				}
			}
			cursor.destroy();
			// nsDecls is created only when at least one list has entries, and each list is
			// attached only when it is non-empty, so callers must allow for nsDecls, changeList or
			// additionals being absent.
			if (changeCursor.first() || addCursor.first()) {
				IData nsDecls = IDataFactory.create();
				com.wm.data.ValuesEmulator.put(pipeline, "nsDecls", nsDecls);
				if (changeCursor.first()) {
					com.wm.data.ValuesEmulator.put(nsDecls, "changeList", nsChangeList);
				}
				if (addCursor.first()) {
					com.wm.data.ValuesEmulator.put(nsDecls, "additionals", additionals);
				}
			}
			addCursor.destroy();
			changeCursor.destroy();
			// version is put every time, as null when no ebXML namespace was found.
			com.wm.data.ValuesEmulator.put(pipeline, "version", version);
		}
		catch (Exception e) {
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000003",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:getNamespacesDecl",
				                           e.toString()
				                       }));
		}
		
		// --- <<IS-END>> ---
	}

	/**
	 * Returns a fixed instant (the epoch, 0) shifted by the whole-hour gap between tz's raw offset
	 * and the default zone's raw offset, so two calls differ only by the gap of their zones. With
	 * the default zone at GMT+1 and tz at GMT+5, diff2 is 1 and diff1 is 5, so the calendar moves
	 * forward 4 hours. Daylight saving is not counted. Integer division drops fractions, so a
	 * +5:30 zone counts as 5.
	 */
	private static long getTime(TimeZone tz) {
		int diff1 = (tz.getRawOffset())/3600000;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(0);
		int diff2 = (gc.getTimeZone().getRawOffset())/3600000;
		gc.add(Calendar.HOUR, -(diff2-diff1));
		return gc.getTime().getTime();
	}

	public static final void getUID(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(getUID)>> ---
		// @sigtype java 3.5
		com.wm.data.ValuesEmulator.put(pipeline, "uid", IDMaker.get());
		// --- <<IS-END>> ---
	}

	/**
	 * GMTOffset is set nowhere else, so this must run before getDateTime or getDateTimeISO8601
	 * return GMT-correct values.
	 */
	public static void init() {
		initGMTOffset();
	}

	/**
	 * GMT's raw offset is 0, so GMTOffset becomes the default zone's raw offset in whole hours: 2
	 * for GMT+2, -5 for GMT-5, and 5 for +5:30 after integer division.
	 */
	private static void initGMTOffset() {
	  	int offset = (GMT.getRawOffset())/3600000;
	  	GregorianCalendar gc = new GregorianCalendar();
	  	int offset2 = (gc.getTimeZone().getRawOffset())/3600000;
		GMTOffset = offset2-offset;
	}

	/**
	 * Adds an xsi:schemaLocation attribute whose value is the nsLocations entries joined by single
	 * spaces. It is inserted, after a line break and a space, just before the second > of xmldata.
	 * For <?xml version="1.0"?><root> and entries a and b, the result is <?xml
	 * version="1.0"?><root, a new line, and xsi:schemaLocation="a b">.
	 */
	public static final void insertSchemaLocations(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(insertSchemaLocations)>> ---
		// @sigtype java 3.5
		String xmldata = com.wm.data.ValuesEmulator.getString(pipeline, "xmldata");
		if (xmldata == null) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:insertSchemaLocations",
				                           "xmldata"
				                       }));
		}
		Object    tmp;
		tmp =com.wm.data.ValuesEmulator.get(pipeline, "nsLocations");
		if (tmp != null) {
			if (tmp instanceof String[]) {
				String[] nsLocations = (String[])tmp;
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<nsLocations.length; i++) {
					sb.append(i == 0 ? "\n xsi:schemaLocation=\"" : " ").append(nsLocations[i]);
				}
				// xmldata is left unchanged when nsLocations is an empty array, missing or not a
				// String[], or when xmldata has fewer than two > characters.
				if (sb.length() == 0) {
					return;
				}
				sb.append("\"");
				int pos = xmldata.indexOf('>');
				if (pos < 1) {
					return;
				}
				pos = xmldata.indexOf('>', pos+1);
				if (pos < 1) {
					return;
				}
				sb.insert(0, xmldata.substring(0, pos));
				sb.append(xmldata.substring(pos));
				com.wm.data.ValuesEmulator.put(pipeline, "xmldata", sb.toString());
			}
			else {
				return;
			}
		}
		else {
			return;
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Compares a message timestamp with its time-to-live instant, both parsed with the same
	 * pattern. isExpired is false while the timestamp is strictly earlier, and true once it is
	 * equal or later. When either parse yields null the answer is false, and any exception while
	 * parsing becomes one fixed message.
	 */
	public static final void isExpired(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(isExpired)>> ---
		// @sigtype java 3.5
		String timestamp   = com.wm.data.ValuesEmulator.getString(pipeline, "timestamp");
		String timeToLive = com.wm.data.ValuesEmulator.getString(pipeline, "timeToLive");
	
		if (timestamp == null || timeToLive == null) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:isExpired",
				                           "timestamp/timeToLive"
				                       }));		
		}
	
		// Unlike dateTimeString, there is no default1 fallback here; parseTimestamp treats a
		// missing or short pattern as ISO with milliseconds.
		String pattern   = com.wm.data.ValuesEmulator.getString(pipeline, "pattern");
		if (pattern == null || pattern.trim().length()==0) {
			pattern = Config.getProperty("wm.ebxml.timestamp");
		}

		Date t, ttl;
		try {
			t = parseTimestamp(timestamp, pattern);
			ttl = parseTimestamp(timeToLive, pattern);
		}
		catch (Exception e) {
			throw new ServiceException("Cannot parse timestamps");
		}

		if (t != null && ttl != null) {
			if (t.before(ttl)) {
				com.wm.data.ValuesEmulator.put(pipeline, "isExpired", "false");
			}
			else {
				com.wm.data.ValuesEmulator.put(pipeline, "isExpired", "true");
			}
		}
		else {
			com.wm.data.ValuesEmulator.put(pipeline, "isExpired", "false");
		}
			
		// --- <<IS-END>> ---
	}

	/**
	 * Parses a timestamp into an instant in two steps: it reads the wall-clock part with pattern
	 * in the JVM default zone, then corrects by the zone found on the string. A trailing Z means
	 * GMT, a trailing ±HH:MM becomes a GMT±HH:MM zone and is cut off, and no marker also means
	 * GMT.
	 */
	private static Date parseTimestamp(String stg, String pattern) 
		throws Exception
	{
		// A pattern under two characters counts as none, and any pattern starting with default
		// means ISO with milliseconds; both can be narrowed further below.
		if (pattern != null && pattern.trim().length()<2) {
			pattern = null;
		}

		if (pattern != null && pattern.startsWith("default")) {
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
		}
		
		Date date;
		//check to see if this has the timezone info appended
		String zoneId;
		// A Z suffix forces the ISO pattern with milliseconds, even when the caller gave another
		// one.
		if (stg.endsWith("Z")) {
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
			stg = stg.substring(0, stg.length()-1);
			zoneId = "GMT";
		}
		else if (stg.charAt(stg.length()-6) == '-' || 
		         stg.charAt(stg.length()-6) == '+') {		       	
			// Text ending in T10:00:00+03:00 gives the zone GMT+03:00 and leaves text ending in
			// T10:00:00 to parse.
			zoneId = "GMT" + stg.substring(stg.length()-6);
			stg = stg.substring(0, stg.length()-6);
			if (pattern == null) {
				pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
			}
		}
		else {
			zoneId = "GMT";
			if (pattern == null) {
				pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
			}
		}
		
		// When the text has no dot, milliseconds are dropped from an ISO pattern, so whole-second
		// timestamps also parse.
		if (pattern.startsWith("yyyy-MM-dd'T'HH:mm:ss")) {
			int pos = stg.indexOf('.');
			if (pos < 0) {
				pattern = "yyyy-MM-dd'T'HH:mm:ss";
			}
		}
		
		SimpleDateFormat fmt = new SimpleDateFormat(pattern);
		try {
			// The ParsePosition form of parse returns null instead of throwing when nothing
			// parses.
			date = fmt.parse(stg, new ParsePosition(0));
		}
		catch (Exception e) {
			throw new Exception(e.toString());
		}

		TimeZone tz = TimeZone.getTimeZone(zoneId);
		// Correction by the zone gap: with the default zone at GMT+1 and text ending in +03:00,
		// 10:00 is read as 10:00 local, which is 09:00 GMT. getTime gives +2 hours, and
		// subtracting them leaves 07:00 GMT, which is 10:00 at +03:00.
		long diff = getTime(tz);
		date.setTime(date.getTime() - diff);
		return date;
	}

	/**
	 * Opens fileName and returns it either as an open stream or as all its bytes, depending on
	 * loadAs, which defaults to bytes. An empty fileName, or a file that cannot be opened, raises
	 * a ServiceException.
	 */
	public static final void readFromFile(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(readFromFile)>> ---
		// @sigtype java 3.5
		String fileName = com.wm.data.ValuesEmulator.getString(pipeline, "fileName");
		String loadAs   = com.wm.data.ValuesEmulator.getString(pipeline, "loadAs");
		InputStream is = null;
	
		if (loadAs == null || loadAs.trim().length()==0) {
			loadAs = "bytes";
		}
		
		if (fileName == null || fileName.trim().length()==0) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:readFromFile",
				                           "fileName"
				                       }));		
		}
	
		try {
			is = new FileInputStream(fileName);
		}
		catch (FileNotFoundException e) {
			throw new ServiceException(e.toString());
		}
	
		// For "stream" and "BufferedInputStream" the open file stream passes to the caller, who
		// must close it. Any other loadAs value reads the whole file into bytes and closes it.
		if (loadAs.equals("stream")) {
			com.wm.data.ValuesEmulator.put(pipeline, "stream", is);
		}
		else if (loadAs.equals("BufferedInputStream")) {
			// The buffered wrapper supports mark and reset, which resetInputStream requires.
			BufferedInputStream bis = new BufferedInputStream(is);
			com.wm.data.ValuesEmulator.put(pipeline, "stream", bis);
		}
		else {
			int value;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Reads one byte at a time until read returns -1. The finally block closes the
				// file whether or not reading failed, before any ServiceException leaves.
				while ((value = is.read()) >= 0) {
					baos.write(value);
				}
			}
			catch (IOException e) {
				throw new ServiceException(e.toString());
			}
			finally {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
			com.wm.data.ValuesEmulator.put(pipeline, "bytes", baos.toByteArray());
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Rewrites namespace prefixes in xmldata as text, using nsDecls entries that map an existing
	 * prefix to a new one. A value starting with prefix turns the declaration into a default one
	 * and strips the prefix from names: with ns -> prefix, xmlns:ns becomes xmlns and ns:a becomes
	 * a. Any other value renames: with SOAP-ENV -> soap, xmlns:SOAP-ENV becomes xmlns:soap and
	 * SOAP-ENV:Body becomes soap:Body. Without an nsDecls document, xmldata stays as it was.
	 */
	public static final void replaceNamespaceDecl(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(replaceNamespaceDecl)>> ---
		// @sigtype java 3.5
		String xmldata = com.wm.data.ValuesEmulator.getString(pipeline, "xmldata");
		if (xmldata == null) {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:replaceNamespaceDecl",
				                           "xmldata"
				                       }));
		}
	
		Object       nsDeclsTmp =com.wm.data.ValuesEmulator.get(pipeline, "nsDecls");
		if (nsDeclsTmp != null && (nsDeclsTmp instanceof IData)) {
			IData nsDecls = (IData)nsDeclsTmp;
			com.wm.data.IDataCursor nsDeclsCursor = nsDecls.getCursor();
			String newNSPrefix;
			String nsName;
			String val;
			while (nsDeclsCursor.next()) {
				nsName = nsDeclsCursor.getKey();
				val = (String)nsDeclsCursor.getValue();
				if (val.startsWith("prefix")) {
					xmldata = Strings.replace(xmldata, new StringBuffer("xmlns:").append(nsName).toString(), "xmlns");
					xmldata = Strings.replace(xmldata, new StringBuffer(nsName).append(":").toString(), "");
				}
				else {
					newNSPrefix = val;
					xmldata = Strings.replace(xmldata, 
						new StringBuffer("xmlns:").append(nsName).toString(), 
						new StringBuffer("xmlns:").append(newNSPrefix).toString());
					xmldata = Strings.replace(xmldata, 
						new StringBuffer(nsName).append(":").toString(), 
						new StringBuffer(newNSPrefix).append(":").toString());
				}
			}
			nsDeclsCursor.destroy();
			com.wm.data.ValuesEmulator.put(pipeline, "xmldata", xmldata);
		}
		// --- <<IS-END>> ---
	}

	/**
	 * Rewinds inputStream with reset so it can be read again. It fails with a ServiceException
	 * when the stream is missing, is not an InputStream, cannot be marked or cannot be reset.
	 */
	public static final void resetInputStream(com.wm.data.IData pipeline)
		throws ServiceException
	{
		// --- <<IS-START(resetInputStream)>> ---
		// @sigtype java 3.5
		InputStream inputStream = null;
		Object       inputStreamTmp =com.wm.data.ValuesEmulator.get(pipeline, "inputStream");
		if (inputStreamTmp instanceof InputStream) {
			inputStream = (InputStream)inputStreamTmp;
		}
		else {
			//@i18n(uid="00002")
			throw new ServiceException(BundleUtil.format(
			                           "ESEBXL.000000.000002",
				                       new String[] {
				                           "wm.ip.ebxml.coder.util:resetInputStream",
				                           "inputStream"
				                       }));
		}
		// Streams without mark support, such as a plain FileInputStream, are refused here before
		// reset is tried.
		if (! inputStream.markSupported()) {
			throw new ServiceException("Reset is not supported.");
		}
	
		// Goes back to the stream's last mark, or to its start where it was never marked.
		try {
			inputStream.reset();
		}
		catch (Exception e) {
			throw new ServiceException("Cannot reset the inputStream");
		}
		// --- <<IS-END>> ---
	}
}
