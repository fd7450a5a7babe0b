/*
 * Runs a JDK HttpServer for a three-step login: /authorize binds a random one-time code to the
 * entered user, /token removes that code and binds a random token to the same claims, and
 * /userinfo returns those claims as JSON; both maps are kept in memory only.
 */
package ru.ixravik.delta.stubs.signin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the OAuth2 sign-in provider that the gateway logs in through. The real provider
 * is not part of this project; this one only lets the authorization-code login run on this
 * machine: /authorize asks for a user name and e-mail, /token trades the one-time code for an
 * access token, /userinfo tells who holds the token. Port: system property signin.port (9000).
 */
public class SignInStub {

    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("signin.port", "9000"));
        new SignInStub().start(port);
        System.out.println("Sign-in stand-in on http://localhost:" + port);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userInfo);
        server.start();
        return server;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String form = "<html><body><form method='post' action='/authorize'>"
                    + hidden("redirect_uri", query.get("redirect_uri")) + hidden("state", query.get("state"))
                    + "User: <input name='username'/> E-mail: <input name='email'/>"
                    + "<button type='submit'>Sign in</button></form></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", form);
            return;
        }
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.getOrDefault("username", "");
        if (user.isBlank() || form.get("redirect_uri") == null) {
            send(exchange, 400, "text/plain", "username and redirect_uri are required");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, Map.of("sub", user, "name", user, "family_name", user,
                "email", form.getOrDefault("email", "")));
        String location = form.get("redirect_uri") + "?code=" + code
                + (form.get("state") != null ? "&state=" + URLEncoder.encode(form.get("state"), StandardCharsets.UTF_8) : "");
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Only the code is checked here; grant_type, client credentials and redirect_uri are
        // ignored, whereas OAuth2 requires grant_type and a redirect_uri that matches the one sent
        // to /authorize.
        Map<String, String> user = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        // expires_in is always 3600, yet tokens here never expire.
        send(exchange, 200, "application/json",
                "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"profile\"}");
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> user = auth == null ? null : tokens.get(auth.replaceFirst("(?i)^Bearer ", ""));
        if (user == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{");
        user.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":\"")
                .append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'));
        send(exchange, 200, "application/json", json.append('}').toString());
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='"
                + (value == null ? "" : value.replace("&", "&amp;").replace("'", "&#39;")) + "'/>";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
