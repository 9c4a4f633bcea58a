// Stand-in for the XML signature library's ExternalReferenceResolverImpl: opens the data a URI
// names (any scheme java.net.URL can open; a cid: URI cannot be resolved this way).
package iaik.ixsil.util;

import java.io.InputStream;
import java.net.URL;

public class ExternalReferenceResolverImpl {
    public ExternalReferenceResolverImpl(URI base) {
    }

    public InputStream resolve(URI uri) throws Exception {
        return new URL(uri.toString()).openStream();
    }
}
