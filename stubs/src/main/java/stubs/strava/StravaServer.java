/*
 * Stand-in for Strava's servers, which can't be reached from here: a small HTTP server on this
 * machine doing the OAuth2 code and token exchange and keeping uploaded files.
 *   GET  /oauth/authorize  redirects to redirect_uri with a new code, for the known client id
 *   POST /oauth/token      exchanges a code it issued (again and again) for a bearer token,
 *                          when client id and secret match
 *   POST /api/v3/uploads   with a bearer token it issued: stores the multipart "file" of
 *                          data_type fit in the upload folder, answers 201 with a new id
 * Usage: java -cp target/classes stubs.strava.StravaServer PORT UPLOAD_FOLDER CLIENT_ID CLIENT_SECRET
 */
package stubs.strava;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StravaServer {

    private final HttpServer server;
    private final File folder;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong uploadIds = new AtomicLong();

    public StravaServer(int port, File folder, String clientId, String clientSecret) throws IOException {
        this.folder = folder;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/token", this::token);
        server.createContext("/api/v3/uploads", this::upload);
    }

    public static void main(String[] args) throws IOException {
        new StravaServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]).start();
        System.out.println("Strava stand-in on http://localhost:" + args[0] + ", uploads in " + args[1]);
    }

    public void start() {
        folder.mkdirs();
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Any redirect_uri is taken and a code is issued at once, with no consent page, and a state
     * parameter is not sent back; Strava asks the athlete to authorize and returns state and scope
     * along with the code.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type")) || redirect == null) {
            answer(exchange, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.add(code);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret")) || !codes.contains(form.get("code"))
                || !"authorization_code".equals(form.get("grant_type"))) {
            answer(exchange, 401, "{\"message\":\"Authorization Error\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        // Only the bearer access token is returned, while Strava's answer also carries a refresh
        // token, its expiry and the athlete.
        answer(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token + "\"}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            answer(exchange, 401, "{\"message\":\"Authorization Error\"}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            answer(exchange, 400, "{\"message\":\"Bad Request\"}");
            return;
        }
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String dataType = null, fileName = null, content = null;
        for (String part : body.split("--" + type.substring(at + 9))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, end);
            String value = part.substring(end + 4, part.length() - 2);
            if (headers.contains("name=\"data_type\"")) dataType = value;
            int name = headers.indexOf("filename=\"");
            if (headers.contains("name=\"file\"") && name >= 0) {
                fileName = new File(headers.substring(name + 10, headers.indexOf('"', name + 10))).getName();
                content = value;
            }
        }
        // Only data_type fit is taken here, while Strava also takes fit.gz, tcx, gpx and their
        // gzipped forms.
        if (!"fit".equals(dataType) || fileName == null || fileName.isEmpty()) {
            answer(exchange, 400, "{\"message\":\"Bad Request\",\"errors\":[{\"field\":\"file\"}]}");
            return;
        }
        Files.write(new File(folder, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        // The answer has only id and status, while Strava's upload object also has id_str,
        // external_id, error and activity_id.
        answer(exchange, 201, "{\"id\":" + uploadIds.incrementAndGet() + ",\"status\":\"Your activity is still being processed.\"}");
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
