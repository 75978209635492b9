/*
 * Creates, lists, loads and deletes snapshots of the file list through the settings screen. One
 * snapshot file with an old date is seeded first, so the list order and each action can be checked
 * against it and against the files on disk.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 13: snapshots of the file list are created, listed newest first, loaded into the config and deleted. */
class SnapshotTest {
    @Test
    void createListLoadAndDeleteSnapshots() throws Exception {
        Game.config("{\"files\": [{\"name\": \"Current\", \"link\": \"https://localhost:1/current.jar\"}]}");
        // The year-2000 createdAt makes this snapshot older than the one the test creates, so it
        // should be listed second.
        Path old = Game.write("config/autodownload/snapshots/old.json", """
                {"name": "old", "createdAt": "2000-01-01T00:00:00Z", "files": [{"name": "Restored", "link": "https://localhost:1/restored.jar"}]}
                """);
        Game.launch();
        Game.await("Missing files detected");
        Game.click("⚙");
        Game.click("Snapshots");
        Game.click("Create Snapshot");

        String list = Game.await("Created snapshot_");
        // The created snapshot's row must come before old's row, which shows the list runs newest
        // first.
        assertTrue(list.indexOf(" snapshot_") < list.indexOf(" old\n"), list);
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> snapshots = Files.list(old.getParent())) {
            Path created = snapshots.filter(path -> path.getFileName().toString().startsWith("snapshot_")).findFirst().orElseThrow();
            assertTrue(Files.readString(created).contains("\"Current\""));
        }
        // The second argument picks the Load button on old's row.
        Game.click("Load", " old\n");
        Game.await("Loaded old; restart to apply");
        // Loading replaces the file list, so the earlier entry must be gone.
        assertTrue(Game.config().contains("\"Restored\"") && !Game.config().contains("\"Current\""), Game.config());
        Game.click("Delete", " old\n");
        // After deletion, the list no longer shows old's date.
        assertFalse(Game.await("Deleted old").contains("2000-01-01T00:00:00Z"));
        assertFalse(Files.exists(old));
    }
}
