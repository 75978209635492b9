/*
 * Keeps snapshots of the download config's file list as pretty-printed JSON files in the
 * autodownload/snapshots folder under the config directory, lists them newest first, restores one
 * into the config, and deletes them. Loading, deleting and reading all pass the path through
 * requireSnapshotPath, which rejects paths that lead outside the snapshot folder, either by their
 * text or through links. Before any data is used, read also checks a size cap, an entry cap and
 * non-blank metadata.
 */
package com.galvitro.autodownload.client.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class SnapshotManager {
    /**
     * Files larger than this, 4 MiB, are rejected by read before their contents are loaded.
     */
    private static final long MAX_SNAPSHOT_BYTES = 4L * 1024L * 1024L;
    /**
     * Checked only after parsing, so an oversized list is still fully deserialized before it is
     * rejected.
     */
    private static final int MAX_SNAPSHOT_FILES = 4096;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path SNAPSHOT_DIR = FabricLoader.getInstance().getConfigDir().resolve("autodownload").resolve("snapshots");
    /**
     * Has second precision in the system time zone, so two snapshots made in the same second share
     * a base name and rely on nextAvailablePath for a suffix.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneId.systemDefault());

    private SnapshotManager() {
    }

    public static SnapshotInfo create(DownloadConfig config) throws IOException {
        Files.createDirectories(SNAPSHOT_DIR);
        Instant now = Instant.now();
        String baseName = "snapshot_" + FILE_TIME.format(now);
        Path snapshotPath = nextAvailablePath(baseName);
        // The stored name is the chosen file name without .json, so a clash gives names like
        // snapshot_T_1. The file list is copied into a new list.
        SnapshotData data = new SnapshotData(snapshotPath.getFileName().toString().replace(".json", ""), now.toString(), new ArrayList<>(config.getFiles()));
        Files.writeString(snapshotPath, GSON.toJson(data), StandardCharsets.UTF_8);
        return new SnapshotInfo(data.name, data.createdAt, snapshotPath);
    }

    /**
     * Returns an empty list when the folder is absent. Files that fail validation are logged and
     * skipped. If listing the folder itself fails, the error is logged and whatever was already
     * collected is returned.
     */
    public static List<SnapshotInfo> list() {
        if (!Files.isDirectory(SNAPSHOT_DIR)) {
            return List.of();
        }

        List<SnapshotInfo> result = new ArrayList<>();
        try (Stream<Path> stream = Files.list(SNAPSHOT_DIR)) {
            stream.filter(path -> path.getFileName().toString().endsWith(".json"))
                    .forEach(path -> {
                        try {
                            SnapshotData data = read(path);
                            result.add(new SnapshotInfo(data.name, data.createdAt, path));
                        } catch (Exception e) {
                            AutoDownloadMod.LOGGER.warn("Skipping invalid snapshot {}", path, e);
                        }
                    });
        } catch (IOException e) {
            AutoDownloadMod.LOGGER.error("Failed to list snapshots", e);
        }

        // createdAt holds Instant.toString text, so this compares ISO-8601 strings, newest first.
        result.sort(Comparator.comparing(SnapshotInfo::createdAt).reversed());
        return result;
    }

    public static void load(SnapshotInfo info, DownloadConfig config) throws IOException {
        Path path = requireSnapshotPath(info.path());
        SnapshotData data = read(path);
        // read throws before this line on any invalid snapshot, so the config is changed and saved
        // only with validated data.
        config.replaceFiles(data.files);
        config.save();
    }

    public static void delete(SnapshotInfo info) throws IOException {
        // A file that is already gone is not an error.
        Files.deleteIfExists(requireSnapshotPath(info.path()));
    }

    private static SnapshotData read(Path path) throws IOException {
        Path safePath = requireSnapshotPath(path);
        // Checking the size first keeps an oversized file from ever being read into memory.
        if (Files.size(safePath) > MAX_SNAPSHOT_BYTES) {
            throw new IOException("Snapshot exceeds the 4 MiB size limit");
        }
        SnapshotData data = GSON.fromJson(Files.readString(safePath, StandardCharsets.UTF_8), SnapshotData.class);
        // Gson yields null for empty input, so an empty file also fails here.
        if (data == null || data.files == null) {
            throw new IOException("Snapshot has no file list");
        }
        if (data.files.size() > MAX_SNAPSHOT_FILES) {
            throw new IOException("Snapshot exceeds the 4096-entry limit");
        }
        if (data.name == null || data.name.isBlank() || data.createdAt == null || data.createdAt.isBlank()) {
            throw new IOException("Snapshot metadata is incomplete");
        }
        return data;
    }

    /**
     * Throws IllegalArgumentException rather than IOException. On success it returns the absolute,
     * normalized path.
     */
    private static Path requireSnapshotPath(Path path) {
        Path root = SNAPSHOT_DIR.toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        // This lexical check catches dot-dot segments: snapshots/../x.json normalizes to the
        // parent folder and fails.
        if (!normalized.startsWith(root)) {
            throw new IllegalArgumentException("Snapshot path is outside the snapshot directory");
        }
        try {
            // Resolve symlinks through the nearest existing ancestor so links cannot escape the snapshot directory.
            Path rootReal = Files.exists(root) ? root.toRealPath() : root;
            Path existingAncestor = normalized;
            // toRealPath needs an existing file, so this walks up to the nearest ancestor that
            // exists, which also handles paths not yet created.
            while (existingAncestor != null && !Files.exists(existingAncestor)) {
                existingAncestor = existingAncestor.getParent();
            }
            if (existingAncestor == null) {
                throw new IllegalArgumentException("Snapshot path has no valid parent");
            }
            // Joins the ancestor's resolved real location with the remaining path that does not
            // exist yet.
            Path resolvedReal = existingAncestor.toRealPath()
                    .resolve(existingAncestor.relativize(normalized))
                    .normalize();
            // Compared with the real root, so the check still holds when the snapshot folder
            // itself is reached through a link.
            if (!resolvedReal.startsWith(rootReal)) {
                throw new IllegalArgumentException("Snapshot path cannot follow a link outside the snapshot directory");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not validate snapshot path", e);
        }
        return normalized;
    }

    private static Path nextAvailablePath(String baseName) {
        // Tries base.json, then base_1.json, base_2.json and so on until a name is free.
        Path path = SNAPSHOT_DIR.resolve(baseName + ".json");
        int suffix = 1;
        while (Files.exists(path)) {
            path = SNAPSHOT_DIR.resolve(baseName + "_" + suffix++ + ".json");
        }
        return path;
    }

    @Environment(EnvType.CLIENT)
    public record SnapshotInfo(String name, String createdAt, Path path) {
    }

    /**
     * Gson maps its fields to the JSON keys name, createdAt and files by reflection.
     */
    @Environment(EnvType.CLIENT)
    private static final class SnapshotData {
        private String name;
        private String createdAt;
        private List<DownloadEntry> files;

        private SnapshotData(String name, String createdAt, List<DownloadEntry> files) {
            this.name = name;
            this.createdAt = createdAt;
            this.files = files;
        }
    }
}
