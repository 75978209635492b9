/*
 * Writes four snapshot files into config/autodownload/snapshots and checks that
 * SnapshotManager.list shows only the valid one. SnapshotManager.load must refuse each bad one
 * with IOException even when it is asked for by path, and delete must refuse a path outside the
 * snapshot folder.
 */
package com.galvitro.autodownload.client.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvitro.autodownload.Game;
import com.galvitro.autodownload.client.config.DownloadConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Snapshots that are too large, too long, incomplete or outside their folder are refused. */
class SnapshotRulesTest {
    @Test
    void oversizedOverlongIncompleteAndOutsideSnapshotsAreRefused() throws Exception {
        Path dir = Game.DIR.resolve("config/autodownload/snapshots");
        DownloadConfig config = DownloadConfig.load();
        // The JSON itself is valid, and the 4 MiB of trailing spaces make the file too large, so
        // only its size is at fault.
        Game.write("config/autodownload/snapshots/huge.json", "{\"name\": \"huge\", \"createdAt\": \"t\", \"files\": []}" + " ".repeat(4 * 1024 * 1024));
        Game.write("config/autodownload/snapshots/long.json", "{\"name\": \"long\", \"createdAt\": \"t\", \"files\": ["
                + "{},".repeat(4096) + "{}]}");
        // No name field.
        Game.write("config/autodownload/snapshots/nameless.json", "{\"createdAt\": \"t\", \"files\": []}");
        Game.write("config/autodownload/snapshots/fine.json", "{\"name\": \"fine\", \"createdAt\": \"t\", \"files\": []}");

        assertEquals(List.of("fine"), SnapshotManager.list().stream().map(SnapshotManager.SnapshotInfo::name).toList());
        for (String name : new String[] {"huge", "long", "nameless"}) {
            // Each file is loaded directly by its own path, bypassing the filtering that list
            // does.
            SnapshotManager.SnapshotInfo info = new SnapshotManager.SnapshotInfo(name, "t", dir.resolve(name + ".json"));
            assertThrows(IOException.class, () -> SnapshotManager.load(info, config), name);
        }
        // ../downloads.json resolves to config/autodownload/downloads.json, outside the snapshot
        // folder.
        SnapshotManager.SnapshotInfo outside = new SnapshotManager.SnapshotInfo("x", "t", dir.resolve("../downloads.json"));
        assertThrows(IllegalArgumentException.class, () -> SnapshotManager.delete(outside));
    }
}
