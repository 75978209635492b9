package com.galvitro.autodownload.client.download;

import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.config.DownloadType;
import com.galvitro.autodownload.client.security.VirusTotalScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Downloads configured entries over HTTPS into a temporary file, checks the checksum (and the
 * VirusTotal verdict when scanning is on), then moves the file into the entry's folder. At most
 * the configured number of downloads run at once; the others wait for a slot.
 */
@Environment(EnvType.CLIENT)
public final class DownloadManager {
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "AutoDownloader-Download");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards the two counters below; waiting downloads are woken when a slot frees or the limit changes.
     */
    private static final Object SLOTS = new Object();
    private static int maxParallelDownloads = DownloadConfig.MIN_PARALLEL_DOWNLOADS;
    private static int runningDownloads;

    private DownloadManager() {
    }

    public static void configureMaxParallelDownloads(int maxParallel) {
        synchronized (SLOTS) {
            maxParallelDownloads = Math.max(DownloadConfig.MIN_PARALLEL_DOWNLOADS, Math.min(DownloadConfig.MAX_PARALLEL_DOWNLOADS, maxParallel));
            SLOTS.notifyAll();
        }
    }

    public static DownloadTask downloadAsync(DownloadEntry entry, DownloadConfig config) {
        DownloadTask task = new DownloadTask();
        EXECUTOR.execute(() -> task.run(entry, config));
        return task;
    }

    /**
     * The configured file name in the entry's folder if it is there; otherwise a regular file in that
     * folder matching the entry's checksum, so a renamed file is found. Null when neither exists or
     * the folder is not allowed.
     */
    public static Path findConfiguredFile(DownloadEntry entry) {
        Path folder;
        try {
            folder = targetFolder(entry);
        } catch (IOException e) {
            return null;
        }
        if (isPlainFileName(entry.getFileName()) && Files.isRegularFile(folder.resolve(entry.getFileName()))) {
            return folder.resolve(entry.getFileName());
        }
        if (!entry.hasValidChecksum() || !Files.isDirectory(folder)) {
            return null;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted()
                .filter(file -> DownloadSecurityPolicy.matchesConfiguredChecksum(file, entry.getSha256(), entry.getSha512()))
                .findFirst()
                .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Links are trimmed and compared as URIs, which compare scheme and host without case. A link
     * that does not parse is never the same.
     */
    public static boolean linksPointToSameFile(DownloadEntry entry, String firstLink, String secondLink) {
        try {
            return URI.create(firstLink.trim()).equals(URI.create(secondLink.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads the entry's manual link with the entry's checksum and folder, under the name the link
     * gives, and waits for it.
     */
    public static Path downloadManualOverride(DownloadEntry entry, DownloadConfig config) throws Exception {
        DownloadEntry override = new DownloadEntry(entry.getName(), entry.getManualLink(), entry.getRawType(), "");
        override.setSha256(entry.getSha256());
        override.setSha512(entry.getSha512());
        override.setCustomPath(entry.getCustomPath());
        try {
            return downloadAsync(override, config).future().get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /**
     * The type's folder in the game directory. A custom entry's customPath is required, relative,
     * without "..", and neither outside the game directory nor in the mod's own folders.
     */
    private static Path targetFolder(DownloadEntry entry) throws IOException {
        Path gameDir = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        if (entry.getType() != DownloadType.CUSTOM) {
            return gameDir.resolve(entry.getType().getTargetFolder());
        }
        String customPath = entry.getCustomPath();
        if (customPath.isBlank()) {
            throw new IOException("customPath is required");
        }
        Path relative;
        try {
            relative = Path.of(customPath);
        } catch (Exception e) {
            throw new IOException("customPath is not a valid path");
        }
        if (relative.isAbsolute() || relative.getRoot() != null || customPath.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
            throw new IOException("customPath must be relative without ..");
        }
        Path folder = gameDir.resolve(relative).normalize();
        if (DownloadSecurityPolicy.isReservedInternalPath(gameDir, folder)) {
            throw new IOException("customPath is a reserved folder");
        }
        return folder;
    }

    /**
     * The entry's file name, else the last segment of the link's path with the type's default
     * extension when it has none.
     */
    private static String targetFileName(DownloadEntry entry) throws IOException {
        String fileName = entry.getFileName();
        if (fileName.isBlank()) {
            String path = URI.create(entry.getLink()).getPath();
            fileName = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            if (!fileName.isBlank() && !fileName.contains(".")) {
                fileName += entry.getType().getDefaultExtension();
            }
        }
        if (!isPlainFileName(fileName)) {
            throw new IOException("File name is not a plain name");
        }
        return fileName;
    }

    private static boolean isPlainFileName(String fileName) {
        return !fileName.isBlank() && !fileName.equals(".") && !fileName.equals("..")
            && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0 && fileName.indexOf('\0') < 0;
    }

    /**
     * One download. Pause holds the reading; remove stops it, closes the response being read and
     * deletes the partial file, and the future then ends with a CancellationException.
     */
    @Environment(EnvType.CLIENT)
    public static final class DownloadTask implements VirusTotalScanner.ScanCancellation {
        private final CompletableFuture<Path> future = new CompletableFuture<>();
        private volatile boolean paused;
        private volatile boolean removed;
        private InputStream responseBody;
        private Thread worker;

        private DownloadTask() {
        }

        public CompletableFuture<Path> future() {
            return future;
        }

        public synchronized void pause() {
            paused = true;
        }

        public synchronized void resume() {
            paused = false;
            notifyAll();
        }

        public boolean isPaused() {
            return paused;
        }

        public void remove() {
            InputStream body;
            synchronized (this) {
                removed = true;
                body = responseBody;
                if (worker != null) {
                    worker.interrupt();
                }
                notifyAll();
            }
            closeQuietly(body);
        }

        @Override
        public void checkCancelled() {
            if (removed) {
                throw new CancellationException("Download removed");
            }
        }

        @Override
        public void registerResponseBody(InputStream body) {
            synchronized (this) {
                responseBody = body;
                if (!removed) {
                    return;
                }
            }
            closeQuietly(body);
        }

        @Override
        public synchronized void clearResponseBody(InputStream body) {
            if (responseBody == body) {
                responseBody = null;
            }
        }

        private void run(DownloadEntry entry, DownloadConfig config) {
            synchronized (this) {
                worker = Thread.currentThread();
            }
            try {
                future.complete(install(entry, config));
            } catch (Throwable error) {
                future.completeExceptionally(removed ? new CancellationException("Download removed") : error);
            } finally {
                synchronized (this) {
                    worker = null;
                    // An interrupt from a late remove() must not reach the pool's next task.
                    Thread.interrupted();
                }
            }
        }

        private Path install(DownloadEntry entry, DownloadConfig config) throws Exception {
            if (!entry.isSecureDownload()) {
                throw new IOException("Needs an HTTPS link and a checksum");
            }
            Path folder = targetFolder(entry);
            Path target = folder.resolve(targetFileName(entry));
            acquireSlot();
            Path temporary = null;
            try {
                temporary = Files.createTempFile("autodownload-", ".part");
                download(URI.create(entry.getLink()), temporary);
                if (!DownloadSecurityPolicy.matchesConfiguredChecksum(temporary, entry.getSha256(), entry.getSha512())) {
                    throw new IOException("Checksum mismatch");
                }
                if (config.isVirusTotalScanEnabled()) {
                    VirusTotalScanner.ScanResult result = VirusTotalScanner.scanBeforeInstall(temporary, config.getVirusTotalApiKey(), this);
                    if (!result.verifiedClean() || result.requiresQuarantine()) {
                        throw new IOException("VirusTotal: " + result.outcome());
                    }
                }
                Files.createDirectories(folder);
                // Under the same lock as remove(), so a removed download is never installed.
                synchronized (this) {
                    checkCancelled();
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return target;
            } finally {
                if (temporary != null) {
                    Files.deleteIfExists(temporary);
                }
                releaseSlot();
            }
        }

        private void download(URI uri, Path temporary) throws IOException, InterruptedException {
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build();
            HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            registerResponseBody(response.body());
            try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temporary)) {
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IOException("HTTP status " + response.statusCode());
                }
                // Checks where redirects ended, as OnlineConfigLoader does.
                if (!"https".equalsIgnoreCase(response.uri().getScheme())) {
                    throw new IOException("Download redirect did not stay on HTTPS");
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    synchronized (this) {
                        while (paused && !removed) {
                            wait();
                        }
                    }
                    checkCancelled();
                    output.write(buffer, 0, read);
                }
            } finally {
                clearResponseBody(response.body());
            }
        }

        private void acquireSlot() throws InterruptedException {
            synchronized (SLOTS) {
                while (runningDownloads >= maxParallelDownloads) {
                    checkCancelled();
                    SLOTS.wait();
                }
                runningDownloads++;
            }
        }

        private static void releaseSlot() {
            synchronized (SLOTS) {
                runningDownloads--;
                SLOTS.notifyAll();
            }
        }

        private static void closeQuietly(InputStream body) {
            if (body == null) {
                return;
            }
            try {
                body.close();
            } catch (IOException ignored) {
            }
        }
    }
}
