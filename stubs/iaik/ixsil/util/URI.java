// Stand-in for the XML signature library's URI: the text of a URI as the caller wrote it.
package iaik.ixsil.util;

public class URI {
    private final String uri;

    public URI(String uri) {
        this.uri = uri;
    }

    public String toString() {
        return uri;
    }
}
