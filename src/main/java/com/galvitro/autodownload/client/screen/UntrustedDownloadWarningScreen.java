/*
 * Warns that one download, or with batchWarning several, comes from outside Modrinth and
 * CurseForge, and asks the player to go on or back out. Continue returns to parent and then runs
 * onContinue, while Cancel only returns to parent. The caller's action therefore runs only on
 * Continue.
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
public class UntrustedDownloadWarningScreen extends class_437 {
    private final class_437 parent;
    private final Runnable onContinue;
    private final boolean batchWarning;

    public UntrustedDownloadWarningScreen(class_437 parent, Runnable onContinue, boolean batchWarning) {
        super(class_2561.method_43470("Download Warning"));
        this.parent = parent;
        this.onContinue = onContinue;
        this.batchWarning = batchWarning;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int buttonY = this.field_22790 / 2 + 44;
        // Parent is set first and onContinue runs after, so any screen that onContinue opens
        // replaces parent rather than being replaced by it.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Continue"), button -> {
            if (field_22787 != null) {
                field_22787.method_1507(parent);
            }
            onContinue.run();
        }).method_46434(centerX - 104, buttonY, 96, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> {
            if (field_22787 != null) {
                field_22787.method_1507(parent);
            }
        }).method_46434(centerX + 8, buttonY, 96, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // Text is stacked around the vertical center at 52, 28, 14 and 0 pixels above it, with the
        // buttons 44 below.
        context.method_27534(this.field_22793, class_2561.method_43470("Warning").method_27692(class_124.field_1065), centerX, centerY - 52, 0xFFFFFF);
        context.method_27534(this.field_22793, warningLine(), centerX, centerY - 28, 0xFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("Only continue if you trust the site."), centerX, centerY - 14, 0xA0A0A0);
        context.method_27534(this.field_22793, class_2561.method_43470("Recommended sources: Modrinth or CurseForge."), centerX, centerY, 0xA0A0A0);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * batchWarning picks between the plural and single-download wording.
     */
    private class_2561 warningLine() {
        if (batchWarning) {
            return class_2561.method_43470("Some downloads are not from Modrinth or CurseForge.");
        }
        return class_2561.method_43470("This download is not from Modrinth or CurseForge.");
    }
}
