// Stand-in for the XML signature library's Algorithm: an algorithm named by its URI, handed on to
// the JDK's XML signature API (javax.xml.crypto.dsig) under that URI.
package iaik.ixsil.algorithms;

import java.security.spec.AlgorithmParameterSpec;

import iaik.ixsil.util.URI;

public abstract class Algorithm {
    private URI uri;

    public void setURI(URI uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri.toString();
    }

    /** The JDK parameters of the algorithm; none by default. */
    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }
}
