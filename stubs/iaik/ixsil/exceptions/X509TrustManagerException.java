// Stand-in for the XML signature library's X509TrustManagerException: a failure of a trust manager.
package iaik.ixsil.exceptions;

public class X509TrustManagerException extends Exception {
    public X509TrustManagerException(String message) {
        super(message);
    }
}
