package wm.ip.ebxml.trp;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* Represents the content-type and content encoding information of an HTTP content object.
*
* This implementation does not differentiate between the following:
*  - Content-type: text/html; charset=euc-kr; type=euc-kr; separator=sp1&*#sp2; name=Sample
*  - Content-type: text/html; charset=euc-kr; type=euc-kr; separator='sp1&*#sp2'; name=Sample
*  - Content-type: text/html; charset=euc-kr; type=euc-kr; separator="sp1&*#sp2"; name=Sample
*
*
* For all the params set when this object is created, values that contain spaces or punctuation
* are returned in their unquoted form.
*
*/
public class ContentInfo {

    private String   contentTypeString;
	private String   contentType;
	private String   contentEncoding;
	private Hashtable  params = new Hashtable();



   /**
	* Creates a new ContentInfo object.
	*/
	public ContentInfo(String contentTypeString) {
        this.contentTypeString = contentTypeString;

		// A null header defaults to form-urlencoded, with no parameters.
		if (contentTypeString == null)
		{
			 this.contentType = "application/x-www-form-urlencoded";
		}
		else {
			// Both ';' and ',' separate parameters. With no separator, or one at index 0, the
			// whole string is taken as the type.
			int idx = getSepIndex(contentTypeString, 0);
			if (idx > 0) {
				// differentiate between simple contentType and one that has param
				// e.g. Content-type: text/html; charset=euc-kr;
				// e.g. Content-type: application/x-www-form-urlencoded
				this.contentType = contentTypeString.substring(0, idx).trim();
				String key = null;
				int end = contentTypeString.length();
				// ++idx steps past the separator. Parsing stops at the first remaining segment
				// that has no '='.
				while (++idx < end) {
					int eqIdx = contentTypeString.indexOf('=', idx);
					if (eqIdx < 0)
						break;

					// The raw key is trimmed and lowercased when stored, so " Charset" matches
					// getParam("charset").
					key = contentTypeString.substring(idx, eqIdx);
					int valIdx = eqIdx+1;
					// skip all whitespace; a parameter with nothing after its '=' has the empty value
					while (valIdx < end && Character.isWhitespace(contentTypeString.charAt(valIdx))) {
						valIdx++;
					}
					String val;
					char quote = (valIdx < end) ? contentTypeString.charAt(valIdx) : ';';
					// A quoted value runs to the next matching quote, so name="a;b" yields a;b. An
					// unterminated quote takes the rest of the string.
					if (isQuote(quote)) {

						valIdx++;
						int next = getNextQuoteIndex(contentTypeString, quote, valIdx);
						if (next > -1)
						 {
							val = contentTypeString.substring(valIdx, next);
							// idx points just past the closing quote. The loop's ++idx then skips
							// the following separator.
							idx = next + 1;
						}
						// unterminated quote, fail-safe
						else {
							val = contentTypeString.substring(valIdx);
							idx = end;
						}
					} else {
						// Unquoted values are not trimmed. For example, "b=x ; c=y" stores b as "x
						// ".
						int next = getSepIndex(contentTypeString, valIdx);
						if (next < 0) {
							val = contentTypeString.substring(valIdx);
							idx = end;
						} else {
							val = contentTypeString.substring(valIdx, next);
							idx = next;
						}
					}

					// A repeated key overwrites the earlier value.
					params.put(key.trim().toLowerCase(), val);
				}

				// The charset parameter, if present, becomes the content encoding.
				String encoding = (String) params.get("charset");
				if (encoding != null)
					contentEncoding = encoding;
			} else {
				this.contentType = contentTypeString;
			}
		}
	}

	public String getContentEncoding()   { return contentEncoding; }
	public String getContentType()       { return contentType;     }
	/**
	 * Returns the live table, so changes to it affect getParam and toString.
	 */
	public Hashtable getContentTypeParameters() { return params; }
    public String getContentTypeString() { return contentTypeString; }

   /**
    * Returns the next occurrence of the given quote character starting from idx.
    */
	private int getNextQuoteIndex(String str, char quoteChar, int idx) {

		return str.indexOf(quoteChar, idx);
	}

   /**
    * Returns the value of the requested parameter, null if not found.
    */
	public String getParam(String key) {
		if (key == null)
			return null;
		return (String) params.get(key.trim().toLowerCase());
	}

   /**
    * Returns the next single or double quote starting from idx.
    */
	private int getQuoteIndex(String str, int idx) {
		int p1 = str.indexOf('"', idx),
		    p2 = str.indexOf('\'', idx);

		if (p1 == -1)
			return p2;
		if (p2 == -1)
			return p1;
		return Math.min(p1, p2);
	}

   /**
    * Returns the next ';' or ',' starting from idx.
    */
	private int getSepIndex(String str, int idx) {
		int p1 = str.indexOf(';', idx),
		    p2 = str.indexOf(',', idx);
		if (p1 == -1)
			return p2;
		if (p2 == -1)
			return p1;
		return Math.min(p1,p2);
	}
   /**
    * Returns true if the given character matches ' or ". false otherwise.
    */
	private boolean isQuote(char ch) {
		return ch == '"' || ch == '\'';
	}

	public static void main(String[] args) {
		String cts[] = {
						"text/plain",
						"text/html",
						"multipart/formdata; boundary=simpleBoundary",
						"multipart/formdata; boundary=\"simpleBoundary\"",
						"multipart/formdata; b=simpleBoundary; name=\"Joe s\"",
						"multipart/formdata, b=\"simpleBoundary\"; name=\"Joe s\", type=\"text/xml\"",
						"multipart/formdata, b='simpleBoundary'; name=\"Joe s\", type='text/xml'",
						};

		for (int i = 0; i < cts.length; ++i) {
			ContentInfo ct = new ContentInfo(cts[i]);
		}
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setContentType(String contentType) {
		// The original string no longer matches, so it is cleared. Parsed parameters are kept.
		this.contentTypeString = null;
		this.contentType = contentType;
	}
   /**
	* Returns a string that contains the set Content-type and associated parameters.
	* For example: "Content-type: text/html; charset=euc-kr; type=euc-kr".
	*/
	public String toString() {
		// Parameter order follows the Hashtable. Only values containing a space are double-quoted.
		StringBuffer sb = new StringBuffer();
		sb.append("Content-type: ");
		sb.append(contentType);
		String key = null;
		String val = null;
		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			sb.append("; ");
			key = (String) keys.nextElement();
			val = (String) params.get(key);
			sb.append(key);
			sb.append('=');
			if (val.indexOf(' ') != -1) {
				sb.append('"').append(val).append('"');
			} else {
				sb.append(val);
			}
		}
		sb.append("\r\n");
		if (contentEncoding != null) {
			sb.append("Content-encoding: ");
			sb.append(contentEncoding);
			sb.append("\r\n");
		}
		return sb.toString();
	}
}
