/*
 * Edits settings, saves them with Apply, then makes one more edit that Back must discard. Along
 * the way it checks that the two legal links open their URLs and that the Snapshots and Inbox
 * pages open and close. Game drives each step, and the config text saved at Apply is compared with
 * the final config.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvitro.autodownload.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Job 12: the settings panel edits, Apply saves, Back discards, and its links and buttons open their targets. */
class SettingsTest {
    @Test
    void applySavesTheEditsAndBackLeavesTheConfig() throws Exception {
        Game.launch();
        Game.await("Minecraft 1.20.1");
        Game.click("⚙");
        Game.await("Auto Dowloader Settings");
        Game.click("Toggle");
        Game.command("type  my-key ");
        Game.click("Toggle", "\"Toggle\"");
        Game.command("scroll 427 240 -5");
        Game.click("Cycle");
        Game.click("+");
        Game.click("+");
        String frame = Game.frame();
        // Before Apply, the frame must already show the cycled choice, the toggled flag and the
        // count raised by the two + clicks.
        assertTrue(frame.contains(" IGNORE\n") && frame.contains(" TRUE\n") && frame.contains(" 4\n"), frame);
        Game.click("Apply");
        String applied = Game.config();
        assertTrue(applied.contains("\"enableVirusTotalScan\": true") && applied.contains("\"virusTotalApiKey\": \"my-key\"")
                && applied.contains("\"warnOnUntrustedDownloads\": false") && applied.contains("\"onlineListPermission\": \"true\"")
                && applied.contains("\"maxConcurrentDownloads\": 4"), applied);

        // This edit comes after Apply, so the last assertion shows that Back dropped it.
        Game.click("-");
        Game.command("scroll 427 240 5");
        PrintStream console = System.out;
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        System.setOut(new PrintStream(opened, true));
        try {
            Game.command("mouse 180 200");
            Game.command("mouse 235 200");
        } finally {
            System.setOut(console);
        }
        // The first URL is matched with its trailing newline because the second URL starts with
        // the same text.
        assertTrue(opened.toString().contains("open URL: https://cloud.google.com/terms\n")
                && opened.toString().contains("open URL: https://cloud.google.com/terms/secops/privacy-notice"), opened.toString());
        Game.click("Snapshots");
        Game.await("SNAPSHOTS");
        Game.click("Back");
        Game.click("Inbox 0");
        Game.await("INBOX");
        Game.click("Back");
        Game.click("Back");
        Game.await("Minecraft 1.20.1");
        assertTrue(Game.config().equals(applied));
    }
}
