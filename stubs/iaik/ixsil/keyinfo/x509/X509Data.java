// Stand-in for the XML signature library's X509Data: the hints of one X509Data element (subject
// names and certificates), in order.
package iaik.ixsil.keyinfo.x509;

import java.util.ArrayList;
import java.util.List;

public class X509Data {
    /** Subject names (String) and certificates, as the JDK's X509Data content wants them. */
    final List<Object> hints = new ArrayList<>();

    public void insertHintAt(X509SubjectName name, int index) {
        hints.add(index, name.name);
    }

    public void insertHintAt(iaik.x509.X509Certificate cert, int index) {
        hints.add(index, cert);
    }
}
