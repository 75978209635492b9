/*
 * Installs three jars that require only Minecraft 1.21 and lists them in the config together with
 * one missing entry. It then checks that the inbox opens first at launch and that Delete, Disable
 * and Ignore each act on their own row. Delete removes the jar, Disable renames it with .disabled,
 * and Ignore keeps the file and marks the item ignored. Leaving the inbox shows the missing-files
 * prompt next, and the title button ends at zero active items.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 11: installed jars that do not accept 1.20.1 fill the inbox, shown first at launch, with Delete, Disable, Ignore. */
class InboxTest {
    @Test
    void unsupportedJarsAreListedAndHandled() throws Exception {
        StringBuilder files = new StringBuilder();
        for (String name : new String[] {"deleted", "disabled", "ignored"}) {
            byte[] jar = Game.modJar("3.0", "\"1.21\"");
            Game.write("mods/" + name + ".jar", jar);
            // Each entry ends with a comma, and the closing Missing entry completes the JSON
            // array.
            files.append("""
                    {"name": "%s", "link": "https://localhost:1/%1$s.jar", "type": "mod", "fileName": "%1$s.jar", "sha256": "%s"},
                    """.formatted(name, Game.sha256(jar)));
        }
        // Missing has no file on disk, so the missing-files prompt still has something to show
        // after the inbox.
        Game.config("{\"files\": [" + files + "{\"name\": \"Missing\", \"link\": \"https://localhost:1/m.zip\", \"type\": \"saves\"}]}");
        Game.launch();

        // The inbox is shown at launch, before the missing-files prompt.
        String inbox = Game.await("Auto Downloader Inbox");
        assertTrue(inbox.contains("deleted v3.0") && inbox.contains("Minecraft: 1.21") && inbox.contains("mods/ignored.jar"), inbox);
        // The second argument picks the row by its name and version text.
        Game.click("Delete", "deleted v3.0");
        Game.await("delete completed for deleted");
        Game.click("Disable", "disabled v3.0");
        Game.await("disable completed for disabled");
        Game.click("Ignore", "ignored v3.0");
        Game.await("ignore completed for ignored");
        assertFalse(Files.exists(Game.DIR.resolve("mods/deleted.jar")) || Files.exists(Game.DIR.resolve("mods/disabled.jar")));
        assertTrue(Files.exists(Game.DIR.resolve("mods/disabled.jar.disabled")) && Files.exists(Game.DIR.resolve("mods/ignored.jar")));
        // An ignored item is kept in inbox.json with its flag set and not deleted.
        assertTrue(Files.readString(Game.DIR.resolve("config/autodownload/inbox.json")).contains("\"ignored\": true"));
        Game.click("Back");
        Game.await(" Missing\n");
        Game.click("Close");
        // Every item was handled, so the title button counts zero.
        Game.await("\"Inbox 0\" active");
    }
}
