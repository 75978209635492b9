// Stand-in for Fabric API's Screens helper (the real Fabric API is not served here).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** A live list: a button added to it is added to the screen. */
    public static List<class_4185> getButtons(class_437 screen) {
        return screen.buttonsView();
    }
}
