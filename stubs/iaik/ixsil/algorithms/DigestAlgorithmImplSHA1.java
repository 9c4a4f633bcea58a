// Stand-in for the XML signature library's SHA-1 digest method.
package iaik.ixsil.algorithms;

public class DigestAlgorithmImplSHA1 extends Algorithm {
}
