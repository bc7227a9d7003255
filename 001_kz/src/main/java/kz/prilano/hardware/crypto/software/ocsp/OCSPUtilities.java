/*
 * Builds DER-encoded OCSP requests for one certificate and checks OCSP responses signed with a
 * GOST 34.310 algorithm. The request path parses the subject certificate and builds a CertID whose
 * issuer name and key hashes are derived in one of two ways chosen by the ca argument. It then
 * adds a random nonce extension and returns the encoded request, unsigned. The response path
 * unwraps the outer response to the basic response and records the status tag of the first single
 * response. It then verifies the signature over the response data with the key of the first
 * embedded certificate. The class keeps no fields, so the two methods share no state.
 */
package kz.prilano.hardware.crypto.software.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.ASN1OctetString;
import kz.prilano.hardware.asn1.ASN1Sequence;
import kz.prilano.hardware.asn1.DERIA5String;
import kz.prilano.hardware.asn1.DERInteger;
import kz.prilano.hardware.asn1.DERNull;
import kz.prilano.hardware.asn1.DERObject;
import kz.prilano.hardware.asn1.DERObjectIdentifier;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSequence;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.hardware.asn1.ocsp.BasicOCSPResponse;
import kz.prilano.hardware.asn1.ocsp.CertID;
import kz.prilano.hardware.asn1.ocsp.CertStatus;
import kz.prilano.hardware.asn1.ocsp.OCSPObjectIdentifiers;
import kz.prilano.hardware.asn1.ocsp.OCSPRequest;
import kz.prilano.hardware.asn1.ocsp.OCSPResponse;
import kz.prilano.hardware.asn1.ocsp.Request;
import kz.prilano.hardware.asn1.ocsp.ResponseData;
import kz.prilano.hardware.asn1.ocsp.SingleResponse;
import kz.prilano.hardware.asn1.ocsp.TBSRequest;
import kz.prilano.hardware.asn1.x509.AlgorithmIdentifier;
import kz.prilano.hardware.asn1.x509.GeneralName;
import kz.prilano.hardware.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.hardware.asn1.x509.X509Extension;
import kz.prilano.hardware.asn1.x509.X509Extensions;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import kz.prilano.hardware.jce.PrincipalUtil;
import kz.prilano.hardware.jce.X509Principal;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;
import kz.prilano.hardware.x509.extension.AuthorityKeyIdentifierStructure;

public class OCSPUtilities {

    /**
     * The digests are always computed with GOST3411Digest; hashAlgorithmOid only labels them in
     * the CertID's AlgorithmIdentifier, with NULL parameters.
     */
    public byte[] generateOcspRequest(
            byte[] certificate,
            String requestorName,
            String hashAlgorithmOid,
            byte[] caCertificate,
            String ca
    ) throws CertificateException, IOException {

        GeneralName requestorNameLocal = null;
        // A null or empty requestorName leaves the requestor name absent from the TBSRequest;
        // otherwise it is sent as a URI GeneralName using the platform default charset.
        if (requestorName != null && requestorName.length() > 0) {
            requestorNameLocal = new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(requestorName.getBytes()));
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate));

        AlgorithmIdentifier algId=new AlgorithmIdentifier(new DERObjectIdentifier(hashAlgorithmOid), DERNull.INSTANCE);

        ASN1OctetString issuerNameHashOctetString = null;
        ASN1OctetString issuerKeyHashOctetString = null;
        // ca must be "nca" or "gammaca"; any other value, including null, throws before any
        // request structure is built.
        if (ca == null) throw new RuntimeException("ca cannot be null");
        if (ca.equals("nca")) {
            // The nca branch hashes the subject name and public key of caCertificate, so that
            // argument must be supplied here; the gammaca branch never reads it.
            X509Certificate rootX509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCertificate));
            X509Principal issuerName = PrincipalUtil.getSubjectX509Principal(rootX509Certificate);
            byte[] issuerNameBytes = issuerName.getEncoded();
            // 32 bytes matches the 256-bit output of the GOST 34.11 digest.
            byte[] issuerNameDigest = new byte[32];
            GOST3411Digest gost3411Digest = new GOST3411Digest();
            gost3411Digest.update(issuerNameBytes,0,issuerNameBytes.length);
            gost3411Digest.doFinal(issuerNameDigest,0);
            issuerNameHashOctetString = new DEROctetString(issuerNameDigest);
            // The encoded key is re-parsed as SubjectPublicKeyInfo so that the key hash covers
            // only the BIT STRING contents, not the algorithm identifier or the outer tags.
            SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(rootX509Certificate.getPublicKey().getEncoded()).readObject());
            byte[] issuerKey = publicKeyInfo.getPublicKeyData().getBytes();
            byte[] issuerKeyDigest = new byte[32];
            // The same digest instance is reused, so it is reset after the name hash before the
            // key is hashed.
            gost3411Digest.reset();
            gost3411Digest.update(issuerKey,0,issuerKey.length);
            gost3411Digest.doFinal(issuerKeyDigest,0);
            issuerKeyHashOctetString = new DEROctetString(issuerKeyDigest);
        } else if (ca.equals("gammaca")) {

            // The gammaca branch hashes the issuer name encoded in the subject certificate itself
            // instead of a separate CA certificate.
            byte[] issuerNameBytes = x509Certificate.getIssuerX500Principal().getEncoded();
            byte[] issuerNameDigest = new byte[32];
            GOST3411Digest gost3411Digest = new GOST3411Digest();
            gost3411Digest.update(issuerNameBytes,0,issuerNameBytes.length);
            gost3411Digest.doFinal(issuerNameDigest,0);
            issuerNameHashOctetString = new DEROctetString(issuerNameDigest);

            byte[] extValue = x509Certificate.getExtensionValue("2.5.29.35");
            AuthorityKeyIdentifierStructure keyId = new AuthorityKeyIdentifierStructure(extValue);
            byte[] issuerKeyData = keyId.getKeyIdentifier();
            issuerKeyHashOctetString = new DEROctetString(issuerKeyData);

        } else {
            throw new RuntimeException("Unknown ca: " + ca);
        }

        DERInteger serialNumber = new DERInteger(x509Certificate.getSerialNumber());

        CertID reqCert = new CertID(algId, issuerNameHashOctetString, issuerKeyHashOctetString, serialNumber);
        // No per-request extensions are added, and the request list holds exactly this one
        // request.
        Request request = new Request(reqCert, null);
        DERSequence requestList = new DERSequence(request);

        // The nonce is a random value below 2^64. toByteArray may prepend a sign byte, so the
        // octet string is 1 to 9 bytes long.
        BigInteger nonce = new BigInteger(64, new SecureRandom());
        Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
        Vector<X509Extension> values = new Vector<X509Extension>();
        oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The nonce extension is marked non-critical.
        values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

        X509Extensions requestExtensions = new X509Extensions(oids, values);

        TBSRequest tbs = new TBSRequest(requestorNameLocal, requestList, requestExtensions);
        // The null signature makes the request unsigned.
        OCSPRequest ocspRequest = new OCSPRequest(tbs, null);

        return ocspRequest.getEncoded();
    }

    /**
     * On success, returns a map holding "status", the CertStatus CHOICE tag (0 good, 1 revoked, 2
     * unknown in OCSP), and "valid", the signature check result. A response with no responseBytes
     * throws, with the numeric response status in the message.
     */
    public Map verifyOcspResponse(byte[] ocspResponse) throws CertificateException, IOException {
        ASN1InputStream responseStream = null;
        try {
            Map<String, Object> resultMap = new HashMap<String, Object>();

            responseStream = new ASN1InputStream(ocspResponse);
            DERObject responseObject = responseStream.readObject();
            // The first stream is closed right after reading. The variable is reused at the next
            // step, so the finally block closes whichever stream was assigned last.
            responseStream.close();

            ASN1Sequence responseSequence = (ASN1Sequence) responseObject;
            OCSPResponse response = new OCSPResponse(responseSequence);
            if (response.getResponseBytes() == null) {
                throw new JCEHardwareException("OCSP response status: " + response.getResponseStatus().getValue());
            }

            ASN1OctetString octetString = response.getResponseBytes().getResponse();

            responseStream = new ASN1InputStream(octetString.getOctets());
            DERObject derObject = responseStream.readObject();
            BasicOCSPResponse basicOCSPResponse = BasicOCSPResponse.getInstance(derObject);
            ResponseData responseData = basicOCSPResponse.getTbsResponseData();

            ASN1Sequence responses = responseData.getResponses();
            // Only the first SingleResponse is read; any further entries are ignored.
            SingleResponse singleResponse = SingleResponse.getInstance(responses.getObjectAt(0));
            CertStatus certStatus = singleResponse.getCertStatus();
            resultMap.put("status", certStatus.getTagNo());


            // Only the two GOST 34.310 OIDs are accepted; any other algorithm throws. As a result,
            // every returned map contains both keys.
            String signatureObjectIdentifier = basicOCSPResponse.getSignatureAlgorithm().getObjectId().getId();
            if (signatureObjectIdentifier.equals(GammaObjectIndentifiers.gost34310.getId())
                    || signatureObjectIdentifier.equals(KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId())) {

                ASN1Sequence certs = basicOCSPResponse.getCerts();
                // The signer's key is taken from the first certificate in the response's certs
                // sequence.
                byte[] ocspServiceCertificate = certs.getObjectAt(0).getDERObject().getEncoded();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(ocspServiceCertificate));
                SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(
                        (ASN1Sequence)new ASN1InputStream(certificate.getPublicKey().getEncoded())
                        .readObject()
                );
                byte[] publicKeyData = publicKeyInfo.getPublicKeyData().getBytes();

                // publicKeyLength is the 64 key bytes expected at the end of the bit string. The
                // offset passed is the length of any prefix before them, for example 2 for a
                // 66-byte value.
                int publicKeyLength = 64;
                byte[] publicKey = UtilCM.reverseParts(publicKeyData, publicKeyData.length - publicKeyLength);

                // The signature is checked over a fresh DER encoding of the parsed
                // tbsResponseData.
                byte[] responseDataBytes = responseData.getEncoded();
                byte[] dataHash = new byte[32];
                GOST3411Digest gost3411Digest = new GOST3411Digest();
                gost3411Digest.update(responseDataBytes, 0, responseDataBytes.length);
                gost3411Digest.doFinal(dataHash, 0);
                // The 32-byte hash is passed through inverseCopyByte over its full range before it
                // reaches the verifier.
                dataHash = UtilCM.inverseCopyByte(dataHash, 0, dataHash.length);

                byte[] signature = basicOCSPResponse.getSignature().getBytes();

                // A failed check is reported as false under "valid" rather than thrown.
                SignatureVerifier signatureVerifier = SignatureVerifier.getInstance("gost");
                Boolean valid = signatureVerifier.verify(publicKey, dataHash, signature);
                resultMap.put("valid", valid);

            } else {
                String message = String.format("Unknown signature algorithm: %s", signatureObjectIdentifier);
                throw new JCEHardwareException(message);
            }

            return resultMap;
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    // A failure while closing is only printed, so it does not replace the returned
                    // map or an exception already in flight.
                    e.printStackTrace();
                }
            }
        }
    }

}
