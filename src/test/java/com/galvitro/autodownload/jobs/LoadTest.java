/*
 * Launches with no config and checks that the title screen appears with no prompt and shows the ⚙
 * and Inbox buttons, and that the default config file was written.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import org.junit.jupiter.api.Test;

/** Job 1: the entrypoints run, the first launch writes the default config, the title screen gets its buttons. */
class LoadTest {
    @Test
    void firstLaunchWritesDefaultsAndAddsTitleButtons() throws Exception {
        Game.launch();

        // The new config has no entries, so nothing is missing and the title screen is the first
        // frame.
        String frame = Game.idle(1500);
        assertTrue(frame.startsWith("== Minecraft 1.20.1 =="), "nothing missing, so no prompt:\n" + frame);
        assertTrue(frame.contains("\"⚙\" active") && frame.contains("\"Inbox 0\" active"), frame);
        String config = Game.config();
        assertTrue(config.startsWith("// Auto Dowloader configuration"), config);
        // Default values: two concurrent downloads, online-list permission "warning", and an empty
        // file list.
        assertTrue(config.contains("\"maxConcurrentDownloads\": 2") && config.contains("\"onlineListPermission\": \"warning\"")
                && config.contains("\"files\": []"), config);
    }
}
