package wm.ip.ebxml;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.mime.SharedTSpaceInputStream_WM;
import com.wm.app.tn.tspace.Reservation;
import com.wm.app.tn.util.ThreadQueue;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Debug;
import com.wm.util.EncodingNames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import wm.ip.ebxml.coder.HeaderDecoder;
import wm.ip.ebxml.resources.BundleUtil;

public final class util
{
    // ---( internal utility methods )---

    final static util _instance = new util();

    static util _newInstance() { return new util(); }

    static util _cast(Object o) { return (util)o; }

    // ---( server methods )---




	public static final void bytesToStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(bytesToStream)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required bytes
		// [o] object:0:required stream
	    final String EMSG ="ESEBXL.000000.000002";
	    
	    Object bytes = ValuesEmulator.get(pipeline, "bytes");
	    // A missing or non-byte-array value is rejected; only byte[] is wrapped.
	    if (bytes instanceof byte[])
        {
	        ValuesEmulator.put(pipeline, "stream", new ByteArrayInputStream((byte[])bytes));
        }
	    else
	    {
	        throw new ServiceException(BundleUtil.format(EMSG, new String[]{"wm.ip.ebxml.util:bytesToStream", "bytes"}));
	    }
		// --- <<IS-END>> ---

                
	}



	public static final void cloneIData (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(cloneIData)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] record:1:optional data
		// [o] object:0:required clone
     
	    IData data = (IData)ValuesEmulator.get(pipeline, "data");
	    // With no data, no clone is written.
	    if(data != null)
	    {
	        try
	        {
	            ValuesEmulator.put(pipeline, "clone", IDataUtil.deepClone(data));
	        }
	        catch (Exception e)
	        {
	            // Any failure during the deep clone is reported as a ServiceException with its
	            // message.
	            throw new ServiceException("cloneIData: " + e.getMessage());
	        }
	    }
		// --- <<IS-END>> ---

                
	}



	public static final void getCompressedStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getCompressedStream)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:0:required stream
		// [o] object:0:required compressedStream
	    final String EMSG = "ESEBXL.000000.000002";
	    final InputStream source = (InputStream)ValuesEmulator.get(pipeline, "stream");

	    if (source == null)
	    {
	        throw new ServiceException(BundleUtil.format(EMSG, new String[]{"wm.ip.ebxml.util:getCompressedStream", "stream"}));
	    }

	    // A piped stream needs its writer and reader on different threads, so the compression runs
	    // on its own thread while the caller reads compressedStream.
	    PipedOutputStream pipeOut = new PipedOutputStream();

	    try
	    {
	        final CheckedPipedInputStream pipedInputStream = new CheckedPipedInputStream(pipeOut);
	        Runnable r = new Runnable()
	        {
	            public void run()
                {
                    try
                    {
                        ZipOutputStream zipOut = new ZipOutputStream(pipeOut);
                        // The output always holds one zip entry named "data".
                        zipOut.putNextEntry(new ZipEntry("data"));
                        byte[] b = new byte[1024];
                        int count;
                        count = source.read(b, 0, b.length);
                        while (count > 0)
                        {
                            zipOut.write(b, 0, count);
                            count = source.read(b, 0, b.length);
                        }
                        zipOut.close();
                    }
                    catch (Exception e)
                    {
                        // The failure is logged and handed to the reader, who gets it at the end
                        // of the stream instead of a short stream that passes for complete.
                        Debug.log(6, e.getMessage());
                        pipedInputStream.failure = new IOException(e.getMessage(), e);
                    }
                    finally
                    {
                        // Closing the pipe is what signals end of stream to the reader; without it
                        // the reader would block.
                        try{pipeOut.close();}catch (IOException ie){}
                    }
                }
	        };
	        (new Thread(r, "wm.ip.ebxml.util:getCompressedStream")).start();
	        ValuesEmulator.put(pipeline, "compressedStream", pipedInputStream);
	    }
	    catch (IOException ioException)
	    {
	        throw new ServiceException(ioException.getMessage());
	    }
		// --- <<IS-END>> ---

                
	}



	public static final void getContentsFromStreams (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getContentsFromStreams)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:1:required dataStreams
		// [o] object:1:required contents
	    final String EMSG = "ESEBXL.000000.000018";
	    Object[] dataStreams = (Object[])ValuesEmulator.get(pipeline, "dataStreams");
	    if(dataStreams == null) return; 

	    // Same length and order as dataStreams; entries of unknown type become null.
	    Object[] contents = new Object[dataStreams.length];
	    for (int i=0; i<contents.length; i++)
	    {
	        if (dataStreams[i] instanceof InputStream)
	        {
	            try
	            {
	                // Streams are decoded into content objects; byte arrays and reservations are
	                // passed through as they are.
	                contents[i] = HeaderDecoder.getMsgContentObj((InputStream)dataStreams[i]);
	            }
	            catch (IOException e)
	            {
	                throw new ServiceException(BundleUtil.format(EMSG, new String[]{Integer.toString(i)}));
	            }
	        }
	        else if (dataStreams[i] instanceof byte[])
	        {
	            contents[i] = dataStreams[i];
	        }
			else if (dataStreams[i] instanceof Reservation)
			{
				contents[i] = dataStreams[i];
			}
	        else
	        {
	            contents[i] = null;
	        }
	    }
	    ValuesEmulator.put(pipeline, "contents", contents);
		// --- <<IS-END>> ---

                
	}



	public static final void getCorrectFilename (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getCorrectFilename)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required filename
		// [o] field:0:optional filename
	    String filename = ValuesEmulator.getString(pipeline, "filename");
	    if (filename == null) return;
	    
	    // Both backslashes and forward slashes become the platform separator, so a path written
	    // with either form works on any server.
	    filename = filename.replace('\\', File.separatorChar);
	    filename = filename.replace('/', File.separatorChar);
	    
	    ValuesEmulator.put(pipeline, "filename", filename);
		// --- <<IS-END>> ---

                
	}



	public static final void getIndex (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getIndex)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:1:required externalIDs
		// [i] field:1:required externalIDTypes
		// [i] field:0:required ID
		// [i] field:0:required Type
		// [o] field:0:required index
     
	    try
		{
			// Any exception, such as a null array element, is raised as a ServiceException.
			String[] externalIDs = (String[])ValuesEmulator.get(pipeline, "externalIDs");
			String[] externalIDTypes = (String[])ValuesEmulator.get(pipeline, "externalIDTypes");
			String ID = ValuesEmulator.getString(pipeline, "ID");
			String Type = ValuesEmulator.getString(pipeline, "Type");
			int index = -1;
			boolean Match = false;
     
			if(externalIDs != null && externalIDTypes != null)
			{
				// A position matches when its type equals Type and its ID equals ID, both ignoring
				// case, and a later match overwrites index, so the last matching position wins.
				// Example: types {"A","B"}, IDs {"x","y"}, Type "B", ID "x" yields -1.
				for(int i=0; i<externalIDTypes.length; i++)
				{
					Match = externalIDTypes[i].equalsIgnoreCase(Type);
					if(Match && i<externalIDs.length && externalIDs[i].equalsIgnoreCase(ID))
					{
						index = i;
					}
				}
			}
			// The index is returned as a string; -1 means no match.
			ValuesEmulator.put(pipeline, "index", String.valueOf(index));
		}
	    catch(Exception ex){throw new ServiceException(ex);}
		// --- <<IS-END>> ---

                
	}



	public static final void getLastItem (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLastItem)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:1:required items
		// [o] object:0:required item
	    Object[] items = (Object[])ValuesEmulator.get(pipeline, "items");
	    // A missing or empty array leaves item unset.
	    if (items == null || items.length == 0) return;
	    ValuesEmulator.put(pipeline, "item", items[items.length-1]);
		// --- <<IS-END>> ---

                
	}



	public static final void getLocalizedMessage (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLocalizedMessage)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required messageID
		// [i] field:0:required arg
		// [o] field:0:required localizedMessage
     
		String messageID = ValuesEmulator.getString(pipeline, "messageID");
		if(messageID == null) return;
		String arg = ValuesEmulator.getString(pipeline, "arg");
      
		String[] args = null;
		// With no arg the message is formatted with null arguments.
		if(arg != null)
		{
			args = new String[]{arg};
		}
		ValuesEmulator.put(pipeline, "localizedMessage", BundleUtil.format(messageID, args));
		// --- <<IS-END>> ---

                
	}



	public static final void getMaxSizeFromContents (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getMaxSizeFromContents)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:1:required contents
		// [o] field:0:required maxSize
		Object[] contents = (Object[])ValuesEmulator.get(pipeline, "contents");
		if(contents == null) return; 

		long currentSize = 0L;
		long maxSize = 0L;
		for(int i=0; i<contents.length; i++)
		{
		    currentSize = 0L;
			if(contents[i] instanceof byte[])
			{
				currentSize = ((byte[])contents[i]).length;
			}
			else if(contents[i] instanceof Reservation)
			{
				currentSize = ((Reservation)contents[i]).getUsed();
			}
			else if(contents[i] instanceof InputStream)
			{
				try
				{
					// available() counts only bytes readable without blocking, so a stream can
					// report less than its full length.
					currentSize = ((InputStream)contents[i]).available();
				}
				catch(Exception ex){currentSize = 0L;}
			}
			if(currentSize > maxSize)
			{
				maxSize = currentSize;
			}
		}
		// Written as a decimal string; an empty contents array gives "0".
		ValuesEmulator.put(pipeline, "maxSize", Long.toString(maxSize));
		// --- <<IS-END>> ---

                
	}



	public static final void getStreamFromContents (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getStreamFromContents)>> ---
        // @subtype unknown
		// @sigtype java 3.5
		// [i] object:1:required contents
		// [i] field:0:optional sharedInputStream
		// [o] object:1:required dataStreams
	    final String EMSG = "ESEBXL.000000.000017";
	    
	    Object[] contents = (Object[])ValuesEmulator.get(pipeline, "contents");
	    if(contents == null) return; 
	    
	    String sharedInputStream = ValuesEmulator.getString(pipeline, "sharedInputStream");
	    
	    // The output array keeps the positions of contents; unsupported entries become null so
	    // indexes still line up.
	    InputStream[] dataStreams = new InputStream[contents.length];
	    for (int i=0; i<contents.length; i++)
	    {
	        if (contents[i] instanceof byte[])
	        {
	            dataStreams[i] = new ByteArrayInputStream((byte[])contents[i]);
	        }
	        else if (contents[i] instanceof Reservation)
	        {
	            Reservation tspaceRes = (Reservation)contents[i];
	            try
				{
					// Only the exact value "true" selects the shared stream; anything else,
					// including null, reads the reservation directly.
					if ("true".equals(sharedInputStream))
	                {
	                    dataStreams[i] = new SharedTSpaceInputStream_WM(512, tspaceRes);
	                }
	                else
	                {
	                    dataStreams[i] = tspaceRes.getInputStream();
	                }

				}
				catch (Exception e)
				{
				    // The message carries the index of the entry that failed.
				    throw new ServiceException(BundleUtil.format(EMSG, new String[]{Integer.toString(i)}));
				}
	        }
	        else if (contents[i] instanceof InputStream)
	        {
	            dataStreams[i] = (InputStream)contents[i];
	        }
	        else
	        {
	            dataStreams[i] = null;
	        }
	    }
	    ValuesEmulator.put(pipeline, "dataStreams", dataStreams);
		// --- <<IS-END>> ---

                
	}



	public static final void getSystemProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSystemProperty)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required name
		// [o] field:0:optional property
     
		String name = ValuesEmulator.getString(pipeline, "name");
		if(name == null) return;

		String property;
		// The property is written only when it is set; otherwise the output key is left absent.
		if((property = Config.getProperty(name)) != null)
		{
			ValuesEmulator.put(pipeline, "property", property);
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getUncompressedStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getUncompressedStream)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:0:required compressedStream
		// [o] object:0:required stream
		final String EMSG = "ESEBXL.000000.000002";
	    final InputStream compressedSource = (InputStream)ValuesEmulator.get(pipeline, "compressedStream");

	    if (compressedSource == null)
	    {
	        throw new ServiceException(BundleUtil.format(EMSG, new String[]{"wm.ip.ebxml.util:getUncompressedStream", "compressedStream"}));
	    }

	    PipedOutputStream pipeOut = new PipedOutputStream();

	    try
	    {
	        final CheckedPipedInputStream pipedInputStream = new CheckedPipedInputStream(pipeOut);
	        Runnable r = new Runnable()
	        {
	            public void run()
                {
					ZipInputStream zipIn = new ZipInputStream(compressedSource);
                    try
                    {
                        // Only the first entry of the archive is read; any further entries are
                        // ignored.
                        zipIn.getNextEntry();
                        byte[] b = new byte[1024];
                        int count;
                        count = zipIn.read(b, 0, b.length);
                        while (count > 0)
                        {
                            pipeOut.write(b, 0, count);
                            count = zipIn.read(b, 0, b.length);
                        }
                    }
                    catch (Exception e)
                    {
                        Debug.log(6, e.getMessage());
                        pipedInputStream.failure = new IOException(e.getMessage(), e);
                    }
                    finally
                    {
                        // The zip stream and its source are closed, on a failure too. Closing the
                        // write end gives the reader end of stream, or the failure of a
                        // decompression that broke off.
                        try{zipIn.close();}catch (IOException ie){}
                        try{pipeOut.close();}catch (IOException ie){}
                    }
                }
	        };
	        (new Thread(r, "wm.ip.ebxml.util:getUncompressedStream")).start();
	        ValuesEmulator.put(pipeline, "stream", pipedInputStream);
	    }
	    catch (IOException ioException)
	    {
	        throw new ServiceException(ioException.getMessage());
	    }
		// --- <<IS-END>> ---

                
	}



	/**
	 * The number of synchronous invokes running, shared by every caller of invokeService: each
	 * counts itself in just before its invoke and out in the finally block.
	 */
	private static final AtomicInteger runningInvokes = new AtomicInteger();
	public static final void invokeService (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(invokeService)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required service
		// [i] field:0:optional threadInvoke
		// [i] field:0:optional dataSize
		// [i] field:0:optional throwException
	    final String EMSG = "ESEBXL.000000.000002";
	    String service = ValuesEmulator.getString(pipeline, "service");
	    if (service == null)
	    {
	        throw new ServiceException(BundleUtil.format(EMSG, new String[]{"wm.ip.ebxml.util:invokeService", "service"}));
	    }
	    String threadInvoke = ValuesEmulator.getString(pipeline, "threadInvoke");
	    boolean counted = false;

		try
		{
			if ("true".equals(threadInvoke))
			{
				try{
				    // The service name is split at its first colon into folder and name; a name
				    // without a colon makes substring throw, which is rethrown as a
				    // ServiceException.
				    int i = service.indexOf(':');
				    ThreadQueue.doThreadInvoke(service.substring(0, i), service.substring(i+1), pipeline);
				}catch(Exception e){throw new ServiceException(e);}
			}
			else
			{
			    // wait for a running invocation to finish if there is large data to be processed
			    long dataSize = 0L;
			    String dsize = ValuesEmulator.getString(pipeline, "dataSize");
			    if (dsize != null)
                {
                    try
                    {
                        // An unparsable dataSize counts as 0, so the call goes ahead without
                        // waiting.
                        dataSize = Long.parseLong(dsize);
                    }
                    catch (Exception e)
                    {
                        dataSize = 0L;
                    }
                }
                if (dataSize > 0L)
                {
                    // default to 8 MB if not set
                    long sizeLimit = 8388608L;
                    String limit = Config.getProperty("wm.ebxml.sizeLimit");
			        if (limit != null)
                    {
                        try
                        {
                            sizeLimit = Long.parseLong(limit);
                        }
                        catch (Exception e)
                        {
                            sizeLimit = 8388608L;
                        }
                    }
                    if (dataSize > sizeLimit)
                    {
                        // Only requests whose dataSize exceeds the limit wait here, polling every
                        // 5 seconds until no invoke runs, and count themselves in in the same step;
                        // smaller or unsized requests never wait and are counted too.
                        while(!runningInvokes.compareAndSet(0, 1))
                        {
                            Debug.log(6, "wait for service invoke: " + service);
                            Thread.currentThread().sleep(5000);
                        }
                        counted = true;
                    }
                }

                Debug.log(6, "invoke service: " + service);
                if (!counted)
                {
                    runningInvokes.incrementAndGet();
                    counted = true;
                }
				Service.doInvoke(NSName.create(service), pipeline);
			}
		}
	    catch (Exception e)
	    {
	        String flag = ValuesEmulator.getString(pipeline,"throwException");
	        // Only the exact value "false" suppresses the exception; a missing flag or any other
	        // value rethrows.
	        if (!"false".equals(flag))
	        {
	            throw new ServiceException(e.getMessage());
	        }
	    }
	    finally
	    {
            // Runs on every path, including errors and the threaded branch; only an invoke that
            // was counted in is counted out.
            if (counted)
                runningInvokes.decrementAndGet();
	    }
		// --- <<IS-END>> ---

                
	}



	public static final void isEqual (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(isEqual)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required string1
		// [i] field:0:required string2
		// [o] field:0:required isEqual

		String string1 = ValuesEmulator.getString(pipeline, "string1");
		String string2 = ValuesEmulator.getString(pipeline, "string2");

		// Comparison is case-sensitive; two missing strings are not equal.
		if(string1 != null && string1.equals(string2))
		{
			ValuesEmulator.put(pipeline, "isEqual", "true");
		}
		else
		{
			ValuesEmulator.put(pipeline, "isEqual", "false");
		}
		// --- <<IS-END>> ---

                
	}



	public static final void msgToConsole (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(msgToConsole)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:0:required msg
		Object msg = ValuesEmulator.get(pipeline, "msg");
		if (msg == null) return;

		if (msg instanceof String)
		{
			System.out.println("msgToConsole: msg="+msg.toString());
		}
	 	else if (msg instanceof byte[])
		{
			// Bytes are decoded with the platform default charset.
			System.out.println("msgToConsole: msg="+new String((byte[])msg));
		}
	 	else if (msg instanceof InputStream)
		{
			System.out.println("msgToConsole: msg is an InputStream");
		}
		else
		{
			System.out.println("msgToConsole: msg class="+msg.getClass().getName());
		}
		// --- <<IS-END>> ---

                
	}



	public static final void setResponse (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setResponse)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:0:required bytes
		// [i] object:0:required stream
		
	    byte[] bytes = (byte[])ValuesEmulator.get(pipeline, "bytes");
		int status = 200;

		if(bytes == null)
		{
		    InputStream is = (InputStream)ValuesEmulator.get(pipeline, "stream");
			try{bytes = streamToBytes(is);}
			catch(IOException ioe)
			{
				String s = "IO error: " + ioe.getMessage();
				// UTF8 is the Java name for UTF-8; the platform default is used only if that name
				// is rejected.
				try{bytes = s.getBytes("UTF8");}catch(Exception ex){bytes = s.getBytes();}
			}
		}
		// When the stream could not be read, the error text becomes the body and is still sent
		// with status 200.
		try{setResponse(status, bytes);}
		catch(Exception ex){throw new ServiceException(ex);}
		// --- <<IS-END>> ---

                
	}



	public static final void sleep (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(sleep)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required time

		try
		{
			String timeText = ValuesEmulator.getString(pipeline, "time");
	
			if(timeText == null)
			{
				return;
			}
			long time = Long.parseLong(timeText);
			// A non-numeric or negative time is ignored silently, since the exception is caught
			// and the method returns.
			Thread.currentThread().sleep(time);
		}
		catch(Exception e){return;}
		// --- <<IS-END>> ---

                
	}



	public static final void startsWith (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(startsWith)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required string
		// [i] field:0:required tag
		// [o] field:0:required startsWith

		String string = ValuesEmulator.getString(pipeline, "string");
		String tag = ValuesEmulator.getString(pipeline, "tag");

		// An empty tag yields "true" for any non-null string.
		if(string == null || tag == null || (!string.startsWith(tag)))
		{
			ValuesEmulator.put(pipeline, "startsWith", "false");
		}
		else
		{
			ValuesEmulator.put(pipeline, "startsWith", "true");
		}
		// --- <<IS-END>> ---

                
	}



	public static final void streamToBytes (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(streamToBytes)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:0:required stream
		// [o] object:0:required bytes

		InputStream stream = (InputStream)ValuesEmulator.get(pipeline, "stream");
		// A missing stream explicitly sets bytes to null.
		if(stream == null)
		{
			ValuesEmulator.put(pipeline, "bytes", null);
			return;
		}
		try
		{
			ValuesEmulator.put(pipeline, "bytes", streamToBytes(stream));
		}
		catch(IOException ioe)
		{
			throw new ServiceException("IO error: " + ioe.getMessage());
		}
		// --- <<IS-END>> ---

                
	}



	public static final void streamToString (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(streamToString)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] object:0:required stream
		// [i] field:0:optional encoding
		// [o] field:0:required string

		Object obj = ValuesEmulator.get(pipeline, "stream");
		// A missing value or one that is not a stream returns with no output.
		if(obj == null || !(obj instanceof InputStream))
		{
			return;
		}

		byte[] bytes = null;
		try
		{
			bytes = streamToBytes((InputStream)obj);
		}
		catch(IOException ioe)
		{
			throw new ServiceException("IO error: " + ioe.getMessage());
		}

		String encoding = ValuesEmulator.getString(pipeline, "encoding");
		// Without an encoding the bytes are decoded as UTF-8.
		if(encoding == null) encoding = "UTF-8";

		try
		{
			String javaEncoding = EncodingNames.getJavaName(encoding);
			ValuesEmulator.put(pipeline, "string", new String(bytes, javaEncoding));
		}
		catch(Exception e)
		{
			// The message names the encoding as it was given, not its Java name.
			throw new ServiceException(BundleUtil.format("ESEBXL.000000.000016", new String[]{encoding}));
		}
		// --- <<IS-END>> ---

                
	}



	public static final void stringToStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(stringToStream)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required string
		// [i] field:0:optional encoding
		// [o] object:0:required stream

		String text = ValuesEmulator.getString(pipeline, "string");
		// An empty or missing string produces no stream output.
		if(text == null || text.length() == 0) return;

		String encoding = ValuesEmulator.getString(pipeline, "encoding");
		if(encoding == null)
		{
			encoding = "UTF-8";
		}
		else
		{
			encoding = EncodingNames.getJavaName(encoding);
		}

		ByteArrayInputStream bais = null;
		try
		{
			bais = new ByteArrayInputStream(text.getBytes(encoding));
		}
		catch(Exception e)
		{
			// An encoding Java does not know falls back to the platform default instead of
			// failing.
			bais = new ByteArrayInputStream(text.getBytes());
		}

		ValuesEmulator.put(pipeline, "stream", bais);

		// --- <<IS-END>> ---

                
	}



    //	Helper method. Not a service.
    public static void setResponse(int status, byte[] bytes) throws Exception
    {
		ByteArrayInputStream mimeBais = new ByteArrayInputStream(bytes);

		IData trp_2Pipe = IDataFactory.create();
		ValuesEmulator.put(trp_2Pipe, "mimeStream", mimeBais);

		byte[] b;
		IData idata;
		try
		{
			// The body is passed as mimeStream; the content and headers are then read back from
			// httpContentStream and httpHeaders.
			trp_2.createHTTPMimeMsg(trp_2Pipe);
			b = streamToBytes((InputStream)ValuesEmulator.get(trp_2Pipe, "httpContentStream"));
			idata = (IData)ValuesEmulator.get(trp_2Pipe, "httpHeaders");
		}
		catch(Exception ex){ex.printStackTrace(); throw ex;}

		try
		{
	        // The body is set before the status code and header fields are copied onto the
	        // response.
	        Service.setResponse(b);
	        HttpHeader header = Service.getHttpResponseHeader();
	        header.setResponseCode(status);

	        IDataCursor c = idata.getCursor();
	        String key, value;
	        while(c.next())
			{
				key = c.getKey();
				// Every header value is cast to String, so a non-string value fails here and the
				// exception is rethrown.
				value = (String)c.getValue();
				header.setField(key, value);
			}
			c.destroy();
		}
		catch(Exception ex){ex.printStackTrace(); throw ex;}
    }



    /**
     * The reading end of a pipe whose writer may fail: at the end of the stream the writer's
     * failure, if any, is thrown instead of returning -1.
     */
    public static class CheckedPipedInputStream extends PipedInputStream
    {
        public IOException failure;

        public CheckedPipedInputStream(PipedOutputStream src) throws IOException
        {
            super(src);
        }

        public synchronized int read() throws IOException
        {
            int c = super.read();
            if (c < 0 && failure != null)
                throw failure;
            return c;
        }
    }

    /**
     * Reads until read returns -1; reads of zero bytes keep the loop going. The stream is left
     * open.
     */
    public static byte[] streamToBytes(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[255];
		int len = 0;
		len = is.read(buf, 0, 255);
		while(len >= 0)
		{
			baos.write(buf, 0, len);
			len = is.read(buf, 0, 255);
		}
		return baos.toByteArray();
	}
}
