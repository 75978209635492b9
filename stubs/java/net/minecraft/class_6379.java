// Stand-in for Minecraft's selectable interface (the game is not served here).
package net.minecraft;

public interface class_6379 {
}
