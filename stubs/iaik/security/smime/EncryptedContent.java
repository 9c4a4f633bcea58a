// Stand-in for the S/MIME library's EncryptedContent: the content of an application/pkcs7-mime
// part, kept as the part's (transfer-decoded) bytes. Its Handler is the javax.activation content
// handler that makes javax.mail's getContent() return it; src/main/resources/META-INF/mailcap
// registers the handler for that type.
package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class EncryptedContent {
    private final byte[] data;

    EncryptedContent(InputStream in) throws IOException {
        data = in.readAllBytes();
    }

    /** Writes the content unchanged. */
    public void writeTo(OutputStream out) throws IOException {
        out.write(data);
    }

    /** The content handler for application/pkcs7-mime. */
    public static class Handler implements DataContentHandler {
        public Object getContent(DataSource ds) throws IOException {
            try (InputStream in = ds.getInputStream()) {
                return new EncryptedContent(in);
            }
        }

        public void writeTo(Object obj, String mimeType, OutputStream out) throws IOException {
            ((EncryptedContent) obj).writeTo(out);
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        public Object getTransferData(DataFlavor flavor, DataSource ds) {
            return null;
        }
    }
}
