/*
 * Sets onlineMode to true and points onlineLink at a served list, then accepts the warning that
 * permission "warning" brings up. The prompt that follows must list only the online entry that has
 * an https link and a checksum. The local entry must be gone, replaced by the online list.
 */
package com.galvitro.autodownload.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvitro.autodownload.Game;

import org.junit.jupiter.api.Test;

/** Job 8: with permission "warning" the Online Download List screen asks first; OK shows the fetched list. */
class OnlineListTest {
    @Test
    void acceptedOnlineListReplacesTheLocalOneKeepingSecureEntries() throws Exception {
        String sha = Game.sha256("x");
        // Of the three entries, only Online has both an https link and a SHA-256; Plain uses http
        // and NoChecksum has no checksum.
        String list = Game.host("list.json", """
                {"files": [
                  {"name": "Online", "link": "%s", "type": "mod", "sha256": "%s"},
                  {"name": "Plain", "link": "http://localhost:1/plain.jar", "type": "mod", "sha256": "%2$s"},
                  {"name": "NoChecksum", "link": "%1$s", "type": "mod"}
                ]}
                """.formatted(Game.host("online.jar", "x"), sha));
        Game.config("""
                {"onlineMode": "true", "onlineLink": "%s", "files": [
                  {"name": "Local", "link": "https://localhost:1/local.jar", "type": "mod", "sha256": "%s"}
                ]}
                """.formatted(list, sha));
        Game.launch();

        Game.await("This mod will read the mod/resource pack list online.");
        Game.click("OK");
        String prompt = Game.await(" Online\n");
        // Local was replaced, and Plain and NoChecksum were dropped from the fetched list.
        assertFalse(prompt.contains("Local") || prompt.contains("Plain") || prompt.contains("NoChecksum"), prompt);
    }
}
