/*
 * Runs Windows Defender scans on a list of files in the background and only logs the results. On
 * Windows, scanPathsAsync drops null and missing paths and de-duplicates the rest, then hands the
 * batch to one shared worker thread. The worker scans each file with PowerShell's Start-MpScan,
 * and only when that exits non-zero does it retry with MpCmdRun.exe. Process exit codes decide
 * success, and -1 marks a process that could not be started or run.
 */
package com.galvitro.autodownload.client.security;

import com.galvitro.autodownload.AutoDownloadMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class VirusScanner {
    /**
     * With a single worker thread, batches from separate calls queue up and run one after another
     * instead of running in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private VirusScanner() {
    }

    public static void scanPathsAsync(List<Path> paths) {
        if (!isWindows()) {
            AutoDownloadMod.LOGGER.info("Virus scan skipped: Windows Defender is only available on Windows.");
            return;
        }

        // Paths are made absolute and normalized before insertion, so "mods/a.jar" and
        // "./mods/a.jar" become a single entry, while the linked set keeps first-seen order.
        Set<Path> uniquePaths = new LinkedHashSet<>();
        for (Path path : paths) {
            if (path == null) {
                continue;
            }

            if (Files.exists(path)) {
                uniquePaths.add(path.toAbsolutePath().normalize());
            }
        }

        if (uniquePaths.isEmpty()) {
            AutoDownloadMod.LOGGER.info("Virus scan skipped: no configured files found to scan.");
            return;
        }

        // The caller returns at once and gets no handle, so scan outcomes show up only in the log.
        CompletableFuture.runAsync(() -> runScans(uniquePaths), EXECUTOR);
    }

    private static void runScans(Set<Path> paths) {
        AutoDownloadMod.LOGGER.info("Starting Windows Defender scan for {} configured file(s).", paths.size());
        for (Path path : paths) {
            int exitCode = runPowerShellScan(path);
            if (exitCode == 0) {
                AutoDownloadMod.LOGGER.info("Defender scan completed for {}", path);
                continue;
            }

            AutoDownloadMod.LOGGER.warn("Start-MpScan failed for {} (exit code {}). Trying MpCmdRun fallback.", path, exitCode);
            int fallbackExit = runMpCmdRunScan(path);
            if (fallbackExit == 0) {
                AutoDownloadMod.LOGGER.info("Defender fallback scan completed for {}", path);
            } else {
                AutoDownloadMod.LOGGER.error("Defender scan failed for {} (fallback exit code {}).", path, fallbackExit);
            }
        }
    }

    private static int runPowerShellScan(Path path) {
        // PowerShell treats typographic single quotes like ' inside single-quoted strings; double all of them
        String escapedPath = path.toString().replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
        List<String> command = List.of(
            "powershell.exe",
            "-NoProfile",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            "Start-MpScan -ScanType CustomScan -ScanPath '" + escapedPath + "'"
        );
        return runProcess(command);
    }

    private static int runMpCmdRunScan(Path path) {
        String programFiles = System.getenv("ProgramFiles");
        if (programFiles == null || programFiles.isBlank()) {
            // -1 is the same value runProcess returns on failure, so an unavailable fallback is
            // logged as fallback exit code -1.
            return -1;
        }

        Path mpCmdRun = Path.of(programFiles, "Windows Defender", "MpCmdRun.exe");
        if (!Files.exists(mpCmdRun)) {
            return -1;
        }

        // Each argument is a separate list element, so the path needs no quoting here, unlike the
        // PowerShell command string.
        List<String> command = List.of(
            mpCmdRun.toString(),
            "-Scan",
            "-ScanType",
            "3",
            "-File",
            path.toString()
        );

        return runProcess(command);
    }

    private static int runProcess(List<String> command) {
        try {
            Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .start();

            // Blocks the worker thread until the scan process exits; any start or wait exception
            // becomes -1.
            return process.waitFor();
        } catch (Exception exception) {
            AutoDownloadMod.LOGGER.error("Failed to start Defender process: {}", command, exception);
            return -1;
        }
    }

    private static boolean isWindows() {
        // Matching is a case-insensitive substring test, and a missing property falls back to ""
        // and so counts as not Windows.
        String osName = System.getProperty("os.name", "").toLowerCase();
        return osName.contains("win");
    }
}
