/*
 * Checks an XML signature in a document, optionally supplying attachment content for references
 * that name MIME parts. The constructor turns the expected signer certificate and the CA
 * certificates from raw bytes into X.509 objects. validateSignature parses the input, chooses the
 * verification key through setTrustmanager, binds attachment streams to matching references
 * through isEqual, and verifies. A failed check returns false and sets errorCode and errorMessage
 * for the caller to read afterwards. Parse errors and trust manager setup errors propagate as
 * exceptions.
 */
package wm.ip.ebxml.sig;

import com.wm.security.Util;

import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierReference;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.x509.X509Certificate;

import java.io.InputStream;

import org.w3c.dom.Document;

import wm.ip.ebxml.resources.BundleUtil;

public class Verify {

    public static final int debugLevel = 6;

	/**
	 * Characters that may enclose a cid value; the static block appends the separators configured
	 * in the wm.ebxml.cidSeparator property.
	 */
	private static final String CID_SEPARATOR = "<>[]";
	
	private static String cid_separator = null;
	static {

		String user_separators = wm.ip.ebxml.Config.getProperty("wm.ebxml.cidSeparator");
		cid_separator = CID_SEPARATOR + user_separators ;

	}

  protected X509Certificate cert;

  protected X509Certificate cacerts[];
  
  /**
   * Set only when validation fails, and never reset, so after a later success they still hold the
   * earlier failure.
   */
  protected String errorCode;
  
  protected String errorMessage;

  /**
   * The certificate, when given, must be a byte array. Roots are used only when they form an
   * Object array, each element of which must also be a byte array. Any other roots value leaves
   * cacerts null, and a bad element throws.
   */
  public Verify(Object _cert, Object roots) throws Exception {
    if (_cert != null)
      cert = getX509Cert(_cert);
    else
      cert = null;
    
    if ((roots != null) && (roots instanceof Object[])) {
      Object[] cas = (Object[])roots;
      cacerts = new X509Certificate[cas.length];
      for (int i=0; i < cas.length; i++)
        cacerts[i] = getX509Cert(cas[i]);
        
    } else
      cacerts = null;      
  }

  public String getErrorCode() 
  {
  	return errorCode;
  }
  
  public String getErrorMessage() 
  {
  	return errorMessage;
  }  

  /**
   * Only byte arrays are accepted; a CertificateException while parsing, or any other argument
   * type, becomes a plain Exception with a localized message.
   */
  private X509Certificate getX509Cert(Object cert) throws Exception {
    X509Certificate certificate = null;

	if (cert instanceof byte[]) {
		try {
	      certificate = (X509Certificate) Util.loadCertificate((byte[])cert);
		} catch (java.security.cert.CertificateException e) {
			throw new Exception(BundleUtil.format("ESEBXL.000003.000010",new String[] {"Cannot create X509 certificate"}));
		}
	}

	else
		throw new Exception(BundleUtil.format("ESEBXL.000003.000011",new String[] {"Provided cert is not in byte[]"}));
          
	return certificate;

  }


  /**
   * Compares a reference URI with an attachment URI, ignoring case; two
   * "cid:" URIs are compared without leading slashes, a trailing slash and
   * enclosing separator characters.
   */
  public static boolean isEqual(String idRef, String uri) {

  	  if ((idRef == null) || (uri == null))
    	  return false;

	  // data in the CID(i.e. MIME attachment style) format
  	  if (idRef.toLowerCase().startsWith("cid:") && uri.toLowerCase().startsWith("cid:"))
  	  {
  		  // For example, "cid:<part1@host>" and "CID:part1@host" both reduce to "part1@host" and
  		  // so match.
  		  return stripSeparator(stripSlash(idRef.substring(4))).equalsIgnoreCase(stripSeparator(stripSlash(uri.substring(4))));
  	  }

      return idRef.equalsIgnoreCase(uri);
  }

  /**
   * A configured signer certificate takes precedence: its public key becomes the verifier key and
   * the signature's KeyInfo is ignored. Otherwise a trust manager built from cacerts is attached
   * to every X509Data key provider. The method returns true if at least one was found, and false
   * when there is no key manager, no providers, or no X509Data provider.
   */
  private boolean setTrustmanager(Verifier verifier) throws Exception {
    if (cert != null) {
      verifier.getSignature()
                  .getVerifierSignedInfo()
                  .getSignatureAlgorithm()
                  .setVerifierKey(cert.getPublicKey());
      BundleUtil.log(4,"ESEBXL.000003.000016");

      return true;
    } else 
    if (verifier.getSignature().getKeyManager() != null) {
      // If KeyProvider is X509Data then set the trust manager
      KeyManagerImpl keyManager;
      keyManager = (KeyManagerImpl) verifier.getSignature().getKeyManager();
      KeyProviderInterface [] kpi;
      TrustManager tm = null;
      try {
        tm = new TrustManager(cacerts);
      } catch (Exception e) {
  		BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000017",e.toString());
        throw e;
      }
      kpi = keyManager.getKeyProviders();

      if (kpi == null)
          return false;

      boolean found = false;
      for (int i=0; i < kpi.length; i++)
        if (kpi[i] instanceof KeyProviderImplX509Data) {
          ((KeyProviderImplX509Data)kpi[i]).setTrustManager(tm);
          found = true;

          BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000018");
        }
      return found;
    }

    return false;

  }
  
  private static String stripSeparator(String idRef)
  	{

        // The string must be non-empty. Only its first character is tested, and on a match the
        // last character is removed too, whatever it is.
        for (int i=0; i < cid_separator.length(); i++)
        	if (idRef.charAt(0) == cid_separator.charAt(i))
        	{
        		return idRef.substring(1,idRef.length()-1);
        	}
  		return idRef;

  	}

  private static String stripSlash(String idRef)
  	{

     	// At most one leading "//" and one trailing "/" are removed, e.g. "//part1/" becomes
     	// "part1".
     	if (idRef.startsWith("//")) idRef = idRef.substring(2);
     	if (idRef.endsWith("/")) idRef = idRef.substring(0,idRef.length()-1);
     	return idRef;

  	}

  public boolean validateSignature(InputStream signature, String refs[], InputStream[] attachs) throws Exception {

    Verifier verifier;

    URI dsig = new URI("http://www.w3.org/2000/09/xmldsig#");
    String prefixes = "dsig http://www.w3.org/2000/09/xmldsig#";
    String xpath = "//dsig:Signature[1]";

	Document doc;
    VerifierSignature sig;

           BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000012");
           try {
            doc = DOMUtils.createDocumentFromXMLInstance(signature,dsig,1,null,null);
           } catch (Exception e) {
		        throw e;
           }
           verifier = new Verifier(doc, dsig, xpath, prefixes);
           BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000013");
           // Without a configured certificate or an X509Data key to check for trust, nothing
           // vouches for the signer's key, so the signature is not accepted.
           if (!setTrustmanager(verifier)) {
               errorCode = "1";
               errorMessage = BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000019");
               return false;
           }

           	sig = verifier.getSignature();

           {
            VerifierReference[] refers = sig.getVerifierSignedInfo().getVerifierReferences();			
			       // refs and attachs are read at the same index, so attachs must be at least as
			       // long as refs, and null attachment entries are skipped. When several
			       // attachments match one reference, the last match's stream is the one used.
			       if ((refers != null) && (refs != null)&&(attachs!=null))
			       {
				           for (int i=0; i < refers.length; i++) 
				           {
          					String idRef = refers[i].getURI();
  					          for (int j=0; j < refs.length; j++) 
                    {
                    if(attachs[j]!=null) 
                    {
                      if (isEqual(idRef, refs[j])) 
                      {
            					BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000023",idRef);
            					refers[i].setExplicitData(attachs[j],false);
                      }
                    }
					        }
			         }
		        }
           }

           BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000014");

           
		   
                  try {
                      // Any exception from verification becomes a false result, with the
                      // exception's message stored in errorMessage.
                      sig.verify();
                  }
                   catch (Exception e) {
                   
                       errorCode = "1";
                       errorMessage = e.getMessage();
                   	   BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000024",e.toString());
					   return false;
                   }

           BundleUtil.log(Verify.debugLevel,"ESEBXL.000003.000015");
           return true;
           
          
  }
}
