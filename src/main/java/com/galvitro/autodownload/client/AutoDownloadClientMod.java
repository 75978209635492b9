/*
 * Loads the download config once, adds two buttons to every class_442 screen, and resolves the
 * download list on a background thread. The worker publishes its result through two volatile
 * fields. A tick handler waits for those fields and for a class_442 screen, then opens a chain of
 * screens a single time: the optional online-list warning, then Modrinth updates, then the inbox,
 * then the download prompt. Resolution merges local and online entries by mode and applies manual
 * overrides. It also starts a background VirusTotal scan, fixes recorded file names, records
 * existing files in the inbox and checks local entries for updates.
 */
package com.galvitro.autodownload.client;

import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.config.OnlineConfigLoader;
import com.galvitro.autodownload.client.config.OnlineConfigMode;
import com.galvitro.autodownload.client.config.OnlineListPermission;
import com.galvitro.autodownload.client.download.DownloadManager;
import com.galvitro.autodownload.client.inbox.InboxManager;
import com.galvitro.autodownload.client.screen.AutoDownloadSettingsScreen;
import com.galvitro.autodownload.client.screen.DownloadPromptScreen;
import com.galvitro.autodownload.client.screen.InboxScreen;
import com.galvitro.autodownload.client.screen.ModrinthUpdateScreen;
import com.galvitro.autodownload.client.screen.OnlineConfigWarningScreen;
import com.galvitro.autodownload.client.security.VirusTotalScanner;
import com.galvitro.autodownload.client.update.ModrinthUpdateChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

// Client entry point that orchestrates title-screen prompts, downloads, inbox setup, and security scans.
@Environment(EnvType.CLIENT)
public class AutoDownloadClientMod implements ClientModInitializer {

    /**
     * Set once in onInitializeClient. The settings screen, the background tasks and the prompt
     * screens all get this same instance, and the helpers below call save() on it after changing
     * its entries.
     */
    private static DownloadConfig config;
    /**
     * Written on the async completion thread and read on the client tick thread. It is assigned
     * before launchResolutionReady is set true, so a tick that sees the flag also sees the
     * resolution.
     */
    private static volatile LaunchResolution launchResolution;
    private static volatile boolean launchResolutionReady;
    /**
     * Stops a second online fetch from starting if the consent callback fires again while one is
     * still running.
     */
    private static volatile boolean onlineFetchPending;
    /**
     * Starts true and is cleared the first time a class_442 screen is seen after resolution is
     * ready, so the prompt chain opens only once per run.
     */
    private static boolean pendingPrompt = true;

    @Override
    public void onInitializeClient() {
        config = DownloadConfig.load();
        // Applies the concurrency limit before any prompt screen can start a download.
        DownloadManager.configureMaxParallelDownloads(config.getMaxConcurrentDownloads());

        // This runs after every screen's init, so the type check limits the buttons to class_442.
        // The Inbox label is rebuilt on each init with the count at that moment.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_442)) return;

            // The 20×20 button sits at x=6, 26 px above the bottom edge, and gets the current
            // screen as its parent.
            Screens.getButtons(screen).add(
                    class_4185.method_46430(class_2561.method_43470("⚙"), button -> {
                        client.method_1507(new AutoDownloadSettingsScreen(screen, config));
                    }).method_46434(6, scaledHeight - 26, 20, 20).method_46431()
            );

            // The x=30 position puts this button right of the first one, since 6 + 20 wide + a 4
            // px gap gives 30.
            Screens.getButtons(screen).add(
                    class_4185.method_46430(class_2561.method_43470("Inbox " + InboxManager.activeCount()), button -> {
                        client.method_1507(new InboxScreen(screen));
                    }).method_46434(30, scaledHeight - 26, 72, 20).method_46431()
            );
        });

        // Preparation can fetch the online list and check for updates, so it runs off the client
        // thread. If it throws, the local-only resolution is built on the completion thread
        // instead.
        CompletableFuture.supplyAsync(() -> prepareInitialLaunch(config)).whenComplete((resolution, error) -> {
            if (error != null) {
                AutoDownloadMod.LOGGER.error("Failed to prepare download list, falling back to local config", error);
                resolution = prepareLocalLaunch(config);
            }
            launchResolution = resolution;
            launchResolutionReady = true;
        });

        // This is polled every tick and returns early until the resolution is ready.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!pendingPrompt || !launchResolutionReady || client == null) {
                return;
            }

            if (!(client.field_1755 instanceof class_442)) {
                return;
            }

            // The flag is cleared before the null check, so a null resolution ends the polling
            // instead of retrying on every tick.
            pendingPrompt = false;
            var resolution = launchResolution;
            if (resolution == null) {
                return;
            }

            class_437 parent = client.field_1755;
            // The flag is only true when prepareInitialLaunch skipped the online fetch. One
            // callback fetches the online list and the other continues with the local-only
            // resolution already prepared.
            if (resolution.shouldWarnForOnlineList()) {
                client.method_1507(new OnlineConfigWarningScreen(
                        parent,
                        () -> loadOnlineAfterConsent(parent),
                        () -> openResolutionOrParent(parent, resolution)
                ));
            } else {
                openResolutionOrParent(parent, resolution);
            }

            AutoDownloadMod.LOGGER.info("Prepared {} missing download entries. Config: {}", resolution.missingFiles().size(), config.getConfigPath());
        });
    }

    /**
     * Passes false to prepareLaunch, so the resolution it produces never asks for consent again.
     * Under WARNING permission it still fetches, because only the FALSE permission blocks the
     * fetch.
     */
    private static void loadOnlineAfterConsent(class_437 parent) {
        if (onlineFetchPending) {
            return;
        }

        onlineFetchPending = true;
        CompletableFuture.supplyAsync(() -> prepareLaunch(config, false)).whenComplete((resolution, error) -> {
            if (error != null) {
                AutoDownloadMod.LOGGER.error("Failed to load the approved online download list, falling back to local config", error);
                resolution = prepareLocalLaunch(config);
            }

            // The lambda needs an effectively final copy because resolution may have been
            // reassigned above.
            LaunchResolution completedResolution = resolution;
            onlineFetchPending = false;
            class_310 client = class_310.method_1551();
            if (client != null) {
                // The completion runs on a worker thread, so the screen change is posted to the
                // client thread.
                client.execute(() -> openResolutionOrParent(parent, completedResolution));
            }
        });
    }

    /**
     * Updates come first, and the update screen's continuation then moves on to the inbox or
     * downloads. A null resolution just returns to the parent.
     */
    private static void openResolutionOrParent(class_437 parent, LaunchResolution resolution) {
        if (resolution == null) {
            class_310.method_1551().method_1507(parent);
            return;
        }

        if (!resolution.updates().isEmpty()) {
            class_310.method_1551().method_1507(new ModrinthUpdateScreen(
                    parent,
                    config,
                    resolution.updates(),
                    () -> openInboxOrDownloads(parent, resolution.missingFiles())
            ));
            return;
        }

        openInboxOrDownloads(parent, resolution.missingFiles());
    }

    /**
     * The inbox, when it has active items, opens in front with next as its parent. For example, 2
     * missing files and 1 inbox item open InboxScreen(DownloadPromptScreen(parent)), while 0
     * missing files and 0 inbox items return to parent.
     */
    private static void openInboxOrDownloads(class_437 parent, List<DownloadEntry> missingFiles) {
        class_437 next = (missingFiles == null || missingFiles.isEmpty())
                ? parent
                : new DownloadPromptScreen(parent, config, missingFiles);

        if (InboxManager.activeCount() > 0) {
            class_310.method_1551().method_1507(new InboxScreen(next));
        } else {
            class_310.method_1551().method_1507(next);
        }
    }

    // Resolves the missing file list shown in the prompt and tracks whether the online source needs consent.
    private static LaunchResolution prepareInitialLaunch(DownloadConfig config) {
        // No network access happens here. The local results are reused with the warning flag set,
        // so the tick handler asks before any fetch.
        if (requiresOnlineConsent(config)) {
            LaunchResolution localResolution = prepareLocalLaunch(config);
            return new LaunchResolution(localResolution.missingFiles(), localResolution.localMissingFiles(), true, localResolution.updates());
        }

        return prepareLaunch(config, false);
    }

    /**
     * All three must hold, since a FALSE mode or a blank link leaves nothing online to consent to.
     */
    private static boolean requiresOnlineConsent(DownloadConfig config) {
        return config.getOnlineListPermission() == OnlineListPermission.WARNING
                && config.getOnlineMode() != OnlineConfigMode.FALSE
                && !config.getOnlineLink().isBlank();
    }

    // Resolves the missing file list shown in the prompt and starts safety checks when requested.
    private static LaunchResolution prepareLaunch(DownloadConfig config, boolean shouldWarnForOnlineList) {
        // A new list, so appending online entries to selectedFiles never changes the config's
        // list. The entries themselves are not copied.
        List<DownloadEntry> localFiles = new ArrayList<>(config.getFiles());
        List<DownloadEntry> selectedFiles = new ArrayList<>();
        boolean usedOnline = false;
        boolean onlineFetchFailed = false;
        OnlineConfigMode mode = config.getOnlineMode();
        OnlineListPermission permission = config.getOnlineListPermission();

        // Any one of these conditions means local entries only, and no fetch.
        if (permission == OnlineListPermission.FALSE || mode == OnlineConfigMode.FALSE || config.getOnlineLink().isBlank()) {
            selectedFiles.addAll(localFiles);
        } else {
            List<DownloadEntry> onlineFiles = List.of();
            // A failed fetch leaves onlineFiles empty, and usedOnline is true only when at least
            // one online entry came back.
            try {
                onlineFiles = OnlineConfigLoader.fetchFiles(config.getOnlineLink());
                usedOnline = !onlineFiles.isEmpty();
            } catch (Exception e) {
                onlineFetchFailed = true;
                AutoDownloadMod.LOGGER.warn("Failed to read online download config: {}", e.getMessage());
            }

            // TRUE uses online entries only, so it selects nothing if the fetch fails. BOTH puts
            // online entries before local ones without removing duplicates. P_TRUE falls back to
            // local entries when the fetch failed or returned nothing, and clears usedOnline in
            // that case.
            switch (mode) {
                case TRUE -> selectedFiles.addAll(onlineFiles);
                case BOTH -> {
                    selectedFiles.addAll(onlineFiles);
                    selectedFiles.addAll(localFiles);
                }
                case P_TRUE -> {
                    if (onlineFetchFailed || onlineFiles.isEmpty()) {
                        selectedFiles.addAll(localFiles);
                        usedOnline = false;
                    } else {
                        selectedFiles.addAll(onlineFiles);
                    }
                }
                case FALSE -> selectedFiles.addAll(localFiles);
                default -> {
                }
            }
        }

        // Overrides run before missing-file detection, so a replaced entry is checked under its
        // new file name.
        processManualUpdates(selectedFiles, config);

        // Scan targets are collected now and the scan runs asynchronously, so this method does not
        // wait for results.
        if (config.isVirusTotalScanEnabled()) {
            List<Path> scanTargets = collectExistingConfiguredFiles(selectedFiles);
            startVirusTotalScan(scanTargets, config.getVirusTotalApiKey());
        } else {
            AutoDownloadMod.LOGGER.info("VirusTotal scan is disabled in config.");
        }

        List<DownloadEntry> missingFiles = detectMissingFiles(selectedFiles, config);
        // Both detection calls may rename entries and save the config.
        List<DownloadEntry> localMissingFiles = detectMissingFiles(localFiles, config);
        inspectExistingFiles(selectedFiles);
        // Only entries present in the local config, matched by contains, are checked for Modrinth
        // updates. Online-only entries are excluded.
        List<DownloadEntry> locallyPersistedSelections = selectedFiles.stream()
                .filter(localFiles::contains)
                .toList();
        List<ModrinthUpdateChecker.UpdateCandidate> updates = ModrinthUpdateChecker.check(locallyPersistedSelections);
        // Both callers pass false, so this is false. The warning flag itself comes from
        // prepareInitialLaunch.
        boolean warnForOnlineList = usedOnline && shouldWarnForOnlineList;

        return new LaunchResolution(missingFiles, localMissingFiles, warnForOnlineList, updates);
    }

    /**
     * Repeats prepareLaunch's steps without any online fetch, so the selected and local missing
     * lists are the same list.
     */
    private static LaunchResolution prepareLocalLaunch(DownloadConfig config) {
        List<DownloadEntry> localFiles = new ArrayList<>(config.getFiles());
        processManualUpdates(localFiles, config);

        if (config.isVirusTotalScanEnabled()) {
            startVirusTotalScan(collectExistingConfiguredFiles(localFiles), config.getVirusTotalApiKey());
        }

        List<DownloadEntry> missingFiles = detectMissingFiles(localFiles, config);
        inspectExistingFiles(localFiles);
        return new LaunchResolution(missingFiles, missingFiles, false, ModrinthUpdateChecker.check(localFiles));
    }

    /**
     * A blank manual link or a link to the same file clears the flag. A successful download
     * repoints the entry and clears the flag. A failed download keeps the flag set, so it is tried
     * again on the next launch. The config is saved once at the end if anything changed.
     */
    private static void processManualUpdates(List<DownloadEntry> entries, DownloadConfig config) {
        boolean configChanged = false;
        for (DownloadEntry entry : entries) {
            if (!entry.shouldManualUpdate()) {
                continue;
            }

            String manualLink = entry.getManualLink();
            if (manualLink.isBlank()) {
                AutoDownloadMod.LOGGER.warn("Manual update skipped for {} because manual-link is blank.", entry.getName());
                entry.resetManualUpdate();
                configChanged = true;
                continue;
            }

            if (DownloadManager.linksPointToSameFile(entry, entry.getLink(), manualLink)) {
                AutoDownloadMod.LOGGER.info("Manual update skipped for {} because both links point to the same file.", entry.getName());
                entry.resetManualUpdate();
                configChanged = true;
                continue;
            }

            try {
                var savedPath = DownloadManager.downloadManualOverride(entry, config);
                // Link and file name change only after the download succeeds, so a failure leaves
                // the entry on its old file.
                entry.setLink(manualLink);
                entry.setFileName(savedPath.getFileName().toString());
                entry.resetManualUpdate();
                configChanged = true;
                AutoDownloadMod.LOGGER.info("Manual update saved {} as {}", entry.getName(), savedPath.getFileName());
            } catch (Exception e) {
                AutoDownloadMod.LOGGER.warn("Manual update failed for {}: {}", entry.getName(), e.getMessage());
            }
        }

        if (configChanged) {
            config.save();
        }
    }

    /**
     * If findConfiguredFile returns mod-1.1.jar for an entry that records mod-1.0.jar, the entry
     * is renamed and not counted as missing. The config is saved once after the loop.
     */
    private static List<DownloadEntry> detectMissingFiles(List<DownloadEntry> entries, DownloadConfig config) {
        List<DownloadEntry> missing = new ArrayList<>();
        boolean configChanged = false;
        for (DownloadEntry entry : entries) {
            Path existingFile = DownloadManager.findConfiguredFile(entry);
            if (existingFile == null) {
                missing.add(entry);
            } else {
                String detectedFileName = existingFile.getFileName().toString();
                if (!detectedFileName.equals(entry.getFileName())) {
                    entry.setFileName(detectedFileName);
                    configChanged = true;
                }
            }
        }

        if (configChanged) {
            config.save();
        }
        return missing;
    }

    private static List<Path> collectExistingConfiguredFiles(List<DownloadEntry> entries) {
        // The set drops duplicate paths when two entries resolve to the same file and keeps
        // first-seen order. Entries marked as online sources are skipped.
        Set<Path> targets = new LinkedHashSet<>();
        for (DownloadEntry entry : entries) {
            if (entry.isOnlineSource()) {
                continue;
            }

            Path existingFile = DownloadManager.findConfiguredFile(entry);
            if (existingFile != null && Files.exists(existingFile)) {
                targets.add(existingFile);
            }
        }

        return new ArrayList<>(targets);
    }

    /**
     * Only entries not marked as online sources whose file is found get recorded in the inbox.
     */
    private static void inspectExistingFiles(List<DownloadEntry> entries) {
        for (DownloadEntry entry : entries) {
            if (entry.isOnlineSource()) {
                continue;
            }

            Path existing = DownloadManager.findConfiguredFile(entry);
            if (existing != null) {
                InboxManager.inspectAndRecord(existing, entry);
            }
        }
    }

    // Starts VirusTotal checks asynchronously and quarantines files that are flagged.
    private static void startVirusTotalScan(List<Path> paths, String apiKey) {
        // Results are handled on whichever thread completes the scan. Failures in the scan or in
        // this loop are only logged.
        VirusTotalScanner.scanPathsAsync(paths, apiKey).thenAccept(results -> {
            for (VirusTotalScanner.ScanResult result : results) {
                if (result.requiresQuarantine()) {
                    quarantine(result.path());
                }
            }
        }).exceptionally(error -> {
            AutoDownloadMod.LOGGER.error("VirusTotal scan processing failed", error);
            return null;
        });
    }

    // Moves suspect files into a dedicated quarantine directory.
    private static void quarantine(Path path) {
        try {
            // The file may have been moved or deleted between the start of the scan and the
            // result.
            if (path == null || !Files.exists(path)) {
                return;
            }

            Path quarantineDir = FabricLoader.getInstance().getGameDir().resolve("autodownload-quarantine");
            Files.createDirectories(quarantineDir);
            Path destination = nextQuarantinePath(quarantineDir, path.getFileName().toString());
            // Without options, move fails if the destination exists, so nextQuarantinePath picks a
            // free name. A failed move is logged and the file stays where it is.
            Files.move(path, destination);
            AutoDownloadMod.LOGGER.error("Quarantined malicious file {} at {}", path.getFileName(), destination);
        } catch (Exception e) {
            AutoDownloadMod.LOGGER.error("Failed to quarantine malicious file {}", path, e);
        }
    }

    /**
     * The prefix is always added to the original name. If x.jar and 1-x.jar exist, the result is
     * 2-x.jar.
     */
    private static Path nextQuarantinePath(Path quarantineDir, String fileName) {
        Path candidate = quarantineDir.resolve(fileName);
        int suffix = 1;
        while (Files.exists(candidate)) {
            candidate = quarantineDir.resolve(suffix + "-" + fileName);
            suffix++;
        }
        return candidate;
    }

    /**
     * missingFiles feeds the download prompt, and localMissingFiles covers only the local config's
     * entries. updates feeds the update screen.
     */
    @Environment(EnvType.CLIENT)
    private record LaunchResolution(List<DownloadEntry> missingFiles,
                                   List<DownloadEntry> localMissingFiles,
                                   boolean shouldWarnForOnlineList,
                                   List<ModrinthUpdateChecker.UpdateCandidate> updates) {
    }
}
