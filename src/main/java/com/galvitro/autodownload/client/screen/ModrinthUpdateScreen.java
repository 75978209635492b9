/*
 * Shows a list of Modrinth update candidates, one row each, where the player can start, pause or
 * resume, or ignore each download, plus a Continue button that runs onContinue only once no
 * accepted download is still active. Each candidate's progress lives in an UpdateState in the
 * states map. The action methods change that state, and UpdateRow reads it on every draw to set
 * its status line and which buttons are active. Downloads come from DownloadManager.downloadAsync,
 * and their completion goes back through class_310.method_1551().execute to finish, which swaps
 * the old file for the new one, rewrites the config entry and saves the config.
 */
package com.galvitro.autodownload.client.screen;

import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.download.DownloadManager;
import com.galvitro.autodownload.client.inbox.InboxManager;
import com.galvitro.autodownload.client.update.ModrinthUpdateChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class ModrinthUpdateScreen extends class_437 {
    private final class_437 parent;
    private final DownloadConfig config;
    private final List<ModrinthUpdateChecker.UpdateCandidate> candidates;
    private final Runnable onContinue;
    /**
     * Keyed by reference rather than equals, so each candidate object from the constructor's list
     * keeps its own state even if two candidates compare equal; lookups must use those same
     * objects, as the rows do.
     */
    private final Map<ModrinthUpdateChecker.UpdateCandidate, UpdateState> states = new IdentityHashMap<>();
    private UpdateList list;

    public ModrinthUpdateScreen(class_437 parent, DownloadConfig config, List<ModrinthUpdateChecker.UpdateCandidate> candidates, Runnable onContinue) {
        super(class_2561.method_43470("Modrinth Updates"));
        this.parent = parent;
        this.config = config;
        this.candidates = candidates;
        this.onContinue = onContinue;
        // Every candidate gets a state up front, so states.get never returns null for a candidate
        // from this list.
        for (ModrinthUpdateChecker.UpdateCandidate candidate : candidates) {
            states.put(candidate, new UpdateState());
        }
    }

    @Override
    protected void method_25426() {
        // Rows are created here, but states belongs to the screen, so any list built here shows
        // the same progress. Rows are 40 pixels tall between y 44 and 48 pixels above the bottom,
        // which leaves room for the Continue button at height - 34.
        this.list = new UpdateList(this.field_22787, this.field_22789, this.field_22790, 44, this.field_22790 - 48, 40, candidates);
        this.method_25429(list);

        // Continue goes through continueAfterUpdates, so clicking it while a download is active
        // does nothing.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Continue"), button -> continueAfterUpdates())
                .method_46434(this.field_22789 / 2 - 80, this.field_22790 - 34, 160, 20)
                .method_46431());
    }

    private void start(ModrinthUpdateChecker.UpdateCandidate candidate) {
        UpdateState state = states.get(candidate);
        // A candidate that already has a task, has finished or was ignored is not downloaded
        // again. After a failure, finish clears task, so Update works again as a retry.
        if (state.task != null || state.finished || state.ignored) {
            return;
        }

        state.status = class_2561.method_43470("Downloading...").method_27692(class_124.field_1054);
        state.task = DownloadManager.downloadAsync(candidate.updatedEntry(), config);
        // Hands finish to the executor returned by class_310.method_1551() instead of running it
        // on whichever thread completes the future.
        state.task.future().whenComplete((saved, error) -> class_310.method_1551().execute(() -> finish(candidate, saved, error)));
    }

    private void pauseOrResume(ModrinthUpdateChecker.UpdateCandidate candidate) {
        UpdateState state = states.get(candidate);
        // There is nothing to pause before start or after finish. The status text follows the
        // toggle; for example, a paused task is resumed and shows Downloading... again.
        if (state.task == null || state.finished) {
            return;
        }

        if (state.task.isPaused()) {
            state.task.resume();
            state.status = class_2561.method_43470("Downloading...").method_27692(class_124.field_1054);
        } else {
            state.task.pause();
            state.status = class_2561.method_43470("Paused").method_27692(class_124.field_1065);
        }
    }

    private void cancelOrIgnore(ModrinthUpdateChecker.UpdateCandidate candidate) {
        UpdateState state = states.get(candidate);
        // Ignoring works both before and during a download. A live task is removed first, and
        // setting ignored makes start refuse the candidate and makes finish discard any file that
        // a late completion still saves.
        if (state.task != null && !state.finished) {
            state.task.remove();
        }

        state.ignored = true;
        state.status = class_2561.method_43470("Ignored").method_27692(class_124.field_1080);
    }

    private void finish(ModrinthUpdateChecker.UpdateCandidate candidate, Path saved, Throwable error) {
        UpdateState state = states.get(candidate);
        // Checked before error, so an ignored download keeps its Ignored status whether it later
        // fails or succeeds.
        if (state.ignored) {
            // The download was ignored while running; discard whatever was saved.
            if (saved != null) {
                try {
                    // A failed delete is swallowed and leaves the Ignored status unchanged.
                    Files.deleteIfExists(saved);
                } catch (Exception ignored) {
                }
            }
            return;
        }

        if (error != null) {
            // Clearing task turns the Update button back on, because it needs task == null. It
            // also stops this candidate from blocking continueAfterUpdates.
            state.task = null;
            state.status = class_2561.method_43470("Failed: " + shortMessage(error)).method_27692(class_124.field_1061);
            return;
        }

        try {
            // When the download was saved to the same path as the current file, that path already
            // holds the new file and must not be deleted; otherwise the old file is removed.
            if (!candidate.currentFile().equals(saved)) {
                Files.deleteIfExists(candidate.currentFile());
            }

            DownloadEntry current = candidate.currentEntry();
            DownloadEntry updated = candidate.updatedEntry();
            // The current entry is changed in place rather than replaced: link and sha512 come
            // from the updated entry, the file name comes from the path actually saved, and sha256
            // is overwritten, all before config.save() writes them.
            current.setLink(updated.getLink());
            current.setFileName(saved.getFileName().toString());
            current.setSha256("");
            current.setSha512(updated.getSha512());
            config.save();
            InboxManager.inspectAndRecord(saved, current);

            // Set only after every step above succeeded; it turns off all three buttons in the
            // row.
            state.finished = true;
            state.status = class_2561.method_43470("Updated to " + candidate.versionNumber()).method_27692(class_124.field_1060);
        } catch (Exception e) {
            // Reached by an exception from the old-file delete, config.save or inspectAndRecord,
            // after the new file was already saved; finished stays false.
            state.status = class_2561.method_43470("Saved, cleanup failed").method_27692(class_124.field_1061);
        }
    }

    private String shortMessage(Throwable error) {
        // Uses the direct cause when there is one, otherwise the error itself, and falls back to
        // unknown error when the message is null.
        Throwable cause = error.getCause() == null ? error : error.getCause();
        String message = cause.getMessage() == null ? "unknown error" : cause.getMessage();
        // Longer messages are cut to 33 characters plus ..., so the result is at most 36: a
        // 50-character message becomes its first 33 characters and ..., while a 36-character one
        // is returned whole.
        return message.length() > 36 ? message.substring(0, 33) + "..." : message;
    }

    private void continueAfterUpdates() {
        // Stay on this screen while any accepted download is still running.
        for (UpdateState state : states.values()) {
            // Failed (task cleared), finished, ignored and never-started candidates don't block. A
            // paused task does, since it is still set and unfinished.
            if (state.task != null && !state.finished && !state.ignored) {
                return;
            }
        }
        onContinue.run();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        list.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, class_2561.method_43470("MODRINTH UPDATES").method_27692(class_124.field_1065), this.field_22789 / 2, 12, 0xFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("Compatible Fabric 1.20.1 updates were found").method_27692(class_124.field_1080), this.field_22789 / 2, 26, 0xA0A0A0);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Routed through continueAfterUpdates as well, so method_25419 also does nothing while an
        // accepted download is active.
        continueAfterUpdates();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Environment(EnvType.CLIENT)
    private final class UpdateList extends class_4265<UpdateRow> {
        private UpdateList(class_310 client, int width, int height, int top, int bottom, int itemHeight, List<ModrinthUpdateChecker.UpdateCandidate> candidates) {
            super(client, width, height, top, bottom, itemHeight);
            for (ModrinthUpdateChecker.UpdateCandidate candidate : candidates) {
                this.method_25321(new UpdateRow(candidate));
            }
        }

        @Override
        public int method_25322() {
            // Row width caps at 520 and otherwise leaves 12 pixels per side: a 400-wide screen
            // gives 376.
            return Math.min(520, ModrinthUpdateScreen.this.field_22789 - 24);
        }

        @Override
        protected int method_25329() {
            // Half of field_22742, plus half the row width, plus 4: with field_22742 at 400 and
            // rows of 376, that is 200 + 188 + 4 = 392.
            return this.field_22742 / 2 + this.method_25322() / 2 + 4;
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class UpdateRow extends class_4265.class_4266<UpdateRow> {
        private final ModrinthUpdateChecker.UpdateCandidate candidate;
        private final class_4185 updateButton;
        private final class_4185 pauseButton;
        private final class_4185 ignoreButton;

        private UpdateRow(ModrinthUpdateChecker.UpdateCandidate candidate) {
            this.candidate = candidate;
            // Buttons are built at 0,0 and placed on every draw in method_25343; each callback
            // captures this row's candidate.
            this.updateButton = class_4185.method_46430(class_2561.method_43470("Update"), button -> ModrinthUpdateScreen.this.start(candidate)).method_46434(0, 0, 60, 20).method_46431();
            this.pauseButton = class_4185.method_46430(class_2561.method_43470("Pause"), button -> ModrinthUpdateScreen.this.pauseOrResume(candidate)).method_46434(0, 0, 58, 20).method_46431();
            this.ignoreButton = class_4185.method_46430(class_2561.method_43470("Ignore"), button -> ModrinthUpdateScreen.this.cancelOrIgnore(candidate)).method_46434(0, 0, 58, 20).method_46431();
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            UpdateState state = states.get(candidate);
            context.method_51439(class_310.method_1551().field_1772, class_2561.method_43470(candidate.currentEntry().getName() + " -> " + candidate.versionNumber()), x + 6, y + 5, 0xFFFFFF, false);
            context.method_51439(class_310.method_1551().field_1772, state.status, x + 6, y + 21, 0xA0A0A0, false);

            // The three buttons fill the last 184 pixels of the row: Update spans +0 to +60, Pause
            // +64 to +122 and Ignore +126 to +184. That leaves 4-pixel gaps, and Ignore ends on
            // the row's right edge.
            int buttonX = x + entryWidth - 184;
            updateButton.method_48229(buttonX, y + 10);
            pauseButton.method_48229(buttonX + 64, y + 10);
            ignoreButton.method_48229(buttonX + 126, y + 10);
            // Recomputed from state every frame: Update only while no task exists, Pause while a
            // task is live, and Ignore until the candidate is finished or ignored.
            updateButton.field_22763 = state.task == null && !state.finished && !state.ignored;
            pauseButton.field_22763 = state.task != null && !state.finished && !state.ignored;
            pauseButton.method_25355(class_2561.method_43470(state.task != null && state.task.isPaused() ? "Resume" : "Pause"));
            ignoreButton.field_22763 = !state.finished && !state.ignored;
            updateButton.method_25394(context, mouseX, mouseY, tickDelta);
            pauseButton.method_25394(context, mouseX, mouseY, tickDelta);
            ignoreButton.method_25394(context, mouseX, mouseY, tickDelta);
        }

        @Override
        public List<? extends class_364> method_25396() {
            // Both lists return the same three buttons so they stay in step.
            return List.of(updateButton, pauseButton, ignoreButton);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(updateButton, pauseButton, ignoreButton);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class UpdateState {
        private class_2561 status = class_2561.method_43470("Update available").method_27692(class_124.field_1080);
        /**
         * Null until start, and cleared again when a download fails.
         */
        private DownloadManager.DownloadTask task;
        private boolean finished;
        private boolean ignored;
    }
}
