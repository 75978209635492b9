/*
 * Runs VirusTotalScanner.scanBeforeInstall against the routes on Game.SERVER and checks the
 * outcome text and both flags for each kind of file: one to be flagged, one clean, one whose
 * engine counters are all zero, and an unknown file over the upload limit. With a blank API key
 * the scan must throw IOException and not return a result.
 */
package com.galvitro.autodownload.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvitro.autodownload.Game;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The verdicts a scan gives: flagged, clean, no engine completed, unknown and too large, and no key. */
class VirusTotalRulesTest {
    @Test
    void verdictsFollowTheEngineCounters() throws Exception {
        // A scan of this content must come back as "analysis flagged" and require quarantine.
        Path flagged = Game.write("scan/flagged.bin", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");
        Path clean = Game.write("scan/clean.bin", "clean");
        Path silent = Game.write("scan/silent.bin", "silent");
        // The route for the hash of "silent" reports every engine counter as zero, so no engine
        // produced a verdict.
        Game.SERVER.createContext("/api/v3/files/" + Game.sha256("silent"), exchange -> {
            byte[] body = "{\"data\": {\"attributes\": {\"last_analysis_stats\": {\"malicious\": 0, \"suspicious\": 0, \"harmless\": 0, \"undetected\": 0}}}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Path large = Game.DIR.resolve("scan/large.bin");
        try (RandomAccessFile file = new RandomAccessFile(large.toFile(), "rw")) {
            // 32 × 1024 × 1024 + 1 = 33554433 bytes, one byte over 32 MiB. setLength makes the
            // file that size without writing any data.
            file.setLength(32L * 1024 * 1024 + 1);
        }

        assertVerdict("analysis flagged", true, false, flagged);
        assertVerdict("analysis complete", false, true, clean);
        // A second scan of the same clean file must give the same verdict.
        assertVerdict("analysis complete", false, true, clean);
        assertVerdict("no engine completed analysis", false, false, silent);
        assertVerdict("unknown file is too large to upload", false, false, large);
        // A key that is only a space counts as no key.
        assertThrows(IOException.class, () -> VirusTotalScanner.scanBeforeInstall(clean, " "));
    }

    private static void assertVerdict(String outcome, boolean quarantine, boolean clean, Path file) throws Exception {
        VirusTotalScanner.ScanResult result = VirusTotalScanner.scanBeforeInstall(file, "key");
        assertEquals(outcome, result.outcome(), file.toString());
        assertEquals(quarantine, result.requiresQuarantine(), file.toString());
        assertEquals(clean, result.verifiedClean(), file.toString());
    }
}
