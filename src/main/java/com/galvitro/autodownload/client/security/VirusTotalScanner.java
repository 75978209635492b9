/*
 * Checks local files against the VirusTotal v3 API by SHA-256 hash and turns the engine counts
 * into a ScanResult. scanPath hashes the file and looks up an existing report. If none is found,
 * it uploads the file (up to 32 MiB) as multipart form data and polls the analysis. Batch scans
 * from scanPathsAsync run one after another on a shared single-thread executor, and any failure
 * becomes a "scan failed" result. scanBeforeInstall runs on the caller's thread and lets
 * exceptions propagate. Its ScanCancellation hooks are checked between steps and are handed each
 * response stream while it is being read.
 */
package com.galvitro.autodownload.client.security;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.net.BoundedBodyReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class VirusTotalScanner {
    /**
     * Read once when the class loads, so changing the system property later has no effect on the
     * base URL.
     */
    private static final String API_BASE = System.getProperty("autodownload.virustotal.api", "https://www.virustotal.com/api/v3");
    /**
     * Only files with no existing report are held to this limit: a larger file whose hash is
     * already known still gets a verdict.
     */
    private static final long MAX_UPLOAD_BYTES = 32L * 1024 * 1024;
    /**
     * Caps each response body at 1 MiB, enforced by BoundedBodyReader in sendTextRequest.
     */
    private static final long MAX_RESPONSE_BYTES = 1024L * 1024;
    /**
     * Used both as the HTTP request timeout and as the read timeout passed to BoundedBodyReader.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(2);
    /**
     * With the 2 second sleep after each unfinished poll, the scan gives up after about 10 seconds
     * of sleeping plus request time and reports "analysis pending".
     */
    private static final int MAX_ANALYSIS_POLLS = 5;
    /**
     * One worker thread means batch scans never overlap and run in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Redirects are followed, so sendTextRequest checks that the final URI is still HTTPS before
     * reading any body.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private VirusTotalScanner() {}

    /**
     * Null and non-existent paths are dropped silently. The rest are deduplicated by absolute
     * normalized path in first-seen order, so "mods/x.jar" and "mods/../mods/x.jar" are scanned
     * once. An empty set is checked before the key, and either case returns an already-completed
     * empty list without any network call.
     */
    public static CompletableFuture<List<ScanResult>> scanPathsAsync(List<Path> paths, String apiKey) {
        Set<Path> uniquePaths = new LinkedHashSet<>();
        for (Path path : paths) {
            if (path != null && Files.exists(path)) uniquePaths.add(path.toAbsolutePath().normalize());
        }
        if (uniquePaths.isEmpty()) {
            AutoDownloadMod.LOGGER.info("VirusTotal scan skipped: no configured files found to scan.");
            return CompletableFuture.completedFuture(List.of());
        }
        if (apiKey == null || apiKey.isBlank()) {
            AutoDownloadMod.LOGGER.warn("VirusTotal scan skipped: API key is missing.");
            return CompletableFuture.completedFuture(List.of());
        }

        return CompletableFuture.supplyAsync(() -> runScans(uniquePaths, apiKey.trim()), EXECUTOR);
    }

    /**
     * Each path is scanned with no cancellation. An exception yields a non-quarantined, unverified
     * "scan failed" result, so one failure never stops the remaining files, and results stay in
     * the set's order.
     */
    private static List<ScanResult> runScans(Set<Path> paths, String apiKey) {
        AutoDownloadMod.LOGGER.info("Starting VirusTotal scan for {} configured file(s).", paths.size());
        List<ScanResult> results = new ArrayList<>();
        for (Path path : paths) {
            try {
                results.add(scanPath(path, apiKey, ScanCancellation.NONE));
            } catch (Exception e) {
                AutoDownloadMod.LOGGER.error("VirusTotal scan failed for {}", path, e);
                results.add(new ScanResult(path, false, false, 0, 0, "scan failed"));
            }
        }
        return results;
    }

    public static ScanResult scanBeforeInstall(Path path, String apiKey) throws Exception {
        return scanBeforeInstall(path, apiKey, ScanCancellation.NONE);
    }

    /**
     * Unlike the batch path, a blank key is an error here and scan failures reach the caller. A
     * null cancellation is replaced by NONE, so the helpers never need a null check.
     */
    public static ScanResult scanBeforeInstall(Path path, String apiKey, ScanCancellation cancellation) throws Exception {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IOException("VirusTotal API key is required while scanning is enabled");
        }
        ScanCancellation activeCancellation = cancellation == null ? ScanCancellation.NONE : cancellation;
        activeCancellation.checkCancelled();
        return scanPath(path.toAbsolutePath().normalize(), apiKey.trim(), activeCancellation);
    }

    /**
     * The size is read before hashing, because it only matters after the hash lookup finds no
     * usable report.
     */
    private static ScanResult scanPath(Path path, String apiKey, ScanCancellation cancellation) throws Exception {
        long size = Files.size(path);
        ScanVerdict verdict = fetchFileVerdict(sha256(path, cancellation), apiKey, cancellation);
        // A null verdict here means either HTTP 404 or a report without a complete set of stats,
        // and both lead to an upload.
        if (verdict == null) {
            if (size > MAX_UPLOAD_BYTES) {
                AutoDownloadMod.LOGGER.warn("VirusTotal could not verify {}: unknown files larger than 32 MiB cannot be uploaded.", path.getFileName());
                return new ScanResult(path, false, false, 0, 0, "unknown file is too large to upload");
            }
            String analysisId = uploadFile(path, apiKey, cancellation);
            // A blank id means the upload reply lacked data.id, so no polling is attempted.
            if (analysisId.isBlank()) return new ScanResult(path, false, false, 0, 0, "upload did not return an analysis id");
            verdict = pollAnalysisVerdict(analysisId, apiKey, cancellation);
        }

        // Null after polling means no poll saw status "completed", or the completed analysis
        // lacked the required stats.
        if (verdict == null) {
            AutoDownloadMod.LOGGER.warn("VirusTotal analysis for {} did not finish before the timeout.", path.getFileName());
            return new ScanResult(path, false, false, 0, 0, "analysis pending");
        }

        if (verdict.malicious() > 0) {
            AutoDownloadMod.LOGGER.error("VirusTotal marked {} as malicious ({} malicious, {} suspicious engines).", path.getFileName(), verdict.malicious(), verdict.suspicious());
        } else if (verdict.suspicious() > 0) {
            AutoDownloadMod.LOGGER.warn("VirusTotal marked {} as suspicious ({} suspicious engines).", path.getFileName(), verdict.suspicious());
        } else if (verdict.verifiedClean()) {
            AutoDownloadMod.LOGGER.info("VirusTotal found no malicious engines for {}.", path.getFileName());
        } else {
            AutoDownloadMod.LOGGER.warn("VirusTotal could not verify {} because no engine completed a clean analysis.", path.getFileName());
        }
        // Worked cases: malicious 0 and suspicious 1 gives flagged, not clean, "analysis flagged".
        // All four counters at 0 gives not flagged, not clean, "no engine completed analysis".
        // Malicious 0, suspicious 0 and undetected 60 gives "analysis complete".
        boolean flagged = verdict.malicious() > 0 || verdict.suspicious() > 0;
        String outcome = flagged ? "analysis flagged" : verdict.verifiedClean() ? "analysis complete" : "no engine completed analysis";
        return new ScanResult(path, flagged, verdict.verifiedClean(), verdict.malicious(), verdict.suspicious(), outcome);
    }

    /**
     * A 404 is the only status that means "unknown hash". Any other non-200 status throws, which
     * the batch path records as "scan failed".
     */
    private static ScanVerdict fetchFileVerdict(String hash, String apiKey, ScanCancellation cancellation) throws IOException, InterruptedException {
        TextResponse response = sendTextRequest(HttpRequest.newBuilder(URI.create(API_BASE + "/files/" + hash))
                .header("x-apikey", apiKey)
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build(), cancellation);
        if (response.statusCode() == 404) return null;
        if (response.statusCode() != 200) throw new IOException("VirusTotal report lookup failed with HTTP " + response.statusCode());
        return parseVerdict(response.body());
    }

    private static String uploadFile(Path path, String apiKey, ScanCancellation cancellation) throws IOException, InterruptedException {
        cancellation.checkCancelled();
        // A fresh random boundary per upload makes it unlikely that the file bytes contain the
        // delimiter.
        String boundary = "----AutoDowloaderBoundary" + UUID.randomUUID();
        String fileName = path.getFileName().toString();
        byte[] header = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        // The file is streamed from disk by ofFile between the header and footer bytes, rather
        // than loaded into memory.
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.concat(
                HttpRequest.BodyPublishers.ofByteArray(header),
                HttpRequest.BodyPublishers.ofFile(path),
                HttpRequest.BodyPublishers.ofByteArray(footer)
        );

        TextResponse response = sendTextRequest(HttpRequest.newBuilder(URI.create(API_BASE + "/files"))
                .header("x-apikey", apiKey)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .timeout(REQUEST_TIMEOUT)
                .POST(body)
                .build(), cancellation);
        if (response.statusCode() != 200) throw new IOException("VirusTotal upload failed with HTTP " + response.statusCode());
        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        JsonObject data = root.getAsJsonObject("data");
        // A missing data object or id gives an empty string, which scanPath treats as a failed
        // upload.
        return data != null && data.has("id") ? data.get("id").getAsString() : "";
    }

    private static ScanVerdict pollAnalysisVerdict(String analysisId, String apiKey, ScanCancellation cancellation) throws IOException, InterruptedException {
        // Cancellation is checked before each request and again after each sleep. The status
        // comparison ignores case, and any other status, or a missing attributes object, counts as
        // unfinished.
        for (int attempt = 0; attempt < MAX_ANALYSIS_POLLS; attempt++) {
            cancellation.checkCancelled();
            TextResponse response = sendTextRequest(HttpRequest.newBuilder(URI.create(API_BASE + "/analyses/" + analysisId))
                    .header("x-apikey", apiKey)
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build(), cancellation);
            if (response.statusCode() != 200) throw new IOException("VirusTotal analysis lookup failed with HTTP " + response.statusCode());
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonObject data = root.getAsJsonObject("data");
            JsonObject attributes = data == null ? null : data.getAsJsonObject("attributes");
            if (attributes != null && "completed".equalsIgnoreCase(getString(attributes, "status"))) {
                return verdictFromAttributes(attributes);
            }
            // The sleep also runs after the fifth unfinished poll, just before returning null.
            Thread.sleep(2000L);
            cancellation.checkCancelled();
        }
        return null;
    }

    /**
     * Returns the status code and body without judging the status; callers decide what each code
     * means.
     */
    private static TextResponse sendTextRequest(HttpRequest request, ScanCancellation cancellation) throws IOException, InterruptedException {
        cancellation.checkCancelled();
        HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
        InputStream responseBody = response.body();
        // Registering the live stream lets a cancellation implementation reach it during the read.
        // The finally block unregisters it even when the HTTPS check or the bounded read throws.
        cancellation.registerResponseBody(responseBody);
        try (InputStream input = responseBody) {
            URI finalUri = response.uri();
            // A non-HTTPS final URI throws whatever the status code, and before the body is read.
            if (finalUri == null || !"https".equalsIgnoreCase(finalUri.getScheme())) {
                throw new IOException("VirusTotal request did not stay on HTTPS");
            }
            return new TextResponse(response.statusCode(), new String(BoundedBodyReader.read(
                    input,
                    MAX_RESPONSE_BYTES,
                    REQUEST_TIMEOUT,
                    "VirusTotal response exceeds the 1 MiB size limit",
                    "VirusTotal response timed out"
            ), StandardCharsets.UTF_8));
        } finally {
            cancellation.clearResponseBody(responseBody);
        }
    }

    private static ScanVerdict parseVerdict(String responseBody) {
        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
        JsonObject data = root.getAsJsonObject("data");
        return verdictFromAttributes(data == null ? null : data.getAsJsonObject("attributes"));
    }

    /**
     * All four counters must be present, else null, so a partial stats object never counts as
     * clean. The clean-engine count is harmless plus undetected: harmless 3 and undetected 60 give
     * 63.
     */
    private static ScanVerdict verdictFromAttributes(JsonObject attributes) {
        if (attributes == null || !attributes.has("last_analysis_stats") || !attributes.get("last_analysis_stats").isJsonObject()) {
            return null;
        }
        JsonObject stats = attributes.getAsJsonObject("last_analysis_stats");
        if (!stats.has("malicious") || !stats.has("suspicious")
                || !stats.has("harmless") || !stats.has("undetected")) {
            return null;
        }
        return new ScanVerdict(
                getInt(stats, "malicious"),
                getInt(stats, "suspicious"),
                getInt(stats, "harmless") + getInt(stats, "undetected")
        );
    }

    private static int getInt(JsonObject object, String name) {
        // A missing object or key yields 0, though verdictFromAttributes has already required
        // every key it reads.
        return object != null && object.has(name) ? object.get(name).getAsInt() : 0;
    }

    private static String getString(JsonObject object, String name) {
        // A missing object or key yields an empty string, which never matches "completed" in the
        // poll loop.
        return object != null && object.has(name) ? object.get(name).getAsString() : "";
    }

    /**
     * Reads in 8 KiB chunks and checks cancellation after every chunk, so hashing a large file can
     * be interrupted partway. The output is 64 lowercase hex characters, the form used in the
     * /files/{hash} URL.
     */
    private static String sha256(Path path, ScanCancellation cancellation) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                cancellation.checkCancelled();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    /**
     * Every hook is a no-op by default, so NONE never interrupts a scan. Callers override only the
     * hooks they need.
     */
    @Environment(EnvType.CLIENT)
    public interface ScanCancellation {
        ScanCancellation NONE = new ScanCancellation() {};

        default void checkCancelled() {}
        default void registerResponseBody(InputStream body) {}
        default void clearResponseBody(InputStream body) {}
    }

    /**
     * requiresQuarantine is true exactly when any engine reported malicious or suspicious.
     * Failure, skip and pending results have zero counts and both flags false.
     */
    @Environment(EnvType.CLIENT)
    public record ScanResult(Path path, boolean requiresQuarantine, boolean verifiedClean, int maliciousEngines, int suspiciousEngines, String outcome) {}

    @Environment(EnvType.CLIENT)
    private record TextResponse(int statusCode, String body) {}

    /**
     * Holds the three counts scanPath needs from last_analysis_stats. A file counts as verified
     * clean only with no malicious or suspicious engines and at least one clean engine, so an
     * all-zero result is never clean.
     */
    @Environment(EnvType.CLIENT)
    private record ScanVerdict(int malicious, int suspicious, int completedCleanEngines) {
        private boolean verifiedClean() {
            return malicious == 0 && suspicious == 0 && completedCleanEngines > 0;
        }
    }
}
