/*
 * Starts a large download and pauses it at once, checks that it stays paused and saves nothing,
 * then resumes it until it is saved. A second download is started and removed, and it must leave
 * neither a saved file nor an extra temporary file. Both entries share the same bytes and
 * checksum.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 6: Pause holds a running download until Resume; Remove stops one and leaves no file. */
class PauseRemoveTest {
    @Test
    void pauseHoldsResumeFinishesRemoveLeavesNoFile() throws Exception {
        // 2 MiB, large enough that the download is still running when Pause is clicked.
        byte[] big = new byte[2 * 1024 * 1024];
        Game.config("""
                {"warnOnUntrustedDownloads": false, "files": [
                  {"name": "Held", "link": "%s", "type": "resource_pack", "sha256": "%s"},
                  {"name": "Dropped", "link": "%s", "type": "resource_pack", "sha256": "%2$s"}
                ]}
                """.formatted(Game.host("held.zip", big), Game.sha256(big), Game.host("dropped.zip", big)));
        Game.launch();
        Game.await("Missing files detected");
        // Counted before any download, so files already in the temp folder are not taken as
        // leftovers.
        long partsBefore = partialFiles();

        Game.click("Download", " Held\n");
        Game.click("Pause", " Held\n");
        String frame = Game.idle(1500);
        // While paused, the row shows Paused and a Resume button.
        assertTrue(frame.contains("Paused") && frame.contains("\"Resume\" active"), frame);
        assertFalse(Files.exists(Game.DIR.resolve("resourcepacks/held.zip")));
        Game.click("Resume");
        Game.await("Saved: held.zip");

        Game.click("Download", " Dropped\n");
        Game.click("Remove", " Dropped\n");
        Game.await("Removed");
        Game.idle(500);
        assertFalse(Files.exists(Game.DIR.resolve("resourcepacks/dropped.zip")));
        // Remove left no extra partial file in the temp folder.
        assertEquals(partsBefore, partialFiles());
    }

    /**
     * Counts files in java.io.tmpdir whose names start with "autodownload-", which this test takes
     * as partial downloads.
     */
    private static long partialFiles() throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(file -> file.getFileName().toString().startsWith("autodownload-")).count();
        }
    }
}
