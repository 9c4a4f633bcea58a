// Stand-in for the XML signature library's X509SubjectName hint: a subject name in RFC 2253 form.
package iaik.ixsil.keyinfo.x509;

public class X509SubjectName {
    final String name;

    public X509SubjectName(String name) {
        this.name = name;
    }
}
