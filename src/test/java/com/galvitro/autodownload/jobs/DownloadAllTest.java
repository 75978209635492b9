/*
 * Writes a config with three missing resource packs and a limit of one download at a time,
 * launches the game, and presses Download All + Restart on the missing-files prompt. The frame
 * drawn right after must show one running download and two queued ones. Once the queue drains, the
 * game must stop with all three files in resourcepacks.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;

import net.minecraft.StandInGame;
import org.junit.jupiter.api.Test;

/** Job 5: Download All queues every entry, runs maxConcurrentDownloads at once, and stops the game when done. */
class DownloadAllTest {
    @Test
    void downloadAllRunsWithinTheLimitThenStopsTheGame() throws Exception {
        StringBuilder files = new StringBuilder();
        for (String name : new String[] {"a.zip", "b.zip", "c.zip"}) {
            // Adds a comma before every entry but the first, so the list joins into a valid JSON
            // array.
            files.append(files.isEmpty() ? "" : ",").append("""
                    {"name": "%s", "link": "%s", "type": "resource_pack", "sha256": "%s"}""".formatted(name, Game.host(name, name), Game.sha256(name)));
        }
        // Turning the untrusted-site warning off keeps a prompt from stopping each download.
        Game.config("{\"maxConcurrentDownloads\": 1, \"warnOnUntrustedDownloads\": false, \"files\": [" + files + "]}");
        Game.launch();
        Game.await("Missing files detected");

        Game.click("Download All + Restart");
        String frame = Game.frame();
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of times the text appears, here exactly one.
        assertEquals(1, frame.split("Downloading\\.\\.\\.", -1).length - 1, frame);
        // The other two downloads wait in the queue.
        assertEquals(2, frame.split("Pending Queue", -1).length - 1, frame);
        // Waits 20 seconds for all three downloads to finish and the game to stop.
        Game.idle(20_000);
        assertTrue(StandInGame.stopped());
        for (String name : new String[] {"a.zip", "b.zip", "c.zip"}) {
            assertTrue(Files.isRegularFile(Game.DIR.resolve("resourcepacks").resolve(name)), name);
        }
    }
}
