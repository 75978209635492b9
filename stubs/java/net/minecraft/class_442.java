// Stand-in for Minecraft's title screen (the game is not served here).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft 1.20.1"));
    }
}
