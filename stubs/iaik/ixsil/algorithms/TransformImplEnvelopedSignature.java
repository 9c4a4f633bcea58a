// Stand-in for the XML signature library's enveloped-signature transform.
package iaik.ixsil.algorithms;

public class TransformImplEnvelopedSignature extends Algorithm {
}
