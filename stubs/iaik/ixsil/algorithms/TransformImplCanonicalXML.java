// Stand-in for the XML signature library's canonical XML transform.
package iaik.ixsil.algorithms;

public class TransformImplCanonicalXML extends Algorithm {
}
