package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins for all the servers the app talks to, in one process: the backend (Backend) on a loopback
 * port of its own, and the music platforms (Platforms) on 127.0.0.1 ports 80 (http) and 443 (https, key store
 * stubs/tls/stub-keystore.p12). On 80/443 the Host header picks the platform; any other host (127.0.0.1, localhost)
 * gets the backend routes, which is how the stand-in LX plugin calls back over https.
 *
 * <pre>java -cp CLASSPATH stubs.StubServer BACKEND_PORT [HTTP_PORT HTTPS_PORT]</pre>
 * Tests: {@code StubServer s = StubServer.start(0); ... s.baseUrl() ... s.stop();}
 * The stubs folder is found from -Dstubs.dir, else ./stubs.
 */
public final class StubServer {
    static final String KEYSTORE_PASSWORD = "stubpass";

    private final List<HttpServer> servers;
    private final ExecutorService pool;
    private final int backendPort;
    private final int httpsPort;

    private StubServer(List<HttpServer> servers, ExecutorService pool, int backendPort, int httpsPort) {
        this.servers = servers;
        this.pool = pool;
        this.backendPort = backendPort;
        this.httpsPort = httpsPort;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: stubs.StubServer BACKEND_PORT [HTTP_PORT HTTPS_PORT]");
            System.exit(2);
        }
        StubServer s = args.length == 3
                ? start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : start(Integer.parseInt(args[0]));
        System.out.println("stand-in backend at " + s.baseUrl() + ", platforms on 127.0.0.1:80/443, plugin list "
                + s.baseUrl() + "/plugins/plugins.json");
    }

    /** Backend on backendPort (0: a free port), platforms on 80 and 443. */
    public static StubServer start(int backendPort) throws IOException {
        return start(backendPort, 80, 443);
    }

    public static StubServer start(int backendPort, int httpPort, int httpsPort) throws IOException {
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs"));
        if (!Files.isDirectory(dir.resolve("catalogue"))) {
            throw new IllegalStateException("no stubs folder at " + dir.toAbsolutePath() + " (set -Dstubs.dir)");
        }
        Catalogue cat = new Catalogue(dir.resolve("catalogue"));
        Platforms platforms = new Platforms(cat);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        HttpServer backendServer = HttpServer.create(new InetSocketAddress(loopback, backendPort), 0);
        HttpServer http = null;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        } catch (IOException e) {
            // A server that never started keeps its port until its dispatcher has run once.
            for (HttpServer bound : http == null ? List.of(backendServer) : List.of(backendServer, http)) {
                bound.start();
                bound.stop(0);
            }
            throw new IOException("the platform stand-ins cannot bind 127.0.0.1 ports " + httpPort + " and " + httpsPort
                    + " (they need root or CAP_NET_BIND_SERVICE, and no other stand-in running): " + e.getMessage(), e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("tls/stub-keystore.p12"))));
        int actualHttps = https.getAddress().getPort();
        Backend backend = new Backend(cat, dir.resolve("plugins"),
                "https://127.0.0.1" + (actualHttps == 443 ? "" : ":" + actualHttps));

        for (HttpServer server : List.of(backendServer, http, https)) {
            boolean platformPort = server != backendServer;
            server.createContext("/", ex -> route(ex, platformPort, backend, platforms));
            server.setExecutor(pool);
            server.start();
        }
        return new StubServer(List.of(backendServer, http, https), pool, backendServer.getAddress().getPort(), actualHttps);
    }

    private static void route(HttpExchange ex, boolean platformPort, Backend backend, Platforms platforms) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (platformPort && Platforms.HOSTS.contains(host)) platforms.handle(ex, host);
            else backend.handle(ex);
        } catch (RuntimeException | IOException e) {
            try {
                Http.error(ex, 500, String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                ex.close();
            }
        }
    }

    private static SSLContext sslContext(Path keyStoreFile) {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + keyStoreFile, e);
        }
    }

    /** http://127.0.0.1:PORT, the value for ApiConfig.setBaseUrl (Retrofit wants a trailing "/" added). */
    public String baseUrl() {
        return "http://127.0.0.1:" + backendPort;
    }

    public int port() {
        return backendPort;
    }

    /** The https address of the stand-in itself (what the LX plugin calls). */
    public String httpsBaseUrl() {
        return "https://127.0.0.1" + (httpsPort == 443 ? "" : ":" + httpsPort);
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        pool.shutdownNow();
    }
}
