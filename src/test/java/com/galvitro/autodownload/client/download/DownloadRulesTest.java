/*
 * Checks the download rules straight against DownloadSecurityPolicy and DownloadManager: which
 * checksum is used, which paths are reserved, how an installed file is matched to an entry, how a
 * download's file name is picked and checked, and how the parallel-download limit holds tasks
 * back. Each test writes real files under Game.DIR, and Game.host serves the bytes for any
 * download it needs. configureMaxParallelDownloads is a static setting of DownloadManager, so the
 * queue test sets the limit itself before it queues anything.
 */
package com.galvitro.autodownload.client.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;
import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Checksum, path, name and queue rules that every download rests on. */
class DownloadRulesTest {
    private static final Path GAME = Game.DIR;
    /**
     * Loaded once for the class and passed to every downloadAsync call below.
     */
    private static final DownloadConfig CONFIG = DownloadConfig.load();

    @Test
    void checksumPrefersAWellFormedSha512AndRefusesLinks() throws Exception {
        Path file = Game.write("mods/a.jar", "a");
        String sha256 = Game.sha256("a");
        // "not-a-sha512" is not a well-formed SHA-512, so the check falls back to the SHA-256 of
        // "a", which matches.
        assertTrue(DownloadSecurityPolicy.matchesConfiguredChecksum(file, sha256, "not-a-sha512"));
        // A well-formed 128-digit SHA-512 that is not the file's takes precedence, so the check
        // fails even though the SHA-256 matches.
        assertFalse(DownloadSecurityPolicy.matchesConfiguredChecksum(file, sha256, "0".repeat(128)));
        Path link = Files.createSymbolicLink(GAME.resolve("mods/link.jar"), file);
        // The link points at a file whose SHA-256 matches, yet a symbolic link is refused.
        assertFalse(DownloadSecurityPolicy.matchesConfiguredChecksum(link, sha256, ""));
    }

    @Test
    void reservedPathsAreOutsideOrInsideTheModsOwnFolders() {
        // A path that climbs out of the game directory counts as reserved.
        assertTrue(DownloadSecurityPolicy.isReservedInternalPath(GAME, GAME.resolve("../elsewhere")));
        // The mixed-case Config/AutoDownload folder, reached through mods/.., is also reserved, so
        // the path is expected to be normalised and compared without regard to case.
        assertTrue(DownloadSecurityPolicy.isReservedInternalPath(GAME, GAME.resolve("mods/../Config/AutoDownload/list")));
        assertTrue(DownloadSecurityPolicy.isReservedInternalPath(GAME, GAME.resolve("autodownload-quarantine")));
        // A sibling whose name only starts like the mod's folder is not reserved, so the match is
        // on whole folder names and not on a string prefix.
        assertFalse(DownloadSecurityPolicy.isReservedInternalPath(GAME, GAME.resolve("config/autodownload-extra")));
    }

    @Test
    void installedFilesAreFoundByNameThenByChecksum() throws Exception {
        Game.write("shaderpacks/renamed.zip", "shader");
        Game.write("shaderpacks/named.zip", "anything");
        DownloadEntry byChecksum = entry("https://localhost:1/s.zip", "shader_pack", Game.sha256("shader"));
        // The file named.zip does not have this SHA-256, so this entry can only be found by its
        // file name.
        DownloadEntry byName = entry("https://localhost:1/n.zip", "shader_pack", "5".repeat(64));
        byName.setFileName("named.zip");
        DownloadEntry escaping = entry("https://localhost:1/c.zip", "custom", Game.sha256("shader"));
        // shaderpacks/../../x resolves above the game directory.
        escaping.setCustomPath("shaderpacks/../../x");

        // The entry has no file name, so renamed.zip is found through the SHA-256 of "shader".
        assertEquals("renamed.zip", DownloadManager.findConfiguredFile(byChecksum).getFileName().toString());
        assertEquals("named.zip", DownloadManager.findConfiguredFile(byName).getFileName().toString());
        // The entry's checksum matches a file in shaderpacks, but its custom path leaves the game
        // directory, so no file is returned.
        assertNull(DownloadManager.findConfiguredFile(escaping));
        // Surrounding spaces are trimmed and the scheme and host are compared without regard to
        // case, so these two links count as the same.
        assertTrue(DownloadManager.linksPointToSameFile(byName, "HTTPS://LocalHost:1/a.zip ", "https://localhost:1/a.zip"));
        // Case still matters in the path, so A.zip and a.zip are different files.
        assertFalse(DownloadManager.linksPointToSameFile(byName, "https://localhost:1/A.zip", "https://localhost:1/a.zip"));
        // A space in the host makes the link invalid, so even two identical strings do not match.
        assertFalse(DownloadManager.linksPointToSameFile(byName, "https://local host/a.zip", "https://local host/a.zip"));
    }

    @Test
    void namesComeFromTheLinkWithTheTypesExtensionAndMustBePlain() throws Exception {
        DownloadEntry bare = entry(Game.host("world", "world"), "saves", Game.sha256("world"));
        // The link ends in "world" with no extension, so the saves type adds .zip and the file
        // lands at saves/world.zip.
        assertEquals(GAME.resolve("saves/world.zip"), DownloadManager.downloadAsync(bare, CONFIG).future().get(10, TimeUnit.SECONDS));

        DownloadEntry separated = entry(Game.host("plain.zip", "plain"), "saves", Game.sha256("plain"));
        separated.setFileName("../plain.zip");
        // A failed download completes its future exceptionally, so get() throws ExecutionException
        // and the reason is in the cause's message.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> DownloadManager.downloadAsync(separated, CONFIG).future().get());
        assertEquals("File name is not a plain name", failure.getCause().getMessage());
        // Replacing "gone" with "absent" in the link points it at a path the server does not
        // serve, so the download fails with 404.
        DownloadEntry missing = entry(Game.host("gone.zip", "gone").replace("gone", "absent"), "saves", Game.sha256("gone"));
        failure = assertThrows(ExecutionException.class, () -> DownloadManager.downloadAsync(missing, CONFIG).future().get());
        assertEquals("HTTP status 404", failure.getCause().getMessage());
    }

    @Test
    void downloadsBeyondTheLimitWaitUntilItIsRaised() throws Exception {
        byte[] big = new byte[1024 * 1024];
        // Only one download may run at a time from here on.
        DownloadManager.configureMaxParallelDownloads(1);
        DownloadManager.DownloadTask held = DownloadManager.downloadAsync(entry(Game.host("held.zip", big), "saves", Game.sha256(big)), CONFIG);
        // Pausing the large download keeps it in its one slot without letting it finish.
        held.pause();
        Thread.sleep(500);
        DownloadManager.DownloadTask waiting = DownloadManager.downloadAsync(entry(Game.host("small.zip", "small"), "saves", Game.sha256("small")), CONFIG);
        // The second task has a full second to run, and it must not, because the only slot is
        // held.
        Thread.sleep(1000);
        assertFalse(waiting.future().isDone());

        // Raising the limit to 2 frees a slot for the waiting task while the paused one still
        // holds its own.
        DownloadManager.configureMaxParallelDownloads(2);
        assertEquals("small.zip", waiting.future().get(10, TimeUnit.SECONDS).getFileName().toString());
        held.resume();
        assertEquals("held.zip", held.future().get(10, TimeUnit.SECONDS).getFileName().toString());
    }

    /**
     * Builds an entry named "Entry" with the given link and type, an empty fourth argument and the
     * expected SHA-256.
     */
    private static DownloadEntry entry(String link, String type, String sha256) {
        DownloadEntry entry = new DownloadEntry("Entry", link, type, "");
        entry.setSha256(sha256);
        return entry;
    }
}
