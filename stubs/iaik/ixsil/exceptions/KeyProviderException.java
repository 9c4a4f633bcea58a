// Stand-in for the XML signature library's KeyProviderException: a failure of a KeyInfo provider.
package iaik.ixsil.exceptions;

public class KeyProviderException extends Exception {
}
