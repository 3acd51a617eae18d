// Launcher of the stand-in servers that replace, on this machine, the services the app and its SDK call:
// the SDK's licence service (LicenceService, https), its image-processing service (ProcessingService),
// its Connect cloud (ConnectService), the app's card API behind IApiClient (CardApiService) and Branch's
// API for the deep link (BranchService, https). start() runs them all on 127.0.0.1 with ephemeral ports,
// sets the settings (system properties) that point the app and SDK at them, and makes this JVM trust the
// stand-ins' TLS key store, stubs/tls/stubserver.p12 (password "stubserver").
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServers {

    static final String KEY_STORE = "stubs/tls/stubserver.p12";
    static final char[] KEY_STORE_PASSWORD = "stubserver".toCharArray();

    private static boolean started;

    private StubServers() {
    }

    /** Starts every stand-in once per class loader and sets the settings; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        // Started from a daemon thread, so the servers' dispatcher threads are daemons too and never
        // keep the JVM alive.
        final Throwable[] failure = new Throwable[1];
        Thread starter = new Thread(() -> {
            try {
                startAll();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stand-in servers did not start", failure[0]);
        }
        started = true;
    }

    private static void startAll() throws Exception {
        System.setProperty("java.awt.headless", "true");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        // The first TLS provider (Conscrypt under Robolectric, whose SunJSSE sockets fail there).
        SSLContext serverContext = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        serverContext.init(kmf.getKeyManagers(), null, null);
        trust(keyStore);

        HttpsServer licence = https(serverContext);
        licence.createContext("/CSSNService/CardProcessor/GetLicenseDetails", new LicenceService());
        licence.start();
        System.setProperty("norrilin.license.host", "127.0.0.1:" + licence.getAddress().getPort());

        HttpServer processing = http();
        processing.createContext("/process", new ProcessingService());
        processing.start();
        System.setProperty("norrilin.process.url", base(processing, "http") + "process");

        HttpServer connect = http();
        connect.createContext("/", new ConnectService());
        connect.start();
        // No trailing slash: the Connect tasks append "/Document/..." and "/subscriptions".
        System.setProperty("norrilin.connect.url", "http://127.0.0.1:" + connect.getAddress().getPort());

        HttpServer cardApi = http();
        cardApi.createContext("/apps/personal_id_api.py/", new CardApiService());
        cardApi.start();
        System.setProperty("idscango.api.url", base(cardApi, "http"));

        // Branch only takes an https API address (PrefHelper.getAPIBaseUrl).
        HttpsServer branch = https(serverContext);
        branch.createContext("/", new BranchService());
        branch.start();
        System.setProperty("branch.api.url", base(branch, "https"));
    }

    /** The key store, found from the working directory or from the project root above it. */
    static File keyStoreFile() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (; dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, KEY_STORE);
            if (f.isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("no " + KEY_STORE + " above " + System.getProperty("user.dir"));
    }

    /**
     * Makes this JVM trust the stand-ins' certificate as well as the usual authorities: a trust store
     * holding both is written to a temporary file and named in javax.net.ssl.trustStore (read by the
     * platform trust managers, e.g. OkHttp's), and the default SSL context and HttpsURLConnection's
     * default socket factory are built from it.
     */
    private static void trust(KeyStore keyStore) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            KeyStore system = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(cacerts)) {
                system.load(in, null);
            }
            for (Enumeration<String> e = system.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (system.isCertificateEntry(alias)) {
                    trustStore.setCertificateEntry(alias, system.getCertificate(alias));
                }
            }
        }
        Certificate own = keyStore.getCertificate("stubserver");
        trustStore.setCertificateEntry("stubserver", own);
        File file = File.createTempFile("stubserver-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, KEY_STORE_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(KEY_STORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static HttpServer http() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    private static HttpsServer https(SSLContext context) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    private static String base(HttpServer server, String scheme) {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the stand-ins, prints their settings and serves until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        for (String key : new String[] {"idscango.api.url", "norrilin.license.host", "norrilin.process.url",
                "norrilin.connect.url", "branch.api.url"}) {
            System.out.println("-D" + key + "=" + System.getProperty(key));
        }
        Thread.currentThread().join();
    }

    // Helpers shared by the stand-ins.

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The user name of a Basic Authorization header, or null when there is none. */
    static String basicUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : pair.substring(0, colon);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // A 204 reply, and an empty one, carry no body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json);
    }

    /** Runs a handler and answers 500 with the message of anything it throws. */
    abstract static class Handler implements HttpHandler {
        @Override
        public final void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        }

        abstract void serve(HttpExchange exchange) throws Exception;
    }
}
