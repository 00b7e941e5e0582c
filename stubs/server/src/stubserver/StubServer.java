/*
 * Part of the stand-in for the shop's servers, which can't be had: the server itself. It listens
 * on 127.0.0.1 (or stub.bind) for HTTP (port stub.http.port, default 80) and HTTPS (port stub.https.port,
 * default 443, key from stub.keystore, default target/stub.jks, made by stubs/make-keystore.sh),
 * and hands each request to the handler registered for its exact path, whatever the host (the
 * app's hosts all point here through stubs/hosts). The modules Accounts, Browse, Orders and
 * Comments register their paths and keep their own state in memory, seeded from
 * stub.data/<module>.json (default stubs/server/data).
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * startOnce builds the single instance and lets the four modules add their handlers. It then opens
 * both listeners, which share one pool of six daemon threads. If listening fails, whichever
 * listener had started is stopped and instance stays null, so a later call tries again. dispatch
 * drops any port from the Host header, so "[::1]:8080" becomes "[::1]" while a bare "[::1]" is
 * kept. It reads the whole body and looks up the handler by raw path alone. An OFFLINE entry wins
 * over a handler, and a missing handler gives Reply.notFound. Handler exceptions become
 * Reply.error, and a HEAD request or an empty reply body gets headers only.
 */
public final class StubServer {

    public interface Handler {
        Reply handle(Request r) throws Exception;
    }

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static StubServer instance;

    /** Paths a test has taken offline: each request to one fails with HTTP 500 and is counted. */
    public static final Map<String, AtomicInteger> OFFLINE = new ConcurrentHashMap<String, AtomicInteger>();

    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final File dataDir = new File(System.getProperty("stub.data", "stubs/server/data"));
    private HttpServer http;
    private HttpsServer https;

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubServer startOnce() {
        if (instance != null) {
            return instance;
        }
        StubServer s = new StubServer();
        Accounts.register(s);
        Browse.register(s);
        Orders.register(s);
        Comments.register(s);
        try {
            s.listen();
        } catch (Exception e) {
            s.stopServers();
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
        instance = s;
        return s;
    }

    public static void main(String[] a) {
        startOnce();
        log("stand-in for the shop's servers is running; stop it with Ctrl-C");
    }

    /** Registers the handler of one exact path. */
    public void on(String path, Handler h) {
        if (handlers.putIfAbsent(path, h) != null) {
            throw new IllegalStateException("path registered twice: " + path);
        }
    }

    /** Reads <data dir>/<module>.json. */
    public JSONObject load(String module) {
        File f = new File(dataDir, module + ".json");
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read seed data " + f.getAbsolutePath() + ": " + e, e);
        }
    }

    public static void log(String message) {
        System.out.println("[stub] " + message);
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getByName(System.getProperty("stub.bind", "127.0.0.1"));
        int httpPort = Integer.getInteger("stub.http.port", 80);
        int httpsPort = Integer.getInteger("stub.https.port", 443);
        File keystore = new File(System.getProperty("stub.keystore", "target/stub.jks"));
        if (!keystore.isFile()) {
            throw new IllegalStateException("no keystore at " + keystore.getAbsolutePath()
                    + " (make it with stubs/make-keystore.sh " + keystore.getPath() + ")");
        }
        KeyStore ks = KeyStore.getInstance(keystore, KEYSTORE_PASSWORD);
        // Sets up the JDK's TLS classes now: once Robolectric has put Conscrypt first among the
        // providers (each test's setup does), their set-up fails (unhandled field ECFieldF2m), so
        // tests start the server before their first test, in @BeforeClass.
        SSLContext.getDefault().createSSLEngine();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newFixedThreadPool(6, new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);

        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::dispatch);
        https.setExecutor(executor);

        http.start();
        https.start();
        log("listening on http://" + loopback.getHostAddress() + ":" + httpPort + " and https://" + loopback.getHostAddress() + ":" + httpsPort
                + ", data " + dataDir.getAbsolutePath() + ", " + handlers.size() + " paths");
    }

    private void stopServers() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Headers h = ex.getRequestHeaders();
            String host = h.getFirst("Host");
            if (host == null) {
                host = "";
            }
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) {
                host = host.substring(0, colon);
            }
            byte[] body = readAll(ex.getRequestBody());
            Request r = new Request(ex.getRequestMethod(), host.toLowerCase(),
                    ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    h.getFirst("Content-Type"), h.get("Cookie"), body);
            log(r.toString());
            Handler handler = handlers.get(r.path);
            AtomicInteger offline = OFFLINE.get(r.path);
            if (offline != null) {
                offline.incrementAndGet();
                log("  -> offline");
                reply = Reply.error(new IOException("offline"));
            } else if (handler == null) {
                log("  -> 404");
                reply = Reply.notFound(r.path);
            } else {
                try {
                    reply = handler.handle(r);
                } catch (Exception e) {
                    log("  -> handler failed: " + e);
                    e.printStackTrace(System.out);
                    reply = Reply.error(e);
                }
            }
        } catch (RuntimeException e) {
            log("  -> bad request: " + e);
            reply = Reply.error(e);
        }
        Headers out = ex.getResponseHeaders();
        out.set("Content-Type", reply.contentType);
        for (String c : reply.setCookies) {
            out.add("Set-Cookie", c);
        }
        if ("HEAD".equals(ex.getRequestMethod()) || reply.body.length == 0) {
            ex.sendResponseHeaders(reply.httpStatus, -1);
        } else {
            ex.sendResponseHeaders(reply.httpStatus, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
