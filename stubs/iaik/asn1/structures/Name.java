// Stand-in for the crypto library's Name: a certificate's distinguished name.
package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class Name implements Principal {
    private final X500Principal name;

    public Name(X500Principal name) {
        this.name = name;
    }

    public String getRFC2253String() {
        return name.getName(X500Principal.RFC2253);
    }

    public String getName() {
        return getRFC2253String();
    }

    public String toString() {
        return getRFC2253String();
    }

    public boolean equals(Object o) {
        return o instanceof Name && name.equals(((Name) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
