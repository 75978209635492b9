/*
 * Passes jars through InboxManager.inspectAndRecord, reads activeItems back to see which files
 * became inbox items, then checks that a stored path leaving the game directory is neither listed
 * nor deleted. Game.modJar builds each jar from a version and a Minecraft requirement given as
 * JSON text, and inspect writes it under mods/. These assertions read the game version as 1.20.1.
 */
package com.galvitro.autodownload.client.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.galvitro.autodownload.Game;
import com.galvitro.autodownload.client.config.DownloadEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Which jars the inbox records, and the paths it refuses to touch. */
class InboxRulesTest {
    @Test
    void onlyModJarsWhoseRequirementsRejectThisVersionAreRecordedOnce() throws Exception {
        DownloadEntry mod = new DownloadEntry("Mod", "https://localhost:1/m.jar", "mod", "");
        // The range ">=1.20 <1.21" accepts 1.20.1, so nothing is recorded.
        inspect("range.jar", Game.modJar("1", "\">=1.20 <1.21\""), mod);
        // In a list, one accepting item is enough, and "1.20.x" accepts 1.20.1.
        inspect("any.jar", Game.modJar("1", "[\"1.19\", \"1.20.x\"]"), mod);
        // A jar with no Minecraft requirement is not recorded.
        inspect("nodeps.jar", Game.modJar("1", "null"), mod);
        // The entry is a resource pack, so this jar is not recorded even though its requirement
        // rejects 1.20.1.
        inspect("pack.jar", Game.modJar("1", "\"1.21\""), new DownloadEntry("Pack", "https://localhost:1/p.jar", "resource_pack", ""));
        inspect("garbled.jar", Game.modJar("1", "\"not a version\""), mod);
        // Inspecting the same jar a second time must not add a second item.
        inspect("garbled.jar", Game.modJar("1", "\"not a version\""), mod);
        // "1.20" names only that exact version and rejects 1.20.1, so this jar is recorded.
        inspect("exact.jar", Game.modJar("1", "\"1.20\""), mod);

        List<String> recorded = InboxManager.activeItems().stream().map(InboxManager.InboxItem::filePath).toList();
        // Items are expected in the order they were recorded, each as a path relative to the game
        // directory.
        assertEquals(List.of("mods/garbled.jar", "mods/exact.jar"), recorded);
    }

    @Test
    void storedPathsLeavingTheGameDirectoryAreRefused() throws Exception {
        Path outside = Files.createTempDirectory("outside");
        Files.writeString(outside.resolve("a.jar"), "x");
        // A link inside the game directory that points to a folder outside it.
        Files.createSymbolicLink(Game.DIR.resolve("linked"), outside);
        // One path climbs out with "..", the other escapes through the symbolic link.
        for (String path : new String[] {"../" + outside.getFileName() + "/a.jar", "linked/a.jar"}) {
            String json = "{\"id\": \"1\", \"name\": \"Escaped\", \"filePath\": \"" + path + "\", \"minecraftRequirements\": [\"1.21\"]}";
            Game.write("config/autodownload/inbox.json", "[" + json + "]");
            // The stored item must be dropped when the inbox file is read back.
            assertTrue(InboxManager.activeItems().isEmpty(), path);
            InboxManager.InboxItem item = new Gson().fromJson(json, InboxManager.InboxItem.class);
            // Deleting the same item directly is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> InboxManager.deleteFile(item), path);
        }
        // Neither attempt removed the file outside.
        assertTrue(Files.exists(outside.resolve("a.jar")));
    }

    private static void inspect(String name, byte[] jar, DownloadEntry entry) throws Exception {
        InboxManager.inspectAndRecord(Game.write("mods/" + name, jar), entry);
    }
}
