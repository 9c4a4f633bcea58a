// Stand-in for the XML signature library's canonical XML canonicalization method.
package iaik.ixsil.algorithms;

public class CanonicalizationAlgorithmImplCanonicalXML extends Algorithm {
}
