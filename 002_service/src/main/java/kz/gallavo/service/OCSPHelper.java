/*
 * Loads an X.509 certificate from a file, builds an unsigned OCSP request naming a certificate,
 * and reads the status of the first certificate in a DER-encoded OCSP answer, all with the KALKAN
 * ASN.1 classes. The methods share no state. The caller DER-encodes the built request, and the
 * responder's reply bytes go to the status reader.
 */
package kz.gallavo.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERIA5String;
import kz.gov.pki.kalkan.asn1.DERInteger;
import kz.gov.pki.kalkan.asn1.DERNull;
import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.DERSequence;
import kz.gov.pki.kalkan.asn1.ocsp.BasicOCSPResponse;
import kz.gov.pki.kalkan.asn1.ocsp.CertID;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPRequest;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPResponse;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPResponseStatus;
import kz.gov.pki.kalkan.asn1.ocsp.Request;
import kz.gov.pki.kalkan.asn1.ocsp.SingleResponse;
import kz.gov.pki.kalkan.asn1.ocsp.TBSRequest;
import kz.gov.pki.kalkan.asn1.oiw.OIWObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.pki.kalkan.asn1.x509.GeneralName;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.x509.extension.AuthorityKeyIdentifierStructure;

public class OCSPHelper
{
	public static X509Certificate loadCertFromFile(String fName) throws IOException, CertificateException
	{
		// CertificateFactory reads one certificate, DER or PEM. The finally block closes the file
		// even when parsing fails.
		FileInputStream in = new FileInputStream(fName);
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally
		{
			in.close();
		}
	}

	/**
	 * The certificate is named by SHA-1 hashes of its issuer's name and key; the issuer's key hash is the
	 * authority key identifier that the certificate carries, so the issuer's certificate is not needed.
	 */
	public static OCSPRequest generateRequest(X509Certificate cert, String requestorName) throws IOException, NoSuchAlgorithmException
	{
		// OCSP names the issuer by a hash of its DER-encoded name, taken here from the
		// certificate's own issuer field.
		byte[] issuerNameHash = MessageDigest.getInstance("SHA-1").digest(cert.getIssuerX500Principal().getEncoded());
		// getExtensionValue returns the extension wrapped in an OCTET STRING, the form this
		// structure parses. Its key identifier serves as the issuer key hash.
		byte[] issuerKeyHash = new AuthorityKeyIdentifierStructure(cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId())).getKeyIdentifier();

		// SHA-1 with NULL parameters must match how both hashes were made. The serial completes
		// the certificate's identity.
		CertID certId = new CertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
				new DEROctetString(issuerNameHash), new DEROctetString(issuerKeyHash), new DERInteger(cert.getSerialNumber()));

		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();
		// A non-critical nonce holding the current milliseconds as big-endian bytes, so requests
		// made in different milliseconds differ.
		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		values.add(new X509Extension(false, new DEROctetString(BigInteger.valueOf(System.currentTimeMillis()).toByteArray())));

		// The requestor name goes in as a URI general name. The single request carries no
		// extensions of its own.
		TBSRequest tbs = new TBSRequest(new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(requestorName)),
				new DERSequence(new Request(certId, null)), new X509Extensions(oids, values));
		return new OCSPRequest(tbs, null);
	}

	/**
	 * Returns the status of the first certificate in the answer: "good", "revoked" or "unknown". An answer
	 * that is not successful throws.
	 */
	public static String getOCSPStatus(byte[] response) throws IOException
	{
		// Only the status is read before the check, since an unsuccessful answer carries no
		// response bytes.
		OCSPResponse resp = OCSPResponse.getInstance(new ASN1InputStream(response).readObject());
		int status = resp.getResponseStatus().getValue().intValue();
		if (status != OCSPResponseStatus.SUCCESSFUL)
		{
			throw new IOException("OCSP response status: " + status);
		}
		// The response bytes hold the BasicOCSPResponse DER-encoded inside an OCTET STRING, so it
		// is parsed a second time.
		BasicOCSPResponse basic = BasicOCSPResponse.getInstance(new ASN1InputStream(resp.getResponseBytes().getResponse().getOctets()).readObject());
		// Only the first SingleResponse is read; any others are ignored.
		SingleResponse single = SingleResponse.getInstance(basic.getTbsResponseData().getResponses().getObjectAt(0));
		// CertStatus is a CHOICE told apart by its context tag: [0] good, [1] revoked, [2]
		// unknown. Any other tag also maps to unknown.
		switch (single.getCertStatus().getTagNo())
		{
		case 0:
			return "good";
		case 1:
			return "revoked";
		default:
			return "unknown";
		}
	}
}
