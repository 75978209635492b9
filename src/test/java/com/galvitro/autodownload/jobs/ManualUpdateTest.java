/*
 * Launches with three entries flagged for manual update, then checks that only the one with a new
 * link is downloaded at launch and recorded. Its new link and file name replace the old ones in
 * the config. The other two keep their links and show as missing, and no entry is still flagged
 * after launch.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 9: a manual update is downloaded once at launch and recorded; a blank or identical link just clears the flag. */
class ManualUpdateTest {
    @Test
    void manualLinkIsDownloadedOnceAndRecorded() throws Exception {
        byte[] jar = Game.modJar("2.0", "\"1.20.1\"");
        String manualLink = Game.host("new-2.0.jar", jar);
        // Updated points its manual link at the served jar. Blank has no manual link. Same's
        // manual link differs from its link only in case and surrounding spaces, so the update is
        // skipped and the flag cleared.
        Game.config("""
                {"files": [
                  {"name": "Updated", "link": "https://localhost:1/old.jar", "fileName": "old.jar", "type": "mod", "sha256": "%s",
                   "manual-update": true, "manual-link": "%s"},
                  {"name": "Blank", "link": "https://localhost:1/b.jar", "type": "mod", "sha256": "%3$s", "manual-update": true},
                  {"name": "Same", "link": "https://LOCALHOST:1/c.jar", "type": "mod", "sha256": "%3$s",
                   "manual-update": true, "manual-link": " https://localhost:1/c.jar "}
                ]}
                """.formatted(Game.sha256(jar), manualLink, "3".repeat(64)));
        Game.launch();

        String prompt = Game.await("Missing files detected");
        // Blank and Same still have no file and are listed as missing, while Updated was installed
        // before the prompt.
        assertTrue(prompt.contains(" Blank\n") && prompt.contains(" Same\n") && !prompt.contains("Updated"), prompt);
        assertTrue(Files.isRegularFile(Game.DIR.resolve("mods/new-2.0.jar")));
        String config = Game.config();
        assertTrue(config.contains("\"link\": \"" + manualLink + "\"") && config.contains("\"fileName\": \"new-2.0.jar\""), config);
        // All three flags are cleared, whether or not a download took place.
        assertFalse(config.contains("\"manual-update\": true"), config);
    }
}
