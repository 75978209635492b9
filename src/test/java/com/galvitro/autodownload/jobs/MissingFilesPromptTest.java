/*
 * Puts two of six entries' files on disk, one under its recorded name and one renamed by hand, and
 * checks that the prompt lists only the other four, each under its section heading. The file found
 * under a new name has that name written back to the config.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import org.junit.jupiter.api.Test;

/** Job 3: only the entries whose file is not in its folder are listed, by section. */
class MissingFilesPromptTest {
    @Test
    void listsMissingEntriesBySectionAndRecordsRenamedFiles() throws Exception {
        byte[] present = Game.modJar("1.0", "\"1.20.1\"");
        byte[] renamed = Game.modJar("2.0", "\"1.20.1\"");
        Game.write("mods/present.jar", present);
        Game.write("mods/renamed-by-hand.jar", renamed);
        // Present matches by file name. Renamed's recorded name is absent, but its SHA-256 matches
        // renamed-by-hand.jar. The other four have no file on disk, and their type spellings
        // resource_pack, shaderpacks and worlds are read as those types.
        Game.config("""
                {"files": [
                  {"name": "Present", "link": "https://localhost:1/present.jar", "type": "mod", "fileName": "present.jar", "sha256": "%s"},
                  {"name": "Renamed", "link": "https://localhost:1/renamed.jar", "type": "mod", "fileName": "renamed.jar", "sha256": "%s"},
                  {"name": "Pack", "link": "https://localhost:1/pack.zip", "type": "resource_pack", "sha256": "%3$s"},
                  {"name": "Shader", "link": "https://localhost:1/shader.zip", "type": "shaderpacks", "sha256": "%3$s"},
                  {"name": "World", "link": "https://localhost:1/world.zip", "type": "worlds", "sha256": "%3$s"},
                  {"name": "Data", "link": "https://localhost:1/data.dat", "type": "custom", "customPath": "data", "sha256": "%3$s"}
                ]}
                """.formatted(Game.sha256(present), Game.sha256(renamed), "0".repeat(64)));
        Game.launch();

        String prompt = Game.await("Missing files detected");
        // Each section heading is followed by its entry's name; the worlds type is listed under
        // Saves.
        for (String listed : new String[] {"Resources Pack", "Pack", "Shader Packs", "Shader", "Saves", "World", "Custom Paths", "Data"}) {
            assertTrue(prompt.contains(" " + listed + "\n"), listed + " in:\n" + prompt);
        }
        // Both mod entries were found, so there is no Mods section at all.
        assertFalse(prompt.contains(" Mods\n") || prompt.contains("Present") || prompt.contains("Renamed"), prompt);
        // The file matched by checksum replaces the recorded file name in the config.
        assertTrue(Game.config().contains("\"fileName\": \"renamed-by-hand.jar\""), Game.config());
    }
}
