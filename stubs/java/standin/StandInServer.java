// Stand-in for the outside servers the mod talks to (download hosts, Modrinth's API, VirusTotal's API v3),
// none of which can be reached here. It listens on localhost over HTTPS with the self-signed certificate of
// the key store that javax.net.ssl.trustStore names (stubs/localhost.p12), and serves from one folder:
//   GET  /files/NAME               the folder's file NAME (downloads, manual links, online lists)
//   POST /v2/version_files/update  for each asked sha512 of a file listed in the folder's modrinth.json, the
//                                  newest listed version of the same project with an asked loader and game
//                                  version (later entries are newer); unknown hashes are left out
//   GET  /api/v3/files/SHA256      the report of an uploaded file, else 404
//   POST /api/v3/files             a multipart upload, answered with an analysis id
//   GET  /api/v3/analyses/ID       the completed analysis
// Its one engine flags a file holding the EICAR test string as malicious and counts any other file harmless.
// VirusTotal requests without an x-apikey header get 401. Usage: StandInServer FOLDER PORT
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /** Files are sent in chunks of this size with a short pause between them, as a remote host would pace them. */
    private static final int CHUNK_BYTES = 64 * 1024;

    private final Path folder;
    private final int port;
    private final Map<String, JsonObject> statsBySha256 = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> statsByAnalysis = new ConcurrentHashMap<>();

    private StandInServer(Path folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in server on https://localhost:" + server.getAddress().getPort() + "/ serving " + args[0]);
    }

    /** Starts the server on the port (0 picks a free one) and returns it. */
    public static HttpsServer start(Path folder, int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.p12")))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer handler = new StandInServer(folder, server.getAddress().getPort());
        server.createContext("/", handler::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else if (!get && path.equals("/v2/version_files/update")) {
                send(exchange, 200, modrinthUpdate(JsonParser.parseString(body(exchange)).getAsJsonObject()));
            } else if (path.startsWith("/api/v3/") && exchange.getRequestHeaders().getFirst("x-apikey") == null) {
                send(exchange, 401, "{\"error\":{\"code\":\"WrongCredentialsError\"}}");
            } else if (get && path.startsWith("/api/v3/files/")) {
                // Looks up only the SHA-256 of a file uploaded to this server, whereas
                // VirusTotal's files route also takes a SHA-1 or MD5 and knows files uploaded
                // elsewhere.
                sendStats(exchange, statsBySha256.get(path.substring("/api/v3/files/".length())), "file");
            } else if (!get && path.equals("/api/v3/files")) {
                send(exchange, 200, "{\"data\":{\"type\":\"analysis\",\"id\":\"" + upload(exchange) + "\"}}");
            } else if (get && path.startsWith("/api/v3/analyses/")) {
                sendStats(exchange, statsByAnalysis.get(path.substring("/api/v3/analyses/".length())), "analysis");
            } else {
                send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            System.err.println("Stand-in server: " + e);
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, String name) throws Exception {
        Path file = folder.resolve(name).normalize();
        if (name.contains("/") || !file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{}");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
            byte[] buffer = new byte[CHUNK_BYTES];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
                output.flush();
                Thread.sleep(10);
            }
        }
    }

    /**
     * Reads every asked hash as SHA-512 and ignores the request's algorithm field, which
     * Modrinth's update route uses to choose between sha1 and sha512. Each answer holds only
     * version_number and one primary file, where Modrinth sends its full version object.
     */
    private String modrinthUpdate(JsonObject request) throws Exception {
        Path catalogFile = folder.resolve("modrinth.json");
        JsonArray catalog = Files.exists(catalogFile) ? JsonParser.parseString(Files.readString(catalogFile)).getAsJsonArray() : new JsonArray();
        JsonObject answer = new JsonObject();
        for (JsonElement hash : request.getAsJsonArray("hashes")) {
            JsonObject installed = null;
            for (JsonElement version : catalog) {
                Path file = folder.resolve(version.getAsJsonObject().get("file").getAsString());
                if (Files.isRegularFile(file) && hex("SHA-512", Files.readAllBytes(file)).equals(hash.getAsString())) {
                    installed = version.getAsJsonObject();
                }
            }
            JsonObject newest = null;
            for (JsonElement version : catalog) {
                JsonObject candidate = version.getAsJsonObject();
                if (installed != null && candidate.get("project").equals(installed.get("project"))
                        && sharesAny(candidate.getAsJsonArray("loaders"), request.getAsJsonArray("loaders"))
                        && sharesAny(candidate.getAsJsonArray("game_versions"), request.getAsJsonArray("game_versions"))) {
                    newest = candidate;
                }
            }
            if (newest != null) {
                answer.add(hash.getAsString(), versionJson(newest));
            }
        }
        return answer.toString();
    }

    private JsonObject versionJson(JsonObject version) throws Exception {
        String name = version.get("file").getAsString();
        byte[] bytes = Files.readAllBytes(folder.resolve(name));
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha512", hex("SHA-512", bytes));
        hashes.addProperty("sha1", hex("SHA-1", bytes));
        JsonObject file = new JsonObject();
        file.addProperty("url", "https://localhost:" + port + "/files/" + name);
        file.addProperty("filename", name);
        file.addProperty("primary", true);
        file.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(file);
        JsonObject answer = new JsonObject();
        answer.addProperty("version_number", version.get("version_number").getAsString());
        answer.add("files", files);
        return answer;
    }

    private static boolean sharesAny(JsonArray offered, JsonArray asked) {
        for (JsonElement value : asked) {
            if (offered != null && offered.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the multipart body's file part, runs the engine on it and returns the new analysis id. */
    private String upload(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        String content = text.substring(start, end);
        JsonObject stats = new JsonObject();
        boolean flagged = content.contains(EICAR);
        stats.addProperty("malicious", flagged ? 1 : 0);
        stats.addProperty("suspicious", 0);
        stats.addProperty("harmless", flagged ? 0 : 1);
        stats.addProperty("undetected", 0);
        statsBySha256.put(hex("SHA-256", content.getBytes(StandardCharsets.ISO_8859_1)), stats);
        String id = UUID.randomUUID().toString();
        statsByAnalysis.put(id, stats);
        return id;
    }

    /**
     * Files and analyses get the same shape here, with the counts under last_analysis_stats and
     * status always completed. VirusTotal's analysis object puts its counts under stats, and its
     * status can still read queued.
     */
    private static void sendStats(HttpExchange exchange, JsonObject stats, String type) throws Exception {
        if (stats == null) {
            send(exchange, 404, "{\"error\":{\"code\":\"NotFoundError\"}}");
            return;
        }
        JsonObject attributes = new JsonObject();
        attributes.addProperty("status", "completed");
        attributes.add("last_analysis_stats", stats);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.add("attributes", attributes);
        send(exchange, 200, new Gson().toJson(Map.of("data", data)));
    }

    private static String body(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}
