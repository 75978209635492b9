/*
 * Draws a scrollable settings panel that edits a DownloadConfig through pending copies of its
 * values. Those values are written back, saved and passed to DownloadManager only when Apply is
 * pressed. Widget callbacks change the pending fields and call updateButtons, which enables Apply
 * only while some pending value differs from the config. recalculateLayoutRows lays out five rows
 * from contentTop minus scrollOffset. Each render reclamps the scroll, moves the widgets and draws
 * only rows that overlap the viewport between contentTop and contentBottom. The Terms and Privacy
 * labels are drawn text, so mouse clicks are matched against them by hand.
 */
package com.galvitro.autodownload.client.screen;

import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.config.OnlineListPermission;
import com.galvitro.autodownload.client.download.DownloadManager;
import com.galvitro.autodownload.client.inbox.InboxManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AutoDownloadSettingsScreen extends class_437 {
	private static final String TERMS_URL = "https://cloud.google.com/terms";
	private static final String PRIVACY_URL = "https://cloud.google.com/terms/secops/privacy-notice";
	/**
	 * These sizes feed both recalculateLayoutRows and contentHeight, so changing one also changes
	 * the scroll range.
	 */
	private static final int ROW_HEIGHT = 36;
	private static final int VIRUSTOTAL_ROW_HEIGHT = 64;
	private static final int ROW_GAP = 8;

	private final class_437 parent;
	private final DownloadConfig config;

	/**
	 * Edits live only in these fields until Apply; the config is not written before then.
	 */
	private boolean pendingVirusTotalScanEnabled;
	private int pendingMaxConcurrentDownloads;
	private String pendingVirusTotalApiKey;
	private boolean pendingWarnOnUntrustedDownloads;
	private OnlineListPermission pendingOnlineListPermission;

	private class_4185 toggleVirusTotalButton;
	private class_4185 toggleWarningButton;
	private class_4185 cycleOnlineModeButton;
	private class_4185 decreaseParallelButton;
	private class_4185 increaseParallelButton;
	private class_4185 applyButton;
	private class_342 apiKeyField;
	/**
	 * Pixels the rows are shifted up. clampScroll keeps it in 0..maxScroll on wheel input and at
	 * the start of each render, since a resize can shrink maxScroll.
	 */
	private int scrollOffset;
	/**
	 * Screen Y of each row's top edge, already shifted by scrollOffset. They are recomputed before
	 * every use that depends on them.
	 */
	private int rowVirusY;
	private int linkY;
	private int rowApiY;
	private int rowWarningY;
	private int rowOnlineY;
	private int rowParallelY;

	public AutoDownloadSettingsScreen(class_437 parent, DownloadConfig config) {
		super(class_2561.method_43470("Auto Dowloader Settings"));
		this.parent = parent;
		this.config = config;
		// Pending fields start equal to the config, so the first updateButtons call leaves Apply
		// disabled.
		this.pendingVirusTotalScanEnabled = config.isVirusTotalScanEnabled();
		this.pendingMaxConcurrentDownloads = config.getMaxConcurrentDownloads();
		this.pendingVirusTotalApiKey = config.getVirusTotalApiKey();
		this.pendingWarnOnUntrustedDownloads = config.shouldWarnOnUntrustedDownloads();
		this.pendingOnlineListPermission = config.getOnlineListPermission();
	}

	@Override
	protected void method_25426() {
		int panelX = panelX();
		int panelY = panelY();
		int panelW = panelWidth();
		// Rows must be computed before the widgets below read rowVirusY and the other row fields;
		// render moves the widgets again every frame.
		recalculateLayoutRows();

		toggleVirusTotalButton = method_37063(class_4185.method_46430(class_2561.method_43470("Toggle"), button -> {
			pendingVirusTotalScanEnabled = !pendingVirusTotalScanEnabled;
			updateButtons();
		}).method_46434(panelX + panelW - 88, rowVirusY + 7, 72, 22).method_46431());

		apiKeyField = method_37063(new class_342(field_22793, panelX + 130, rowApiY + 8, panelW - 158, 20, class_2561.method_43470("VirusTotal API Key")));
		apiKeyField.method_1880(128);
		apiKeyField.method_1852(pendingVirusTotalApiKey);
		// The listener stores trimmed text and turns null into an empty string, so the equals call
		// in updateButtons gets a non-null value after any edit.
		apiKeyField.method_1863(value -> {
			pendingVirusTotalApiKey = value == null ? "" : value.trim();
			updateButtons();
		});

		toggleWarningButton = method_37063(class_4185.method_46430(class_2561.method_43470("Toggle"), button -> {
			pendingWarnOnUntrustedDownloads = !pendingWarnOnUntrustedDownloads;
			updateButtons();
		}).method_46434(panelX + panelW - 88, rowWarningY + 7, 72, 22).method_46431());

		cycleOnlineModeButton = method_37063(class_4185.method_46430(class_2561.method_43470("Cycle"), button -> {
			pendingOnlineListPermission = pendingOnlineListPermission.next();
			updateButtons();
		}).method_46434(panelX + panelW - 88, rowOnlineY + 7, 72, 22).method_46431());

		decreaseParallelButton = method_37063(class_4185.method_46430(class_2561.method_43470("-"), button -> {
			// Both buttons clamp to the DownloadConfig bounds, and updateButtons also sets
			// field_22763 false at the bound.
			pendingMaxConcurrentDownloads = Math.max(DownloadConfig.MIN_PARALLEL_DOWNLOADS, pendingMaxConcurrentDownloads - 1);
			updateButtons();
		}).method_46434(panelX + panelW - 88, rowParallelY + 7, 34, 22).method_46431());

		increaseParallelButton = method_37063(class_4185.method_46430(class_2561.method_43470("+"), button -> {
			pendingMaxConcurrentDownloads = Math.min(DownloadConfig.MAX_PARALLEL_DOWNLOADS, pendingMaxConcurrentDownloads + 1);
			updateButtons();
		}).method_46434(panelX + panelW - 50, rowParallelY + 7, 34, 22).method_46431());

		// Bottom buttons sit 30 pixels above the panel's bottom edge, inside the 38-pixel footer
		// strip drawn in render, and they do not scroll.
		int bottomY = panelY + panelHeight() - 30;
		applyButton = method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> {
			config.setVirusTotalScanEnabled(pendingVirusTotalScanEnabled);
			config.setVirusTotalApiKey(pendingVirusTotalApiKey);
			config.setWarnOnUntrustedDownloads(pendingWarnOnUntrustedDownloads);
			config.setOnlineListPermission(pendingOnlineListPermission);
			// The parallel count is set last and read back from the config after save.
			// DownloadManager therefore gets whatever value the config holds, not the pending
			// field directly.
			config.setMaxConcurrentDownloads(pendingMaxConcurrentDownloads);
			config.save();
			DownloadManager.configureMaxParallelDownloads(config.getMaxConcurrentDownloads());
			// Re-evaluates Apply against the values just stored.
			updateButtons();
		}).method_46434(panelX + panelW - 104, bottomY, 88, 20).method_46431());

		method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
			if (field_22787 != null) {
				field_22787.method_1507(parent);
			}
		}).method_46434(panelX + 16, bottomY, 70, 20).method_46431());

		method_37063(class_4185.method_46430(class_2561.method_43470("Snapshots"), button -> {
			if (field_22787 != null) {
				field_22787.method_1507(new SnapshotScreen(this, config));
			}
		}).method_46434(panelX + 90, bottomY, 90, 20).method_46431());

		// The count is read once when the label is built, so the label shows the count from when
		// the widgets were created.
		method_37063(class_4185.method_46430(class_2561.method_43470("Inbox " + InboxManager.activeCount()), button -> {
			if (field_22787 != null) {
				field_22787.method_1507(new InboxScreen(this));
			}
		}).method_46434(panelX + 184, bottomY, 76, 20).method_46431());

		// Sets the first state of field_22763. Render later overrides it for the scrollable
		// widgets, but not for applyButton.
		updateButtons();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		method_25420(context);

		int panelX = panelX();
		int panelY = panelY();
		int panelW = panelWidth();
		int panelH = panelHeight();
		// Repositioning runs before drawing, so widget positions and their field_22763 flags
		// follow the current scrollOffset and window size.
		updateScrollableWidgetPositions();

		context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xCC0B0D11);
		context.method_25294(panelX, panelY, panelX + panelW, panelY + 26, 0xD61B1E25);
		context.method_25294(panelX, panelY + panelH - 38, panelX + panelW, panelY + panelH, 0xD60F1117);
		drawBorder(context, panelX, panelY, panelW, panelH, 0xFF3B3F48);

		context.method_27534(field_22793, class_2561.method_43470("SETTINGS").method_27692(class_124.field_1068), field_22789 / 2, panelY + 9, 0xFFFFFF);
		context.method_27534(field_22793, class_2561.method_43470("General").method_27692(class_124.field_1080), field_22789 / 2, panelY + 34, 0xA0A0A0);

		recalculateLayoutRows();
		// Row drawing between method_44379 and method_44380 is clipped to this viewport rectangle.
		// A row that is only partly inside is still drawn, which is why the row checks below use
		// isVisible rather than isFullyVisible.
		context.method_44379(panelX + 12, contentTop(), panelX + panelW - 12, contentBottom());

		if (isVisible(rowVirusY, VIRUSTOTAL_ROW_HEIGHT)) {
			context.method_25294(panelX + 12, rowVirusY, panelX + panelW - 12, rowVirusY + VIRUSTOTAL_ROW_HEIGHT, 0xD0171A20);
			drawBorder(context, panelX + 12, rowVirusY, panelW - 24, VIRUSTOTAL_ROW_HEIGHT, 0xFF2F333C);
			context.method_27535(field_22793, class_2561.method_43470("VirusTotal Protection"), panelX + 20, rowVirusY + 9, 0xFFFFFF);
			context.method_27535(field_22793, virusStateText(), panelX + panelW - 132, rowVirusY + 9, 0xFFFFFF);
			// The caption sits 12 pixels above the links. For example, rowVirusY 100 puts the
			// caption at 132, the links at 144 and the row's bottom edge at 164.
			context.method_27535(field_22793, class_2561.method_43470("Read VirusTotal T&C and Privacy Policy").method_27692(class_124.field_1080), panelX + 20, linkY - 12, 0xA0A0A0);
			context.method_27535(field_22793, class_2561.method_43470("Terms").method_27695(new class_124[]{class_124.field_1075, class_124.field_1073}), panelX + 20, linkY, 0xFFFFFF);
			context.method_27535(field_22793, class_2561.method_43470("Privacy").method_27695(new class_124[]{class_124.field_1075, class_124.field_1073}), panelX + 74, linkY, 0xFFFFFF);
		}

		if (isVisible(rowApiY, ROW_HEIGHT)) {
			context.method_25294(panelX + 12, rowApiY, panelX + panelW - 12, rowApiY + ROW_HEIGHT, 0xD0171A20);
			drawBorder(context, panelX + 12, rowApiY, panelW - 24, ROW_HEIGHT, 0xFF2F333C);
			context.method_27535(field_22793, class_2561.method_43470("API Key"), panelX + 20, rowApiY + 12, 0xFFFFFF);
		}

		if (isVisible(rowWarningY, ROW_HEIGHT)) {
			context.method_25294(panelX + 12, rowWarningY, panelX + panelW - 12, rowWarningY + ROW_HEIGHT, 0xD0171A20);
			drawBorder(context, panelX + 12, rowWarningY, panelW - 24, ROW_HEIGHT, 0xFF2F333C);
			context.method_27535(field_22793, class_2561.method_43470("Unknown Site Warning"), panelX + 20, rowWarningY + 5, 0xFFFFFF);
			context.method_27535(field_22793, class_2561.method_43470("Warn before non-Modrinth/CurseForge downloads"), panelX + 20, rowWarningY + 17, 0xA0A0A0);
			context.method_27535(field_22793, warningStateText(), panelX + panelW - 132, rowWarningY + 9, 0xFFFFFF);
		}

		if (isVisible(rowOnlineY, ROW_HEIGHT)) {
			context.method_25294(panelX + 12, rowOnlineY, panelX + panelW - 12, rowOnlineY + ROW_HEIGHT, 0xD0171A20);
			drawBorder(context, panelX + 12, rowOnlineY, panelW - 24, ROW_HEIGHT, 0xFF2F333C);
			context.method_27535(field_22793, class_2561.method_43470("Online Mode"), panelX + 20, rowOnlineY + 5, 0xFFFFFF);
			context.method_27535(field_22793, class_2561.method_43470("Online list permission; Warning asks first"), panelX + 20, rowOnlineY + 17, 0xA0A0A0);
			context.method_27535(field_22793, onlineModeText(), panelX + panelW - 132, rowOnlineY + 9, 0xFFFFFF);
		}

		if (isVisible(rowParallelY, ROW_HEIGHT)) {
			context.method_25294(panelX + 12, rowParallelY, panelX + panelW - 12, rowParallelY + ROW_HEIGHT, 0xD0171A20);
			drawBorder(context, panelX + 12, rowParallelY, panelW - 24, ROW_HEIGHT, 0xFF2F333C);
			context.method_27535(field_22793, class_2561.method_43470("Max Parallel Downloads"), panelX + 20, rowParallelY + 5, 0xFFFFFF);
			context.method_27535(field_22793, class_2561.method_43470("How many files download at once"), panelX + 20, rowParallelY + 17, 0xA0A0A0);
			context.method_27535(field_22793, class_2561.method_43470(String.valueOf(pendingMaxConcurrentDownloads)).method_27692(class_124.field_1075), panelX + panelW - 106, rowParallelY + 11, 0xFFFFFF);
		}

		// The clip ends before the scrollbar and the super call, so neither is cut to the
		// viewport.
		context.method_44380();
		drawScrollbar(context);

		// The super call comes after the panel fills, so the widgets are drawn on top of them.
		super.method_25394(context, mouseX, mouseY, deltaTicks);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Hit areas must match where the labels are drawn: x offsets 20 and 74 from the panel, 9
		// pixels tall from linkY. They only respond inside the viewport, where the labels are not clipped.
		if (isTermsLink(mouseX, mouseY)) {
			class_156.method_668().method_670(TERMS_URL);
			return true;
		}
		if (isPrivacyLink(mouseX, mouseY)) {
			class_156.method_668().method_670(PRIVACY_URL);
			return true;
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double amount) {
		if (isInsidePanel(mouseX, mouseY)) {
			// Each unit of amount moves the content 18 pixels. A positive amount lowers the
			// offset, so scrollOffset 40 with amount 1 becomes 22, then clampScroll bounds it.
			scrollOffset = clampScroll(scrollOffset - (int) (amount * 18));
			return true;
		}
		return super.method_25401(mouseX, mouseY, amount);
	}

	private void updateButtons() {
		if (applyButton != null) {
			// Apply is enabled when any of the five pending values differs from the stored config
			// value; the key is compared with equals and the rest with !=.
			boolean changed = pendingVirusTotalScanEnabled != config.isVirusTotalScanEnabled()
					|| !pendingVirusTotalApiKey.equals(config.getVirusTotalApiKey())
					|| pendingWarnOnUntrustedDownloads != config.shouldWarnOnUntrustedDownloads()
					|| pendingOnlineListPermission != config.getOnlineListPermission()
					|| pendingMaxConcurrentDownloads != config.getMaxConcurrentDownloads();
			applyButton.field_22763 = changed;
		}
		if (decreaseParallelButton != null) {
			decreaseParallelButton.field_22763 = pendingMaxConcurrentDownloads > DownloadConfig.MIN_PARALLEL_DOWNLOADS;
		}
		if (increaseParallelButton != null) {
			increaseParallelButton.field_22763 = pendingMaxConcurrentDownloads < DownloadConfig.MAX_PARALLEL_DOWNLOADS;
		}
	}

	private class_2561 virusStateText() {
		return pendingVirusTotalScanEnabled
				? class_2561.method_43470("ON").method_27692(class_124.field_1060)
				: class_2561.method_43470("OFF").method_27692(class_124.field_1061);
	}

	private class_2561 warningStateText() {
		return pendingWarnOnUntrustedDownloads
				? class_2561.method_43470("WARN").method_27692(class_124.field_1065)
				: class_2561.method_43470("IGNORE").method_27692(class_124.field_1080);
	}

	private class_2561 onlineModeText() {
		// The switch expression covers all three constants, so a new OnlineListPermission constant
		// needs a case here.
		return switch (pendingOnlineListPermission) {
			case TRUE -> class_2561.method_43470("TRUE").method_27692(class_124.field_1060);
			case FALSE -> class_2561.method_43470("FALSE").method_27692(class_124.field_1061);
			case WARNING -> class_2561.method_43470("WARNING").method_27692(class_124.field_1065);
		};
	}

	private int panelWidth() {
		// Window width minus 120, clamped to 380..540. Width 854 gives 540; width 300 gives 380,
		// which makes panelX -40 and pushes the panel past the left edge.
		return Math.min(540, Math.max(380, field_22789 - 120));
	}

	private int panelHeight() {
		// Window height minus 48, clamped to 210..288. Height 480 gives 288; height 240 gives 210.
		return Math.min(288, Math.max(210, field_22790 - 48));
	}

	private int panelX() {
		return (field_22789 - panelWidth()) / 2;
	}

	private int panelY() {
		return (field_22790 - panelHeight()) / 2;
	}

	private void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
		context.method_25294(x, y, x + w, y + 1, color);
		context.method_25294(x, y + h - 1, x + w, y + h, color);
		context.method_25294(x, y, x + 1, y + h, color);
		context.method_25294(x + w - 1, y, x + w, y + h, color);
	}

	private boolean isTermsLink(double mouseX, double mouseY) {
		int x = panelX() + 20;
		// The width is measured on the same string that render draws, so the hit area follows the
		// label width.
		int widthUnderlined = field_22793.method_1727("Terms");
		return isVisible(rowVirusY, VIRUSTOTAL_ROW_HEIGHT)
				&& mouseY >= contentTop() && mouseY <= contentBottom()
				&& mouseX >= x
				&& mouseX <= x + widthUnderlined
				&& mouseY >= linkY
				&& mouseY <= linkY + 9;
	}

	private boolean isPrivacyLink(double mouseX, double mouseY) {
		int x = panelX() + 74;
		int widthUnderlined = field_22793.method_1727("Privacy");
		return isVisible(rowVirusY, VIRUSTOTAL_ROW_HEIGHT)
				&& mouseY >= contentTop() && mouseY <= contentBottom()
				&& mouseX >= x
				&& mouseX <= x + widthUnderlined
				&& mouseY >= linkY
				&& mouseY <= linkY + 9;
	}

	private int contentTop() {
		// 58 pixels leaves room for the 26-pixel title bar and the General caption at panelY + 34.
		return panelY() + 58;
	}

	private int contentBottom() {
		// The viewport stops 42 pixels above the bottom, above the 38-pixel footer strip.
		return panelY() + panelHeight() - 42;
	}

	private int contentHeight() {
		// Five rows and four gaps: 64 + 4*36 + 4*8 = 240 pixels.
		return VIRUSTOTAL_ROW_HEIGHT + ROW_GAP + ROW_HEIGHT + ROW_GAP + ROW_HEIGHT + ROW_GAP + ROW_HEIGHT + ROW_GAP + ROW_HEIGHT;
	}

	private int visibleContentHeight() {
		// With panelHeight at least 210, the viewport is at least 210 - 58 - 42 = 110 pixels.
		return Math.max(1, contentBottom() - contentTop());
	}

	private int maxScroll() {
		// Panel height 210 gives a 110-pixel viewport and maxScroll 130. At the 288 maximum, the
		// viewport is 188 and maxScroll is 52, so content always overflows.
		return Math.max(0, contentHeight() - visibleContentHeight());
	}

	private int clampScroll(int value) {
		return Math.max(0, Math.min(maxScroll(), value));
	}

	private boolean isInsidePanel(double mouseX, double mouseY) {
		// The whole panel counts, header and footer included, so wheeling over the bottom buttons
		// also scrolls.
		return mouseX >= panelX()
				&& mouseX <= panelX() + panelWidth()
				&& mouseY >= panelY()
				&& mouseY <= panelY() + panelHeight();
	}

	private void updateScrollableWidgetPositions() {
		// Reclamping here handles a resize that shrank maxScroll after the offset was set.
		scrollOffset = clampScroll(scrollOffset);
		int panelX = panelX();
		int panelW = panelWidth();
		recalculateLayoutRows();

		// Widgets need their row fully inside the viewport, which is stricter than the overlap
		// test used for drawing. A partly visible row is drawn clipped, but its widget is moved
		// away.
		positionButton(toggleVirusTotalButton, panelX + panelW - 88, rowVirusY + 7, isFullyVisible(rowVirusY, VIRUSTOTAL_ROW_HEIGHT), true);
		positionTextField(apiKeyField, panelX + 130, rowApiY + 8, isFullyVisible(rowApiY, ROW_HEIGHT));
		positionButton(toggleWarningButton, panelX + panelW - 88, rowWarningY + 7, isFullyVisible(rowWarningY, ROW_HEIGHT), true);
		positionButton(cycleOnlineModeButton, panelX + panelW - 88, rowOnlineY + 7, isFullyVisible(rowOnlineY, ROW_HEIGHT), true);
		// The -/+ flags are recomputed here every frame with the same bounds as updateButtons, so
		// the two always agree.
		positionButton(decreaseParallelButton, panelX + panelW - 88, rowParallelY + 7, isFullyVisible(rowParallelY, ROW_HEIGHT), pendingMaxConcurrentDownloads > DownloadConfig.MIN_PARALLEL_DOWNLOADS);
		positionButton(increaseParallelButton, panelX + panelW - 50, rowParallelY + 7, isFullyVisible(rowParallelY, ROW_HEIGHT), pendingMaxConcurrentDownloads < DownloadConfig.MAX_PARALLEL_DOWNLOADS);
	}

	private void drawScrollbar(class_332 context) {
		int maxScroll = maxScroll();
		if (maxScroll <= 0) {
			return;
		}
		int x = panelX() + panelWidth() - 6;
		int top = contentTop();
		int bottom = contentBottom();
		int trackHeight = bottom - top;
		// Thumb height is track * viewport / content, at least 18. For a 110-pixel track with 240
		// of content, that is 110*110/240 = 50.
		int thumbHeight = Math.max(18, trackHeight * visibleContentHeight() / contentHeight());
		// The thumb travels from top to bottom - thumbHeight as scrollOffset goes from 0 to
		// maxScroll. For example, offset 65 of 130 with track 110 and thumb 50 gives top +
		// 60*65/130 = top + 30.
		int thumbY = top + (trackHeight - thumbHeight) * scrollOffset / maxScroll;
		context.method_25294(x, top, x + 2, bottom, 0x663B3F48);
		context.method_25294(x - 1, thumbY, x + 3, thumbY + thumbHeight, 0xFF9BA3B0);
	}

	private void recalculateLayoutRows() {
		rowVirusY = contentTop() - scrollOffset;
		// The links sit 44 pixels into the 64-pixel first row, below its title line.
		linkY = rowVirusY + 44;
		rowApiY = rowVirusY + VIRUSTOTAL_ROW_HEIGHT + ROW_GAP;
		rowWarningY = rowApiY + ROW_HEIGHT + ROW_GAP;
		rowOnlineY = rowWarningY + ROW_HEIGHT + ROW_GAP;
		rowParallelY = rowOnlineY + ROW_HEIGHT + ROW_GAP;
	}

	private boolean isVisible(int y, int height) {
		// This is a strict overlap test: a row whose bottom edge is exactly at contentTop counts
		// as hidden.
		return y + height > contentTop() && y < contentBottom();
	}

	private boolean isFullyVisible(int y, int height) {
		return y >= contentTop() && y + height <= contentBottom();
	}

	// Widgets outside the scroll viewport are moved off-screen and deactivated
	private void positionButton(class_4185 button, int x, int y, boolean visible, boolean activeWhenVisible) {
		if (button == null) {
			return;
		}
		// Hidden widgets are moved to -1000, away from any on-screen mouse position, as well as
		// having field_22763 cleared.
		button.method_48229(visible ? x : -1000, visible ? y : -1000);
		button.field_22763 = visible && activeWhenVisible;
	}

	private void positionTextField(class_342 field, int x, int y, boolean visible) {
		if (field == null) {
			return;
		}
		field.method_48229(visible ? x : -1000, visible ? y : -1000);
		field.method_1888(visible);
		field.field_22763 = visible;
	}
}
