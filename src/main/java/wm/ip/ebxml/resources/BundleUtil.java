package wm.ip.ebxml.resources;

import com.wm.util.Debug;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * support Bundle methods
 */
public class BundleUtil{
	/**
	 * Index of the message text in a resource entry
	 */
	public static final short ACTION_MESSAGE_IDX = 0;

	/**
	 * resourceBundle
	 */
	private static ResourceBundle res;
	
	/**
	 * format
	 * 
	 * @param key resource key
	 * @param arg arguments
	 * @return formatted message
	 */
	public static String format(String key, String[] arg) {
		return format(getBundle(), key, arg);
	}

	/**
	 * format
	 * 
	 * @param bundle resource bundle for message key
	 * @param key resource key
	 * @param arg arguments
	 * @return formatted message
	 */
	public static String format(ResourceBundle bundle, String key, String[] arg) {
		// Without a bundle the key itself is the message.
		if (bundle == null) {
			return key;
		}
		
		try {
			
			// Element 0 of the entry is the pattern. MessageFormat fills {n} from arg; a
			// placeholder with no matching argument stays as literal text, and single quotes act
			// as quoting characters.
			String[] temp = bundle.getStringArray(key);
			StringBuffer msg = new StringBuffer(MessageFormat.format(temp[ACTION_MESSAGE_IDX], arg));
			// Example: key "K" with pattern "Found: next={0}" and arg "7" gives "Found:
			// next=7\t[K] ".
			msg.append("\t[").append(key).append("] ");
			return msg.toString();
		} catch (MissingResourceException _e1) {
			return key;
		}
	}

	/**
	 * getBundle()
	 * 
	 * @return default bundle
	 */
	public static ResourceBundle getBundle(){
		// Loaded once and cached. A failed load leaves res null, so the load and its log are
		// repeated on the next call. Not synchronized.
		if(res != null) return res;
        
        try {
            // Resolves the ebXMLRes class in this package, or a variant of it for the default
            // locale if one is present.
            res = ResourceBundle.getBundle("wm.ip.ebxml.resources.ebXMLRes",Locale.getDefault());
        } catch (MissingResourceException _e) {
            Debug.log(1, new StringBuffer("WmebXML: ").append(_e.getLocalizedMessage()).toString());
			_e.printStackTrace();
        }

		return res;
	}

	/**
	 * getStrings
	 * 
	 * @param key resource key
	 * @param arg arguments
	 * @return message strings
	 */
	public static String[] getStrings(String key, String[] arg) {
		return getStrings(getBundle(), key, arg);
	}

	/**
	 * getStrings
	 * 
	 * @param bundle bundle
	 * @param key resource key
	 * @param arg arguments
	 * @return message strings
	 */
	public static String[] getStrings(ResourceBundle bundle, String key, String[] arg) {
		if (key == null) {
			return null;
		}
		if (bundle == null) {
			// Same three-element shape as the bundle entries, with the key as the text.
			return new String[] {key,"","0"};
		}
		
		try {	
			// A copy: the bundle's own entry is shared and must keep its pattern.
			String[] temp = bundle.getStringArray(key).clone();
			StringBuffer msg = new StringBuffer(MessageFormat.format(temp[ACTION_MESSAGE_IDX], arg));
			msg.append("\t[").append(key).append("] ");
			temp[ACTION_MESSAGE_IDX] = msg.toString();
			return temp;
		} catch (MissingResourceException _e1) {
			return new String[] {key,"","0"};
		}
	}

	// LOG METHODS 
		
	/**
	 * Log with no argument
	 * 
	 * @param debugLevel LOG level
	 * @param key message key
	 * @return message logged
	 */
	public static String log(int debugLevel, String key) {
		// The cast selects the array overload.
		return log(debugLevel, key, (String[])null);
	}

	/**
	 * Log with single argument
	 * 
	 * @param debugLevel LOG level
	 * @param key message key
	 * @param p1 parameter
	 * @return message logged
	 */
	public static String log(int debugLevel, String key, String p1) {
		String[] arg = new String[1];
		arg[0] = p1;
		return log(debugLevel, key, arg);
	}

	/**
	 * Log with two arguments
	 * 
	 * @param debugLevel LOG level
	 * @param key message key
	 * @param p1 parameter
	 * @param p2 parameter
	 * @return message logged
	 */
	public static String log(int debugLevel, String key, String p1, String p2) {
		String[] arg = new String[2];
		arg[0] = p1;
		arg[1] = p2;
		return log(debugLevel, key, arg);
	}

	/**
	 * Log with three arguments
	 * 
	 * @param debugLevel LOG level
	 * @param key message key
	 * @param p1 parameter
	 * @param p2 parameter
	 * @param p3 parameter
	 * @return message logged
	 */
	public static String log(int debugLevel, String key, String p1, String p2, String p3) {
		String[] arg = new String[3];
		arg[0] = p1;
		arg[1] = p2;
		arg[2] = p3;
		return log(debugLevel, key, arg);
	}

	/**
	 * Log with argument array
	 * 
	 * @param debugLevel LOG level
	 * @param key message key
	 * @param args arguments
	 * @return message logged
	 */
	public static String log(int debugLevel, String key, String[] args) {
		// Returns the same text that was logged so callers can reuse it, as MessageOrder does for
		// its exception messages.
		String msg = format(key, args);
		Debug.log(debugLevel, msg);
		return msg;
	}

}
