// Stand-in for Minecraft's element list widget (the game is not served here): rows of equal height from
// top to bottom, scrolled by the mouse wheel; a click goes to the children of the row under the pointer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4265<E extends class_4265.class_4266<E>> implements class_364, class_6379 {
    protected int field_22742;
    private final int top;
    private final int bottom;
    private final int itemHeight;
    private final List<E> rows = new ArrayList<>();
    private E selected;
    private int scroll;

    public class_4265(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.field_22742 = width;
        this.top = top;
        this.bottom = bottom;
        this.itemHeight = itemHeight;
    }

    protected int method_25321(E row) {
        rows.add(row);
        return rows.size() - 1;
    }

    public int method_25322() {
        return 220;
    }

    protected int method_25329() {
        return field_22742 / 2 + 124;
    }

    public E method_25336() {
        return selected;
    }

    public class_364 method_25399() {
        return selected;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_44379(0, top, field_22742, bottom);
        int x = field_22742 / 2 - method_25322() / 2 + 2;
        for (int index = 0; index < rows.size(); index++) {
            int y = rowTop(index);
            if (y + itemHeight > top && y < bottom) {
                boolean hovered = mouseY >= y && mouseY < y + itemHeight;
                rows.get(index).method_25343(context, index, y, x, method_25322(), itemHeight - 4, mouseX, mouseY, hovered, delta);
            }
        }
        context.method_44380();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (mouseY < top || mouseY >= bottom) {
            return false;
        }
        // Picks the row from the pointer's height alone, so a click anywhere across the list's
        // width reaches a row; the game's list also requires the pointer to lie within the row's
        // width and left of the scrollbar.
        int index = (int) Math.floor((mouseY - top - 4 + scroll) / itemHeight);
        if (index < 0 || index >= rows.size()) {
            return false;
        }
        selected = rows.get(index);
        for (class_364 child : selected.method_25396()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (mouseY < top || mouseY >= bottom) {
            return false;
        }
        int maxScroll = Math.max(0, rows.size() * itemHeight + 4 - (bottom - top));
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (amount * itemHeight / 2)));
        return true;
    }

    private int rowTop(int index) {
        return top + 4 - scroll + index * itemHeight;
    }

    public abstract static class class_4266<E extends class_4266<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY, boolean hovered, float tickDelta);

        public abstract List<? extends class_364> method_25396();

        public abstract List<? extends class_6379> method_37025();
    }
}
