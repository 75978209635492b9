/*
 * Lists the saved snapshots from SnapshotManager, with Load and Delete buttons on each row, plus
 * Create Snapshot and Back buttons. Each action calls SnapshotManager and then replaces itself
 * with a new SnapshotScreen that carries a one-line result message. That new screen reads
 * SnapshotManager.list() again, so the list reflects the change. The message replaces the default
 * subtitle, and Back and method_25419 return to parent.
 */
package com.galvitro.autodownload.client.screen;

import com.galvitro.autodownload.client.config.DownloadConfig;
import com.galvitro.autodownload.client.snapshot.SnapshotManager;

import java.util.List;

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
public class SnapshotScreen extends class_437 {
    private final class_437 parent;
    private final DownloadConfig config;
    /**
     * Result of the last action, shown as the subtitle. It is fixed per instance, so changing it
     * means opening a new screen.
     */
    private final String status;
    private SnapshotList list;

    public SnapshotScreen(class_437 parent, DownloadConfig config) {
        // The public entry starts with no status, so the default subtitle is shown.
        this(parent, config, "");
    }

    private SnapshotScreen(class_437 parent, DownloadConfig config, String status) {
        super(class_2561.method_43470("Snapshots"));
        this.parent = parent;
        this.config = config;
        this.status = status;
    }

    @Override
    protected void method_25426() {
        // Snapshots are read when this method runs, not on every frame.
        this.list = new SnapshotList(this.field_22787, this.field_22789, this.field_22790, 42, this.field_22790 - 48, 34, SnapshotManager.list());
        this.method_25429(list);

        // Two 146-wide buttons: one ends 8 pixels left of center and the other starts 8 pixels
        // right, leaving a centered 16-pixel gap.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Create Snapshot"), button -> createSnapshot())
                .method_46434(this.field_22789 / 2 - 154, this.field_22790 - 34, 146, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(this.field_22789 / 2 + 8, this.field_22790 - 34, 146, 20)
                .method_46431());
    }

    private void createSnapshot() {
        // Both outcomes rebuild the screen with the same parent and config, so Back still leads to
        // the original parent. A failure's exception message goes into the subtitle instead of
        // propagating.
        try {
            SnapshotManager.SnapshotInfo created = SnapshotManager.create(config);
            field_22787.method_1507(new SnapshotScreen(parent, config, "Created " + created.name()));
        } catch (Exception e) {
            field_22787.method_1507(new SnapshotScreen(parent, config, "Create failed: " + e.getMessage()));
        }
    }

    private void load(SnapshotManager.SnapshotInfo snapshot) {
        try {
            // A failing SnapshotManager.load is reported as Load failed with its message; this
            // method attempts no undo.
            SnapshotManager.load(snapshot, config);
            field_22787.method_1507(new SnapshotScreen(parent, config, "Loaded " + snapshot.name() + "; restart to apply"));
        } catch (Exception e) {
            field_22787.method_1507(new SnapshotScreen(parent, config, "Load failed: " + e.getMessage()));
        }
    }

    private void delete(SnapshotManager.SnapshotInfo snapshot) {
        try {
            SnapshotManager.delete(snapshot);
            field_22787.method_1507(new SnapshotScreen(parent, config, "Deleted " + snapshot.name()));
        } catch (Exception e) {
            field_22787.method_1507(new SnapshotScreen(parent, config, "Delete failed: " + e.getMessage()));
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        list.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, class_2561.method_43470("SNAPSHOTS").method_27692(class_124.field_1065), this.field_22789 / 2, 12, 0xFFFFFF);
        // A blank status, whether empty or only whitespace, falls back to the default subtitle.
        class_2561 subtitle = class_2561.method_43470(status.isBlank() ? "Save or restore the configured file list" : status).method_27692(class_124.field_1080);
        context.method_27534(this.field_22793, subtitle, this.field_22789 / 2, 26, 0xA0A0A0);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Environment(EnvType.CLIENT)
    private final class SnapshotList extends class_4265<SnapshotRow> {
        private SnapshotList(class_310 client, int width, int height, int top, int bottom, int itemHeight, List<SnapshotManager.SnapshotInfo> snapshots) {
            super(client, width, height, top, bottom, itemHeight);
            // One row per snapshot, in the order SnapshotManager.list() returned them.
            for (SnapshotManager.SnapshotInfo snapshot : snapshots) {
                this.method_25321(new SnapshotRow(snapshot));
            }
        }

        @Override
        public int method_25322() {
            // Row width caps at 470 and otherwise leaves 12 pixels per side: a 400-wide screen
            // gives 376.
            return Math.min(470, SnapshotScreen.this.field_22789 - 24);
        }

        @Override
        protected int method_25329() {
            // Same rule as the update list: half of field_22742, plus half the row width, plus 4.
            return this.field_22742 / 2 + this.method_25322() / 2 + 4;
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class SnapshotRow extends class_4265.class_4266<SnapshotRow> {
        private final SnapshotManager.SnapshotInfo info;
        private final class_4185 loadButton;
        private final class_4185 deleteButton;

        private SnapshotRow(SnapshotManager.SnapshotInfo info) {
            this.info = info;
            // Built at 0,0 and placed on each draw; each callback captures this row's info, so the
            // action targets that snapshot.
            this.loadButton = class_4185.method_46430(class_2561.method_43470("Load"), button -> SnapshotScreen.this.load(info)).method_46434(0, 0, 62, 20).method_46431();
            this.deleteButton = class_4185.method_46430(class_2561.method_43470("Delete"), button -> SnapshotScreen.this.delete(info)).method_46434(0, 0, 62, 20).method_46431();
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            context.method_51439(class_310.method_1551().field_1772, class_2561.method_43470(info.name()), x + 6, y + 5, 0xFFFFFF, false);
            context.method_51439(class_310.method_1551().field_1772, class_2561.method_43470(info.createdAt()).method_27692(class_124.field_1080), x + 6, y + 18, 0xA0A0A0, false);
            // Each button is 62 wide: Load spans -132 to -70 and Delete -66 to -4 from the row's
            // right edge, with 4-pixel gaps between them and at the edge.
            loadButton.method_48229(x + entryWidth - 132, y + 6);
            deleteButton.method_48229(x + entryWidth - 66, y + 6);
            loadButton.method_25394(context, mouseX, mouseY, tickDelta);
            deleteButton.method_25394(context, mouseX, mouseY, tickDelta);
        }

        @Override
        public List<? extends class_364> method_25396() {
            // Both lists return the same two buttons so they stay in step.
            return List.of(loadButton, deleteButton);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(loadButton, deleteButton);
        }
    }
}
