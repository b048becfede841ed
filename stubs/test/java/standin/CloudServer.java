package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud server the app calls at /ajax/iapp.ashx?M=...&session=...: HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (cloud.logger.example, cloud.example, upload.example);
 * the hosts file of the run settings points those names here. It keeps the accounts of
 * cloud_accounts.txt (email|password|name) and the sessions it gave out, stores the Ping and
 * FullSync bodies it receives and answers {"result":1,...} or {"result":0,"err":"..."}.
 * Firmware, no session needed: M=OTAVersion answers {"result":1,"versions":["model|version",...]},
 * the latest firmware of each model in cloud_firmware.txt (model|version); M=OTAFile&model=...
 * sends that model's image (application/octet-stream, the format at the top of ConfigService).
 * Bodies and answers are gb2312, as the app declares. The HTTPS key is the PKCS12 file made by
 * keytool at build time that the run settings also give the client as its trust store.
 */
public class CloudServer {
    public static final String ERR_LOGIN = "Wrong email or password";
    public static final String ERR_SESSION = "Session expired, please log in again";
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** email -> {password, name} */
    public static final Map<String, String[]> accounts = new HashMap<>();
    /** session -> email */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** "M session" of every request, in order; "http M session" for one that came over plain HTTP */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> pings = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** model -> its latest firmware image */
    public static final Map<String, byte[]> firmware = new LinkedHashMap<>();

    /** While set, every request is answered with an HTML error page, as a failing server does. */
    public static volatile boolean down;

    private static HttpServer http;
    private static HttpsServer https;

    /** Starts empty: the accounts of the data file, no sessions, nothing received. */
    public static void start() throws Exception {
        accounts.clear();
        sessions.clear();
        requests.clear();
        pings.clear();
        reports.clear();
        down = false;
        InputStream in = CloudServer.class.getResourceAsStream("/cloud_accounts.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\\|");
            if (!line.startsWith("#") && f.length == 3)
                accounts.put(f[0], new String[] { f[1], f[2] });
        }
        reader.close();
        firmware.clear();
        reader = new BufferedReader(new InputStreamReader(CloudServer.class.getResourceAsStream("/cloud_firmware.txt"), StandardCharsets.UTF_8));
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\\|");
            if (!line.startsWith("#") && f.length == 2)
                firmware.put(f[0], image(f[0], Integer.parseInt(f[1])));
        }
        reader.close();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/ajax/iapp.ashx", CloudServer::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/ajax/iapp.ashx", CloudServer::handle);
        https.start();
    }

    public static void stop() {
        if (http != null)
            http.stop(0);
        if (https != null)
            https.stop(0);
        http = null;
        https = null;
    }

    /** A session for an account, as a login gives it. */
    public static String newSession(String email) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, email);
        return session;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), GB2312);
        requests.add((exchange instanceof HttpsExchange ? "" : "http ") + query.get("M") + " " + query.get("session"));
        if (down) {
            byte[] page = "<html><body><h1>Server Error</h1></body></html>".getBytes(GB2312);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        if ("OTAFile".equals(query.get("M"))) {
            byte[] image = firmware.get(query.get("model"));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            if (image != null)
                exchange.getResponseBody().write(image);
            exchange.close();
            return;
        }
        byte[] out = reply(query.get("M"), query.get("session"), body).toJSONString().getBytes(GB2312);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=gb2312");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject reply(String m, String session, String body) {
        JSONObject reply = new JSONObject();
        if ("Login".equals(m)) {
            JSONObject login = JSON.parseObject(body);
            String[] account = accounts.get(login.getString("Email"));
            if (account == null || !account[0].equals(login.getString("Password")))
                return fail(ERR_LOGIN);
            reply.put("result", 1);
            reply.put("session", newSession(login.getString("Email")));
            reply.put("name", account[1]);
            return reply;
        }
        if ("OTAVersion".equals(m)) {
            JSONArray versions = new JSONArray();
            for (Map.Entry<String, byte[]> e : firmware.entrySet())
                versions.add(e.getKey() + "|" + (e.getValue()[4] & 0xFF));
            reply.put("result", 1);
            reply.put("versions", versions);
            return reply;
        }
        if (session == null || !sessions.containsKey(session))
            return fail(ERR_SESSION);
        if ("Ping".equals(m))
            pings.add(JSON.parseObject(body));
        else if ("FullSync".equals(m))
            reports.add(JSON.parseObject(body));
        else if (!"IsLoggedIn".equals(m))
            return fail("Unknown method " + m);
        reply.put("result", 1);
        return reply;
    }

    /** A firmware image of model at version: header, a 200-byte body, CRC-32. */
    private static byte[] image(String model, int version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 0x54, 0x5A, (byte) Integer.parseInt(model.substring(0, 2), 16),
                (byte) Integer.parseInt(model.substring(2, 4), 16), (byte) version, 0, (byte) 200 });
        for (int i = 0; i < 200; i++)
            out.write(i * 7);
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        for (int shift = 24; shift >= 0; shift -= 8)
            out.write((int) (crc.getValue() >> shift));
        return out.toByteArray();
    }

    private static JSONObject fail(String err) {
        JSONObject reply = new JSONObject();
        reply.put("result", 0);
        reply.put("err", err);
        return reply;
    }

    // Robolectric puts Conscrypt first among the providers; the server names it so its TLS does
    // not depend on test order.
    private static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }
}
