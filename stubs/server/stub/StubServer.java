// Stand-in for the app's server, written for this project: the real server cannot be had, so this
// small HTTPS server answers the app's calls from the data folder beside it (stubs/server/data).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the endpoints the app calls (AppUtils URLs, relative to https://localhost:PORT/).
 * Accounts, languages, material tables and files are read from the data folder on every request;
 * issued tokens and received event logs are kept in memory for the life of the server.
 */
public class StubServer {

    /** One activation of an account on a device. */
    public static final class Token {
        public final String username, deviceName, deviceModel, os, token;
        /** False once the device is freed by another login or logged out. */
        public volatile boolean active = true;

        Token(String username, String deviceName, String deviceModel, String os, String token) {
            this.username = username;
            this.deviceName = deviceName;
            this.deviceModel = deviceModel;
            this.os = os;
            this.token = token;
        }
    }

    /** One event posted to uploadEventLog2.php. */
    public static final class EventLog {
        public final String username, token, type, fid, logDatetime, os, version;

        EventLog(Map<?, ?> event, String os, String version) {
            this.username = text(event.get("username"));
            this.token = text(event.get("token"));
            this.type = text(event.get("type"));
            this.fid = text(event.get("fid"));
            this.logDatetime = text(event.get("logDatetime"));
            this.os = os;
            this.version = version;
        }

        private static String text(Object value) {
            return value == null ? null : value.toString();
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final StubData data;
    private final SecureRandom random = new SecureRandom();
    private final List<Token> tokens = new ArrayList<>();
    private final List<EventLog> eventLogs = new ArrayList<>();

    private StubServer(int port, File dataDir, File keyStoreFile) throws IOException, GeneralSecurityException {
        data = new StubData(dataDir);
        for (Map<String, String> device : data.devices()) {
            tokens.add(new Token(device.get("username"), device.get("device_name"), device.get("device_model"),
                    device.get("os"), device.get("token")));
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the server on port (0 picks a free one) with the key store stub.p12 beside the data
     * folder, or stubs/server/stub.p12 when the data folder is a copy elsewhere.
     */
    public static StubServer start(int port, File dataDir) throws IOException, GeneralSecurityException {
        File keyStoreFile = new File(dataDir.getAbsoluteFile().getParentFile(), "stub.p12");
        if (!keyStoreFile.exists()) keyStoreFile = new File("stubs/server/stub.p12");
        return new StubServer(port, dataDir, keyStoreFile);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every token issued so far (those from data/devices.csv first), active or freed. */
    public synchronized List<Token> getTokens() {
        return new ArrayList<>(tokens);
    }

    public synchronized List<EventLog> getEventLogs() {
        return new ArrayList<>(eventLogs);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer stub = start(port, dataDir);
        System.out.println("Stub server on https://localhost:" + stub.getPort() + "/ serving " + dataDir.getAbsolutePath());
    }

    //==================================== Requests ====================================//

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            params.putAll(parseForm(body));
            status = route(exchange, path, params, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = send(exchange, 500, "text/plain", "Server error: " + e);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.close();
    }

    private int route(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
        // The app sends Basic credentials only through AppUtils.postToServer, HttpsDao and the
        // zip download; Retrofit's login calls and the logout carry none.
        boolean basicSent = exchange.getRequestHeaders().getFirst("Authorization") != null;
        boolean needsBasic = !path.equals("/activate3.php") && !path.equals("/login-with-deactivate-token.php")
                && !path.equals("/logout.php");
        if ((needsBasic || basicSent) && !data.basicCredentialsMatch(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
            return send(exchange, 401, "text/plain", "Unauthorized");
        }
        switch (path) {
            case "/activate3.php":
                return sendJson(exchange, login(params));
            case "/login-with-deactivate-token.php":
                return sendJson(exchange, loginWithDeactivateToken(params));
            case "/logout.php":
                return sendJson(exchange, logout(params));
            case "/api/v1/validate-token.php":
                return sendJson(exchange, validateToken(params));
            case "/api/v1/version.php":
                return sendJson(exchange, data.versionJson());
            case "/api/v1/material-db.php":
            case "/getDatabase2.php":
                String code = params.getOrDefault("code", "en");
                if (!data.hasLanguage(code)) return send(exchange, 404, "text/plain", "Unknown language " + code);
                return sendJson(exchange, "{\"material_list\":" + data.materialListJson(code) + "}");
            case "/api/v1/e-lecture-db.php":
                code = params.getOrDefault("code", "");
                if (!data.hasLanguage(code)) return send(exchange, 404, "text/plain", "Unknown language " + code);
                return sendJson(exchange, "{\"e_lecture\":" + data.eLectureListJson(code) + "}");
            case "/api/v1/download.php":
                code = params.getOrDefault("code", "");
                String type = params.getOrDefault("type", "");
                if (!data.hasLanguage(code) || !(type.equals("1") || type.equals("2")))
                    return send(exchange, 404, "text/plain", "No download for code " + code + " type " + type);
                byte[] zip = data.zip(code, Integer.parseInt(type));
                if (data.chunkedDownloads()) {
                    // As a server that streams the file: chunked, with no Content-Length
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(zip);
                    }
                    return 200;
                }
                return send(exchange, 200, "application/zip", zip);
            case "/uploadEventLog2.php":
                return send(exchange, 200, "text/plain", uploadEventLog(params, body));
            default:
                return send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    //==================================== Accounts ====================================//

    /** activate3.php: uname, passwd, device_name, device_model, os. */
    private synchronized String login(Map<String, String> params) {
        String username = params.getOrDefault("uname", "");
        String fileSize = data.sizeText(data.zip("en", 1).length);
        Map<String, String> account = data.account(username);
        if (account == null || !account.get("password").equals(params.get("passwd"))) {
            return loginStatus("no", 0, "", fileSize, List.of());
        }
        if (!account.get("active").equals("1")) {
            return loginStatus("inactive", 0, "", fileSize, List.of());
        }
        List<Token> active = activeTokens(username);
        for (Token t : active) {
            if (t.deviceName.equals(params.get("device_name")) && t.deviceModel.equals(params.get("device_model"))) {
                // This device already holds an activation of the account
                return loginStatus("used", 1, t.token, fileSize, List.of());
            }
        }
        if (active.size() >= Integer.parseInt(account.get("device_limit"))) {
            return loginStatus("used", 0, "", fileSize, active);
        }
        return loginStatus("yes", 1, issueToken(username, params).token, fileSize, List.of());
    }

    /** login-with-deactivate-token.php: frees the device holding token and activates this one. */
    private synchronized String loginWithDeactivateToken(Map<String, String> params) {
        String username = params.getOrDefault("uname", "");
        Map<String, String> account = data.account(username);
        Token freed = findToken(params.get("token"));
        if (account == null || !account.get("password").equals(params.get("passwd")) || !account.get("active").equals("1")
                || freed == null || !freed.active || !freed.username.equals(username)) {
            return "{\"status\":\"no\",\"token\":\"\"}";
        }
        freed.active = false;
        return "{\"status\":\"yes\",\"token\":" + StubData.quote(issueToken(username, params).token) + "}";
    }

    /** logout.php: uname, passwd, token; the token identifies the activation to free. */
    private synchronized String logout(Map<String, String> params) {
        Token token = findToken(params.get("token"));
        if (token == null || !token.active) return "{\"remoteResult\":\"no\"}";
        token.active = false;
        return "{\"remoteResult\":\"yes\"}";
    }

    /**
     * validate-token.php: sn, token. device_status 1 while the token is active, -1 when its
     * account now has more activations than its device limit and this one is beyond it, -2 when
     * the token was freed, is unknown or its account is disabled.
     */
    private synchronized String validateToken(Map<String, String> params) {
        Token token = findToken(params.get("token"));
        int status = -2;
        if (token != null && token.active) {
            Map<String, String> account = data.account(token.username);
            if (account != null && account.get("active").equals("1")) {
                status = activeTokens(token.username).indexOf(token) < Integer.parseInt(account.get("device_limit")) ? 1 : -1;
            }
        }
        return "{\"device_status\":" + status + "}";
    }

    private String loginStatus(String result, int tokenStatus, String token, String fileSize, List<Token> devices) {
        StringBuilder list = new StringBuilder("[");
        for (Token t : devices) {
            if (list.length() > 1) list.append(',');
            list.append("{\"device_name\":").append(StubData.quote(t.deviceName))
                    .append(",\"token\":").append(StubData.quote(t.token)).append('}');
        }
        list.append(']');
        return "{\"remoteResult\":" + StubData.quote(result) + ",\"token_status\":" + tokenStatus
                + ",\"token\":" + StubData.quote(token) + ",\"fileSize\":" + StubData.quote(fileSize)
                + ",\"tokenInfoList\":" + list + "}";
    }

    private Token issueToken(String username, Map<String, String> params) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        Token token = new Token(username, params.getOrDefault("device_name", ""),
                params.getOrDefault("device_model", ""), params.getOrDefault("os", ""), hex.toString());
        tokens.add(token);
        return token;
    }

    private List<Token> activeTokens(String username) {
        List<Token> list = new ArrayList<>();
        for (Token t : tokens) {
            if (t.active && t.username.equals(username)) list.add(t);
        }
        return list;
    }

    private Token findToken(String value) {
        for (Token t : tokens) {
            if (t.token.equals(value)) return t;
        }
        return null;
    }

    //==================================== Event log ====================================//

    /**
     * uploadEventLog2.php: os, version and data, a JSON array of events, URL encoded; one sent
     * raw (not encoded) is taken as it is from "data=" to the end of the body.
     */
    private String uploadEventLog(Map<String, String> params, String body) {
        int at = body.startsWith("data=") ? 0 : body.indexOf("&data=") + 1;
        if (at <= 0 && !body.startsWith("data=")) return "No";
        String json = body.substring(at + "data=".length());
        if (!json.trim().startsWith("[")) json = decode(json);
        List<EventLog> received = new ArrayList<>();
        try {
            for (Object event : (List<?>) new StubData.JsonReader(json).read()) {
                received.add(new EventLog((Map<?, ?>) event, params.get("os"), params.get("version")));
            }
        } catch (RuntimeException e) {
            return "No";
        }
        synchronized (this) {
            eventLogs.addAll(received);
        }
        return "Yes";
    }

    //==================================== HTTP helpers ====================================//

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Not form encoded (the app posts some values raw)
            return value;
        }
    }

    private static int sendJson(HttpExchange exchange, String json) throws IOException {
        return send(exchange, 200, "application/json; charset=utf-8", json);
    }

    private static int send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        return send(exchange, status, contentType.startsWith("text/") ? contentType + "; charset=utf-8" : contentType,
                text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }
}
