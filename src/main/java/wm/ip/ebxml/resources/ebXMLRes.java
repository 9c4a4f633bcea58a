/*
 * Supplies the text for the module's log and error messages, keyed by the codes passed to
 * BundleUtil.log and friends. BundleUtil loads this class once through ResourceBundle.getBundle
 * under its own class name and the default locale, caches it, and reads each key with
 * getStringArray, so every value here must be a String array. Element 0 is a MessageFormat pattern
 * that receives the log arguments, and BundleUtil then appends a tab and the key in brackets. For
 * example, key ESEBXL.000008.000001 with argument "42" becomes "Found:
 * next=42\t[ESEBXL.000008.000001] ", while an unknown key falls back to the bare key.
 */
package wm.ip.ebxml.resources;

import java.util.ListResourceBundle;

/**
 * As a ListResourceBundle, lookups by key are served from the pairs returned by getContents.
 * getStringArray casts the stored value to String[], so an entry of any other type would throw
 * ClassCastException when it is read.
 */
public class ebXMLRes extends ListResourceBundle {

    /**
     * ResourceBundle.getBundle creates class-based bundles reflectively, which needs this public
     * no-argument constructor on a public class; without it the lookup fails and BundleUtil logs
     * the MissingResourceException and keeps a null bundle. With a null bundle, format returns the
     * key and getStrings returns {key, "", "0"}.
     */
    public ebXMLRes() { }

    /**
     * ListResourceBundle reads these pairs when it builds its key map, and each pair must have a
     * String key and a non-null value, or that load fails. Only element 0 of each array is read by
     * BundleUtil.format, while getStrings returns a copy of the whole array with element 0
     * replaced, so an entry with a single element formats the same way but yields a one-element
     * array from getStrings.
     */
    public Object[][] getContents(){
        // The shared static table is returned as is, not copied. Patterns follow MessageFormat
        // rules: a doubled apostrophe such as ''wm.ebxml.maxSize'' prints one literal apostrophe,
        // a placeholder with no matching argument is printed as written, for example "{1}" when
        // only one argument is given, and extra arguments are ignored. So a call from log(int,
        // String) with no arguments on "{0}: type mismatch." prints "{0}: type mismatch."
        // unchanged.
        return contents;
    }

    // Entry: key -> {message pattern, "", level}

	static final Object[][] contents = { 
		{
			"ESEBXL.000000.000001",
			new String[] {"{0}: type mismatch.","","0"}
		},
		{
			"ESEBXL.000000.000002",
			new String[] {"{0}: missing {1}","","0"}
		},
		{
			"ESEBXL.000000.000003",
			new String[] {"{0}: error message - {1}","","0"}
		},
		{
			"ESEBXL.000000.000004",
			new String[] {"ebXML Config: name={0}   value={1}"}
		},
		{
			"ESEBXL.000000.000005",
			new String[] {"Cannot find my PartyId","","2"}
		},
		{
			"ESEBXL.000000.000006",
			new String[] {"Cannot register atrtibute: {0}","","0"}
		},
		{
			"ESEBXL.000000.000007",
			new String[] {"start up WmebXML","","2"}
		},
		{
			"ESEBXL.000000.000008",
			new String[] {"Cannot register ebXMLBizDocEnvelope: {0}","","0"}
		},
		{
			"ESEBXL.000000.000009",
			new String[] {"Register default ebXML DocTypes","","2"}
		},
		{
			"ESEBXL.000000.000010",
			new String[] {"Default ebXML DocType {0} exists","","2"}
		},
		{
			"ESEBXL.000000.000011",
			new String[] {"Update default ebXML DocType - {0}","","2"}
		},
		{
			"ESEBXL.000000.000012",
			new String[] {"Create default ebXML DocType - {0}","","2"}
		},
		{
			"ESEBXL.000000.000013",
			new String[] {"Error in updating default ebXML DocType - {0}","","2"}
		},
		{
			"ESEBXL.000000.000014",
			new String[] {"Error in creating default ebXML DocType - {0}","","2"}
		},
		{
			"ESEBXL.000000.000016",
			new String[] {"No support for the encoding - {0}","","0"}
		},
		{
			"ESEBXL.000000.000017",
			new String[] {"Cannot get InputStream for contents i={0}","","0"}
		},
		{
			"ESEBXL.000000.000018",
			new String[] {"Cannot get content from dataStream: i={0}","","0"}
		},
		{
			"ESEBXL.000000.000019",
			new String[] {"Register ebXML content-handler","","2"}
		},
		{
			"ESEBXL.000001.000001",
			new String[] {"Recognized an ebXML BizDoc: {0}","","2"}
		},
		{
			"ESEBXL.000001.000002",
			new String[] {"Missing ebXML message","","0"}
		},
		{
			"ESEBXL.000001.000003",
			new String[] {"Cannot read payloads i= {0}","","0"}
		},
		{
			"ESEBXL.000001.000004",
			new String[] {"Cannot add payloads i= {0}","","0"}
		},
		{
			"ESEBXL.000001.000005",
			new String[] {"Created ebXML BizDocEnvelope","","2"}
		},
		{
			"ESEBXL.000001.000006",
			new String[] {"Cannot add part {0}","","0"}
		},
		{
			"ESEBXL.000001.000007",
			new String[] {"Cannot get internal IDs for sender and receiver","","0"}
		},
		{
			"ESEBXL.000001.000008",
			new String[] {"Default BizDocType for ebXML Envelope","","2"}
		},
		{
			"ESEBXL.000001.000009",
			new String[] {"Default BizDocType for ebXML Payload","","2"}
		},
		{
			"ESEBXL.000001.000010",
			new String[] {"Default BizDocType for ebXML Receipt","","2"}
		},
		{
			"ESEBXL.000001.000011",
			new String[] {"Default BizDocType for ebXML Error","","2"}
		},
		{
			"ESEBXL.000001.000012",
			new String[] {"Error in Content-Type for ebXML envelope","","0"}
		},
		{
			"ESEBXL.000001.000013",
			new String[] {"Extract header document","","2"}
		},
		{
			"ESEBXL.000001.000014",
			new String[] {"Error in Content-Type for Header container","","0"}
		},
		{
			"ESEBXL.000001.000015",
			new String[] {"Process header document","","2"}
		},
		{
			"ESEBXL.000001.000016",
			new String[] {"Cannot process header document","","2"}
		},
		{
			"ESEBXL.000001.000017",
			new String[] {"Validate header document","","2"}
		},
		{
			"ESEBXL.000001.000018",
			new String[] {"Header document validation failed","","2"}
		},
		{
			"ESEBXL.000001.000019",
			new String[] {"Do not how to process the document","","2"}
		},
		{
			"ESEBXL.000001.000020",
			new String[] {"Error in unpacking payload(s): {0}","","0"}
		},
		{
			"ESEBXL.000001.000021",
			new String[] {"Cannot process payload: {0}","","0"}
		},
		{
			"ESEBXL.000001.000022",
			new String[] {"Submit the ebXML document to TN","","2"}
		},
		{
			"ESEBXL.000001.000023",
			new String[] {"Cannot process ebXML enevlope","","0"}
		},
		{
			"ESEBXL.000001.000024",
			new String[] {"ebXML receiver: error - {0}","","2"}
		},
		{
			"ESEBXL.000001.000025",
			new String[] {"Receive ebXML message","","2"}
		},
		{
			"ESEBXL.000001.000026",
			new String[] {"ebXML receiver: {0} - {1}","","2"}
		},
		{
			"ESEBXL.000001.000027",
			new String[] {"ebXML receiver: unpack payloads","","2"}
		},
		{
			"ESEBXL.000001.000028",
			new String[] {"Submit payload(s) to TN","","2"}
		},
		{
			"ESEBXL.000001.000029",
			new String[] {"Default BizDocType for ebXML MessageRouting","","2"}
		},
		{
			"ESEBXL.000001.000030",
			new String[] {"Server internal error","","2"}
		},
		{
			"ESEBXL.000001.000031",
			new String[] {"Cannot find sender profile","","0"}
		},
		{
			"ESEBXL.000001.000032",
			new String[] {"Cannot find receiver profile","","0"}
		},
		{
			"ESEBXL.000001.000033",
			new String[] {"Cannot find MessageID","","0"}
		},
		{
			"ESEBXL.000001.000034",
			new String[] {"Cannot find matching ebXMLEnvelopeDocType","","0"}
		},
		{
			"ESEBXL.000003.000001",
			new String[] {"Cannot validate the header document","","2"}
		},
		{
			"ESEBXL.000003.000002",
			new String[] {"Error in signature verification: {0}","","0"}
		},
		{
			"ESEBXL.000003.000003",
			new String[] {"ebXML receiver: verifying signature","","2"}
		},
		{
			"ESEBXL.000003.000004",
			new String[] {"ebXML receiver: signature verification failure","","2"}
		},
		{
			"ESEBXL.000003.000005",
			new String[] {"ebXML receiver: signature verification success","","2"}
		},
		{
			"ESEBXL.000003.000006",
			new String[] {"IAIK XML SIG is not enabled","","2"}
		},
		{
			"ESEBXL.000003.000007",
			new String[] {"IAIK XML SIG is enabled","","2"}
		},
		{
			"ESEBXL.000003.000008",
			new String[] {"Digest values mismatch at Reference i={0}","","0"}
		},
		{
			"ESEBXL.000003.000009",
			new String[] {"The number of References mismatch","","0"}
		},
		{
			"ESEBXL.000003.000010",
			new String[] {"Certificate not in recognizable format at index={0}","","0"}
		},
		{
			"ESEBXL.000003.000011",
			new String[] {"Invalid certificate input at index={0}","","0"}
		},
		{
			"ESEBXL.000003.000012",
			new String[] {"Verify: Create verifier...","","2"}
		},
		{
			"ESEBXL.000003.000013",
			new String[] {"Verify: Set trust manager...","","2"}
		},
		{
			"ESEBXL.000003.000014",
			new String[] {"Verify: Verifying...","","2"}
		},
		{
			"ESEBXL.000003.000015",
			new String[] {"Verify: Verified !","","2"}
		},
		{
			"ESEBXL.000003.000016",
			new String[] {"Verify: Set public key only","","2"}
		},
		{
			"ESEBXL.000003.000017",
			new String[] {"Verify: set TrustManager - {0}","","0"}
		},
		{
			"ESEBXL.000003.000018",
			new String[] {"Verify: set trust manager","","2"}
		},
		{
			"ESEBXL.000003.000019",
			new String[] {"Untrusted certificate chain","","0"}
		},
		{
			"ESEBXL.000003.000020",
			new String[] {"IAIK XML SIG initialization error: {0}","","0"}
		},
		{
			"ESEBXL.000003.000021",
			new String[] {"Cannot create signature: missing signing key","","0"}
		},
		{
			"ESEBXL.000003.000022",
			new String[] {"Warning: no certificate for signature verification","","0"}
		},
		{
			"ESEBXL.000003.000023",
			new String[] {"Set reference: {0}","","0"}
		},
		{
			"ESEBXL.000003.000024",
			new String[] {"Verification failure: ","","0"}
		},
		{
			"ESEBXL.000006.000001",
			new String[] {"EmailTraction for content-type:","","2"}
		},
		{
			"ESEBXL.000006.000002",
			new String[] {"Cannot get the part - {0}","","0"}
		},
		{
			"ESEBXL.000008.000001",
			new String[] {"Found: next={0}","","2"}
		},
		{
			"ESEBXL.000008.000002",
			new String[] {"Persist: tpaData={0}","","2"}
		},
		{
			"ESEBXL.000008.000003",
			new String[] {"Update: tpaData={0}","","2"}
		},
		{
			"ESEBXL.000008.000004",
			new String[] {"MessageOrder Persistence Store Error. Try again later","","0"}
		},
		{
			"ESEBXL.000008.000005",
			new String[] {"Cannot find archive service - {0}","","2"}
		},
		{
			"ESEBXL.000008.000006",
			new String[] {"Cannot get content for archiving. Abort.","","2"}
		},
		{
			"ESEBXL.000008.000007",
			new String[] {"Error in archiving: {0}","","0"}
		},
		{
			"ESEBXL.000008.000008",
			new String[] {"Cannot parse ''wm.ebxml.maxSize''","","0"}
		},
		{
			"ESEBXL.000008.000009",
			new String[] {"Cannot enforce ''wm.ebxml.maxSize'' due to lack of Content-Length","","0"}
		},
		{
			"ESEBXL.000008.000010",
			new String[] {"Message size exceeds - {0}","","0"}
		},
		{
			"ESEBXL.000009.000001",
			new String[] {"IO exception - {0}","","0"}
		},
		{
			"ESEBXL.000009.000002",
			new String[] {"No header or content found for the header document","","0"}
		},
		{
			"ESEBXL.000009.000003",
			new String[] {"Cannot process Header document","","0"}
		},
		{
			"ESEBXL.000009.000004",
			new String[] {"Cannot create reservation - {0}","","0"}
		},
		{
			"ESEBXL.000009.000005",
			new String[] {"Cannot process signed MIME envelope","","0"}
		},
		{
			"ESEBXL.000009.000006",
			new String[] {"Cannot process certified MIME envelope","","0"}
		},
		{
			"ESEBXL.000009.000007",
			new String[] {"Cannot process encrypted MIME envelope","","0"}
		},
		{
			"ESEBXL.000009.000008",
			new String[] {"Cannot process signed Header document","","0"}
		},
		{
			"ESEBXL.000009.000009",
			new String[] {"Cannot process certified Header document","","0"}
		},
		{
			"ESEBXL.000009.000010",
			new String[] {"Cannot process encrypted Header document","","0"}
		},
		{
			"ESEBXL.000009.000011",
			new String[] {"SMIME Error: verification failed - {0}","","0"}
		},
		{
			"ESEBXL.000009.000012",
			new String[] {"SMIME Error: decryption failed - {0}","","0"}
		},
		{
			"ESEBXL.000009.000013",
			new String[] {"SMIME Error: decryption-verification failed - {0}","","0"}
		},
		{
			"ESEBXL.000009.000014",
			new String[] {"SMIME Error: invalid certificates for signing","","0"}
		},
		{
			"ESEBXL.000009.000015",
			new String[] {"SMIME Error: invalid certificates for encryption","","0"}
		},
		{
			"ESEBXL.000009.000016",
			new String[] {"SMIME Error: invalid certificates for signing and encryption","","0"}
		},
		{
			"ESEBXL.000009.000017",
			new String[] {"Received an ebXML message but cannot decode the envelope","","2"}
		},
		{
			"ESEBXL.000009.000018",
			new String[] {"Received an ebXML message but cannot process the envelope","","2"}
		},
		{
			"ESEBXL.000009.000019",
			new String[] {"Received an ebXML message but cannot find sender, receiver or message ID","","2"}
		},
		{
			"ESEBXL.000009.000020",
			new String[] {"Large document, and use tspace","","2"}
		},
		{
			"ESEBXL.000009.000021",
			new String[] {"MimeDecoder: Cannot retrieve text from node object","","0"}
		},
		{
			"ESEBXL.000009.000022",
			new String[] {"MimeDecoder: Cannot create content and protocol info","","0"}
		},
		{
			"ESEBXL.000009.000023",
			new String[] {"MimeDecoder: Cannot retrieve http MIME","","0"}
		},
	};
}
