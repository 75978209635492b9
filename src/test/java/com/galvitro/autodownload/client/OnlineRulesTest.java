/*
 * Checks OnlineConfigLoader.fetchFiles against lists hosted on the local HTTPS server: how it
 * handles size, scheme, missing files and broken JSON, and that a list cannot turn on manual
 * updates. It also calls the private AutoDownloadClientMod.prepareLaunch by reflection to show
 * which entries each OnlineConfigMode and OnlineListPermission keeps.
 */
package com.galvitro.autodownload.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;
import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.config.OnlineConfigLoader;
import com.galvitro.autodownload.client.config.OnlineConfigMode;
import com.galvitro.autodownload.client.config.OnlineListPermission;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How the online list is read and filtered, and how each mode falls back to the local list. */
class OnlineRulesTest {
    /**
     * 64 hex digits, the length of a SHA-256, so each entry carries a checksum.
     */
    private static final String SHA = "6".repeat(64);

    @Test
    void onlineListIsBoundedSecureAndNeverSwitchesManualUpdatesOn() throws Exception {
        List<DownloadEntry> kept = OnlineConfigLoader.fetchFiles(Game.host("list.json", """
                {"files": [{"name": "Kept", "link": "https://localhost:1/k.jar", "sha256": "%s", "manual-update": true, "manual-link": "https://x/y"}]}
                """.formatted(SHA)));
        assertEquals(1, kept.size());
        // The entry is marked as coming online, and its "manual-update": true is ignored.
        assertTrue(kept.get(0).isOnlineSource() && !kept.get(0).shouldManualUpdate());
        // Truncated JSON gives an empty list rather than an exception.
        assertTrue(OnlineConfigLoader.fetchFiles(Game.host("broken.json", "{\"files\": [")).isEmpty());
        // One byte over 1 MiB must throw.
        assertThrows(IOException.class, () -> OnlineConfigLoader.fetchFiles(Game.host("big.json", new byte[1024 * 1024 + 1])));
        // The same hosted file fetched over http is refused.
        assertThrows(IOException.class, () -> OnlineConfigLoader.fetchFiles(Game.host("list.json", "").replace("https", "http")));
        // A link to a name the server does not host throws instead of giving an empty list.
        assertThrows(IOException.class, () -> OnlineConfigLoader.fetchFiles(Game.host("list.json", "").replace("list", "none")));
    }

    @Test
    void modesChooseBetweenOnlineAndLocalEntries() throws Exception {
        String online = Game.host("online.json", """
                {"files": [{"name": "Online", "link": "https://localhost:1/o.jar", "sha256": "%s"}]}
                """.formatted(SHA));
        // Same server, but a file that is never hosted, so the online fetch fails.
        String failing = online.replace("online.json", "missing.json");
        Game.config("""
                {"files": [{"name": "Local", "link": "https://localhost:1/l.jar", "sha256": "%s"}]}
                """.formatted(SHA));
        DownloadConfig config = DownloadConfig.load();
        // TRUE permission lets the online list be used in the first cases.
        config.setOnlineListPermission(OnlineListPermission.TRUE);

        // BOTH gives the online entries first, then the local ones.
        assertEquals(List.of("Online", "Local"), missing(config, OnlineConfigMode.BOTH, online));
        assertEquals(List.of("Online"), missing(config, OnlineConfigMode.P_TRUE, online));
        // P_TRUE falls back to the local list when the online fetch fails.
        assertEquals(List.of("Local"), missing(config, OnlineConfigMode.P_TRUE, failing));
        // TRUE has no fallback: a failed fetch leaves nothing to download.
        assertEquals(List.of(), missing(config, OnlineConfigMode.TRUE, failing));
        config.setOnlineListPermission(OnlineListPermission.FALSE);
        // With permission FALSE, even mode TRUE uses only the local list.
        assertEquals(List.of("Local"), missing(config, OnlineConfigMode.TRUE, online));
        // Online entries are never written into downloads.json.
        assertFalse(Game.config().contains("Online"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> missing(DownloadConfig config, OnlineConfigMode mode, String link) throws Exception {
        config.setOnlineMode(mode);
        config.setOnlineLink(link);
        // Looked up by exact parameter types, so changing the signature of prepareLaunch fails
        // this test at run time.
        Method prepareLaunch = AutoDownloadClientMod.class.getDeclaredMethod("prepareLaunch", DownloadConfig.class, boolean.class);
        prepareLaunch.setAccessible(true);
        Object resolution = prepareLaunch.invoke(null, config, false);
        Method missingFiles = resolution.getClass().getDeclaredMethod("missingFiles");
        missingFiles.setAccessible(true);
        return ((List<DownloadEntry>) missingFiles.invoke(resolution)).stream().map(DownloadEntry::getName).toList();
    }
}
