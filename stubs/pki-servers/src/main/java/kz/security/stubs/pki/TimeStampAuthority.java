/*
 * Stand-in for a time-stamp authority (stubs/pki-servers, see README): a small HTTP server on localhost that
 * takes GET http://127.0.0.1:PORT/<base64 time-stamp request>, as the signing service sends it, and answers a time-stamp
 * response signed by a time-stamping certificate that the test CA issues at start. It accepts SHA-1, SHA-256,
 * GOST 34.11 and the KZ GOST 34.311-95 digest; any other is rejected with badAlg.
 *
 *   TimeStampAuthority CA_DIR PORT
 */
package kz.security.stubs.pki;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpServer;

public class TimeStampAuthority
{
    /** Digest lengths by OID: SHA-1, SHA-256, GOST 34.11 and KZ GOST 34.311-95. */
    private static final Map<String, Integer> DIGESTS = new HashMap<String, Integer>();
    static
    {
        DIGESTS.put("1.3.14.3.2.26", 20);
        DIGESTS.put("2.16.840.1.101.3.4.2.1", 32);
        DIGESTS.put("1.2.643.2.2.9", 32);
        DIGESTS.put("1.2.398.3.10.1.3.1", 32);
    }

    private static final String DEFAULT_POLICY = "1.2.398.3.3.2.6.1";

    private final KeyPair pair;
    private final X509Certificate cert;
    private final String signerDigest;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    public TimeStampAuthority(TestCa ca) throws Exception
    {
        boolean gost = ca.cert.getSigAlgOID().startsWith("1.2.643");
        String sigAlg = gost ? TestCa.GOST_SIGNATURE : "SHA256withRSA";
        pair = TestCa.generateKeyPair(sigAlg);
        cert = ca.issue(pair.getPublic(), "CN=Test TSA, O=Test, C=KZ", sigAlg, true);
        signerDigest = gost ? "1.2.643.2.2.9" : "2.16.840.1.101.3.4.2.1";
    }

    public X509Certificate getCertificate()
    {
        return cert;
    }

    /** Answers one DER time-stamp request with a DER time-stamp response. */
    public byte[] answer(byte[] request) throws Exception
    {
        TimeStampRequest req = new TimeStampRequest(request);
        Integer length = DIGESTS.get(req.getMessageImprintAlgOID());
        if (length == null || length != req.getMessageImprintDigest().length)
        {
            return new TimeStampResp(new PKIStatusInfo(PKIStatus.REJECTION, null, new PKIFailureInfo(PKIFailureInfo.badAlg)), null).getEncoded();
        }
        String policy = req.getReqPolicy() != null ? req.getReqPolicy() : DEFAULT_POLICY;
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(pair.getPrivate(), cert, signerDigest, policy);
        gen.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
        TimeStampToken token = gen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date(), "BC");
        return new TimeStampResp(new PKIStatusInfo(PKIStatus.GRANTED), token.toCMSSignedData().getContentInfo()).getEncoded();
    }

    public HttpServer start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try
            {
                // the whole path after the first slash is the request: Base64 may hold slashes itself
                byte[] request = Base64.decode(exchange.getRequestURI().getRawPath().substring(1));
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                OcspResponder.send(exchange, 200, answer(request));
            }
            catch (Exception e)
            {
                OcspResponder.send(exchange, 400, String.valueOf(e.getMessage()).getBytes());
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.out.println("usage: TimeStampAuthority CA_DIR PORT");
            return;
        }
        new TimeStampAuthority(TestCa.open(new File(args[0]), "SHA256withRSA")).start(Integer.parseInt(args[1]));
        System.out.println("Time-stamp authority on http://127.0.0.1:" + args[1] + "/");
    }
}
