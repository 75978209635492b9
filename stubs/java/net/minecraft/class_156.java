// Stand-in for Minecraft's Util (the game is not served here): opening a URL prints it.
package net.minecraft;

public class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        public void method_670(String url) {
            System.out.println("open URL: " + url);
        }
    }
}
