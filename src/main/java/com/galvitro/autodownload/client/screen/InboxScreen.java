/*
 * Lists the items InboxManager reports as active, one row per item with Delete, Disable and Ignore
 * buttons, under a title and a one-line subtitle. An action calls into InboxManager and then
 * replaces this screen with a new InboxScreen that carries a status message, so the list is read
 * from InboxManager again and the outcome appears in place of the default subtitle. Each
 * replacement keeps the original parent, so Back returns to the screen that first opened the
 * inbox, however many actions were taken.
 */
package com.galvitro.autodownload.client.screen;

import com.galvitro.autodownload.client.inbox.InboxManager;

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
public class InboxScreen extends class_437 {
    private final class_437 parent;
    /**
     * Empty when opened through the public constructor; set only on screens opened by act, where
     * it replaces the default subtitle.
     */
    private final String status;
    private InboxList list;

    public InboxScreen(class_437 parent) {
        this(parent, "");
    }

    private InboxScreen(class_437 parent, String status) {
        super(class_2561.method_43470("Auto Downloader Inbox"));
        this.parent = parent;
        this.status = status;
    }

    @Override
    protected void method_25426() {
        // Items are read once, when the list is built. Rows are 48 high between y 48 and 48 above
        // the bottom, room for the three text lines each row draws at 4, 17 and 30.
        this.list = new InboxList(this.field_22787, this.field_22789, this.field_22790, 48, this.field_22790 - 48, 48, InboxManager.activeItems());
        this.method_25429(this.list);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
                .method_46434(this.field_22789 / 2 - 80, this.field_22790 - 34, 160, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        this.list.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793,
                class_2561.method_43470("INBOX").method_27692(class_124.field_1065), this.field_22789 / 2, 10, 0xFFFFFF);
        String subtitle = this.status.isBlank() ? "Files that do not declare Minecraft 1.20.1 support" : this.status;
        context.method_27534(this.field_22793,
                class_2561.method_43470(subtitle).method_27692(class_124.field_1080), this.field_22789 / 2, 25, 0xA0A0A0);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // Applies the chosen action, then reopens the inbox with a status line.
    private void act(InboxManager.InboxItem item, String action) {
        try {
            // Any action string other than "delete" or "disable" falls through to ignore.
            switch (action) {
                case "delete" -> InboxManager.deleteFile(item);
                case "disable" -> InboxManager.disableFile(item);
                default -> InboxManager.ignore(item);
            }
            // A new screen is opened rather than editing the rows, so the list shown matches
            // whatever activeItems returns after the action.
            this.field_22787.method_1507(new InboxScreen(this.parent, action + " completed for " + item.name()));
        } catch (Exception e) {
            // Any exception from the action becomes a status such as "delete failed: " plus its
            // message, and the inbox stays open.
            this.field_22787.method_1507(new InboxScreen(this.parent, action + " failed: " + e.getMessage()));
        }
    }

    @Environment(EnvType.CLIENT)
    private final class InboxList extends class_4265<InboxRow> {
        private InboxList(class_310 client, int width, int height, int top, int bottom, int itemHeight, List<InboxManager.InboxItem> items) {
            super(client, width, height, top, bottom, itemHeight);
            for (InboxManager.InboxItem item : items) {
                this.method_25321(new InboxRow(item));
            }
        }

        @Override
        public int method_25322() {
            // Rows are at most 560 wide, with at least 12 pixels of margin on each side of
            // narrower screens.
            return Math.min(560, InboxScreen.this.field_22789 - 24);
        }

        @Override
        protected int method_25329() {
            return this.field_22742 / 2 + this.method_25322() / 2 + 4;
        }

        @Override
        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }
    }

    @Environment(EnvType.CLIENT)
    private final class InboxRow extends class_4265.class_4266<InboxRow> {
        private final InboxManager.InboxItem item;
        private final class_4185 deleteButton;
        private final class_4185 disableButton;
        private final class_4185 ignoreButton;

        private InboxRow(InboxManager.InboxItem item) {
            this.item = item;
            // Each lambda captures this row's item, so act receives the item shown in the row that
            // was clicked.
            this.deleteButton = class_4185.method_46430(class_2561.method_43470("Delete"), button -> act(item, "delete")).method_46434(0, 0, 58, 20).method_46431();
            this.disableButton = class_4185.method_46430(class_2561.method_43470("Disable"), button -> act(item, "disable")).method_46434(0, 0, 62, 20).method_46431();
            this.ignoreButton = class_4185.method_46430(class_2561.method_43470("Ignore"), button -> act(item, "ignore")).method_46434(0, 0, 58, 20).method_46431();
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            context.method_51439(class_310.method_1551().field_1772,
                    class_2561.method_43470(item.name() + " v" + item.modVersion()), x + 6, y + 4, 0xFFFFFF, false);
            context.method_51439(class_310.method_1551().field_1772,
                    class_2561.method_43470("Minecraft: " + item.requirementText()).method_27692(class_124.field_1061), x + 6, y + 17, 0xFF8080, false);
            context.method_51439(class_310.method_1551().field_1772,
                    class_2561.method_43470(item.filePath()).method_27692(class_124.field_1080), x + 6, y + 30, 0xA0A0A0, false);
            // The three buttons fill the row's right 190 pixels: Delete spans -190 to -132,
            // Disable -128 to -66, and Ignore -62 to -4, with 4 pixels between each pair. They are
            // repositioned on each render because the row moves as the list scrolls.
            int buttonX = x + entryWidth - 190;
            this.deleteButton.method_48229(buttonX, y + 13);
            this.disableButton.method_48229(buttonX + 62, y + 13);
            this.ignoreButton.method_48229(buttonX + 128, y + 13);
            this.deleteButton.method_25394(context, mouseX, mouseY, tickDelta);
            this.disableButton.method_25394(context, mouseX, mouseY, tickDelta);
            this.ignoreButton.method_25394(context, mouseX, mouseY, tickDelta);
        }

        @Override
        public List<? extends class_364> method_25396() {
            // Both lists hold the same three buttons in left-to-right order.
            return List.of(this.deleteButton, this.disableButton, this.ignoreButton);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(this.deleteButton, this.disableButton, this.ignoreButton);
        }
    }
}
