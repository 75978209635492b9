/*
 * Serves three versions of a mod along with modrinth.json describing them, and installs the
 * oldest. It checks that the prompt offers the newest version that is for Fabric on 1.20.1. Update
 * must replace the old jar, record the new link, file name and SHA-512, and then Continue leads on
 * to the missing-files prompt.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** Job 10: an installed mod with a newer Fabric 1.20.1 version on Modrinth is offered it; Update installs it. */
class ModrinthUpdateTest {
    @Test
    void updateReplacesTheOldFileAndRecordsTheNewOne() throws Exception {
        byte[] installed = Game.modJar("1.0.0", "\"1.20.1\"");
        byte[] newer = Game.modJar("1.1.0", "\"1.20.1\"");
        Game.host("alpha-1.0.0.jar", installed);
        String newerLink = Game.host("alpha-1.1.0.jar", newer);
        Game.host("alpha-2.0.0.jar", Game.modJar("2.0.0", "\"1.21\""));
        // 2.0.0 supports only 1.21, so 1.1.0 is the newest version whose game_versions include
        // 1.20.1.
        Game.host("modrinth.json", """
                [{"project": "alpha", "version_number": "1.0.0", "loaders": ["fabric"], "game_versions": ["1.20.1"], "file": "alpha-1.0.0.jar"},
                 {"project": "alpha", "version_number": "1.1.0", "loaders": ["fabric"], "game_versions": ["1.20", "1.20.1"], "file": "alpha-1.1.0.jar"},
                 {"project": "alpha", "version_number": "2.0.0", "loaders": ["fabric"], "game_versions": ["1.21"], "file": "alpha-2.0.0.jar"}]
                """);
        Game.write("mods/alpha-1.0.0.jar", installed);
        Game.config("""
                {"files": [
                  {"name": "Alpha", "link": "https://localhost:1/alpha-1.0.0.jar", "type": "mod", "fileName": "alpha-1.0.0.jar", "sha256": "%s"},
                  {"name": "Other", "link": "https://localhost:1/other.zip", "type": "resource_pack", "sha256": "%s"}
                ]}
                """.formatted(Game.sha256(installed), "4".repeat(64)));
        Game.launch();

        Game.await("Alpha -> 1.1.0");
        Game.click("Update");
        Game.await("Updated to 1.1.0");
        // The old jar is removed once the new one is installed.
        assertFalse(Files.exists(Game.DIR.resolve("mods/alpha-1.0.0.jar")));
        assertTrue(Files.isRegularFile(Game.DIR.resolve("mods/alpha-1.1.0.jar")));
        String config = Game.config();
        // The expected SHA-512 is the hex digest of the new jar's bytes.
        String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(newer));
        assertTrue(config.contains("\"link\": \"" + newerLink + "\"") && config.contains("\"fileName\": \"alpha-1.1.0.jar\"")
                && config.contains("\"sha512\": \"" + sha512 + "\""), config);
        Game.click("Continue");
        // Other's file was never installed, so it is listed as missing.
        Game.await(" Other\n");
    }
}
