/*
 * Records downloaded mod jars whose fabric.mod.json "depends.minecraft" requirements exclude
 * 1.20.1, keeping them in a JSON list under the config directory until the user deletes, disables
 * or ignores them. inspectAndRecord reads the jar metadata, tests it, derives a hashed id and
 * appends a new item, while the other public methods read, filter or rewrite that list. Every
 * change loads the whole file, edits it in memory and writes it back, and all public static
 * methods synchronize on the class so these cycles do not interleave. Stored paths are relative to
 * the game directory and pass through resolveItemPath before any file is touched.
 */
package com.galvitro.autodownload.client.inbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.config.DownloadType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/** Tracks downloaded mod jars whose declared Minecraft support does not include this client. */
@Environment(EnvType.CLIENT)
public final class InboxManager {
    public static final String MINECRAFT_VERSION = "1.20.1";

    /**
     * Cap of 1,048,576 bytes on fabric.mod.json, applied to both the declared entry size and the
     * bytes actually read.
     */
    private static final int MAX_METADATA_BYTES = 1_048_576;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type ITEM_LIST_TYPE = new TypeToken<List<InboxItem>>() {}.getType();
    private static final Path INBOX_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("autodownload").resolve("inbox.json");

    private InboxManager() {}

    /** Records a mod jar in the inbox when its declared Minecraft requirements exclude this version. */
    public static synchronized void inspectAndRecord(Path file, DownloadEntry entry) {
        // Only MOD entries whose file name ends in ".jar", in any case, are inspected; anything
        // else returns silently.
        if (file == null || entry == null || entry.getType() != DownloadType.MOD
                || !file.getFileName().toString().toLowerCase().endsWith(".jar")) {
            return;
        }
        try {
            JarMetadata metadata = readJarMetadata(file);
            // Jars without a readable minecraft dependency yield null and are not recorded, just
            // like jars that support this version.
            if (metadata == null || supportsMinecraft(metadata.minecraftRequirements())) {
                return;
            }
            String relativePath = relativeGamePath(file);
            // The id hashes path, mod version and requirement list together, e.g.
            // "mods/x.jar|2.0|[>=1.21]", so the same jar is deduplicated while a new version at
            // the same path gets a fresh entry.
            String id = stableId(relativePath + "|" + metadata.modVersion()
                    + "|" + metadata.minecraftRequirements());
            List<InboxItem> items = loadAll();
            // Existing items, ignored ones included, block re-adding, so an ignored jar stays
            // ignored on later downloads.
            if (items.stream().noneMatch(item -> item.id.equals(id))) {
                items.add(new InboxItem(id, entry.getName(), relativePath,
                        metadata.modVersion(), metadata.minecraftRequirements(), false));
                saveAll(items);
            }
        } catch (Exception exception) {
            // Failures here, including a file outside the game directory rejected by
            // relativeGamePath, are logged and never reach the caller.
            AutoDownloadMod.LOGGER.warn("Could not inspect downloaded mod metadata for {}", file, exception);
        }
    }

    public static synchronized List<InboxItem> activeItems() {
        List<InboxItem> active = new ArrayList<>();
        for (InboxItem item : loadAll()) {
            try {
                // Items whose file has disappeared stay in the JSON but drop out of this view.
                if (!item.ignored && Files.exists(resolveItemPath(item))) {
                    active.add(item);
                }
            } catch (Exception ignored) {
                // A path rejected by resolveItemPath skips only that item, not the whole list.
                AutoDownloadMod.LOGGER.warn("Skipping unsafe inbox path {}", item.filePath);
            }
        }
        return active;
    }

    public static synchronized int activeCount() {
        return activeItems().size();
    }

    public static synchronized void deleteFile(InboxItem item) throws IOException {
        // The entry is removed even if the file is already gone; a rejected path throws before
        // either step.
        Files.deleteIfExists(resolveItemPath(item));
        remove(item);
    }

    public static synchronized void disableFile(InboxItem item) throws IOException {
        Path source = resolveItemPath(item);
        if (Files.exists(source)) {
            // "mods/x.jar" becomes "mods/x.jar.disabled", replacing any earlier disabled copy.
            Path target = source.resolveSibling(source.getFileName() + ".disabled");
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
        remove(item);
    }

    public static synchronized void ignore(InboxItem item) {
        List<InboxItem> items = loadAll();
        // Matching by id against a freshly loaded list lets a stale copy of the item still update
        // the stored one.
        items.stream().filter(candidate -> candidate.id.equals(item.id))
                .forEach(candidate -> candidate.ignored = true);
        saveAll(items);
    }

    private static void remove(InboxItem item) {
        List<InboxItem> items = loadAll();
        items.removeIf(candidate -> candidate.id.equals(item.id));
        saveAll(items);
    }

    private static JarMetadata readJarMetadata(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry metadataEntry = zip.getEntry("fabric.mod.json");
            // getSize can be -1 when unknown, so the bounded read below enforces the limit as
            // well.
            if (metadataEntry == null || metadataEntry.getSize() > MAX_METADATA_BYTES) {
                return null;
            }
            try (InputStream input = zip.getInputStream(metadataEntry)) {
                // Reading one byte past the cap tells an entry of exactly 1,048,576 bytes
                // (accepted) from a longer one (rejected).
                byte[] bytes = input.readNBytes(MAX_METADATA_BYTES + 1);
                if (bytes.length > MAX_METADATA_BYTES) {
                    throw new IOException("fabric.mod.json exceeds the metadata size limit");
                }
                JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                // A missing "version" becomes "unknown"; a value getAsString cannot read throws,
                // and inspectAndRecord logs it.
                String modVersion = root.has("version") ? root.get("version").getAsString() : "unknown";
                JsonObject depends = root.getAsJsonObject("depends");
                if (depends == null || !depends.has("minecraft")) {
                    return null;
                }
                List<String> requirements = new ArrayList<>();
                JsonElement minecraft = depends.get("minecraft");
                // The requirement may be one string like ">=1.20" or an array like ["1.19.x",
                // "1.20.x"]; an object or JSON null leaves the list empty, so the jar is skipped.
                if (minecraft.isJsonArray()) {
                    for (JsonElement value : minecraft.getAsJsonArray()) {
                        requirements.add(value.getAsString());
                    }
                } else if (minecraft.isJsonPrimitive()) {
                    requirements.add(minecraft.getAsString());
                }
                return requirements.isEmpty() ? null : new JarMetadata(modVersion, requirements);
            }
        }
    }

    private static boolean supportsMinecraft(List<String> requirements) {
        try {
            Version target = Version.parse(MINECRAFT_VERSION);
            Collection<VersionPredicate> predicates = VersionPredicate.parse(requirements);
            // Array entries are alternatives: any one predicate accepting 1.20.1 is enough, so
            // ["1.19.x", "1.20.x"] passes.
            return predicates.stream().anyMatch(predicate -> predicate.test(target));
        } catch (Exception ignored) {
            // An unparsable requirement counts as unsupported, so such jars get recorded.
            return false;
        }
    }

    private static List<InboxItem> loadAll() {
        if (!Files.exists(INBOX_PATH)) {
            return new ArrayList<>();
        }
        try {
            List<InboxItem> items = GSON.fromJson(Files.readString(INBOX_PATH, StandardCharsets.UTF_8), ITEM_LIST_TYPE);
            // A new ArrayList keeps the result mutable for callers, and a file holding "null"
            // becomes an empty list.
            return items == null ? new ArrayList<>() : new ArrayList<>(items);
        } catch (Exception exception) {
            AutoDownloadMod.LOGGER.error("Failed to read inbox", exception);
            // An unreadable file reads as empty, so the next save replaces it with only the
            // current items.
            return new ArrayList<>();
        }
    }

    private static void saveAll(List<InboxItem> items) {
        try {
            Files.createDirectories(INBOX_PATH.getParent());
            Files.writeString(INBOX_PATH, GSON.toJson(items), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            AutoDownloadMod.LOGGER.error("Failed to save inbox", exception);
        }
    }

    private static String relativeGamePath(Path path) {
        Path gameDir = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(gameDir)) {
            throw new IllegalArgumentException("Inbox file is outside the Minecraft directory");
        }
        return gameDir.relativize(normalized).toString().replace('\\', '/');
    }

    private static Path resolveItemPath(InboxItem item) {
        Path gameDir = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
        // The lexical check comes first: a stored "../x" normalizes outside the game directory and
        // is rejected.
        Path resolved = gameDir.resolve(item.filePath).normalize();
        if (!resolved.startsWith(gameDir)) {
            throw new IllegalArgumentException("Inbox path is outside the Minecraft directory");
        }
        try {
            Path gameReal = Files.exists(gameDir) ? gameDir.toRealPath() : gameDir;
            Path existingAncestor = resolved;
            // The file may not exist, so the nearest existing ancestor is resolved through links
            // and the missing tail is appended to it.
            while (existingAncestor != null && !Files.exists(existingAncestor)) {
                existingAncestor = existingAncestor.getParent();
            }
            if (existingAncestor == null) {
                throw new IllegalArgumentException("Inbox path has no valid parent");
            }
            Path resolvedReal = existingAncestor.toRealPath()
                    .resolve(existingAncestor.relativize(resolved)).normalize();
            // This catches a folder inside the game directory that links elsewhere, e.g. a "mods"
            // link pointing outside, which the lexical check cannot see.
            if (!resolvedReal.startsWith(gameReal)) {
                throw new IllegalArgumentException("Inbox path cannot follow a link outside the Minecraft directory");
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Could not validate inbox path", exception);
        }
        return resolved;
    }

    private static String stableId(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    @Environment(EnvType.CLIENT)
    private record JarMetadata(String modVersion, List<String> minecraftRequirements) {}

    @Environment(EnvType.CLIENT)
    public static final class InboxItem {
        private String id;
        private String name;
        private String filePath;
        private String modVersion;
        private List<String> minecraftRequirements;
        private boolean ignored;

        private InboxItem(
                String id,
                String name,
                String filePath,
                String modVersion,
                List<String> minecraftRequirements,
                boolean ignored
        ) {
            this.id = id;
            this.name = name;
            this.filePath = filePath;
            this.modVersion = modVersion;
            this.minecraftRequirements = minecraftRequirements;
            this.ignored = ignored;
        }

        public String name() {
            return name;
        }

        public String filePath() {
            return filePath;
        }

        public String modVersion() {
            return modVersion;
        }

        public String requirementText() {
            // Alternatives are joined for display, e.g. [">=1.21", "1.19.x"] gives ">=1.21 or
            // 1.19.x".
            return String.join(" or ", minecraftRequirements);
        }
    }
}
