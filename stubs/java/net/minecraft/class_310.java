// Stand-in for Minecraft's client (the game is not served here): the current screen, the tasks handed to
// the client thread, and the stop flag that the stand-in launcher watches.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    volatile boolean stopped;

    class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Null shows the title screen, as the game does outside a world. */
    public void method_1507(class_437 screen) {
        class_437 next = screen == null ? new class_442() : screen;
        field_1755 = next;
        next.init(this, StandInGame.WIDTH, StandInGame.HEIGHT);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, StandInGame.WIDTH, StandInGame.HEIGHT);
    }

    public void method_1592() {
        stopped = true;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
