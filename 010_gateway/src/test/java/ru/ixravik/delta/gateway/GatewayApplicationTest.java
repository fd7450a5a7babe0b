/*
 * Starts the gateway through its main method with a recording backend, the sign-in server and a
 * route file that points every route at that backend. One test then logs in through the OAuth2
 * redirects, checks which paths and X-Auth-* headers reach the backend, and rewrites the route
 * file and waits for the new routes. Finally it writes the stop file and waits for the port to
 * close. A cookie-keeping client that does not follow redirects carries the session and exposes
 * each Location header.
 */
package ru.ixravik.delta.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ru.ixravik.delta.stubs.signin.SignInStub;

/**
 * Starts the gateway as its main method does, signs in through the sign-in stand-in and sends
 * requests through the routes that GatewayConfig builds from ~/.delta/delta.route, in a home
 * folder of the test's own, so that the user's routes are left alone.
 */
class GatewayApplicationTest {

    @TempDir
    static Path home;

    /**
     * Last headers seen per backend path, keyed by lower-cased name with only the first value
     * kept.
     */
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeAll
    static void ownHome() {
        // Set before the test first uses GatewayConfig, so paths built from user.home fall under
        // the temporary folder.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void signsInRoutesWithAuthHeadersRebuildsRoutesAndStops() throws Exception {
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", exchange -> {
            Map<String, String> headers = new ConcurrentHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            received.put(exchange.getRequestURI().getPath(), headers);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        int signInPort = freePort();
        HttpServer signIn = new SignInStub().start(signInPort);
        String backendUrl = "http://localhost:" + backend.getAddress().getPort();
        Path deltaDir = Path.of(GatewayConfig.DELTA_DIR);
        Files.createDirectories(deltaDir);
        // Every route points at the one backend, so the asserts tell routes apart only by the path
        // that arrives.
        Files.writeString(deltaDir.resolve(GatewayConfig.DELTA_ROUTE_FILE),
                "delta=" + backendUrl + "\nplugin.foiv=" + backendUrl + "\nnsi=" + backendUrl + "\n");
        int port = freePort();
        String gateway = "http://localhost:" + port;
        // main runs on its own thread so this one can keep sending requests; the gateway is
        // stopped later through the stop file.
        new Thread(() -> GatewayApplication.main(new String[] {"--gateway.port=" + port,
                "--signin.url=http://localhost:" + signInPort})).start();
        try {
            // get returns 0 while the connection is refused, so this waits until the gateway is
            // listening.
            waitUntil(() -> get(gateway + "/") != 0);

            // G1: the login goes through the provider and the index page shows the user.
            String authorize = location(get(gateway + "/oauth2/authorization/delta"), gateway + "/oauth2/authorization/delta");
            Map<String, String> query = query(URI.create(authorize).getRawQuery());
            String form = "username=ivanov&email=ivanov%40example.org&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8)
                    + "&redirect_uri=" + URLEncoder.encode(query.get("redirect_uri"), StandardCharsets.UTF_8);
            // The form goes to the authorization path without its query, carrying state and
            // redirect_uri back along with the user's name and email.
            HttpResponse<String> code = client.send(HttpRequest.newBuilder(URI.create(authorize.substring(0, authorize.indexOf('?'))))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            // Following the returned Location lands on the gateway's redirect URI and completes
            // the login; the cookie manager keeps the session for the requests after it.
            send(code.headers().firstValue("Location").orElseThrow());
            HttpResponse<String> index = send(gateway + "/");
            assertEquals(200, index.statusCode());
            assertTrue(index.body().contains("ivanov") && index.body().contains("Delta"), index.body());

            // G2: plugin, delta and other named routes carry the X-Auth-* headers.
            assertEquals(200, send(gateway + "/plugin/foiv/ping").statusCode());
            // The /plugin/foiv prefix is removed before forwarding, so the backend sees /ping.
            Map<String, String> headers = received.get("/ping");
            // Header values are Base64 of the name and email sent in the login form.
            assertEquals(Base64.getEncoder().encodeToString("ivanov".getBytes()), headers.get("x-auth-username"));
            assertEquals(Base64.getEncoder().encodeToString("ivanov@example.org".getBytes()), headers.get("x-auth-email"));
            assertEquals(200, send(gateway + "/delta").statusCode());
            // /delta reaches the backend as "/", while /nsi/table keeps its full path.
            assertTrue(received.containsKey("/"));
            assertEquals(200, send(gateway + "/nsi/table").statusCode());
            assertTrue(received.containsKey("/nsi/table"));
            // No plugin.ko entry exists yet, so this path has no route.
            assertEquals(404, send(gateway + "/plugin/ko/ping").statusCode());

            // A changed route file rebuilds the routes: the new plugin and its entry point answer.
            Files.writeString(deltaDir.resolve(GatewayConfig.DELTA_ROUTE_FILE), "delta=" + backendUrl
                    + "\nplugin.foiv=" + backendUrl + "\nplugin.ko=" + backendUrl + "\nentrypoint.ko.form=/psd\n");
            // The rewritten file adds plugin.ko and an entry point; the loop waits until the
            // gateway has picked up the change.
            waitUntil(() -> send(gateway + "/plugin/ko/ping").statusCode() == 200);
            // A path outside any plugin prefix is routed here by its Referer, which names the ko
            // plugin's entry point path.
            assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(gateway + "/form/open"))
                    .header("Referer", gateway + "/plugin/ko/psd").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            assertTrue(received.containsKey("/form/open"));

            // The stop file stops the gateway and is consumed.
            Files.writeString(deltaDir.resolve(GatewayConfig.GATEWAY_STOP_FILE), "");
            // Waits until connections fail, meaning the gateway has stopped.
            waitUntil(() -> get(gateway + "/") == 0);
            assertFalse(Files.exists(deltaDir.resolve(GatewayConfig.GATEWAY_STOP_FILE)));
        } finally {
            // The gateway is not stopped here; only the stop file above stops it.
            backend.stop(0);
            signIn.stop(0);
        }
    }

    private HttpResponse<String> send(String url) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any I/O failure, such as a refused connection, becomes 0 so that waitUntil can poll it.
     */
    private int get(String url) {
        try {
            return send(url).statusCode();
        } catch (IOException | InterruptedException e) {
            return 0;
        }
    }

    private String location(int status, String url) throws Exception {
        assertEquals(302, status);
        return send(url).headers().firstValue("Location").orElseThrow();
    }

    /**
     * Every pair must contain '=', or the lookup of the value fails; values are URL-decoded.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> result = new ConcurrentHashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return result;
    }

    private static int freePort() throws IOException {
        // The socket is closed before the method returns, so the port is free when the server
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitUntil(Check check) throws Exception {
        // Up to 150 tries 200 ms apart, about 30 seconds, then one last check fails the test with
        // "timed out"; exceptions thrown by a check are not caught.
        for (int i = 0; i < 150; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(200);
        }
        assertTrue(check.ok(), "timed out");
    }
}
