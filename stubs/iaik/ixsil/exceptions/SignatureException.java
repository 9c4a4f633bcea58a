// Stand-in for the XML signature library's SignatureException: a signature that cannot be made or
// does not verify.
package iaik.ixsil.exceptions;

public class SignatureException extends Exception {
    public SignatureException(String message) {
        super(message);
    }
}
