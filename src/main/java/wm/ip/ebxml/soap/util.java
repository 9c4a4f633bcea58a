package wm.ip.ebxml.soap;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

/**
 * Pipeline services that turn error text and SOAP replies into plain strings or bytes.
 */
public final class util
{
	/* helper methods */
	static final util _instance = new util();
	static util _cast(Object arg)
	{
	    return (util)arg;
	}
	static util _newInstance()
	{
		return new util();
	}

	/* end helper methods */

    private static String XML_CHAR = "<>:";

   /*
	adapter service to create well-formed result for IME
	:input
	[opt string = { wm.b2b.ediforintegration:string }
	:output
	[opt legalXMLString = { wm.b2b.ediforintegration:string }
	*/

	public static final void getLegalXMLString(IData pipeline)
	throws ServiceException
	{
		// pipeline in
		String _string = ValuesEmulator.getString(pipeline, "string");

        // With no input, legalXMLString is not written at all.
        if (_string == null)
            return;

        // Input containing '<', '>' or ':' is treated as markup and reduced. Any other input is
        // passed through unchanged.
        boolean hasChr = false;
        for (int i=0;i < XML_CHAR.length(); i++) {
            if (_string.indexOf(XML_CHAR.charAt(i)) > -1)
            {
                hasChr = true;
                break;
            }
        }

        int start, end;
        String _info = null;
        if (hasChr)
        {
            // Info and Message are extracted only when "EXMLException" appears after index 0.
            // Other markup becomes a generic message.
            if (_string.indexOf("EXMLException") > 0)
            {
                start = _string.indexOf("<Info>");
                end = _string.indexOf("</Info>");
                // The offsets 6 and 9 are the lengths of "<Info>" and "<Message>". For example,
                // "x<Info>Bad</Info>" yields "Bad". A tag at index 0 is not matched because start
                // must be > 0.
                if (start > 0 && end > 0)
                    _info = _string.substring(start+6, end);
                start = _string.indexOf("<Message>");
                end = _string.indexOf("</Message>");
                if (start > 0 && end > 0)
                    _info = (_info == null ? "" : _info + " - ") + _string.substring(start + 9, end);
                if (_info == null)
                    _info = "Internal server error";
            }
            else
            {
                _info = "Internal server error";
            }
        }
        else
        {
            _info = _string;
        }

		// pipeline out
		ValuesEmulator.put(pipeline, "legalXMLString", _info);

	}

   /*
	adapter service to create well-formed result for IME. The pipeline may contain the following:
	 bytes : response text
	 lines : response headers
	 statusMessage : response message
	The following are added to the pipeline:
	logMsg: consolidated text of the response
	soapResponse: consolidated SOAP response bytes
	:input
	[opt bytes =  { Binary str }] text message
	[opt lines =  { ... }] request header lines
	[opt statusMessage =  { wm.b2b.ediforintegration:string }] - used for the SOAP text only when bytes are not XML

	:output
	[opt logMsg =  { wm.b2b.ediforintegration:string }]
	[opt soapResponse =  { Binary str }]
	*/

	public static final void reconstructResponse(IData pipeline)
	throws ServiceException
	{
        boolean isXML = false;

		// logMsg collects the body, status and header lines. soapResponse is either the raw bytes
		// or text rebuilt from the status and headers.
		StringBuffer msgBuffer = new StringBuffer();
		StringBuffer soapBuffer = null;

		byte[] _bytes = (byte[]) ValuesEmulator.get(pipeline, "bytes");
		if (_bytes != null)
		{
			String output = null;
			try {
				// Decodes as UTF-8. If that fails, falls back to the platform default charset.
				output = new String(_bytes, "UTF8");
			}
			catch (Exception e) {
				output = new String(_bytes);
			}

			// Counts as XML if an XML declaration appears anywhere, or "Envelope" appears after
			// index 0. In that case the raw bytes become soapResponse.
			if (output.indexOf("<?xml") > -1 || output.indexOf("Envelope") > 0)
			{
			    ValuesEmulator.put(pipeline, "soapResponse", _bytes);
			    isXML = true;
			}
            msgBuffer.append(output);
			msgBuffer.append("\n");
		}

        // get status message
        String statusMessage = ValuesEmulator.getString(pipeline, "statusMessage");

		// built SOAP string
		if (!isXML)
		    soapBuffer = new StringBuffer();

		// When the bytes are not XML, the rebuilt SOAP text starts with statusMessage if it is an
		// XML declaration. Otherwise it starts with a default UTF-8 declaration.
		if (statusMessage != null)
		{
			msgBuffer.append("statusMessage=" + statusMessage + "\n");
            if (!isXML)
            {
                if (statusMessage.startsWith("<?xml"))
                    soapBuffer.append(statusMessage);
                else
                    soapBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            }
		}

		// header lines
		IData lines = (IData) ValuesEmulator.get(pipeline, "lines");
		if (lines != null)
		{
			IDataCursor linesCursor = lines.getCursor();
			while(linesCursor.next())
			{
				msgBuffer.append(linesCursor.getKey() + ": ");
				msgBuffer.append((String) linesCursor.getValue());
				msgBuffer.append("\n");
			}
			linesCursor.destroy();
            if (!isXML)
            {
                // A SOAP line split at its first colon arrives as key "<prefix" and value
                // "Envelope...". Joining key, ':' and value restores "<prefix:Envelope...".
                linesCursor = lines.getCursor();
                while(linesCursor.next())
                {
                    String key = linesCursor.getKey();
                    String value = (String) linesCursor.getValue();
                    if ( key.startsWith("</") && value.startsWith("Envelope>") )
                    {
                        soapBuffer.append(key + ":" + value);
                        // The closing envelope tag ends the rebuild. Later header lines are
                        // dropped, and only then is the rebuilt text used.
                        isXML = true;
                        break;
                    }
                    if (key.startsWith("<") && value.startsWith("Envelope"))
                    {
                        // substring(8) drops the 8-character "Envelope" and re-adds it followed by
                        // a space.
                        soapBuffer.append(key + ":" + "Envelope " + value.substring(8));
                    }
                    else
                    {
                        soapBuffer.append(key + ":" + value);
                    }
                }
            }
		}

		// logMsg

		if (msgBuffer.length() > 0)
			ValuesEmulator.put(pipeline, "logMsg", msgBuffer.toString());

		// soapBuffer exists only when the bytes were not XML, so a bytes-based soapResponse is
		// never replaced. getBytes uses the platform default charset.
		if (isXML && soapBuffer != null)
            ValuesEmulator.put(pipeline, "soapResponse", soapBuffer.toString().getBytes());

	}

}
