/*
 * Turns the VirusTotal scan on and checks three resource packs. An already installed file that
 * gets flagged must end up in quarantine, a clean download is saved, and a flagged download is
 * refused and never written. The quarantine is polled because it completes on its own schedule.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 14: with VirusTotal on, flagged installed files are quarantined and only clean downloads are installed. */
class VirusTotalTest {
    /**
     * The standard EICAR test string, which antivirus scanners treat as a detection.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    @Test
    void flaggedFilesAreQuarantinedOrRefusedAndCleanOnesInstalled() throws Exception {
        // The installed file's content matches the configured sha256, so the mod counts it as
        // present and scans it.
        Game.write("resourcepacks/installed.zip", EICAR);
        // The trailing newline in the infected download gives it a different hash from the
        // installed file.
        Game.config("""
                {"enableVirusTotalScan": true, "virusTotalApiKey": "key", "warnOnUntrustedDownloads": false, "files": [
                  {"name": "Installed", "link": "https://localhost:1/installed.zip", "type": "resource_pack", "fileName": "installed.zip", "sha256": "%s"},
                  {"name": "Clean", "link": "%s", "type": "resource_pack", "sha256": "%s"},
                  {"name": "Infected", "link": "%s", "type": "resource_pack", "sha256": "%s"}
                ]}
                """.formatted(Game.sha256(EICAR), Game.host("clean.zip", "clean"), Game.sha256("clean"), Game.host("infected.zip", EICAR + "\n"), Game.sha256(EICAR + "\n")));
        Game.launch();
        Game.await("Missing files detected");

        Game.click("Download", " Clean\n");
        Game.click("Download", " Infected\n");
        Game.await("Saved: clean.zip");
        Game.await("Failed: VirusTotal: analysis flagged");
        // A refused download must leave no file in the target folder.
        assertFalse(Files.exists(Game.DIR.resolve("resourcepacks/infected.zip")));
        Path quarantined = Game.DIR.resolve("autodownload-quarantine/installed.zip");
        // Polls up to 100 times at 100 ms, about 10 seconds, for the quarantine move.
        for (int i = 0; i < 100 && !Files.exists(quarantined); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(quarantined) && !Files.exists(Game.DIR.resolve("resourcepacks/installed.zip")));
    }
}
