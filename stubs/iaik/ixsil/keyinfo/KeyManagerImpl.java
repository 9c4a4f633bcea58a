// Stand-in for the XML signature library's KeyManagerImpl: the key providers of a signature's
// KeyInfo, in order.
package iaik.ixsil.keyinfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class KeyManagerImpl {
    private final List<KeyProviderInterface> providers = new ArrayList<>();

    public KeyManagerImpl(Document doc) {
    }

    public void addKeyProvider(KeyProviderInterface provider) {
        providers.add(provider);
    }

    public KeyProviderInterface[] getKeyProviders() {
        return providers.toArray(new KeyProviderInterface[0]);
    }
}
