/*
 * Runs the local agent: two WebSocket servers bound to the loopback address, one plain and one
 * over TLS. They take JSON requests from a web page and answer on the same connection. main
 * prepares the file log, the version and the tray view before starting both servers, then hands
 * them to the tray. Each connection gets its own Router in onOpen. onMessage passes the text to
 * handle, which checks access for the named controller through AuthModel, lets the router produce
 * the answer, and returns "false" for anything refused or unreadable.
 */
package kz.dravatia.dwss;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Агент: сервер WebSocket, передающий JSON-запросы страницы роутеру контроллеров.
 * Запрос: {controller, action, controller_method, args}; ответ уходит в тот же сокет.
 */
public class DoclogServerWS extends WebSocketServer {
    public static final String sVersion = "1.0.0";
    private static final Logger log = Logger.getLogger(DoclogServerWS.class.getName());

    public DoclogServerWS(int iPort) {
        super(new InetSocketAddress("127.0.0.1", iPort));
        // Address reuse lets the agent restart on the same port while the old socket is still
        // closing.
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        OsView oView = OsFactory.init();
        Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n"),
                oView.getUserAppDirectory() + "/logs/log.txt", true));
        oView.setVersion(sVersion);
        AuthModel.getInstance().setVersion(sVersion);
        oView.initSystemTray();

        // Ports come from the dravatia.http.port and dravatia.https.port properties, 6126 and 6127
        // by default; a non-numeric value stops startup with NumberFormatException.
        int iHttpPort = Integer.parseInt(System.getProperty("dravatia.http.port", "6126"));
        int iHttpsPort = Integer.parseInt(System.getProperty("dravatia.https.port", "6127"));
        DoclogServerWS oHttp = new DoclogServerWS(iHttpPort);
        oHttp.start();
        DoclogServerWS oHttps = new DoclogServerWS(iHttpsPort);
        // Only the second server gets the SSL factory, so it serves wss while the first serves
        // plain ws.
        oHttps.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
        oHttps.start();
        log.info("Dravatia " + sVersion + ": ws " + iHttpPort + ", wss " + iHttpsPort);
        oView.setTrayStarted(oHttp, oHttps, iHttpPort, iHttpsPort);
    }

    /**
     * The TLS key of the HTTPS port: the key store named by dravatia.keystore, else the one shipped
     * with the agent (localhost), with the password dravatia.keystore.password.
     */
    static SSLContext sslContext() throws Exception {
        char[] aPass = System.getProperty("dravatia.keystore.password", "dravatia").toCharArray();
        KeyStore oStore = KeyStore.getInstance("PKCS12");
        String sPath = System.getProperty("dravatia.keystore");
        InputStream in = sPath != null ? new java.io.FileInputStream(sPath) : DoclogServerWS.class.getResourceAsStream("/localhost.p12");
        try {
            // The stream is closed whether or not loading succeeds.
            oStore.load(in, aPass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and its private key, so the two must match in
        // the PKCS12 file.
        kmf.init(oStore, aPass);
        SSLContext oContext = SSLContext.getInstance("TLS");
        // Only key managers are set; the null trust managers and random source take the platform
        // defaults.
        oContext.init(kmf.getKeyManagers(), null, null);
        return oContext;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // each page connection has its own router, so its pooled controllers are its own
        conn.setAttachment(new Router());
    }

    @Override
    public void onMessage(WebSocket conn, String sMessage) {
        // The attachment is the Router set in onOpen, and the answer string is sent back on the
        // same socket.
        conn.send(handle((Router) conn.getAttachment(), sMessage));
    }

    /**
     * Before the handshake with the portal only the Auth and Updater controllers answer; any other
     * request, and one that can't be read, gives "false".
     */
    static String handle(Router oRouter, String sMessage) {
        try {
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(sMessage);
            // The controller name is lower-cased and then its first letter upper-cased, so "sign"
            // and "SIGN" both become "Sign"; a missing or empty name throws and ends in the catch.
            String sController = jsonObject.get("controller").getAsString().toLowerCase();
            sController = sController.substring(0, 1).toUpperCase() + sController.substring(1);
            if (!AuthModel.getInstance().isAccessRequest(sController)) {
                log.info("Access denied: " + sController);
                return "false";
            }
            return oRouter.route(sMessage);
        } catch (Exception ex) {
            log.error("Bad request: " + sMessage, ex);
            return "false";
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.error("WebSocket", ex);
    }

    @Override
    public void onStart() {
        log.info("Server started on port " + getPort());
    }
}
