/*
 * Writes downloads.json through Game, loads it with DownloadConfig.load, and checks the result.
 * One case feeds odd spellings, comments and out-of-range values and checks how each is
 * normalised. The other feeds text that is not JSON and checks that defaults are used and the text
 * is kept aside.
 */
package com.galvitro.autodownload.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules by which downloads.json is read, normalised and written. */
class ConfigRulesTest {
    @Test
    void spellingsCommentsAndBoundsAreNormalised() throws Exception {
        // Covers a leading indented # line, spelled-out enum values, a count of 0, a null key, a
        // padded link and hash, an unknown type, and a null entry.
        Game.config("""
                   # indented comment
                {
                  "onlineMode": "Prefer Online",
                  "onlineListPermission": "o-f-f",
                  "maxConcurrentDownloads": 0,
                  "virusTotalApiKey": null,
                  "files": [
                    {"name": "World", "link": " https://localhost:1/w.zip ", "type": "Worlds", "sha512": " %s "},
                    {"name": "Odd", "link": "https://localhost:1/o.jar", "type": "texture"},
                    null
                  ]
                }
                """.formatted("AB".repeat(64)));
        DownloadConfig config = DownloadConfig.load();

        assertEquals(OnlineConfigMode.P_TRUE, config.getOnlineMode());
        assertEquals(OnlineListPermission.FALSE, config.getOnlineListPermission());
        // 0 is raised to the minimum of 1.
        assertEquals(1, config.getMaxConcurrentDownloads());
        // A null key becomes the empty string.
        assertEquals("", config.getVirusTotalApiKey());
        List<DownloadEntry> files = config.getFiles();
        // The null entry is dropped and the entry with the unknown type stays.
        assertEquals(2, files.size());
        // "Worlds" maps to SAVES. The padded uppercase 128-digit hash still counts as a SHA-512
        // after trimming.
        assertEquals(DownloadType.SAVES, files.get(0).getType());
        assertEquals("https://localhost:1/w.zip", files.get(0).getLink());
        assertTrue(files.get(0).isSecureDownload());
        // The unknown type "texture" falls back to MOD.
        assertEquals(DownloadType.MOD, files.get(1).getType());
        assertEquals(OnlineConfigMode.FALSE, OnlineConfigMode.fromUserValue("maybe"));
        assertEquals(OnlineListPermission.WARNING, OnlineListPermission.fromUserValue("yes"));
        // next() steps WARNING to TRUE.
        assertEquals(OnlineListPermission.TRUE, OnlineListPermission.WARNING.next());
    }

    @Test
    void aFileThatIsNotJsonFallsBackToDefaultsAndIsKeptAside() throws Exception {
        Game.config("maxConcurrentDownloads = 5");
        DownloadConfig config = DownloadConfig.load();

        // The defaults apply: 2 downloads at once, WARNING permission, and no files.
        assertEquals(2, config.getMaxConcurrentDownloads());
        assertEquals(OnlineListPermission.WARNING, config.getOnlineListPermission());
        assertTrue(config.getFiles().isEmpty());
        // Loading leaves the unreadable file unchanged.
        assertEquals("maxConcurrentDownloads = 5", Game.config());
        config.save();
        // save copies the unreadable text to downloads.json.broken.
        assertEquals("maxConcurrentDownloads = 5", Files.readString(Game.DIR.resolve("config/autodownload/downloads.json.broken")));
    }
}
