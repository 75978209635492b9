// Stand-in for Minecraft's screen (the game is not served here): holds its children, draws its drawable
// children and hands a click or scroll to the child under the pointer.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    final class_2561 title;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_364> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        drawables.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    /**
     * Draws only the class_4185 and class_342 widgets among the drawables, while the game's screen
     * draws every drawable it was given.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 drawable : drawables) {
            if (drawable instanceof class_4185 button) {
                button.method_25394(context, mouseX, mouseY, delta);
            } else if (drawable instanceof class_342 field) {
                field.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A child that takes the click is not made the focused element here, unlike the game's
        // screen, which focuses it.
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        for (class_364 child : children) {
            if (child.method_25401(mouseX, mouseY, amount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws nothing here, where the game's screen fills its background.
     */
    public void method_25420(class_332 context) {
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) {
        children.add(child);
        return child;
    }

    protected <T extends class_364 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    /** The stand-in's hook for Fabric API's Screens.getButtons: a live view of the screen's buttons. */
    public List<class_4185> buttonsView() {
        return new AbstractList<>() {
            @Override
            public class_4185 get(int index) {
                return buttons().get(index);
            }

            @Override
            public int size() {
                return buttons().size();
            }

            @Override
            public void add(int index, class_4185 button) {
                method_37063(button);
            }

            private List<class_4185> buttons() {
                return drawables.stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).toList();
            }
        };
    }
}
