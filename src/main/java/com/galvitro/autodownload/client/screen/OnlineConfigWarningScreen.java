/*
 * Shows a centered panel warning that the download list will be read online, with OK and Not OK
 * buttons. These only run the caller's onAccept or onDecline callbacks and leave any screen change
 * to them. Leaving through method_25419 goes straight back to parent without running either
 * callback.
 */
package com.galvitro.autodownload.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class OnlineConfigWarningScreen extends class_437 {
    private final class_437 parent;
    private final Runnable onAccept;
    private final Runnable onDecline;

    public OnlineConfigWarningScreen(class_437 parent, Runnable onAccept, Runnable onDecline) {
        super(class_2561.method_43470("Online Download List"));
        this.parent = parent;
        this.onAccept = onAccept;
        this.onDecline = onDecline;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // Buttons are 96 wide at centerX - 104 and centerX + 8, so each ends 8 pixels from the
        // center, and they sit 46 pixels below the vertical center.
        int buttonY = this.field_22790 / 2 + 46;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("OK"), button -> onAccept.run())
                .method_46434(centerX - 104, buttonY, 96, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Not OK"), button -> onDecline.run())
                .method_46434(centerX + 8, buttonY, 96, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        // The panel is at most 470 wide with at least 20 pixels per side, centered and then lifted
        // 8 pixels. On an 854 by 480 screen it spans x 192 to 662 and y 167 to 297.
        int panelW = Math.min(470, this.field_22789 - 40);
        int panelH = 130;
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2 - 8;

        // The fill is drawn first so the border lands on top of it.
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xDD0B0D11);
        drawBorder(context, panelX, panelY, panelW, panelH, 0xFF3B3F48);

        context.method_27534(this.field_22793, class_2561.method_43470("Online Download List").method_27692(class_124.field_1065), this.field_22789 / 2, panelY + 16, 0xFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("This mod will read the mod/resource pack list online."), this.field_22789 / 2, panelY + 42, 0xFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("Only continue if you trust the online config link.").method_27692(class_124.field_1080), this.field_22789 / 2, panelY + 56, 0xA0A0A0);
        context.method_27534(this.field_22793, class_2561.method_43470("Press OK to continue, or Not OK to use local config when possible.").method_27692(class_124.field_1080), this.field_22789 / 2, panelY + 72, 0xA0A0A0);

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

    /**
     * Draws four 1-pixel rectangles along the inside of the box (top, bottom, left, right), so the
     * border stays within x to x + w and y to y + h.
     */
    private void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }
}
