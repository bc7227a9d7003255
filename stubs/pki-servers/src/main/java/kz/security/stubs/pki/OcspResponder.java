/*
 * Stand-in for an OCSP responder (stubs/pki-servers, see README): a small HTTP server on localhost that takes
 * POST application/ocsp-request and answers, signed by the test CA, good or revoked for the CA's certificates
 * and unknown for any other.
 *
 *   OcspResponder CA_DIR PORT
 */
package kz.security.stubs.pki;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x500.X500Name;
import java.security.Signature;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OcspResponder
{
    /** The KZ GOST 34.311-95 digest, served here by the GOST 34.11 digest. */
    private static final String GOST34311_95 = "1.2.398.3.10.1.3.1";
    /** The KZ GOST 34.310 signature. */
    private static final String GOST34310_KZ = "1.2.398.3.10.1.1.1.2";

    public static HttpServer start(int port, final TestCa ca) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try
            {
                byte[] answer = answer(ca, exchange.getRequestBody().readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                send(exchange, 200, answer);
            }
            catch (Exception e)
            {
                // An unreadable request gets HTTP 400 with the exception text here, whereas an RFC
                // 6960 responder answers with an OCSPResponse whose status is malformedRequest.
                send(exchange, 400, String.valueOf(e.getMessage()).getBytes());
            }
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException
    {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static byte[] answer(TestCa ca, byte[] request) throws Exception
    {
        OCSPReq req = new OCSPReq(request);
        BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(ca.cert.getPublicKey());
        for (Req one : req.getRequestList())
        {
            CertificateID id = one.getCertID();
            CertificateStatus status;
            if (!issuedBy(ca.cert, id))
            {
                status = new UnknownStatus();
            }
            else if (ca.isRevoked(id.getSerialNumber()))
            {
                // The revocation time given is the moment of the answer, with reason 0, because
                // revoked.txt keeps only serials; a real responder reports the recorded revocation
                // time.
                status = new RevokedStatus(new Date(), 0);
            }
            else
            {
                status = CertificateStatus.GOOD;
            }
            gen.addResponse(id, status);
        }
        String sigAlg = ca.cert.getSigAlgOID().startsWith("1.2.643") ? TestCa.GOST_SIGNATURE : "SHA256withRSA";
        if (sigAlg.equals(TestCa.GOST_SIGNATURE))
        {
            return gostAnswer(ca, req);
        }
        BasicOCSPResp basic = gen.generate(sigAlg, ca.key, new X509Certificate[] { ca.cert }, new Date(), "BC");
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded();
    }

    /**
     * BC 1.46's OCSP generator signs no GOST, so a GOST CA's answer is built here: the same statuses, signed with
     * GOST 34.10 over GOST 34.11; asked with the KZ digest, the signature is named by the KZ GOST 34.310 OID.
     */
    private static byte[] gostAnswer(TestCa ca, OCSPReq req) throws Exception
    {
        ASN1EncodableVector responses = new ASN1EncodableVector();
        boolean kz = false;
        for (Req one : req.getRequestList())
        {
            CertificateID id = one.getCertID();
            kz |= id.getHashAlgOID().equals(GOST34311_95);
            // As in answer, a revoked certificate is reported as revoked at the moment of the
            // answer, here with no reason, since no revocation time is kept.
            CertStatus status = !issuedBy(ca.cert, id) ? new CertStatus(2, new DERNull())
                    : ca.isRevoked(id.getSerialNumber()) ? new CertStatus(new RevokedInfo(new DERGeneralizedTime(new Date()), null))
                    : new CertStatus();
            responses.add(new SingleResponse(id.toASN1Object(), status, new DERGeneralizedTime(new Date()), null, null));
        }
        ResponseData data = new ResponseData(new ResponderID(X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded())),
                new DERGeneralizedTime(new Date()), new DERSequence(responses), null);
        Signature signer = Signature.getInstance(TestCa.GOST_SIGNATURE, "BC");
        signer.initSign(ca.key);
        signer.update(data.getDEREncoded());
        BasicOCSPResponse b = new BasicOCSPResponse(data,
                new AlgorithmIdentifier(new DERObjectIdentifier(kz ? GOST34310_KZ : "1.2.643.2.2.3")),
                new DERBitString(signer.sign()), new DERSequence(new ASN1InputStream(ca.cert.getEncoded()).readObject()));
        return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
                new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(b))).getEncoded();
    }

    /**
     * The request names the CA by the hash of its name and of its key, with the digest it chose; the key may
     * also be named by the CA's key identifier, as a certificate's authority key identifier gives it.
     */
    private static boolean issuedBy(X509Certificate caCert, CertificateID id) throws Exception
    {
        String alg = id.getHashAlgOID().equals(GOST34311_95) ? "GOST3411" : id.getHashAlgOID();
        MessageDigest md = MessageDigest.getInstance(alg, "BC");
        byte[] nameHash = md.digest(caCert.getSubjectX500Principal().getEncoded());
        byte[] keyBits = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(caCert.getPublicKey().getEncoded()).readObject())
                .getPublicKeyData().getBytes();
        byte[] keyHash = md.digest(keyBits);
        byte[] keyId = new SubjectKeyIdentifierStructure(caCert.getPublicKey()).getKeyIdentifier();
        return Arrays.equals(nameHash, id.getIssuerNameHash())
                && (Arrays.equals(keyHash, id.getIssuerKeyHash()) || Arrays.equals(keyId, id.getIssuerKeyHash()));
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.out.println("usage: OcspResponder CA_DIR PORT");
            return;
        }
        start(Integer.parseInt(args[1]), TestCa.open(new File(args[0]), "SHA256withRSA"));
        System.out.println("OCSP responder on http://127.0.0.1:" + args[1] + "/");
    }
}
