// Stand-in for Minecraft's element interface (the game is not served here): takes mouse clicks and scrolls.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }
}
