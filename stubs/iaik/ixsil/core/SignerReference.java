// Stand-in for the XML signature library's SignerReference: a Reference being made, with its
// transforms, digest method and, for data outside the document, the data itself.
package iaik.ixsil.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.util.URI;

public class SignerReference {
    String uri;
    final List<Algorithm> transforms = new ArrayList<>();
    Algorithm digest;
    InputStream data;

    SignerReference() {
    }

    public void setURI(URI uri) {
        this.uri = uri.toString();
    }

    public void insertTransformAt(Algorithm transform, int index) {
        transforms.add(index, transform);
    }

    public void setDigestAlgorithm(Algorithm digest) {
        this.digest = digest;
    }

    /** The referenced data, used instead of resolving the URI. */
    public void setExplicitData(InputStream data, boolean unused) {
        this.data = data;
    }
}
