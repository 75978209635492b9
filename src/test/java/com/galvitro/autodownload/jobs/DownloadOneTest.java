/*
 * Writes six mod-config entries, clicks each row's Download, and passes the unknown-site warning
 * for each. It then waits for each row's saved or failed status and checks which files exist on
 * disk. Only the two entries with a matching checksum and an allowed place are saved. The saved
 * name of the Good entry is written back to the config.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 4: each row's Download, after the unknown-site warning, saves a checked file or fails leaving none. */
class DownloadOneTest {
    @Test
    void rowDownloadsSaveCheckedFilesAndRefuseUnsafeOnes() throws Exception {
        byte[] jar = Game.modJar("1.0", "\"1.20.1\"");
        String good = Game.host("good.jar", jar);
        String data = Game.host("data.dat", "data");
        // Format arguments: the jar's link and SHA-256, the SHA-256 of "data", the data link, and
        // a SHA-256 that does not match the data. Plain has an http link. Wrong expects that
        // mismatched checksum. Outside, Reserved and Custom all get the data file, but only
        // Custom's path is allowed.
        Game.config("""
                {"files": [
                  {"name": "Good", "link": "%s", "type": "mod", "sha256": "%s"},
                  {"name": "Plain", "link": "http://localhost:1/plain.jar", "type": "mod", "sha256": "%3$s"},
                  {"name": "Wrong", "link": "%4$s", "type": "resource_pack", "sha256": "%5$s"},
                  {"name": "Outside", "link": "%4$s", "type": "custom", "customPath": "../outside", "sha256": "%3$s"},
                  {"name": "Reserved", "link": "%4$s", "type": "custom", "customPath": "config/AutoDownload", "sha256": "%3$s"},
                  {"name": "Custom", "link": "%4$s", "type": "custom", "customPath": "libs/pack", "sha256": "%3$s"}
                ]}
                """.formatted(good, Game.sha256(jar), Game.sha256("data"), data, "1".repeat(64)));
        Game.launch();
        Game.await("Missing files detected");

        for (String row : new String[] {"Good", "Plain", "Wrong", "Outside", "Reserved", "Custom"}) {
            // The second argument picks which row's button is clicked.
            Game.click("Download", " " + row + "\n");
            // Every row's link is on localhost, so each download first shows the unknown-site
            // warning.
            Game.await("This download is not from Modrinth or CurseForge.");
            Game.click("Continue");
            Game.await("Missing files detected");
        }
        // One status per row, in row order.
        for (String status : new String[] {"Saved: good.jar", "Saved: data.dat", "Failed: Needs an HTTPS link", "Failed: Checksum mismatch",
                "Failed: customPath must be relative", "Failed: customPath is a reserved"}) {
            Game.await(status);
        }
        assertTrue(Files.isRegularFile(Game.DIR.resolve("mods/good.jar")) && Files.isRegularFile(Game.DIR.resolve("libs/pack/data.dat")));
        // Wrong would have gone to resourcepacks and Reserved to config/autodownload, and neither
        // left a file.
        assertFalse(Files.exists(Game.DIR.resolve("resourcepacks/data.dat")) || Files.exists(Game.DIR.resolve("../outside"))
                || Files.exists(Game.DIR.resolve("config/autodownload/data.dat")));
        assertTrue(Game.config().contains("\"fileName\": \"good.jar\""), Game.config());
    }
}
