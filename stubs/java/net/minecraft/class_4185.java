// Stand-in for Minecraft's button (the game is not served here): a click inside it presses it while active.
package net.minecraft;

public class class_4185 implements class_364, class_6379 {
    public boolean field_22763 = true;
    private final class_4241 onPress;
    private class_2561 message;
    private int x;
    private int y;
    private final int width;
    private final int height;

    private class_4185(class_2561 message, class_4241 onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.widget(this, "button", message.toString(), x, y, width, height, field_22763);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // This stub ignores the button number and plays no sound, unlike Minecraft, where only the
        // left button (0) presses a button and a click sound plays.
        if (field_22763 && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
            onPress.onPress(this);
            return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message, onPress, x, y, width, height);
        }
    }
}
