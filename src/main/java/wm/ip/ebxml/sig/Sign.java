/*
 * Builds an XML digital signature over a SOAP envelope, plus any extra referenced data, and
 * inserts it into the SOAP header. The constructor parses the private key and certificate once,
 * and createSignature reuses them for each envelope. createSignature parses the envelope, then
 * sets up the SignedInfo in order: setCanonicalAlg, configureAlgorithm, createDefaultRef, and one
 * createReference call per extra URI. It then adds KeyInfo with addKeyInfo, signs, and serializes
 * the signed document into a new in-memory stream. The version string given at construction
 * decides which XPath filter the default reference applies.
 */
package wm.ip.ebxml.sig;

import com.wm.app.tn.util.IDMaker;
import com.wm.security.Util;

import iaik.asn1.structures.Name;
import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509SubjectName;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.URI;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

import org.w3c.dom.Document;

public class Sign {

	/**
	 * XPath of the SOAP header, where the signature element is inserted; its "soap" prefix is
	 * bound by POSITION_PREFIX, given as a prefix followed by a namespace URI.
	 */
	public static final String POSITION = "/soap:Envelope/soap:Header";
	
	public static final String POSITION_PREFIX = "soap http://schemas.xmlsoap.org/soap/envelope/";

	protected PrivateKey signerKey_;

	protected X509Certificate certificate_;

	protected String version_;

	/**
	 * The key bytes are parsed as an RSA private key and the certificate bytes as an X.509
	 * certificate; any parse failure is rethrown unchanged, so no instance is built.
	 */
	public Sign(byte[] signerKey, byte[] publicCert, String version)
			throws Exception {
		try {
		this.signerKey_ = Util.loadRSAPrivateKey(signerKey);
		} catch(Exception e){
			throw e;
		}
		
		try
		{
			certificate_ = (X509Certificate) Util.loadCertificate(publicCert);
		} catch(Exception e){
			throw e;
		}
		
		this.version_ = version;
	}
	
	/**
	 * The KeyInfo gets two providers: X509Data holding the certificate plus its subject name in
	 * RFC 2253 form, and KeyValue carrying the certificate's public key. The subject name is
	 * inserted at index 0 after the certificate, so it ends up ahead of it. The subject DN must be
	 * an IAIK Name, or the cast throws ClassCastException.
	 */
	public static void addKeyInfo(Signer signer, X509Certificate cert)
			throws KeyProviderException, RFC2253NameParserException, SignatureException {
		Document document = signer.toDocument();

		KeyManagerImpl keyManager = new KeyManagerImpl(document);

		KeyProviderImplX509Data x509data = new KeyProviderImplX509Data(document);
		X509Data x509 = new X509Data();
		x509.insertHintAt(cert, 0);
		x509.insertHintAt(new X509SubjectName(((Name) cert.getSubjectDN()).getRFC2253String()),
				0);
		x509data.insertX509DataAt(x509, 0);
		KeyProviderImplKeyValue keyValueProvider = new KeyProviderImplKeyValue(
				document);

		keyValueProvider.setVerifierKey(cert.getPublicKey());
		keyManager.addKeyProvider(keyValueProvider);
		keyManager.addKeyProvider(x509data);
		signer.getSignature().setKeyManager(keyManager);
	}
	
	/**
	 * DSA with SHA-1 is chosen only when the key's algorithm name is exactly "DSA"; any other name
	 * gets RSA with SHA-1. The key must then implement the matching private key interface, or the
	 * cast throws ClassCastException.
	 */
	protected void configureAlgorithm(PrivateKey signerKey,
			SignerSignedInfo sSI) throws Exception {
		SignatureAlgorithm signatureAlgo = null;
		if (signerKey.getAlgorithm().equals("DSA")) {
			signatureAlgo = new SignatureAlgorithmImplDSA();
			((Algorithm) signatureAlgo).setURI(new URI(
					"http://www.w3.org/2000/09/xmldsig#dsa-sha1"));
			((SignatureAlgorithmImplDSA) signatureAlgo)
					.setSignerKey((DSAPrivateKey) signerKey);
		} else {
			signatureAlgo = new SignatureAlgorithmImplRSA();
			((Algorithm) signatureAlgo).setURI(new URI(
					"http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
			((SignatureAlgorithmImplRSA) signatureAlgo)
					.setSignerKey((RSAPrivateKey) signerKey);
		}
		sSI.setSignatureAlgorithm(signatureAlgo);
	}

	protected void createDefaultRef(SignerSignedInfo sSI) throws Exception {
		// Default reference za celoten SOAP message, ki izloci
		// eventualen eno eksistenten enveloped signature ter
		// WMebmXML/eb:TraceHeaderList, WMebmXML/eb:Via

		SignerReference sR = sSI.createReference();
		// An empty URI refers to the whole document being signed. The transforms run in insertion
		// order: first the enveloped-signature transform leaves this Signature element out, then
		// the XPath filter applies, then canonicalization. The result is digested with SHA-1.
		sR.setURI(new URI(""));

		TransformImplEnvelopedSignature envelopedSignatureTransform = new TransformImplEnvelopedSignature();
		envelopedSignatureTransform.setURI(new URI(
				"http://www.w3.org/2000/09/xmldsig#enveloped-signature"));

		sR.insertTransformAt(envelopedSignatureTransform, 0);

		TransformImplXPath xpathTransform = new TransformImplXPath();
		// pri ebXML 2.0
		if ("2.0".equals(version_)) {
			// For ebXML 2.0, any node inside an element whose soap:actor is the nextMSH actor or
			// the SOAP "next" actor is dropped from the digest.
			xpathTransform.addNSDeclaration("soap", new URI(
					"http://schemas.xmlsoap.org/soap/envelope/"));
			xpathTransform
					.setXPath("not(ancestor-or-self::node()[@soap:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] "
							+ "or ancestor-or-self::node()[@soap:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"] )");
			xpathTransform
					.setURI(new URI("http://www.w3.org/TR/1999/REC-xpath-19991116"));
		} else {
			// Any other version string, including null, uses this filter, which drops the
			// eb:TraceHeaderList and eb:Via subtrees.
			xpathTransform.addNSDeclaration("eb", new URI(
					"http://www.ebxml.org/namespaces/messageHeader"));
			xpathTransform
					.setXPath("not(ancestor-or-self::eb:TraceHeaderList or ancestor-or-self::eb:Via)");
			xpathTransform
					.setURI(new URI("http://www.w3.org/TR/1999/REC-xpath-19991116"));
		}
		sR.insertTransformAt(xpathTransform, 1);

		TransformImplCanonicalXML c14nTransform = new TransformImplCanonicalXML();
		c14nTransform.setURI(new URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));
		sR.insertTransformAt(c14nTransform, 2);

		DigestAlgorithmImplSHA1 digestAlgo = new DigestAlgorithmImplSHA1();
		digestAlgo.setURI(new URI("http://www.w3.org/2000/09/xmldsig#sha1"));
		sR.setDigestAlgorithm(digestAlgo);

		sSI.addReference(sR);
	}

	/**
	 * Adds a SHA-1 digested reference to the given URI; when no stream is
	 * supplied the referenced data is resolved from the URI itself.
	 */
	protected void createReference(SignerSignedInfo sSI, String uri,
			InputStream is) throws Exception {

		// A null URI adds no reference at all, so that entry is silently skipped.
		if (uri == null) {
			return;
		}
		SignerReference sR = sSI.createReference();

		URI referenceURI = new URI(uri);

		if ((uri != null) && (is == null)) {
			is = new ExternalReferenceResolverImpl(referenceURI)
					.resolve(referenceURI);

		}
		sR.setURI(referenceURI);
		// Supplying explicit data makes the digest use this stream instead of dereferencing the
		// URI again.
		sR.setExplicitData(is, false);
		DigestAlgorithmImplSHA1 digestAlgo = new DigestAlgorithmImplSHA1();
		digestAlgo.setURI(new URI("http://www.w3.org/2000/09/xmldsig#sha1"));

		sR.setDigestAlgorithm(digestAlgo);

		sSI.addReference(sR);
	}

	public InputStream createSignature(InputStream envelope, int dsigIndex,
			String uris[], InputStream streams[])
			throws RFC2253NameParserException, Exception {

		// The signature goes at child position 1 + 2 * dsigIndex of the header: dsigIndex 0 gives
		// 1, and dsigIndex 2 gives 5.
		int index = 1;
		// child position of the signature within the SOAP header
		index += dsigIndex * 2;

		Position position = new Position(Sign.POSITION, Sign.POSITION_PREFIX,
				index);

		URI dsig = new URI("http://www.w3.org/2000/09/xmldsig#");

		Document doc = DOMUtils.createDocumentFromXMLInstance(envelope, dsig, 1,
				null, null);
		Signer signer = new Signer(doc, dsig, position);

		SignerSignature sig = signer.getSignature();
		// The Id is "Signature-" followed by an IDMaker value, so each signature gets its own Id.
		sig.setId("Signature-" + IDMaker.get());
		SignerSignedInfo sSI = sig.getSignerSignedInfo();
		// The SignedInfo must be fully configured, with algorithms and every reference, before
		// sign() computes the digests and signature value.
		setCanonicalAlg(sSI);
		configureAlgorithm(this.signerKey_, sSI);
		createDefaultRef(sSI);
		// Extra references are added only when uris and streams have the same length; otherwise
		// all of them are skipped. A non-null uris with a null streams throws
		// NullPointerException.
		if (uris != null && uris.length == streams.length) {
			for (int i = 0; i < uris.length; i++) {
				createReference(sSI, uris[i], streams[i]);
			}
		}

		if (this.certificate_ != null) {
			Sign.addKeyInfo(signer, this.certificate_);
		}

		signer.getSignature().sign();
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		// serialize the signed document through DOMUtilsImpl, looked up by reflection
    Class domUtilsClass = Class.forName("iaik.ixsil.util.DOMUtilsImpl");
    Method mtd = domUtilsClass.getMethod("serializeDocument", new Class[]{ Document.class, OutputStream.class });
    Object args[] = { signer.toDocument(), result };
    Object domUtils = domUtilsClass.newInstance();
    mtd.invoke(domUtils, args);
		return new ByteArrayInputStream(result.toByteArray());
	}

	/**
	 * Canonical XML 1.0 without comments, selected by this URI, is used to canonicalize SignedInfo
	 * before it is signed.
	 */
	protected void setCanonicalAlg(SignerSignedInfo sSI) throws Exception {
		CanonicalizationAlgorithmImplCanonicalXML canonical_alg = new CanonicalizationAlgorithmImplCanonicalXML();
		((Algorithm) canonical_alg).setURI(new URI(
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));
		sSI.setCanonicalizationAlgorithm(canonical_alg);
	}

}
