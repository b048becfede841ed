package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.BufferedReader;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud server the app calls at /ajax/iapp.ashx?M=...&session=...: HTTP on
 * 127.0.0.1:80 (cloud.logger.example, upload.example) and HTTPS on 127.0.0.1:443 (cloud.example);
 * the hosts file of the run settings points those names here. It keeps the accounts of
 * cloud_accounts.txt (email|password|name) and the sessions it gave out, stores the Ping and
 * FullSync bodies it receives and answers {"result":1,...} or {"result":0,"err":"..."}.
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
    /** "M session" of every request, in order */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> pings = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private static HttpServer http;
    private static HttpsServer https;

    /** Starts empty: the accounts of the data file, no sessions, nothing received. */
    public static void start() throws Exception {
        accounts.clear();
        sessions.clear();
        requests.clear();
        pings.clear();
        reports.clear();
        InputStream in = CloudServer.class.getResourceAsStream("/cloud_accounts.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\\|");
            if (!line.startsWith("#") && f.length == 3)
                accounts.put(f[0], new String[] { f[1], f[2] });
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
        requests.add(query.get("M") + " " + query.get("session"));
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
