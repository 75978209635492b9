/*
 * Finds the installed file of each MOD entry through DownloadManager.findConfiguredFile, hashes it
 * with SHA-512, and sends every hash in one POST to the version_files/update endpoint, limited to
 * Fabric and InboxManager.MINECRAFT_VERSION. The reply is a JSON object keyed by those hashes. For
 * each hash, the chosen file's SHA-512 is compared with the local one, and only differing versions
 * become UpdateCandidate records. Each candidate pairs the old entry and file with a new entry.
 * Every exception is caught in check, so a failed or malformed reply gives an empty list.
 */
package com.galvitro.autodownload.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.config.DownloadType;
import com.galvitro.autodownload.client.download.DownloadManager;
import com.galvitro.autodownload.client.inbox.InboxManager;
import com.galvitro.autodownload.client.net.BoundedBodyReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Asks Modrinth, in one request, for the newest Fabric version for this Minecraft version of each
 * installed mod, going by the SHA-512 of its file.
 */
@Environment(EnvType.CLIENT)
public final class ModrinthUpdateChecker {
    /**
     * A system property can replace the base URL, which Game sets before the mod loads; the
     * default is the public Modrinth v2 API.
     */
    private static final String API_BASE = System.getProperty("autodownload.modrinth.api", "https://api.modrinth.com/v2");
    /**
     * 1 MiB; BoundedBodyReader stops reading past this, as its error text says.
     */
    private static final long MAX_RESPONSE_BYTES = 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder().create();
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private ModrinthUpdateChecker() {
    }

    /**
     * Any failure is logged and gives no candidates, so the launch goes on. No installed mod means
     * no request.
     */
    public static List<UpdateCandidate> check(List<DownloadEntry> entries) {
        // Keyed by lowercase hex SHA-512. Insertion order keeps the candidates in the same order
        // as the entries.
        Map<String, Installed> installed = new LinkedHashMap<>();
        try {
            for (DownloadEntry entry : entries) {
                // Types other than MOD, and entries whose file is absent or whose folder is
                // refused, get null and are not checked.
                Path file = entry.getType() == DownloadType.MOD ? DownloadManager.findConfiguredFile(entry) : null;
                if (file != null) {
                    // When two entries resolve to files with the same content, only the first is
                    // kept, since the hash is the key sent to Modrinth.
                    installed.putIfAbsent(sha512(file), new Installed(entry, file));
                }
            }
            if (installed.isEmpty()) {
                return List.of();
            }

            JsonObject versions = requestLatestVersions(installed.keySet());
            List<UpdateCandidate> candidates = new ArrayList<>();
            for (Map.Entry<String, Installed> current : installed.entrySet()) {
                // Hashes Modrinth has no match for are absent or non-objects and are skipped. A
                // "files" value that is not an array throws, and that drops all candidates.
                JsonElement version = versions.get(current.getKey());
                if (version == null || !version.isJsonObject()) {
                    continue;
                }
                JsonObject file = primaryFile(version.getAsJsonObject().getAsJsonArray("files"));
                if (file == null) {
                    continue;
                }
                // The same SHA-512 means the installed file is already the newest one.
                String sha512 = file.getAsJsonObject("hashes").get("sha512").getAsString();
                // The local hash is lowercase from HexFormat, so the case of the server's hex does
                // not matter.
                if (sha512.equalsIgnoreCase(current.getKey())) {
                    continue;
                }
                DownloadEntry currentEntry = current.getValue().entry();
                // Keeps the name and raw type, takes the URL and file name from Modrinth, and sets
                // only SHA-512 as its checksum.
                DownloadEntry updatedEntry = new DownloadEntry(currentEntry.getName(), file.get("url").getAsString(),
                    currentEntry.getRawType(), file.get("filename").getAsString());
                updatedEntry.setSha512(sha512);
                candidates.add(new UpdateCandidate(currentEntry, current.getValue().file(), updatedEntry,
                    version.getAsJsonObject().get("version_number").getAsString()));
            }
            return candidates;
        } catch (Exception e) {
            // Only the exception's toString is logged, with no stack trace.
            AutoDownloadMod.LOGGER.warn("Modrinth update check failed: {}", e.toString());
            return List.of();
        }
    }

    /**
     * Posts the hashes with the algorithm name and filters, and returns the parsed top-level
     * object.
     */
    private static JsonObject requestLatestVersions(Collection<String> hashes) throws IOException, InterruptedException {
        String body = GSON.toJson(Map.of(
            "hashes", hashes,
            "algorithm", "sha512",
            "loaders", List.of("fabric"),
            "game_versions", List.of(InboxManager.MINECRAFT_VERSION)
        ));
        HttpRequest request = HttpRequest.newBuilder(URI.create(API_BASE + "/version_files/update"))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json")
            .header("User-Agent", AutoDownloadMod.MOD_NAME + " (" + AutoDownloadMod.MOD_ID + ")")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            // The try-with-resources closes the body on every exit, including these early throws.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("HTTP status " + response.statusCode());
            }
            // response.uri() is the address after any redirects were followed, so a hop to plain
            // HTTP is refused.
            if (!"https".equalsIgnoreCase(response.uri().getScheme())) {
                throw new IOException("Modrinth response did not stay on HTTPS");
            }
            // Both the size cap and a 15-second read limit apply; either failure throws
            // IOException.
            String json = new String(BoundedBodyReader.read(input, MAX_RESPONSE_BYTES, Duration.ofSeconds(15),
                "Modrinth response is larger than 1 MiB", "Modrinth response timed out"), StandardCharsets.UTF_8);
            // A top-level value that is not an object throws here and is caught in check.
            return JsonParser.parseString(json).getAsJsonObject();
        }
    }

    /** The primary file, else the first one; null when there is none. */
    private static JsonObject primaryFile(JsonArray files) {
        // Null when the version has no "files" key or an empty array.
        if (files == null || files.isEmpty()) {
            return null;
        }
        for (JsonElement file : files) {
            // For [A without primary, B primary true], B is returned; when no file is marked
            // primary, A is returned.
            JsonElement primary = file.getAsJsonObject().get("primary");
            if (primary != null && primary.getAsBoolean()) {
                return file.getAsJsonObject();
            }
        }
        return files.get(0).getAsJsonObject();
    }

    /**
     * The file is streamed through the digest into a null sink, so it is never held in memory
     * whole. The result is 128 lowercase hex digits.
     */
    private static String sha512(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    @Environment(EnvType.CLIENT)
    private record Installed(DownloadEntry entry, Path file) {
    }

    /**
     * versionNumber is the reply's version_number for the new file.
     */
    @Environment(EnvType.CLIENT)
    public record UpdateCandidate(DownloadEntry currentEntry, Path currentFile, DownloadEntry updatedEntry, String versionNumber) {
    }
}
