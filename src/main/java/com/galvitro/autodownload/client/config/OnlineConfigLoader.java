/*
 * Fetches a remote JSON list of download entries over HTTPS and returns only those with an https
 * link and a well-formed checksum, marked as online and with manual update cleared. fetchFiles
 * checks the URL, the status code, the final URL after redirects and the declared size, then reads
 * at most 1 MiB through BoundedBodyReader and parses it into OnlineFileList. URL, network and
 * status problems are thrown as IOException; any exception while reading or parsing the body is
 * logged and gives an empty list.
 */
package com.galvitro.autodownload.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.net.BoundedBodyReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class OnlineConfigLoader {
    /**
     * 1 MiB, that is 1,048,576 bytes, used both for the Content-Length check and as the cap for
     * the bounded read.
     */
    private static final long MAX_ONLINE_CONFIG_BYTES = 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * With Redirect.NORMAL, Java's client does not follow a redirect from HTTPS to HTTP;
     * fetchFiles still checks the final URI itself.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private OnlineConfigLoader() {
    }

    public static List<DownloadEntry> fetchFiles(String link) throws IOException, InterruptedException {
        if (link == null || link.isBlank()) {
            // A blank link means no online list and makes no request.
            return List.of();
        }

        URI configUri = requireHttpsUri(link);

        HttpRequest request = HttpRequest.newBuilder(configUri)
            .timeout(Duration.ofSeconds(15))
            .header("Accept", "application/json")
            .GET()
            .build();

        HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // The body stream is closed before each throw, so the connection is released even though
        // the body is not read.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IOException("HTTP status " + response.statusCode());
        }
        // response.uri() is the URI after any redirects, so a chain that ends outside HTTPS is
        // rejected.
        if (!isHttpsUri(response.uri())) {
            response.body().close();
            throw new IOException("Online config redirect did not stay on HTTPS");
        }

        // A missing header gives -1 and passes this check; the bounded read below still caps the
        // size.
        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (contentLength > MAX_ONLINE_CONFIG_BYTES) {
            response.body().close();
            throw new IOException("Online config is larger than 1 MiB");
        }

        try (InputStream input = response.body();
             Reader reader = new StringReader(new String(
                 BoundedBodyReader.read(
                     input,
                     MAX_ONLINE_CONFIG_BYTES,
                     Duration.ofSeconds(15),
                     "Online config is larger than 1 MiB",
                     "Online config response timed out"
                 ),
                 StandardCharsets.UTF_8
             ))) {
            OnlineFileList fileList = GSON.fromJson(reader, OnlineFileList.class);
            if (fileList == null || fileList.files == null) {
                return List.of();
            }

            List<DownloadEntry> validFiles = new ArrayList<>();
            for (DownloadEntry entry : fileList.files) {
                // Null entries and entries without an https link or a well-formed checksum are
                // dropped without a message.
                if (entry != null && entry.isSecureDownload()) {
                    // A remote list cannot trigger a one-time manual override, because
                    // manual-update and manual-link are cleared.
                    entry.resetManualUpdate();
                    entry.markOnlineSource();
                    validFiles.add(entry);
                }
            }
            return validFiles;
        } catch (Exception e) {
            AutoDownloadMod.LOGGER.warn("Online download config was not valid JSON: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Trims the value and turns URI.create's IllegalArgumentException into IOException, so callers
     * handle a single exception type.
     */
    private static URI requireHttpsUri(String value) throws IOException {
        try {
            URI uri = URI.create(value.trim());
            if (!isHttpsUri(uri)) {
                throw new IOException("Online config URL must use HTTPS");
            }
            return uri;
        } catch (IllegalArgumentException e) {
            throw new IOException("Online config URL is invalid", e);
        }
    }

    private static boolean isHttpsUri(URI uri) {
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null
            && !uri.getHost().isBlank();
    }

    @Environment(EnvType.CLIENT)
    private static final class OnlineFileList {
        private List<DownloadEntry> files;
    }
}
