/*
 * Supplies the default English texts for ebXML email exceptions through the standard
 * ListResourceBundle lookup. The public string constants are the lookup keys, and each pairs with
 * one message in the contents table. Messages with a {0} slot expect one argument, such as the
 * service name or content type.
 */
package wm.ip.ebxml.smtp;

import java.util.ListResourceBundle;

/**
 * <p/>
 * Bundle keys and default message texts for the exceptions
 * raised while processing ebXML email messages.
 * </p>
 *
 */

public class EmailExceptionBundle extends ListResourceBundle {

	public static final String EMAIL_SKIP_REPLY_MSG = "emailSkipReplyMsg";
	public static final String EMAIL_SKIP_RETURNED_MSG = "emailSkipReturnedMsg";

	public static final String EMAIL_INVALID_SVC = "emailInvalidSvc";
	public static final String EMAIL_NO_SVC = "emailNoSvc";
	public static final String EMAIL_UNKNOWN_CONTENT = "emailUnknownContent";
	public static final String EMAIL_SERVER_ERROR = "emailServerError";

	/**
	 * Each row pairs a key with its message, and every public key constant appears exactly once.
	 */
	static final Object[][] contents = {

			{ EMAIL_SKIP_REPLY_MSG , "Skipping processing reply email message" } ,
			{ EMAIL_SKIP_RETURNED_MSG , "Skipping processing returned email message" } ,

			{ EMAIL_INVALID_SVC, "Invalid service: {0}" },
			{ EMAIL_NO_SVC, "No such service: {0}" },
			{ EMAIL_UNKNOWN_CONTENT, "Unknown content type: {0}" },
			{ EMAIL_SERVER_ERROR, "Server Error: {0}" },
	};

	/**
	 * Returns the shared static table itself rather than a copy.
	 */
	public Object[][] getContents() {
		return contents;
	}
}
