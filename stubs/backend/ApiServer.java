// Stand-in for the app's backend, which can't be had here: a small HTTPS server answering the
// app's API (one API behind the names api.messaging-service.example, api.messaging-host.example,
// api.textline.example and api.sms-backend.example) from in-memory state. It "sends"
// verification codes by printing them to stdout.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ApiServer {
    private static final String TERMS = "<html><body><h2>Terms of Service</h2>"
            + "<p>You may use this service to send and receive text and picture messages from numbers"
            + " you get in the app. Sending a message costs credits; a new number costs 10 credits."
            + " Numbers expire 30 days after you get them. Do not use the service to send spam or"
            + " unlawful content.</p></body></html>";
    private static final String PRIVACY = "<html><body><h2>Privacy Policy</h2>"
            + "<p>We keep your phone number, the numbers you get, and the messages you send and"
            + " receive so that we can deliver them. We do not sell your data.</p></body></html>";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final BackendState state = new BackendState();

    private ApiServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with the PKCS12 key store given. */
    public static ApiServer start(int port, String keystorePath, String password) throws Exception {
        char[] pass = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init((KeyStore) null);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        firstSunJsseEngine(tls);

        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        ApiServer api = new ApiServer(https, pool);
        https.createContext("/", api::handle);
        https.start();
        return api;
    }

    /**
     * Keeps SunJSSE working in a JVM where another provider that offers EC (such as Conscrypt,
     * as in a Robolectric JVM) comes, or later comes, before SunEC. SunJSSE looks EC parameters
     * and key generators up by the provider order, and Conscrypt's reject two things it asks
     * for: the binary-field curves while SunJSSE builds its named-group table (once per JVM, at
     * the first SSLEngine; if that fails SunJSSE makes no engine for the rest of the JVM's life)
     * and X25519/X448 key pairs at handshake time. So the first engine is made while such
     * providers are taken out (they are put back at their places right after), and, unless it
     * is set already, jdk.tls.namedGroups is set to the NIST curves. Both only help when no
     * SunJSSE engine or socket was made in this JVM before.
     */
    private static synchronized void firstSunJsseEngine(SSLContext tls) {
        Provider[] all = Security.getProviders();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < all.length && !all[i].getName().equals("SunEC"); i++) {
            if (all[i].getService("AlgorithmParameters", "EC") != null) positions.add(i);
        }
        if (System.getProperty("jdk.tls.namedGroups") == null) {
            System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        }
        for (int i : positions) Security.removeProvider(all[i].getName());
        try {
            tls.createSSLEngine();
        } catch (Error e) {
            throw new IllegalStateException("SunJSSE is unusable in this JVM (its TLS tables failed"
                    + " to build before the backend stand-in started); start the stand-in earlier"
                    + " or in its own process", e);
        } finally {
            for (int i : positions) Security.insertProviderAt(all[i], i + 1);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The last verification code "texted" to the number (digits), or null. */
    public String pendingCode(String phoneDigits) {
        return state.pendingCode(phoneDigits);
    }

    /** Sets when a number expires, for tests; false when no user has that number. */
    public boolean setNumberExpiry(String number, Instant expiry) {
        return state.setExpiry(number, expiry);
    }

    /** The referral ids the user of this phone (digits) reported as sent, in order, for tests. */
    public List<String> referralsSent(String phoneDigits) {
        return state.referralsSent(phoneDigits);
    }

    /** The referrals the user of this phone (digits) converted, each "referral_id user_id", for tests. */
    public List<String> referralsConverted(String phoneDigits) {
        return state.referralsConverted(phoneDigits);
    }

    /** Sets a user's credits (phone digits), for tests; false when no user has that phone. */
    public boolean setCredits(String phoneDigits, int credits) {
        return state.setCredits(phoneDigits, credits);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String keystore = args.length > 1 ? args[1] : "target/tls/server.p12";
        String password = args.length > 2 ? args[2] : "changeit";
        ApiServer api = start(port, keystore, password);
        System.out.println("Backend stand-in listening on https://127.0.0.1:" + api.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** One call of the API: method, path pattern, whether it needs a session, and its answer. */
    private record Route(String method, String pattern, boolean needsSession, Handler handler) {
    }

    private interface Handler {
        /** A JSON reply (Map) or a stored picture (Media). */
        Object answer(ApiRequestData req, BackendState.User user);
    }

    private final List<Route> routes = List.of(
            new Route("POST", "auth/signup", false,
                    (r, u) -> state.signup(r.param("phone_number"), r.param("verify_method"))),
            new Route("POST", "auth/verify", false,
                    (r, u) -> state.verify(r.param("phone_number"), r.param("code"))),
            new Route("GET", "api/terms", false,
                    (r, u) -> Json.obj("success", true, "type", "terms", "content", TERMS)),
            new Route("GET", "api/privacy", false,
                    (r, u) -> Json.obj("success", true, "type", "privacy", "content", PRIVACY)),
            new Route("POST", "payment/in-app-google", false,
                    (r, u) -> Json.error("Purchase could not be verified.")),
            new Route("GET", "media/*", false, (r, u) -> state.media(r.segments[1])),
            new Route("POST", "user/claim", true,
                    (r, u) -> state.claim(u, r.param("country"), r.param("area_code"))),
            new Route("GET", "dashboard", true, (r, u) -> state.dashboard(u)),
            new Route("GET", "convos/*", true, (r, u) -> state.conversations(u, r.segments[1])),
            new Route("GET", "convos/*/*", true,
                    (r, u) -> state.conversationPage(u, r.segments[1], r.segments[2], r.param("page"))),
            new Route("POST", "convos/*/*/delete", true,
                    (r, u) -> state.deleteConversation(u, r.segments[1], r.segments[2])),
            new Route("POST", "message", true,
                    (r, u) -> state.sendText(u, r.param("from"), r.param("to"), r.params.getOrDefault("text", ""))),
            new Route("POST", "message/media", true, (r, u) -> "filename".equals(r.fileField)
                    ? state.sendPicture(u, r.param("from"), r.param("to"), r.fileType, r.fileBytes)
                    : Json.error("Please attach a picture.")),
            new Route("POST", "message/*/delete", true, (r, u) -> state.deleteMessage(u, r.segments[1])),
            new Route("POST", "phone/new", true,
                    (r, u) -> state.buyNumber(u, r.param("country"), r.param("area_code"))),
            new Route("POST", "set/token/android", true, (r, u) -> state.setPushToken(u, r.param("regId"))),
            new Route("POST", "referral/sent", true, (r, u) -> state.referralsSent(u, r.param("sent"))),
            new Route("POST", "referral/convert", true,
                    (r, u) -> state.referralConverted(u, r.param("referral_id"), r.param("user_id"))));

    private void handle(HttpExchange exchange) throws IOException {
        try {
            ApiRequestData req;
            try {
                req = new ApiRequestData(exchange);
            } catch (IOException e) {
                replyJson(exchange, 400, Json.error("Bad request: " + e.getMessage()));
                return;
            }
            Route route = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                if (req.pathMatches(r.pattern())) {
                    pathKnown = true;
                    if (r.method().equals(req.method)) {
                        route = r;
                        break;
                    }
                }
            }
            if (route == null) {
                replyJson(exchange, pathKnown ? 405 : 404,
                        Json.error(pathKnown ? "Method not allowed." : "Not found."));
                return;
            }
            BackendState.User user = null;
            if (route.needsSession()) {
                user = state.userForSession(req.params.get("session_id"));
                if (user == null) {
                    replyJson(exchange, 200, Json.obj("status", "error",
                            "message", BackendState.SESSION_EXPIRED, "logout", true));
                    return;
                }
            }
            Object answer = route.handler().answer(req, user);
            if (answer instanceof BackendState.Media m) {
                exchange.getResponseHeaders().set("Content-Type", m.contentType());
                reply(exchange, 200, m.bytes());
            } else if (answer == null) {
                replyJson(exchange, 404, Json.error("Not found."));
            } else {
                replyJson(exchange, 200, asMap(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyJson(exchange, 500, Json.error("Something went wrong. Please try again."));
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object answer) {
        return (Map<String, Object>) answer;
    }

    private static void replyJson(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, code, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
