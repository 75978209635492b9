/*
 * Shows the given download entries as a scrolling list grouped by type, where the user can start
 * them one at a time or all at once and restart afterwards. Each entry's progress lives in an
 * EntryDownloadState kept per entry object. Requests go onto queuedEntries, pumpQueue starts them
 * up to the parallel limit, and each finished task comes back through finishDownload, which frees
 * a slot and pumps again. Button states are recomputed from this shared state after every change,
 * and the restart check runs after changes and on every render.
 */
package com.galvitro.autodownload.client.screen;

import com.galvitro.autodownload.AutoDownloadMod;
import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.DownloadEntry;
import com.galvitro.autodownload.client.config.DownloadType;
import com.galvitro.autodownload.client.download.DownloadManager;
import com.galvitro.autodownload.client.inbox.InboxManager;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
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
public class DownloadPromptScreen extends class_437 {
	private final class_437 parent;
	private final DownloadConfig config;
	private final List<DownloadEntry> entriesToDownload;
	/**
	 * Keyed by identity, not equals, so two distinct entries that compare equal still keep
	 * separate states; isQueued and removeDownload compare with == for the same reason.
	 */
	private final Map<DownloadEntry, EntryDownloadState> downloadStates = new IdentityHashMap<>();
	/**
	 * Entries waiting for a free slot, started in order; an entry appears here at most once
	 * because requestDownload checks isQueued before adding.
	 */
	private final List<DownloadEntry> queuedEntries = new ArrayList<>();

	private DownloadListWidget listWidget;
	private class_4185 downloadAllButton;
	private class_4185 restartButton;
	/**
	 * Counts tasks started but not yet passed to finishDownload; a removed entry keeps its slot
	 * until its task reports back.
	 */
	private int activeDownloads;
	/**
	 * Armed only by downloadAllAndRestart, and only when it queued at least one entry.
	 */
	private boolean restartAfterDownloads;
	private boolean restartTriggered;

	public DownloadPromptScreen(class_437 parent, DownloadConfig config, List<DownloadEntry> entriesToDownload) {
		super(class_2561.method_43470("Auto Dowloader"));
		this.parent = parent;
		this.config = config;
		this.entriesToDownload = entriesToDownload;
		// Creating every state up front gives each entry its "Pending" status before anything is
		// drawn.
		for (DownloadEntry entry : entriesToDownload) {
			stateFor(entry);
		}
	}

	@Override
	protected void method_25426() {
		// The list runs from y 46 to 60 above the bottom with 40-pixel rows, and the button row
		// sits 36 above the bottom; on a 240-high screen that is a list from 46 to 180 and buttons
		// at 204.
		int top = 46;
		int bottom = this.field_22790 - 60;
		this.listWidget = new DownloadListWidget(this.field_22787, this.field_22789, this.field_22790, top, bottom, 40, this.entriesToDownload);
		this.method_25429(this.listWidget);

		int buttonY = this.field_22790 - 36;
		this.method_37063(class_4185.method_46430(class_2561.method_43470("⚙"), button -> {
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new AutoDownloadSettingsScreen(this, this.config));
			}
		}).method_46434(10, buttonY, 20, 20).method_46431());

		// The count is read once here, so the label does not change until the buttons are built
		// again.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Inbox " + InboxManager.activeCount()), button -> {
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new InboxScreen(this));
			}
		}).method_46434(34, buttonY, 72, 20).method_46431());

		// When warnings are on and any pending entry comes from an unlisted host, the whole batch
		// waits on one warning screen, and downloadAllAndRestart runs only through its callback.
		this.downloadAllButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Download All + Restart"), button -> {
			if (shouldWarnBeforeDownloadAll()) {
				showUntrustedWarning(this::downloadAllAndRestart, true);
				return;
			}

			downloadAllAndRestart();
		}).method_46434(this.field_22789 / 2 - 154, buttonY, 130, 20).method_46431());

		this.restartButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Restart"), button -> restartGame())
				.method_46434(this.field_22789 / 2 - 20, buttonY, 80, 20)
				.method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
				.method_46434(this.field_22789 / 2 + 64, buttonY, 90, 20)
				.method_46431());

		updateButtons();
	}

	@Override
	public void method_25419() {
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		this.method_25420(context);
		this.listWidget.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(this.field_22793, class_2561.method_43470("Missing files detected. Download now?"), this.field_22789 / 2, 14, 0xFFFFFF);
		context.method_27534(this.field_22793, class_2561.method_43470("Edit: " + this.config.getConfigPath()), this.field_22789 / 2, 28, 0xA0A0A0);
		super.method_25394(context, mouseX, mouseY, delta);
		// Polled every frame as well as after state changes, so an armed restart fires as soon as
		// nothing is active, queued or pending.
		checkAutoRestart();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private void restartGame() {
		// restartTriggered makes this one-shot: later clicks and checks return early, and
		// updateButtons and the rows switch their controls off once it is set.
		if (this.field_22787 == null || this.restartTriggered) {
			return;
		}

		this.restartTriggered = true;
		this.field_22787.method_1592();
	}

	private void checkAutoRestart() {
		if (!this.restartAfterDownloads || this.restartTriggered) {
			return;
		}

		// Failed entries are neither completed nor removed, so they count as pending and hold back
		// the automatic restart until they are downloaded again.
		if (!hasActiveDownloads() && !hasQueuedDownloads() && !hasPendingEntries()) {
			restartGame();
		}
	}

	private void onDownloadStateChanged() {
		updateButtons();
		checkAutoRestart();
	}

	private void downloadAllAndRestart() {
		// If nothing could be queued, for example because every entry is already completed or
		// removed, no restart is armed.
		int queued = downloadAll();
		if (queued > 0) {
			this.restartAfterDownloads = true;
		}
		updateButtons();
	}

	private boolean shouldWarnBeforeDownloadAll() {
		return this.config.shouldWarnOnUntrustedDownloads() && hasUntrustedPendingEntries();
	}

	private void requestSingleDownload(DownloadEntryWidget widget) {
		// Entries from listed hosts, or any entry when warnings are off, are queued at once;
		// otherwise queueing is deferred to the warning screen's continue callback.
		if (!this.config.shouldWarnOnUntrustedDownloads() || isTrustedDownloadSource(widget.entry)) {
			queueSingleDownload(widget.entry);
			return;
		}

		showUntrustedWarning(() -> queueSingleDownload(widget.entry), false);
	}

	private void queueSingleDownload(DownloadEntry entry) {
		if (requestDownload(entry)) {
			onDownloadStateChanged();
		}
	}

	private void showUntrustedWarning(Runnable onContinue, boolean batchWarning) {
		if (this.field_22787 == null) {
			return;
		}

		this.field_22787.method_1507(new UntrustedDownloadWarningScreen(this, onContinue, batchWarning));
	}

	private void updateButtons() {
		if (this.downloadAllButton != null) {
			// Download All needs a pending entry and an idle queue, while Restart only needs the
			// queue idle, so Restart stays usable with entries still pending.
			this.downloadAllButton.field_22763 = !this.restartTriggered && hasPendingEntries() && !hasActiveDownloads() && !hasQueuedDownloads();
		}
		if (this.restartButton != null) {
			this.restartButton.field_22763 = !this.restartTriggered && !hasActiveDownloads() && !hasQueuedDownloads();
		}
	}

	private EntryDownloadState stateFor(DownloadEntry entry) {
		return this.downloadStates.computeIfAbsent(entry, ignored -> new EntryDownloadState());
	}

	private int downloadAll() {
		int queued = 0;
		for (DownloadEntry entry : this.entriesToDownload) {
			if (requestDownload(entry)) {
				queued++;
			}
		}
		return queued;
	}

	private boolean requestDownload(DownloadEntry entry) {
		EntryDownloadState state = stateFor(entry);
		// Rejects entries that are completed, downloading, already queued or removed, so repeated
		// requests add nothing.
		if (!state.canQueue()) {
			return false;
		}

		state.queued = true;
		state.status = class_2561.method_43470("Pending Queue").method_27692(class_124.field_1080);

		if (!isQueued(entry)) {
			this.queuedEntries.add(entry);
		}

		// Pumping at once means the entry may already be downloading when this returns, with its
		// status replaced by "Downloading...".
		pumpQueue();
		return true;
	}

	private boolean isQueued(DownloadEntry entry) {
		for (DownloadEntry queuedEntry : this.queuedEntries) {
			if (queuedEntry == entry) {
				return true;
			}
		}
		return false;
	}

	// Starts queued downloads until the configured parallel limit is reached.
	private void pumpQueue() {
		// The floor keeps at least MIN_PARALLEL_DOWNLOADS slots even if the configured value is
		// lower. Example: with a limit of 2 and three requests, two start and the third waits
		// until a finishDownload decrements activeDownloads and pumps again.
		int maxParallel = Math.max(DownloadConfig.MIN_PARALLEL_DOWNLOADS, this.config.getMaxConcurrentDownloads());
		while (this.activeDownloads < maxParallel && !this.queuedEntries.isEmpty()) {
			DownloadEntry next = this.queuedEntries.remove(0);
			// An entry that startDownloadNow refuses is still taken off the queue, but it does not
			// use a slot.
			if (startDownloadNow(next)) {
				this.activeDownloads++;
			}
		}
	}

	private boolean startDownloadNow(DownloadEntry entry) {
		EntryDownloadState state = stateFor(entry);
		if (state.completed || state.downloading) {
			return false;
		}

		state.queued = false;
		state.downloading = true;
		state.status = class_2561.method_43470("Downloading...").method_27692(class_124.field_1054);

		state.task = DownloadManager.downloadAsync(entry, this.config);
		// The completion callback only forwards the result to client.execute; all state changes
		// for the entry happen in finishDownload.
		state.task.future().whenComplete((savedPath, error) -> {
			class_310 client = class_310.method_1551();
			client.execute(() -> finishDownload(entry, savedPath, error));
		});
		return true;
	}

	private void togglePause(DownloadEntry entry) {
		EntryDownloadState state = stateFor(entry);
		if (!state.downloading || state.task == null || state.removed) {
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

	private void removeDownload(DownloadEntry entry) {
		EntryDownloadState state = stateFor(entry);
		if (state.completed || state.removed) {
			return;
		}

		// A queued entry is just dropped from the queue. A running task is told to remove itself
		// and keeps its slot until finishDownload sees removed and deletes any saved file.
		this.queuedEntries.removeIf(candidate -> candidate == entry);
		state.queued = false;
		state.removed = true;
		if (state.task != null) {
			state.task.remove();
		}

		state.status = class_2561.method_43470(state.downloading ? "Removing..." : "Removed").method_27692(class_124.field_1080);
		onDownloadStateChanged();
	}

	private void finishDownload(DownloadEntry entry, Path savedPath, Throwable error) {
		EntryDownloadState state = stateFor(entry);
		// downloading is cleared for every outcome, so after a failure canQueue is true again and
		// the entry can be retried.
		state.downloading = false;

		if (state.removed) {
			// The entry was removed while downloading; discard whatever was saved.
			if (savedPath != null) {
				try {
					Files.deleteIfExists(savedPath);
				} catch (Exception e) {
					AutoDownloadMod.LOGGER.warn("Could not clean up removed download {}", savedPath, e);
				}
			}
			state.status = class_2561.method_43470("Removed").method_27692(class_124.field_1080);
		} else if (error == null) {
			// Records the saved file name on the entry and saves the config before the inbox
			// inspection runs.
			entry.setFileName(savedPath.getFileName().toString());
			this.config.save();
			InboxManager.inspectAndRecord(savedPath, entry);
			state.completed = true;
			state.status = class_2561.method_43470("Saved: " + savedPath.getFileName()).method_27692(class_124.field_1060);
		} else {
			// Uses the cause's message when the error wraps another exception, otherwise the
			// error's own message.
			String message = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
			if (message == null || message.isBlank()) {
				message = "Unknown error";
			}

			// Caps the text at 36 characters: a 50-character message becomes its first 33
			// characters plus "...".
			if (message.length() > 36) {
				message = message.substring(0, 33) + "...";
			}

			state.status = class_2561.method_43470("Failed: " + message).method_27692(class_124.field_1061);
		}

		// Freeing the slot and pumping first lets the next queued entry start before the buttons
		// are updated, so the buttons see the new active count.
		onEntryFinished();
		onDownloadStateChanged();
	}

	private void onEntryFinished() {
		// Clamped so an unmatched finish cannot push the counter below zero.
		if (this.activeDownloads > 0) {
			this.activeDownloads--;
		}
		pumpQueue();
	}

	private boolean hasActiveDownloads() {
		return this.activeDownloads > 0;
	}

	private boolean hasQueuedDownloads() {
		return !this.queuedEntries.isEmpty();
	}

	private boolean hasPendingEntries() {
		for (DownloadEntry entry : this.entriesToDownload) {
			// An entry is pending while it is neither completed nor removed, whether it is idle,
			// queued, running or failed.
			if (!stateFor(entry).completed && !stateFor(entry).removed) {
				return true;
			}
		}
		return false;
	}

	private boolean hasUntrustedPendingEntries() {
		for (DownloadEntry entry : this.entriesToDownload) {
			if (!stateFor(entry).completed && !stateFor(entry).removed && !isTrustedDownloadSource(entry)) {
				return true;
			}
		}
		return false;
	}

	@Environment(EnvType.CLIENT)
	private final class DownloadListWidget extends class_4265<RowWidget> {
		private DownloadListWidget(class_310 client, int width, int height, int top, int bottom, int itemHeight, List<DownloadEntry> configuredEntries) {
			super(client, width, height, top, bottom, itemHeight);
			buildSectionedRows(configuredEntries);
		}

		@Override
		public int method_25322() {
			// Rows are at most 430 wide and keep 12 pixels of margin on each side of narrower
			// screens, for example 276 on a 300-wide screen.
			return Math.min(430, DownloadPromptScreen.this.field_22789 - 24);
		}

		// Places the scrollbar just right of the centered rows.
		@Override
		protected int method_25329() {
			// With field_22742 at 854 and a row width of 430 this is 427 + 215 + 4 = 646.
			return this.field_22742 / 2 + this.method_25322() / 2 + 4;
		}

		private void buildSectionedRows(List<DownloadEntry> configuredEntries) {
			// Every type gets an empty list first, so the grouping and the lookups below never
			// find a declared type missing.
			Map<DownloadType, List<DownloadEntry>> grouped = new EnumMap<>(DownloadType.class);
			for (DownloadType type : DownloadType.values()) {
				grouped.put(type, new ArrayList<>());
			}

			for (DownloadEntry entry : configuredEntries) {
				grouped.get(entry.getType()).add(entry);
			}

			// Sections always appear in this fixed order whatever order the entries came in, and
			// addSection skips a type with no entries, header included.
			addSection("Mods", grouped.get(DownloadType.MOD));
			addSection("Resources Pack", grouped.get(DownloadType.RESOURCE_PACK));
			addSection("Shader Packs", grouped.get(DownloadType.SHADER_PACK));
			addSection("Saves", grouped.get(DownloadType.SAVES));
			addSection("Custom Paths", grouped.get(DownloadType.CUSTOM));
		}

		private void addSection(String title, List<DownloadEntry> entries) {
			if (entries == null || entries.isEmpty()) {
				return;
			}

			this.method_25321(new SectionHeaderWidget(title));
			for (DownloadEntry entry : entries) {
				this.method_25321(new DownloadEntryWidget(entry));
			}
		}

		@Override
		@Nullable
		public class_364 method_25399() {
			return super.method_25336();
		}
	}

	@Environment(EnvType.CLIENT)
	private abstract class RowWidget extends class_4265.class_4266<RowWidget> {
		@Override
		public List<? extends class_364> method_25396() {
			return List.of();
		}

		@Override
		public List<? extends class_6379> method_37025() {
			return List.of();
		}
	}

	@Environment(EnvType.CLIENT)
	private final class SectionHeaderWidget extends RowWidget {
		private final String title;

		private SectionHeaderWidget(String title) {
			this.title = title;
		}

		@Override
		public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
			class_2561 titleText = class_2561.method_43470(this.title).method_27692(class_124.field_1065);
			int titleWidth = class_310.method_1551().field_1772.method_27525(titleText);
			int titleX = x + (entryWidth - titleWidth) / 2;
			context.method_51439(class_310.method_1551().field_1772, titleText, titleX, y + 4, 0xFFFFFF, false);

			// A one-pixel grey rule 18 pixels below the row top, inset 8 pixels on each side.
			int lineY = y + 18;
			context.method_25294(x + 8, lineY, x + entryWidth - 8, lineY + 1, 0xFF808080);
		}
	}

	@Environment(EnvType.CLIENT)
	private final class DownloadEntryWidget extends RowWidget {
		private final DownloadEntry entry;
		private final class_4185 downloadButton;
		private final class_4185 pauseButton;
		private final class_4185 removeButton;

		private DownloadEntryWidget(DownloadEntry entry) {
			this.entry = entry;
			// The buttons are built at 0,0 and moved to the row on every render, since the row's x
			// and y change as the list scrolls. Download goes through requestSingleDownload, so
			// the host check applies to each entry.
			this.downloadButton = class_4185.method_46430(class_2561.method_43470("Download"), button -> requestSingleDownload(this)).method_46434(0, 0, 66, 20).method_46431();
			this.pauseButton = class_4185.method_46430(class_2561.method_43470("Pause"), button -> togglePause(this.entry)).method_46434(0, 0, 54, 20).method_46431();
			this.removeButton = class_4185.method_46430(class_2561.method_43470("Remove"), button -> removeDownload(this.entry)).method_46434(0, 0, 58, 20).method_46431();
		}

		@Override
		public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
			EntryDownloadState state = stateFor(this.entry);
			// Shows the saved file name once finishDownload has set one, and the entry's name
			// until then.
			String displayName = this.entry.getFileName().isBlank() ? this.entry.getName() : this.entry.getFileName();
			context.method_51439(class_310.method_1551().field_1772, class_2561.method_43470(displayName), x + 8, y + 5, 0xFFFFFF, false);
			context.method_51439(class_310.method_1551().field_1772, state.status, x + 8, y + 18, 0x80FF80, false);

			// Positions are right-aligned to the row: Download spans -184 to -118, Pause -114 to
			// -60, and Remove -58 to the row's edge.
			this.downloadButton.method_48229(x + entryWidth - 184, y + 10);
			this.pauseButton.method_48229(x + entryWidth - 114, y + 10);
			this.removeButton.method_48229(x + entryWidth - 58, y + 10);
			this.downloadButton.field_22763 = !restartTriggered && state.canQueue();
			this.pauseButton.field_22763 = !restartTriggered && state.downloading && state.task != null && !state.removed;
			this.pauseButton.method_25355(class_2561.method_43470(state.task != null && state.task.isPaused() ? "Resume" : "Pause"));
			// Remove is offered only while the entry is queued or running, so idle and failed
			// entries cannot be removed from here.
			this.removeButton.field_22763 = !restartTriggered && !state.completed && !state.removed && (state.queued || state.downloading);

			this.downloadButton.method_25394(context, mouseX, mouseY, tickDelta);
			this.pauseButton.method_25394(context, mouseX, mouseY, tickDelta);
			this.removeButton.method_25394(context, mouseX, mouseY, tickDelta);
		}

		@Override
		public List<? extends class_364> method_25396() {
			return List.of(this.downloadButton, this.pauseButton, this.removeButton);
		}

		@Override
		public List<? extends class_6379> method_37025() {
			return List.of(this.downloadButton, this.pauseButton, this.removeButton);
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class EntryDownloadState {
		private class_2561 status = class_2561.method_43470("Pending").method_27692(class_124.field_1080);
		private boolean queued;
		private boolean downloading;
		private boolean completed;
		private boolean removed;
		private DownloadManager.DownloadTask task;

		/**
		 * Queueing is allowed only from the idle state, which covers both a fresh entry and a
		 * failed one.
		 */
		private boolean canQueue() {
			return !this.completed && !this.downloading && !this.queued && !this.removed;
		}
	}

	/**
	 * Accepts the three listed domains and their subdomains. The leading dot in the suffix checks
	 * means cdn.modrinth.com matches but notmodrinth.com does not. Links that fail to parse or
	 * have no host, such as a relative path, give false.
	 */
	private static boolean isTrustedDownloadSource(DownloadEntry entry) {
		try {
			String host = URI.create(entry.getLink()).getHost();
			if (host == null) {
				return false;
			}

			String normalizedHost = host.toLowerCase();
			return normalizedHost.equals("modrinth.com") || normalizedHost.endsWith(".modrinth.com")
					|| normalizedHost.equals("curseforge.com") || normalizedHost.endsWith(".curseforge.com")
					|| normalizedHost.equals("forgecdn.net") || normalizedHost.endsWith(".forgecdn.net");
		} catch (Exception ignored) {
			return false;
		}
	}
}
