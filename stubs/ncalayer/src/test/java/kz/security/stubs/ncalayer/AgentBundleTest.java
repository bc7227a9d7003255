/*
 * Runs the agent bundle in the Felix host as NCALayer would. Without the provider service, its
 * start must fail and leave no module behind. With the service, the init call must answer, and a
 * signing request through the local portal must give a CMS signature that verifies with the test
 * key's certificate.
 */
package kz.security.stubs.ncalayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.security.stubs.pki.TestCa;
import kz.security.stubs.portal.Portal;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/** The agent's bundle (001_kz) in Felix as NCALayer runs it. */
class AgentBundleTest {

    private static final File BUNDLE = new File(System.getProperty("agent.bundle"));

    @Test
    void refusesToStartWithoutTheProviderService() throws Exception {
        Framework framework = NcaLayerHost.start();
        try {
            assertThrows(BundleException.class, () -> NcaLayerHost.install(framework, BUNDLE, false));
            // OSGi gives null rather than an empty array when no service matches, so null here
            // means the failed start registered no module.
            assertNull(framework.getBundleContext().getServiceReferences("kz.gov.pki.osgi.layer.api.ModuleService", null));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    @Test
    void bothModulesAnswerAndSignWithTheHostsProvider() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the modules' applet needs a display (Xvfb)");
        File dir = new File("target/bundle-test");
        File key = new File(dir, "user.p12");
        X509Certificate cert = TestCa.open(new File(dir, "ca"), "SHA256withRSA").issueKeyFile("CN=Иванов Иван, C=KZ", "secret", "SHA256withRSA", key);
        byte[] doc = "Документ".getBytes(UTF_8);
        Files.write(new File(dir, "doc.txt").toPath(), doc);
        HttpServer portal = new Portal(dir).start(0);
        Framework framework = NcaLayerHost.start();
        try {
            NcaLayerHost.install(framework, BUNDLE, true);
            BundleContext context = framework.getBundleContext();
            assertEquals("{\"code\":200,\"message\":\"success\",\"responseObject\":{\"result\":\"init\"}}",
                    NcaLayerHost.call(context, "kz.dravatia.agent.KalkanService", "{\"method\":\"init\",\"args\":{}}", "https://127.0.0.1"));
            String url = "http://127.0.0.1:" + portal.getAddress().getPort() + "/eds/";
            String path = url + "sign?p=secret&et=esedo&a=key&f=" + URLEncoder.encode(key.getAbsolutePath(), "UTF-8") + "&fs=doc.txt&ss="
                    + URLEncoder.encode(url + "doc/doc.txt", "UTF-8") + "&sss=" + Base64.getEncoder().encodeToString(doc).length() + "&t=&ocsp=";
            JsonObject answer = JsonParser.parseString(NcaLayerHost.call(context, "kz.dravatia.agent.SignService",
                    "{\"method\":\"getSSAndSign\",\"args\":{\"ca\":\"НУЦ\",\"store_type\":\"PKCS12\",\"path\":\"" + path + "\"}}", "https://127.0.0.1")).getAsJsonObject();
            String sign = answer.getAsJsonObject("responseObject").get("result").getAsString();
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(doc), Base64.getDecoder().decode(sign));
            SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(cert, "KALKAN"));
            assertEquals("1.3.6.1.4.1.6801.11.1.9", signer.getContentType().getId());
        } finally {
            framework.stop();
            framework.waitForStop(10000);
            portal.stop(0);
        }
    }
}
