// Stand-in for the crypto library's RFC2253NameParserException: a distinguished name that cannot be
// parsed.
package iaik.utils;

public class RFC2253NameParserException extends Exception {
}
