/*
 * Drives the mod through a download that fails its checksum after Download All + Restart, and
 * checks that the game keeps running until the player clicks Restart.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import net.minecraft.StandInGame;
import org.junit.jupiter.api.Test;

/** Job 7 (and job 5's rule that a failed download holds the automatic restart): Restart stops the game. */
class RestartTest {
    @Test
    void failedDownloadHoldsTheRestartUntilRestartIsClicked() throws Exception {
        // The expected sha256 is sixty-four '2' characters, so the hosted bytes fail the check and
        // the test waits for the checksum mismatch.
        Game.config("""
                {"warnOnUntrustedDownloads": false, "files": [
                  {"name": "Broken", "link": "%s", "type": "mod", "sha256": "%s"}
                ]}
                """.formatted(Game.host("broken.jar", "broken"), "2".repeat(64)));
        Game.launch();
        Game.await("Missing files detected");

        Game.click("Download All + Restart");
        Game.await("Failed: Checksum mismatch");
        // The pause gives any automatic restart time to happen before stopped is checked.
        Game.idle(500);
        assertFalse(StandInGame.stopped());
        Game.click("Restart");
        assertTrue(StandInGame.stopped());
    }
}
