/*
 * Decides whether a target path is off limits and whether a downloaded file matches its expected
 * digest. isReservedInternalPath compares slash-separated, lowercased paths relative to the game
 * directory, and matchesConfiguredChecksum streams the file through hash and toHex before a
 * case-insensitive hex comparison.
 */
package com.galvitro.autodownload.client.download;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Local path and checksum rules for downloaded content. */
@Environment(EnvType.CLIENT)
final class DownloadSecurityPolicy {
    private static final Path CONFIG_METADATA = Path.of("config", "autodownload");
    private static final Path QUARANTINE = Path.of("autodownload-quarantine");

    private DownloadSecurityPolicy() {}

    /** Paths outside the game directory, or inside the mod's metadata or quarantine folders, are reserved. */
    static boolean isReservedInternalPath(Path gameDir, Path candidate) {
        Path normalizedGame = gameDir.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, so "mods/../../x" collapses before
        // this prefix test and counts as outside.
        if (!normalizedCandidate.startsWith(normalizedGame)) {
            return true;
        }
        // Backslashes become slashes and case is folded, so "Config\AutoDownload\x" compares equal
        // to "config/autodownload/x".
        String relative = normalizedGame.relativize(normalizedCandidate).toString()
                .replace('\\', '/')
                .toLowerCase(Locale.ROOT);
        String configMetadata = CONFIG_METADATA.toString().replace('\\', '/');
        String quarantine = QUARANTINE.toString().replace('\\', '/');
        // The trailing "/" in the prefix checks stops a sibling such as
        // "config/autodownload-extra" from matching.
        return relative.equals(configMetadata)
                || relative.startsWith(configMetadata + "/")
                || relative.equals(quarantine)
                || relative.startsWith(quarantine + "/");
    }

    /** Checks a regular, non-link file against the configured digest, preferring SHA-512 over SHA-256. */
    static boolean matchesConfiguredChecksum(Path path, String sha256, String sha512) {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) {
            return false;
        }
        try {
            // A well-formed SHA-512 value decides alone; SHA-256 is used only when the SHA-512
            // value is null or not exactly 128 hex digits.
            if (sha512 != null && sha512.matches("[0-9a-fA-F]{128}")) {
                return sha512.equalsIgnoreCase(hash(path, "SHA-512"));
            }
            return sha256 != null && sha256.matches("[0-9a-fA-F]{64}")
                    && sha256.equalsIgnoreCase(hash(path, "SHA-256"));
        } catch (Exception ignored) {
            // Read errors or an unavailable algorithm count as a mismatch instead of propagating.
            return false;
        }
    }

    private static String hash(Path path, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Each byte gives two lowercase hex digits, so a 64-byte SHA-512 digest yields 128
            // characters.
            result.append(String.format("%02x", value));
        }
        return result.toString();
    }
}
