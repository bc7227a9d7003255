/*
 * Requests an RFC 3161 time stamp for a precomputed hash and checks the reply before returning it.
 * getTimeStampResponse builds a request, sends its Base64 form as an HTTP GET, parses the
 * response, checks it against the request, and then passes the token to validateTimeStampToken.
 * That method finds the TSA's signing certificate inside the token with getTSPCertificate and
 * checks the token's signature with it, using the given provider's name.
 */
package kz.gallavo.service;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.SignerId;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.kalkan.util.encoders.Base64;

public class TSPUtil
{
	public static TimeStampResponse getTimeStampResponse(byte[] hash, String url, Provider provider) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, TSPException, CMSException, CertStoreException, CertificateExpiredException, CertificateNotYetValidException
	{
		URL tspUrl = new URL(url);
		TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
		// This asks the TSA to embed its certificate in the token; getTSPCertificate looks for the
		// signer there and throws if it is absent.
		reqGen.setCertReq(true);
		reqGen.setReqPolicy(KNCAObjectIdentifiers.tsa_gost_policy.getId());
		// The nonce is the current time in milliseconds, sent in the request so that the response
		// can be matched to it.
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

		// The imprint is labelled with the gost34311_95 algorithm identifier, so hash must be a
		// digest made with that algorithm.
		TimeStampRequest request = reqGen.generate(KNCAObjectIdentifiers.gost34311_95.getId(), hash, nonce);

		byte[] reqData = request.getEncoded();

		String b64 = new String(Base64.encode(reqData));

		HttpURLConnection con;

		// the request is sent as Base64 appended to the TSA URL path
		if (tspUrl.getPath().endsWith("/"))
		{
			URL newurl = new URL(url + b64);
			con = (HttpURLConnection)newurl.openConnection();
		}
		else
		{
			URL newurl = new URL(url + "/" + b64);
			con = (HttpURLConnection)newurl.openConnection();
		}

		// HttpURLConnection.getInputStream throws IOException on an HTTP error status, so a
		// rejected request surfaces as an exception here.
		InputStream respStream = con.getInputStream();

		TimeStampResponse response = new TimeStampResponse(respStream);

		// The response is checked against the request it answers before its token is used.
		response.validate(request);

		TimeStampToken token = response.getTimeStampToken();
		validateTimeStampToken(token, provider);

		return response;
	}

	/**
	 * The signer ID of the token selects certificates from the token's own store, and the first
	 * match is returned; an empty match throws TSPException.
	 */
	public static X509Certificate getTSPCertificate(TimeStampToken token, Provider provider) throws NoSuchAlgorithmException, CertStoreException, NoSuchProviderException, CMSException, TSPException
	{
		SignerId signerConstraints = token.getSID();
		CertStore certs = token.getCertificatesAndCRLs("Collection", provider.getName());
		Collection<? extends Certificate> certCollection = certs.getCertificates(signerConstraints);

		Iterator<? extends Certificate> certIt = certCollection.iterator();

		if (certIt.hasNext())
			return (X509Certificate)certIt.next();
		else
			throw new TSPException("TSA-certificate not found");
	}

	public static void validateTimeStampToken(TimeStampToken token, Provider provider) throws NoSuchProviderException, TSPException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, CMSException, CertStoreException
	{
		X509Certificate cert = getTSPCertificate(token, provider);
		token.validate(cert, provider.getName());
	}
}
