/*
 * Makes the X.509 trust decisions for the XML signature library during verification. It draws on a
 * fixed certificate set given at construction and a second set the library hands over through
 * putCertificates. getCertificates finds certificates by subject in both sets. isTrusted builds a
 * candidate chain, orders it, and asks the platform's default chain verifier to check the chain's
 * signatures and whether it ends at a trusted certificate. Lookups by issuer and serial number or
 * by SHA-1 hash only log and return null, and putCRL only logs.
 */
package wm.ip.ebxml.sig;

import com.wm.security.cert.wmChainVerifier;
import com.wm.util.Debug;

import iaik.ixsil.exceptions.X509TrustManagerException;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.x509.ChainVerifier;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

public final class TrustManager implements X509TrustManagerInterface {

	/**
	 * Configured certificates from the constructor; may be null, which makes isTrusted fall back
	 * to sigCerts.
	 */
	private X509Certificate[] certs;

	/**
	 * Set by putCertificates, replacing any earlier set; null until that call.
	 */
	private X509Certificate[] sigCerts;
    
    private wmChainVerifier verifier;

    public static final int debugLevel = 6;

	public TrustManager(X509Certificate[] rcerts)
			throws CertificateException {
		certs = rcerts;
        verifier = wmChainVerifier.getDefault();
	}

	public X509Certificate getCertificate(Principal issuer,
			BigInteger serialNumber) throws X509TrustManagerException {

		Debug.log(debugLevel,new StringBuffer("TrustManager: getCertificate1 - issuer=").append(issuer.toString())
				  .append("  n=").append(serialNumber.toString()).toString());
		
		return null;
	}

	public X509Certificate getCertificate(byte[] SHA1Cert)
			throws X509TrustManagerException {
		Debug.log(debugLevel,"TrustManeger: getCertificate2");
		return null;
	}

	// returns the configured and signature certificates whose subject
	// matches the given principal, or null if none match
	public X509Certificate[] getCertificates(Principal p)
			throws X509TrustManagerException {
		Debug.log(debugLevel,new StringBuffer("TrustManager: getCertificates - ").append(p.toString()).toString());
		Vector v = new Vector();
		if (certs != null)
			for (int i = 0; i < certs.length; i++)
				if (p.equals(certs[i].getSubjectDN()))
					v.addElement(certs[i]);
		if (sigCerts != null)
			for (int i = 0; i < sigCerts.length; i++)
				if (p.equals(sigCerts[i].getSubjectDN()))
					v.addElement(sigCerts[i]);
		if (v.size() == 0)
			return null;
		X509Certificate[] rcerts = new X509Certificate[v.size()];
		v.copyInto(rcerts);
		return rcerts;
	}

	// builds a chain from the certificate and the configured (or else the
	// signature) certificates, then verifies it and checks that it is trusted
	public boolean isTrusted (X509Certificate cert) throws X509TrustManagerException {
		Vector v = new Vector();
		v.addElement(cert);
		if (certs != null)
			for (int i = 0; i < certs.length; i++)
				v.addElement(certs[i]);
		else
			if (sigCerts != null && sigCerts.length > 1)
				for (int i = 0; i < sigCerts.length; i++) {
					v.addElement(sigCerts[i]);
				}
			
		X509Certificate[] rcerts = new X509Certificate[v.size()];
		v.copyInto(rcerts);
		
		try {
			// Ordering starts from the certificate under test at index 0. Any failure while
			// ordering or verifying is rethrown as an X509TrustManagerException carrying the
			// original text.
			X509Certificate[] chain = ChainVerifier.orderCertificateChain(rcerts[0],rcerts);
			boolean chainVerified = verifier.verifyChain(chain);
			Debug.log(debugLevel,new StringBuffer("TrustManager: isChain - ").append(chainVerified).toString());
			boolean result = false;
			// Trust is asked about only once the chain verifies; a chain that fails verification
			// yields false without an exception.
			if (chainVerified) { 
				result = verifier.isTrustedChain(chain);
			}
			Debug.log(debugLevel,new StringBuffer("TrustManager: isTrusted - ").append(result).toString());
			return result; 
		} catch (Exception e) {
			throw new X509TrustManagerException(e.toString());
		}

	}

	public void putCRL(X509CRL crl) throws X509TrustManagerException {
		Debug.log(debugLevel,new StringBuffer("TrustManager: putCRL - ").append(crl.toString()).toString());
	}

	public void putCertificates(X509Certificate[] rcerts)
			throws X509TrustManagerException {
		if (rcerts != null) 
			Debug.log(debugLevel,new StringBuffer("TrustManager: putCertificates - ").append(rcerts.length).toString());

		// A null argument is accepted and clears the signature certificates.
		sigCerts = rcerts;
	}
}
