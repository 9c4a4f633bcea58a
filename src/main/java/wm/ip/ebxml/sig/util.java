/*
 * Static pipeline services for signing and verifying ebXML messages with XML signatures: each
 * reads named inputs from an IData pipeline and writes named outputs back into it. The
 * text-editing services read "envStream" as a UTF-8 string, change it by plain string search, and
 * replace it with a new ByteArrayInputStream, because reading uses up the original stream. sign
 * and verify first check Config.current().isEnable() and then pass the work to Sign and Verify.
 * The "uris" that getExplicitDataURIs writes and the "sigPositionIndex" that findSignatureIndex
 * writes are keys that sign reads. enforceTPA and verifyReferenceDigests compare lists of
 * references and report the result in "verify" as "true" or "false", with a reason in
 * "errorMessage".
 */
package wm.ip.ebxml.sig;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import wm.ip.ebxml.resources.BundleUtil;

public final class util
{
    /**
     * Built when the class is loaded; every service is static, so none of them reads this
     * instance.
     */
    static final util _instance = _newInstance();

        static util _cast(Object o)
        {
                return (util) o;
        }

        static util _newInstance()
        {
                return new util();
        }

    /**
     * Removes one Transform element that names the Canonical XML 1.0 algorithm from the first
     * Transforms list after the signature start tag.
     */
    public static final void deleteC14NTransformation(IData pipeline)
        throws ServiceException
    {
        InputStream envStream = (InputStream) ValuesEmulator.get(pipeline, "envStream");

        try
          {
            // Reading the bytes uses up envStream, which is why a new stream is always put back
            // under the same key at the end, even when nothing was removed.
            String envBuf = new String(wm.ip.ebxml.util.streamToBytes(envStream),"UTF8");
            System.out.println("before env="+envBuf);
            String namespace = "dsig";
            // The "dsig" prefix is tried first and "ds" second; if neither start tag exists, start
            // is -1, and indexOf from a negative index searches from 0, so the whole envelope is
            // searched.
            int start = envBuf.indexOf("<dsig:Signature");
            if(start<0)
              {
                start = envBuf.indexOf("<ds:Signature");
                namespace = "ds";
              }

            start = envBuf.indexOf("<"+namespace+":Transforms>", start);
            // A result of 0 or -1 means no Transforms list was found, and the envelope is left
            // unchanged.
            if(start>0)
              {
                String c14nPattern = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
                // The URI also matches as a prefix of the "#WithComments" variant, so that
                // Transform would be removed too.
                int index = envBuf.indexOf(c14nPattern,start);
                if(index>0)
                  {
                    // Searching backwards from the URI finds the nearest opening tag, which is the
                    // Transform carrying the Algorithm attribute; the earlier "<ns:Transforms>"
                    // also starts with this text but lies further back.
                    int start2 = envBuf.lastIndexOf("<"+namespace+":Transform",index);
                    int end = envBuf.indexOf("/>", index);
                    // This cut expects a self-closing element: it runs from "<ds:Transform" up to
                    // and including the first "/>" after the URI, so "<ds:Transform
                    // Algorithm=\"...\"/><ds:Transform .../>" keeps only the second element.
                    envBuf = envBuf.substring(0,start2) + envBuf.substring(end+2);
                  }
              }
            System.out.println("after env="+envBuf);
            ValuesEmulator.put(pipeline, "envStream", new ByteArrayInputStream(envBuf.getBytes("UTF8")));
          }
        catch (Exception e)
          {
            // Any exception from reading, decoding or editing is wrapped, so callers see only
            // ServiceException.
            throw new ServiceException(e);
          }
    }



    /**
     * Checks that each payload the TPA packaging requires to be signed is covered by a signature
     * Reference, and sets "verify" and, on failure, "errorMessage".
     */
    public static final void enforceTPA(IData pipeline)
        throws ServiceException
    {
        IData[] signingReferences = (IData[]) ValuesEmulator.get(pipeline, "signingReferences");
        IData[] packagingPart = (IData[]) ValuesEmulator.get(pipeline, "packagingPart");
        IData[] payloadHeaders = (IData[]) ValuesEmulator.get(pipeline, "payloadHeaders");
    
        // Stays true unless a required part is found unsigned; only then is "verify" left as
        // "false" instead of set to "true" at the end.
        boolean isReferenceSigned = true;
        String errMessage1 = "Cannot find Reference element in Signature element";
        String errMessage2 = "Payload part - ";
    
        String[] signedReferences;
        String[] partInSig;
        String[] partIDs;
             
        // A missing reference list is reported as a failed verification rather than thrown, unlike
        // the two missing inputs below.
        if(signingReferences == null)
        {
            ValuesEmulator.put(pipeline, "verify", "false");
            ValuesEmulator.put(pipeline, "errorMessage", errMessage1);
        } else if(packagingPart == null)
        {
            throw new ServiceException("No TPA packaging information to enforce payload signing");
        } else if(payloadHeaders == null)
        {
            throw new ServiceException("Cannot find payload MIME header information");            
        } else
        {
            signedReferences = new String[signingReferences.length];
            for(int i=0; i<signedReferences.length; i++)
                signedReferences[i] = ValuesEmulator.getString(signingReferences[i], "URI");
                
            partInSig = new String[packagingPart.length];
            partIDs = new String[packagingPart.length];
            for(int i=0; i<partInSig.length; i++)
            {
                partIDs[i] = ValuesEmulator.getString(packagingPart[i], "@id");
                partInSig[i] = ValuesEmulator.getString(packagingPart[i], "inSignature");                  
                // A packaging part with no inSignature value must be signed; the check below
                // compares it case-sensitively with "true".
                if(partInSig[i] == null)
                    partInSig[i] = "true";
		
            }
            
            for(int i=0; i<payloadHeaders.length; i++)
            {
                String cid = null;
                // Header names are matched ignoring case, and the first Content-ID found is used;
                // the cursor is destroyed once the search ends.
                IDataCursor cursor = payloadHeaders[i].getCursor();
                while(cursor.next())
                {
                    String key = cursor.getKey();
                    if("Content-ID".equalsIgnoreCase(key))
                    {
                        cid = (String) cursor.getValue();
                        break;
                    }
                }
                cursor.destroy();
                
                if(cid == null)
                    throw new ServiceException("Cannot find Content-ID in payload MIME headers");                
                
                // For example, Content-ID "part1" gives "cid:part1", which is compared with each
                // Reference URI through Verify.isEqual.
                String uri = "cid:" + cid;
                boolean found = false;
                for(int j=0; j<signedReferences.length; j++)
                {
                    // Null entries are references already used by an earlier payload; URIs of two
                    // characters or fewer are skipped too.
                    if(signedReferences[j] != null && signedReferences[j].length() > 2)
                    {
                        if(Verify.isEqual(uri, signedReferences[j]))
                        {
                            found = true;
                            // Nulling the matched URI lets each Reference cover only one payload,
                            // so two payloads with the same Content-ID need two References.
                            signedReferences[j] = null;
                            break;
                        }
                    }
                }
                
                if(found == false)
                {
                    for(int j=0; j<partIDs.length; j++)
                    {
                        // Packaging ids are compared with the bare Content-ID, without the "cid:"
                        // prefix; an unsigned payload that no packaging part lists is accepted.
                        if(cid.equals(partIDs[j]))
                        {
                            if(partInSig[j].equals("true"))
                            {
                                isReferenceSigned = false;
                                ValuesEmulator.put(pipeline, "verify", "false");
                                ValuesEmulator.put(pipeline, "errorMessage", errMessage2 + cid + " is not signed");
                                break;
                            }
                        }
                    }
                    
                    // The first unsigned required part ends the outer loop, so errorMessage names
                    // that part.
                    if(isReferenceSigned == false)
                        break;
                }
            }
            
            if(isReferenceSigned)
            {
                ValuesEmulator.put(pipeline, "verify", "true");
            }
        }
    }



    /**
     * Writes as "sigPositionIndex" the number of SOAP header entries that come before the
     * signature, for sign to use as the insert position.
     */
    public static final void findSignatureIndex(IData pipeline)
        throws ServiceException
    {
        IData soapHeader = (IData) ValuesEmulator.get(pipeline, "soapHeader");
    
        // With no header map, no index is written, and sign then falls back to -1.
        if(soapHeader == null)
            return;
    
        // count the header entries ahead of the signature, stopping after the trace header list
        int position = 0;
        IDataCursor cursor = soapHeader.getCursor();
        while(cursor.next())
        {
            // Only the exact key "dsig:Signature" is matched; for keys [eb:MessageHeader,
            // dsig:Signature] the result is 1.
            if("dsig:Signature".equals(cursor.getKey()))
            {
                break;
            }
            position++;
            
            // The trace list is counted before the loop stops: for [eb:MessageHeader,
            // eb:TraceHeaderList, eb:Via] the result is 2, and without either key the result is
            // the number of entries.
            if("eb:TraceHeaderList".equals(cursor.getKey()))
                break;
        }
        cursor.destroy();

        ValuesEmulator.put(pipeline, "sigPositionIndex", Integer.toString(position));
    }



    public static final void findSignatureSelector(IData pipeline)
        throws ServiceException
    {
        String signatureID = ValuesEmulator.getString(pipeline, "signatureID");
        if (signatureID == null)
        {
            String alert = BundleUtil.format(
                 "ESEBXL.000000.000002", 
                 new String [] { 
                         "wm.ip.ebxml.sig:findSignatureSelector", 
                         "signatureID" } 
                 );
             throw new ServiceException(alert);
        }
        // The id is inserted as it is, so a value containing a double quote would end the
        // attribute literal early.
        ValuesEmulator.put(pipeline, "signatureSelector", "//*[@Id=\""+signatureID+"\"]");
    }



    /**
     * Keeps only the headers and contents whose matching inSignature entry is exactly "true"; the
     * three arrays are parallel by index.
     */
    public static final void getExplicitData(IData pipeline)
        throws ServiceException
    {
        String[] inSignature = (String[]) ValuesEmulator.get(pipeline, "inSignature");
        if(inSignature==null || inSignature.length==0)
            return;
            
        IData[] headers = (IData[]) ValuesEmulator.get(pipeline, "headers");
        Object[] contents = (Object[]) ValuesEmulator.get(pipeline, "contents");
        if(headers == null || contents==null)
            return;

        // Missing inputs or arrays of different lengths leave the pipeline unchanged and raise no
        // error.
        if(headers.length!=inSignature.length)
            return;

        if(contents.length!=inSignature.length)
            return;
            
        int count = 0;
        for(int i=0; i<inSignature.length; i++)
          {
            if("true".equals(inSignature[i]))
              {
                count++;
              }
          }
          
        // When every entry is "true", the original arrays stay in place; when none is, empty
        // arrays are written.
        if(count == inSignature.length)
          return;
          
        IData[] explicitHeaders = new IData[count];
        Object[] explicitContents = new Object[count];
        
        // For example, inSignature [true, false, true] gives count 2, and the outputs hold the
        // entries at positions 0 and 2, in order.
        for(int i=0, index=0; i<inSignature.length; i++)
          {
            if("true".equals(inSignature[i]))
              {
                explicitHeaders[index] = headers[i];
                explicitContents[index] = contents[i];
                index++;
              }
          }

        ValuesEmulator.put(pipeline, "headers", explicitHeaders);
        ValuesEmulator.put(pipeline, "contents", explicitContents);                      
    }



    /**
     * Turns each Content-ID into a cid URI, e.g. "abc" becomes "cid:abc"; a null entry becomes
     * "cid:null" through string concatenation.
     */
    public static final void getExplicitDataURIs(IData pipeline)
        throws ServiceException
    {
        String[] contentIDs = (String[]) ValuesEmulator.get(pipeline, "contentIDs");
        if(contentIDs == null)
            return;

        String[] uris = new String[contentIDs.length];
        for(int i=0; i<contentIDs.length; i++)
            uris[i] = "cid:" + contentIDs[i];
        ValuesEmulator.put(pipeline, "uris", uris);
    }



    /**
     * Adds a self-closing Canonical XML Transform as the last child of the first Transforms list
     * after the signature start tag.
     */
    public static final void insertC14NTransformation(IData pipeline)
        throws ServiceException
    {
        InputStream envStream = (InputStream) ValuesEmulator.get(pipeline, "envStream");

        try
          {
            String envBuf = new String(wm.ip.ebxml.util.streamToBytes(envStream),"UTF8");
            int start = envBuf.indexOf("<dsig:Signature");
            String namespace = "dsig";
            if(start<0)
              {
                start = envBuf.indexOf("<ds:Signature");
                namespace = "ds";
              }

            // The prefix is the one found for the Signature start tag; no check is made for an
            // existing c14n Transform, so calling this twice adds two.
            start = envBuf.indexOf("</"+namespace+":Transforms>", start);
            if(start>0)
              {
                // The new element goes directly in front of the closing tag, so the existing
                // transforms keep their order.
                envBuf = envBuf.substring(0,start)
                       + "<"+namespace+":Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                       + envBuf.substring(start);
              }

            ValuesEmulator.put(pipeline, "envStream", new ByteArrayInputStream(envBuf.getBytes("UTF8")));
          }
        catch (Exception e)
          {
            throw new ServiceException(e);
          }
    }



    /**
     * Adds an xmlns:dsig declaration to the dsig:Signature start tag when the namespace URI does
     * not appear inside that tag.
     */
    public static final void insertDSIGNamespace(IData pipeline)
        throws ServiceException
    {
        InputStream envStream = (InputStream) ValuesEmulator.get(pipeline, "envStream");

        try
          {
            String envBuf = new String(wm.ip.ebxml.util.streamToBytes(envStream),"UTF8");
            int start = envBuf.indexOf("<dsig:Signature");
            // Only the "dsig" prefix is handled, and a tag at position 0 is not treated as found.
            if(start>0)
              {
                int end = envBuf.indexOf(">",start);
                int index = envBuf.indexOf("http://www.w3.org/2000/09/xmldsig#",start);
                // index is -1 when the URI appears nowhere, and greater than end when it appears
                // only after the start tag; both cases need the declaration.
                if(index<start || index>end) 
                  {
                    // The attribute goes just before the first ">", so "<dsig:Signature Id=\"s\">"
                    // becomes "<dsig:Signature Id=\"s\" xmlns:dsig=\"...\">".
                    envBuf = envBuf.substring(0,end) + " xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\"" + envBuf.substring(end);
                  }
              }

            ValuesEmulator.put(pipeline, "envStream", new ByteArrayInputStream(envBuf.getBytes("UTF8")));
          }
        catch (Exception e)
          {
            throw new ServiceException(e);
          }
    }



    /**
     * Writes "enabled" as the string "true" or "false", copied from the current configuration.
     */
    public static final void isEnable(IData pipeline)
        throws ServiceException
    {
        Config config = Config.current();
        boolean enable = config.isEnable();
        if(enable)
          {
            ValuesEmulator.put(pipeline, "enabled", "true");        
          }
        else
          {
            ValuesEmulator.put(pipeline, "enabled", "false");
          }
    }



    /**
     * Signs the envelope and any attachments, and writes the result as "signedStream"; when
     * signing is disabled it only logs and writes nothing.
     */
    public static final void sign(IData pipeline)
        throws ServiceException
    {
        Config config = Config.current();
        boolean enable = config.isEnable();
        if(!enable)
        {
            BundleUtil.log(4, "ESEBXL.000003.000007");
            return;
        }
    
        InputStream stream = (InputStream)ValuesEmulator.get(pipeline, "envStream");
        String sigPositionIndex = ValuesEmulator.getString(pipeline, "sigPositionIndex");
        String[] uris = (String[]) ValuesEmulator.get(pipeline, "uris");
        Object[] dataStreams = (Object[]) ValuesEmulator.get(pipeline, "dataStreams");
        byte[] privateKey = (byte[])ValuesEmulator.get(pipeline, "signerPrivateKey");
        byte[] verificationCertificate = (byte[])ValuesEmulator.get(pipeline, "verifyingCertificate");
        String version = ValuesEmulator.getString(pipeline, "version");
    
        if(privateKey == null)
        {
            // The logged message text also becomes the exception message.
            String alert = BundleUtil.log(4, "ESEBXL.000003.000021");
            throw new ServiceException(alert);
        }

        if (stream == null)
        {
            String alert = BundleUtil.format("ESEBXL.000000.000002",
                                           new String []{
                                                      "wm.ip.ebxml.sig:sign",
                                                      "stream"
                                                        }
                                           );
            throw new ServiceException(alert);
        } else
        {
            // The pipeline may hold the streams as a plain Object[]; copying them into an
            // InputStream[] makes the cast at the call valid, and an element that is not an
            // InputStream raises ClassCastException here, outside the try block.
            if(dataStreams!=null && !(dataStreams instanceof InputStream[]))
            {
                InputStream[] ins = new InputStream[dataStreams.length];
                for(int i=0; i<dataStreams.length; i++)
                    ins[i] = (InputStream) dataStreams[i];
                dataStreams = ins;
            }                
            
            try
            {
                Sign sign = new Sign(privateKey, verificationCertificate, version);
            	// A missing or unparsable index gives -1, e.g. "2" gives 2 and "x" gives -1; how
            	// -1 is used is up to Sign.
            	int dsigIndex = -1;
            	if(sigPositionIndex != null)
            	{
            		try
            		{
            			dsigIndex = Integer.parseInt(sigPositionIndex);
            		} catch(Exception e)
            		{
            			dsigIndex = -1;	
            		}
            	}
            	InputStream sig = sign.createSignature(stream, dsigIndex, uris, (InputStream[]) dataStreams);
                ValuesEmulator.put(pipeline, "signedStream", sig);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                throw new ServiceException(e.getMessage());               
            }
        }
    }



    /**
     * Validates the envelope signature and sets "verify"; on failure it also sets "errorCode" and
     * "errorMessage". When verification is disabled it returns without setting any of them.
     */
    public static final void verify(IData pipeline)
        throws ServiceException
    {
        Config config = Config.current();
        boolean enable = config.isEnable();
        if(!enable)
        {
            BundleUtil.log(4, "ESEBXL.000003.000006");
            return;
        }
    
        InputStream stream = (InputStream)ValuesEmulator.get(pipeline, "envStream");
        String[] uris = (String[]) ValuesEmulator.get(pipeline, "uris");
        Object[] dataStreams = (Object[]) ValuesEmulator.get(pipeline, "dataStreams");
        Object cert = ValuesEmulator.get(pipeline, "signerCert");
        Object caCerts = ValuesEmulator.get(pipeline, "signerCaCerts");
            
        // A missing signer certificate is only logged; Verify is still built with the null value.
        if (cert == null)
        {
            BundleUtil.log(4, "ESEBXL.000003.000022");
        }

        if (stream == null)
        {
            String alert = BundleUtil.log(
                                    6, 
                                    "ESEBXL.000000.000002",
                                    "wm.ip.ebxml.sig:verify",
                                    "stream"
                                    ); 
            throw new ServiceException(alert);
        } else
        {
            // Same Object[] to InputStream[] conversion as in sign, for the cast below.
            if(dataStreams!=null && !(dataStreams instanceof InputStream[]))
            {
                InputStream[] ins = new InputStream[dataStreams.length];
                for(int i=0; i<dataStreams.length; i++)
                    ins[i] = (InputStream) dataStreams[i];
                dataStreams = ins;
            }                
            
            try
            {
                Verify verify = new Verify(cert, caCerts);
                if ( verify.validateSignature(stream, uris, (InputStream[]) dataStreams))
                {
                    ValuesEmulator.put(pipeline, "verify", "true");
                } else 
                {
                    ValuesEmulator.put(pipeline, "verify", "false");
                    ValuesEmulator.put(pipeline, "errorCode", verify.getErrorCode());
                    ValuesEmulator.put(pipeline, "errorMessage", verify.getErrorMessage());
                }
            } 
            catch(Exception e)
            {
                // Unlike sign, an exception here is not thrown but reported as "verify" false with
                // error code "2" and the exception message.
                e.printStackTrace();
                ValuesEmulator.put(pipeline, "verify", "false");
                ValuesEmulator.put(pipeline, "errorCode", "2");
                ValuesEmulator.put(pipeline, "errorMessage", e.getMessage());
            }
        }
    }



    /**
     * Checks that every signed Reference has a receipt Reference with the same URI, the same
     * digest algorithm and the same digest value.
     */
    public static final void verifyReferenceDigests(IData pipeline)
        throws ServiceException
    {
        IData[] signingReferences = (IData[]) ValuesEmulator.get(pipeline, "signingReferences");
        IData[] receiptReferences = (IData[]) ValuesEmulator.get(pipeline, "receiptReferences");
    
        // no signing references and no receipt references; succeed
        if(signingReferences==null && receiptReferences==null)
        {
            ValuesEmulator.put(pipeline, "verify", "true");
            return;
        }
    
        String errorMsg;
        // Exactly one list missing, or lists of different lengths, fails without comparing any
        // entries.
        if(signingReferences==null || receiptReferences==null || signingReferences.length!=receiptReferences.length)
        {
            ValuesEmulator.put(pipeline, "verify", "false");
            errorMsg = BundleUtil.format("ESEBXL.000003.000009", null);
            ValuesEmulator.put(pipeline, "errorMessage", errorMsg);
            return;
        }
        
        int count = 0;
        for(int i=0; i<signingReferences.length; i++)
        {
            String uri = ValuesEmulator.getString(signingReferences[i], "URI");
            String algor1 = ValuesEmulator.getString(signingReferences[i], "DigestAlgorithm");
            String digest1 = ValuesEmulator.getString(signingReferences[i], "DigestValue");

            // URIs are matched ignoring case, and only the first unused receipt entry with a
            // matching URI is examined.
            for(int j=0; j<receiptReferences.length; j++)
            {
                if(receiptReferences[j] != null)
                {
                    String uri2 = ValuesEmulator.getString(receiptReferences[j], "URI");
                
                    if(uri.equalsIgnoreCase(uri2))
                    {
                        String algor2 = ValuesEmulator.getString(receiptReferences[j], "DigestAlgorithm");
                        String digest2 = ValuesEmulator.getString(receiptReferences[j], "DigestValue");
                        
                        // Algorithm and digest are compared exactly; a mismatch fails at once with
                        // the index of the signed reference.
                        if(algor1.equals(algor2) && digest1.equals(digest2))
                        {
                            count++;
                            // Nulling the matched receipt keeps it from satisfying a second signed
                            // reference.
                            receiptReferences[j] = null;
                        } else
                        {
                            ValuesEmulator.put(pipeline, "verify", "false");
                            errorMsg = BundleUtil.format("ESEBXL.000003.000008", new String [] {Integer.toString(i)});
                            ValuesEmulator.put(pipeline, "errorMessage", errorMsg);
                            return;
                        }
                        break;
                    }
                }
            }                
        }
        
        // A signed reference whose URI matched no receipt entry is not counted; e.g. with two
        // references where only one matched, count is 1 and the check fails.
        if(count == signingReferences.length)
        {
            ValuesEmulator.put(pipeline, "verify", "true");
        } else
        {
            ValuesEmulator.put(pipeline, "verify", "false");
            String[] args = new String[1];
            // Each pass overwrites errorMessage, so the stored message always carries the last
            // index, length minus one, whichever reference went unmatched.
            for(int i=0; i<signingReferences.length; i++)
            {
                args[0] = Integer.toString(i);
                errorMsg = BundleUtil.format("ESEBXL.000003.000008", args);
                ValuesEmulator.put(pipeline, "errorMessage", errorMsg);
            }
        }
    }
}
