package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import org.junit.jupiter.api.Test;

/** Job 2: a hand-edited config is understood, and written back normalised when the mod saves. */
class HandEditedConfigTest {
    @Test
    void handEditedSpellingsAreUnderstoodAndSavedNormalised() throws Exception {
        // Lines starting with // or #, mixed case, the spelling "Resource-Packs", an uppercase
        // checksum, a concurrency above the cap, and an entry with a blank link must all be read
        // without error.
        Game.config("""
                // my pack
                # hash comments too
                {
                  "onlineMode": "P-True",
                  "onlineListPermission": " ALLOW ",
                  "maxConcurrentDownloads": 25,
                  "files": [
                    {"name": "Pack", "link": "https://localhost:1/pack.zip", "type": "Resource-Packs", "sha256": "%s"},
                    {"name": "Blank", "link": "  ", "type": "mod"}
                  ]
                }
                """.formatted("A".repeat(64)));
        Game.launch();

        // "Resource-Packs" is understood as the resource-pack type and listed under that section.
        Game.await("Resources Pack");
        Game.click("⚙");
        String settings = Game.await("Auto Dowloader Settings");
        // " ALLOW " is trimmed and read as permission TRUE.
        assertTrue(settings.contains(" TRUE"), settings);
        // The only Toggle flips the untrusted-download warning, which the saved config then holds
        // as false.
        Game.click("Toggle", "\"Toggle\"");
        Game.click("Apply");

        String saved = Game.config();
        // onlineMode is saved in lower case, the permission as "true", the concurrency capped at
        // 10 and the checksum in lower case.
        assertTrue(saved.contains("\"onlineMode\": \"p-true\"") && saved.contains("\"onlineListPermission\": \"true\"")
                && saved.contains("\"maxConcurrentDownloads\": 10") && saved.contains("\"sha256\": \"" + "a".repeat(64)), saved);
        assertTrue(saved.contains("\"warnOnUntrustedDownloads\": false"), saved);
        // The entry with a blank link is dropped when the config is saved.
        assertFalse(saved.contains("Blank"), saved);
    }
}
