/*
 * Stand-in for the portal that the Dravatia agent talks to (stubs/portal, see README): a small HTTP server on
 * localhost. It holds the private key whose public half ships with the agent (kz.dravatia.dwss.Crypt).
 *
 *   POST /eds/auth    key=K          -> status 1 and a challenge in "data"
 *                     key=K&code=C   -> status 1 only when C decrypts to K's challenge
 *   POST /eds/update                 -> status 1
 *   GET  /eds/sign?code=C&p=&et=&a=&f=&fs=&ss=&sss=&t=&ocsp=
 *                                    -> the named values, each encrypted with the one-off key that C
 *                                       decrypts to (empty p and et stay empty; ocsp, Base64, as given)
 *   GET  /eds/doc/NAME               -> the file NAME of DOCS_DIR in Base64
 *
 *   Portal PORT DOCS_DIR
 */
package kz.security.stubs.portal;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Portal
{
    private static final String PRIVATE_KEY = "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDkS7SLuftliFwSTO3gEa5soyOYxagF10sME5bsEaItOoa3scLg3yXBV9S+KwBHSCm0KoJbu0gRA84/1bRry2cpuZtVRIEsROrR5KMF1YrXh/kCdr47h/jZ4rffRBmFRdD1RVXqbGghUla/b+X6aoTFREQ0JIUtbzmfONxHxDidGigHg7fT2zOoyuzu4suVsADVlAWRZ/2Qk0x4NFXgVay12kDf5nEZqk/kGdrl/ZgtvItAQtgHBhCJewFfZgAgN1VCukCCOxqLE7B0vnAK9ZjlGUv0+wuU6TBd7gXmeZSMqZ6yItoUNffmZcTiFQQRUv+RSZjojTcrZG2TsjM42UMfAgMBAAECggEABVGMl6MlK8zGqFgWd2pLoy6ultHA0L7SE5C/qvXcm169SLl7Dfx+eq47Ji45ewk/v3mS2kqj3fgCunkvrNs32g1mHjefjF9Gp5rCzLeYdndg4iFpQr9i/5OvYoowAtGixQDXUZDMLddabtDo8+TxyhuFcAy+jyJqOAvKrF+/GeafOEfuakmsvB1vOG3XAHvRY9W8DHookhvDli57UD2Gb1M2p7vS7uoMTJbdRGJWzHZyx9ncgNqoKvT++/dOpsP57/1cQ+Q9evE4wTb7FZrV0Se8a5QjM7HnEacL1tplqC0x48xlTf+i7dg+G2aA4DiQR1Ab6NyXyosyADhvvciWMQKBgQD9xQFIPKpYk8W1jPJ/If918VUjQMTpCJxWBxnHYAnIcLAQpIsld/RGZb5AIRBg+/lAtZI41LnQPa8NWffoLAC6O2k3shidgh95XXeRN9Hg49Z87NQx9n43yWRE/TihzkRAaNDGmw82fRUxR5RS32qJk7JBa23KecVwPOmTpRWGmwKBgQDmTWH+AdCCHh0AvqaNQLbeP6wobtmh3dK607/3AbthWCMVHI8YM1prX6WJucrP+dHnof04uuw9NWbkGUzs4kSScxQ6TP+VhJPSWR2BkY9ktSVv17OyaXMoz1Z24nCutRCVLtkIrRsQcBfpcZ9uI6Y/auoq3BMKpoYEE6RYg9B7zQKBgQCF4D6S6146qIqvApKTu03X3N87X9oBzkcbo1dYNTQ0CC76OLQnqia2VMqPbmIDqCqQlrlzPdZhI4mME6CTXVNs7BbQCSavQYx1LHf9pmMUr13iPdacHRvtNlOtiaEsy3J6QFGT1Q2rg0WA3/BB4BeGSOLLXG9pV+BvG9NlzruSbQKBgQDbYWlwSpAx8reUBwim07efHK5FUdr0q1ba620YwciaYRgCO1NALWL7l4AcIyTEWuiOKywJR15UrDMYI9W4bY3+p6rkIobxCfq6THOkAmHDAB/qW2JtGLA/dsqZsvi+I/Lo+Vh7QFLgpLbShI7nnwP1s0XfkAZ/hcNxzLgoLWCDHQKBgQCGZArPtWtXcOelyQK8r1cRWawZJ+v3YO+Tldyg+JTgmD/Er01fLRH/JwOAq7dTD1rVaMgmlyeTkBHe9aZn2S+lbhHgCBD4pUT51akGmamS0mvoYrF7VgG/yt+SFLxHXVYl98ZP7ArsaCQDuz9NcdRaj3b4tPgzkhKwPsVdhH4PHw==";
    private static final String[] SIGN_FIELDS = { "p", "et", "a", "f", "fs", "ss", "sss", "t" };

    private final Map<String, String> challenges = new ConcurrentHashMap<String, String>();
    private final File docs;

    public Portal(File docs)
    {
        this.docs = docs;
    }

    public HttpServer start(int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/eds/auth", exchange -> reply(exchange, () -> auth(form(exchange))));
        server.createContext("/eds/update", exchange -> reply(exchange, () -> answer("1", "Обновлений нет")));
        server.createContext("/eds/sign", exchange -> reply(exchange, () -> sign(query(exchange.getRequestURI().getRawQuery()))));
        server.createContext("/eds/doc/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File doc = new File(docs, name);
            byte[] body = doc.isFile() ? Base64.getEncoder().encode(Files.readAllBytes(doc.toPath())) : new byte[0];
            write(exchange, doc.isFile() ? 200 : 404, body);
        });
        server.start();
        return server;
    }

    JsonObject auth(Map<String, String> form) throws Exception
    {
        String key = form.get("key");
        if (key == null || key.isEmpty())
        {
            return answer("0", "Нет ключа");
        }
        String code = form.get("code");
        if (code == null)
        {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String challenge = hex(random);
            challenges.put(key, challenge);
            JsonObject json = answer("1", "Ключ принят");
            json.addProperty("data", challenge);
            return json;
        }
        String challenge = challenges.get(key);
        if (challenge != null && challenge.equals(rsaDecrypt(code)))
        {
            return answer("1", "Авторизован.");
        }
        return answer("0", "Ошибка авторизации: неверный код");
    }

    JsonObject sign(Map<String, String> query) throws Exception
    {
        String oneOffKey = query.containsKey("code") ? rsaDecrypt(query.get("code")) : null;
        if (oneOffKey == null || oneOffKey.length() != 16)
        {
            return answer("0", "Неверный код запроса");
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(oneOffKey.getBytes("UTF-8"), "AES"));
        JsonObject json = answer("1", "Параметры подписи");
        for (String field : SIGN_FIELDS)
        {
            String value = query.containsKey(field) ? query.get(field) : "";
            boolean keepEmpty = value.isEmpty() && (field.equals("p") || field.equals("et"));
            json.addProperty(field, keepEmpty ? "" : Base64.getEncoder().encodeToString(aes.doFinal(value.getBytes("UTF-8"))));
        }
        json.addProperty("ocsp", query.containsKey("ocsp") ? query.get("ocsp") : "");
        return json;
    }

    /** The RSA-encrypted text, or null when it doesn't decrypt with the portal's key. */
    private static String rsaDecrypt(String base64)
    {
        try
        {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            return new String(rsa.doFinal(Base64.getDecoder().decode(base64)), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static JsonObject answer(String status, String message)
    {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException
    {
        return query(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
    }

    static Map<String, String> query(String text) throws java.io.UnsupportedEncodingException
    {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null)
        {
            for (String pair : text.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private interface Answer
    {
        JsonObject get() throws Exception;
    }

    private static void reply(HttpExchange exchange, Answer answer) throws java.io.IOException
    {
        JsonObject json;
        try
        {
            json = answer.get();
        }
        catch (Exception e)
        {
            json = answer("0", String.valueOf(e.getMessage()));
        }
        write(exchange, 200, json.toString().getBytes("UTF-8"));
    }

    private static void write(HttpExchange exchange, int code, byte[] body) throws java.io.IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.out.println("usage: Portal PORT DOCS_DIR");
            return;
        }
        new Portal(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Portal on http://127.0.0.1:" + args[0] + "/");
    }
}
