// Stand-in for Minecraft's text field (the game is not served here): the launcher's "type" sets its text.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 implements class_364, class_6379 {
    public boolean field_22763 = true;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> changeListener;

    /**
     * The renderer and message are ignored in this stub, unlike Minecraft, where the message
     * becomes the widget's message.
     */
    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changeListener != null) {
            changeListener.accept(this.text);
        }
    }

    public void method_1863(Consumer<String> changeListener) {
        this.changeListener = changeListener;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.widget(this, "field", text, x, y, width, height, field_22763 && editable);
    }

    /** What the player types replaces the text, when the field takes input. */
    boolean type(String typed) {
        if (!field_22763 || !editable) {
            return false;
        }
        method_1852(typed);
        return true;
    }
}
