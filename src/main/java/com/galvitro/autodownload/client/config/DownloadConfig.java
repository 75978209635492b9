/*
 * Loads and saves the client's download list and global settings as pretty-printed JSON under the
 * loader's config directory, with a block of "//" help lines written in front. load() writes and
 * returns defaults when the file is missing or holds only comments; otherwise it strips comment
 * lines, parses with Gson and runs normalize(). normalize() drops entries without a link and
 * rewrites string settings to their canonical form, and both save() and getFiles() call it.
 * Getters also clean values on read, so a hand-edited file with nulls or out-of-range numbers
 * still gives usable results.
 */
package com.galvitro.autodownload.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvitro.autodownload.AutoDownloadMod;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class DownloadConfig {
    /**
     * Bounds for clampParallelDownloads: for example, 0 becomes 1 and 25 becomes 10, whether the
     * value comes from the file or from the setter.
     */
    public static final int MIN_PARALLEL_DOWNLOADS = 1;
    public static final int MAX_PARALLEL_DOWNLOADS = 10;

    /**
     * Pretty printing keeps the saved JSON readable and editable by hand below the header.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("autodownload");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("downloads.json");
    /**
     * Written in front of the JSON on every save(). Every line starts with "//", so
     * stripCommentLines removes it again on load; a line added here without "//" or "#" would
     * reach the parser and make the whole file fail to load.
     */
    private static final String CONFIG_HEADER = """
        // Auto Dowloader configuration
        // This file is checked every launch.
        // Keep one entry per file inside "files".
        // Required fields:
        // - name: Display name in the UI
        // - link: Direct HTTPS download URL
        // - type: mod | resource_pack | shader_pack | saves | custom
        // - sha256 or sha512: checksum for the exact download (required for security)
        // Optional:
        // - fileName: Target file name (if blank, it will be auto-saved after first successful download)
        // - customPath: Required for type custom. Relative to the Minecraft game directory; absolute paths, .., and Auto Downloader's internal data directories are blocked.
        // - manual-update: true/false (local config only; one-time manual override from manual-link)
        // - manual-link: Direct HTTPS download URL used once when manual-update is true; it must match sha256
        //
        // Online mode:
        // - true: Download list is read only from Online-Link
        // - false: Download list is read only from "files" below
        // - both: Download list uses Online-Link and "files" below
        // - p-true: Try Online-Link first; if it fails, use "files" below
        // Online-Link: Must point to a .json file with this format:
        // {
        //   "files": [
        //     {
        //       "name": "Example Mod Name",
        //       "link": "https://example.com/mods/example-mod.jar",
        //       "type": "mod",
        //       "fileName": "",
        //       "sha256": "put_the_64_character_sha256_checksum_here",
        //       "manual-update": false,
        //       "manual-link": ""
        //     },
        //     {
        //       "name": "Example Resource Pack",
        //       "link": "https://example.com/resourcepacks/example-pack.zip",
        //       "type": "resource_pack",
        //       "fileName": "",
        //       "sha256": "put_the_64_character_sha256_checksum_here",
        //       "manual-update": false,
        //       "manual-link": ""
        //     }
        //   ]
        // }
        //
        // Online list permission:
        // - warning: Ask before using the online download list (default)
        // - true: Use the online download list without asking
        // - false: Ignore the online download list
        //
        // - enableVirusTotalScan: true/false (scan before installing downloads and scan trusted local entries on launch)
        // - virusTotalApiKey: Your VirusTotal API key
        //   When enabled, only a completed clean result is installed. Failed, pending, or unknown oversized files remain uninstalled.
        // - maxConcurrentDownloads: Max Parallel Downloads (how many files can download at the same time)
        // - warnOnUntrustedDownloads: true/false (warn before downloading outside Modrinth/CurseForge)
        //
        // Example entry:
        // {
        //   "name": "My Mod",
        //   "link": "https://example.com/file.jar",
        //   "type": "mod",
        //   "fileName": "",
        //   "sha256": "put_the_64_character_sha256_checksum_here",
        //   "manual-update": false,
        //   "manual-link": ""
        // }
        //
        // Custom path example (must stay inside the Minecraft game directory):
        // {
        //   "name": "Custom Library File",
        //   "link": "https://example.com/file.dat",
        //   "type": "custom",
        //   "customPath": "libraries/my-pack",
        //   "fileName": "file.dat",
        //   "sha256": "put_the_64_character_sha256_checksum_here"
        // }
        //
        // Example global setting:
        // "onlineMode": "false"
        // "onlineLink": ""
        // "onlineListPermission": "warning"
        // "enableVirusTotalScan": false
        // "virusTotalApiKey": ""
        // "maxConcurrentDownloads": 2
        // "warnOnUntrustedDownloads": true
        """;

    /**
     * Gson uses the field names as JSON keys and calls the implicit no-argument constructor, so a
     * key absent from the file keeps the initial value shown here. Renaming a field changes the
     * file format and resets that setting in existing files.
     */
    private boolean showPromptOnFirstLaunch = true;
    private boolean promptShown = false;
    private boolean enableVirusTotalScan = false;
    private String virusTotalApiKey = "";
    private int maxConcurrentDownloads = 2;
    private boolean warnOnUntrustedDownloads = true;
    /**
     * Kept as text and turned into OnlineConfigMode by fromUserValue on each read; normalize
     * stores back the enum's configValue().
     */
    private String onlineMode = "false";
    private String onlineLink = "";
    private String onlineListPermission = "warning";
    private List<DownloadEntry> files = new ArrayList<>();

    public static DownloadConfig load() {
        try {
            // The directory must exist before the default save and before the copy of an
            // unreadable file.
            Files.createDirectories(CONFIG_DIR);
            if (!Files.exists(CONFIG_PATH)) {
                DownloadConfig defaultConfig = createDefault();
                defaultConfig.save();
                return defaultConfig;
            }

            String raw = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            String cleanJson = stripCommentLines(raw);
            // A file holding only comments or whitespace is treated like a missing one and
            // overwritten with defaults.
            if (cleanJson.isBlank()) {
                DownloadConfig defaultConfig = createDefault();
                defaultConfig.save();
                return defaultConfig;
            }

            try (Reader reader = new StringReader(cleanJson)) {
                // Gson gives null when the document is the JSON literal null, so that case also
                // falls back to defaults.
                DownloadConfig loaded = GSON.fromJson(reader, DownloadConfig.class);
                if (loaded == null) {
                    loaded = createDefault();
                }
                // The parsed object is normalized but not saved, so cleaned values reach disk only
                // at the next save().
                loaded.normalize();
                return loaded;
            }
        } catch (Exception e) {
            // Any failure ends here, including I/O errors, malformed JSON and values of the wrong
            // JSON type.
            AutoDownloadMod.LOGGER.error("Failed to load config, using defaults", e);
            try {
                // The unreadable file is kept aside, so the next save() does not lose what it held.
                Files.copy(CONFIG_PATH, CONFIG_DIR.resolve("downloads.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            // These defaults are not saved, so the original file stays on disk until a later
            // save() replaces it.
            return createDefault();
        }
    }

    /**
     * Rewrites the whole file, so comment lines a user added by hand are lost, since load dropped
     * them; only CONFIG_HEADER is written again. I/O failures are logged and the caller gets no
     * signal.
     */
    public void save() {
        normalize();
        try {
            Files.createDirectories(CONFIG_DIR);
            String json = GSON.toJson(this);
            String content = CONFIG_HEADER + System.lineSeparator() + json + System.lineSeparator();
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                writer.write(content);
            }
        } catch (IOException e) {
            AutoDownloadMod.LOGGER.error("Failed to save config", e);
        }
    }

    public boolean shouldShowPromptOnFirstLaunch() {
        return showPromptOnFirstLaunch;
    }

    public boolean isPromptShown() {
        return promptShown;
    }

    public void setPromptShown(boolean promptShown) {
        this.promptShown = promptShown;
    }

    /**
     * Normalizes on every call, so entries whose link was cleared since the last call are removed.
     * It returns the stored list itself, and changes to it are what save() writes.
     */
    public List<DownloadEntry> getFiles() {
        normalize();
        return files;
    }

    public void replaceFiles(List<DownloadEntry> replacement) {
        // Copies the argument, so later changes to the caller's list do not reach this config;
        // null gives an empty list.
        files = replacement == null ? new ArrayList<>() : new ArrayList<>(replacement);
        normalize();
    }

    public boolean isVirusTotalScanEnabled() {
        return enableVirusTotalScan;
    }

    public void setVirusTotalScanEnabled(boolean enableVirusTotalScan) {
        this.enableVirusTotalScan = enableVirusTotalScan;
    }

    public String getVirusTotalApiKey() {
        // Null is possible when the file holds "virusTotalApiKey": null, because Gson then
        // overwrites the initial "".
        return virusTotalApiKey == null ? "" : virusTotalApiKey;
    }

    public void setVirusTotalApiKey(String virusTotalApiKey) {
        this.virusTotalApiKey = virusTotalApiKey == null ? "" : virusTotalApiKey.trim();
    }

    public int getMaxConcurrentDownloads() {
        // Clamped on read as well, because Gson can put any integer into the field directly.
        return clampParallelDownloads(maxConcurrentDownloads);
    }

    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        this.maxConcurrentDownloads = clampParallelDownloads(maxConcurrentDownloads);
    }

    public boolean shouldWarnOnUntrustedDownloads() {
        return warnOnUntrustedDownloads;
    }

    public void setWarnOnUntrustedDownloads(boolean warnOnUntrustedDownloads) {
        this.warnOnUntrustedDownloads = warnOnUntrustedDownloads;
    }

    public OnlineConfigMode getOnlineMode() {
        return OnlineConfigMode.fromUserValue(onlineMode);
    }

    public void setOnlineMode(OnlineConfigMode onlineMode) {
        this.onlineMode = onlineMode == null ? OnlineConfigMode.FALSE.configValue() : onlineMode.configValue();
    }

    public String getOnlineLink() {
        return onlineLink == null ? "" : onlineLink.trim();
    }

    public void setOnlineLink(String onlineLink) {
        this.onlineLink = onlineLink == null ? "" : onlineLink.trim();
    }

    public OnlineListPermission getOnlineListPermission() {
        return OnlineListPermission.fromUserValue(onlineListPermission);
    }

    public void setOnlineListPermission(OnlineListPermission onlineListPermission) {
        this.onlineListPermission = onlineListPermission == null ? OnlineListPermission.WARNING.configValue() : onlineListPermission.configValue();
    }

    public Path getConfigPath() {
        return CONFIG_PATH;
    }

    /**
     * Entries are filtered before they are normalized, so normalize is never called on a null
     * element. Each setting goes through its getter, so null text becomes "", text is trimmed, and
     * the mode and permission values are rewritten from their enums.
     */
    private void normalize() {
        if (files == null) {
            files = new ArrayList<>();
        }

        // Removes null elements, for example from "files": [null], and entries whose link is
        // missing, empty or only whitespace.
        files.removeIf(candidate -> candidate == null || !candidate.isValid());
        for (DownloadEntry entry : files) {
            entry.normalize();
        }
        virusTotalApiKey = getVirusTotalApiKey();
        onlineMode = getOnlineMode().configValue();
        onlineLink = getOnlineLink();
        onlineListPermission = getOnlineListPermission().configValue();
        maxConcurrentDownloads = clampParallelDownloads(maxConcurrentDownloads);
    }

    private static DownloadConfig createDefault() {
        return new DownloadConfig();
    }

    // Drops lines starting with "//" or "#" so the JSON parser only sees the data.
    private static String stripCommentLines(String rawContent) {
        StringBuilder builder = new StringBuilder();
        // \R matches \n, \r\n and \r, so files saved on any platform split the same way. The limit
        // -1 keeps trailing empty lines, and kept lines are joined with \n.
        String[] lines = rawContent.split("\\R", -1);
        for (String line : lines) {
            String trimmed = line.trim();
            // Only whole lines whose first non-space characters are "//" or "#" are dropped; a
            // comment after JSON on the same line is passed to the parser unchanged.
            if (trimmed.startsWith("//") || trimmed.startsWith("#")) {
                continue;
            }
            builder.append(line).append('\n');
        }
        // Trimming turns a comments-only file into "", which load() checks with isBlank().
        return builder.toString().trim();
    }

    private static int clampParallelDownloads(int value) {
        return Math.max(MIN_PARALLEL_DOWNLOADS, Math.min(MAX_PARALLEL_DOWNLOADS, value));
    }
}
