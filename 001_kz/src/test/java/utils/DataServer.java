/*
 * Publishes bytes as Base64 text over HTTP on localhost and reports that text's length, which
 * gives download tests a URL and the size to expect.
 */
package utils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

/** Serves data in Base64 on localhost, as the pages hand documents to sign. */
public class DataServer {

    public static String serve(byte[] data) throws Exception {
        // Port 0 lets the system pick a free port. The context "/" answers every path, including
        // the returned "/data", with the same body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final byte[] body = Base64.getEncoder().encodeToString(data).getBytes(StandardCharsets.US_ASCII);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/data";
    }

    public static String size(byte[] data) {
        // Counts Base64 characters, not bytes: 16 bytes give 4 × ceil(16/3) = 24.
        return String.valueOf(Base64.getEncoder().encodeToString(data).length());
    }
}
