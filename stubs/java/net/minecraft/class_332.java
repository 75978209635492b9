// Stand-in for Minecraft's draw context (the game is not served here): instead of pixels it records the
// texts drawn with their x,y and the widgets drawn, for the stand-in launcher's console frame. Fills are
// not recorded; what lies outside the clip or the window is not drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    final List<String> lines = new ArrayList<>();
    final List<Drawn> widgets = new ArrayList<>();
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_27535(renderer, text, centerX - renderer.method_27525(text) / 2, y, color);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        if (y >= clipTop && y < clipBottom) {
            lines.add("text " + x + "," + y + " " + text);
        }
    }

    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        method_27535(renderer, text, x, y, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        clipTop = y1;
        clipBottom = y2;
    }

    public void method_44380() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    void widget(class_364 widget, String kind, String label, int x, int y, int width, int height, boolean active) {
        if (y + height <= clipTop || y >= clipBottom || x + width <= 0 || y + height <= 0
                || x >= StandInGame.WIDTH || y >= StandInGame.HEIGHT) {
            return;
        }
        widgets.add(new Drawn(widget, x, y, width, height));
        lines.add("[" + widgets.size() + "] " + kind + " " + x + "," + y + " \"" + label + "\" " + (active ? "active" : "inactive"));
    }

    record Drawn(class_364 widget, int x, int y, int width, int height) {
    }
}
