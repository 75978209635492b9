// Stand-in for the game and for Fabric Loader's start (neither is served here). It takes the game
// directory (--gameDir, default "."), calls the "main" then the "client" entrypoints that fabric.mod.json
// names, opens the title screen and ticks about 20 times a second: tasks handed to the client thread, then
// END_CLIENT_TICK. For a window it has the console: each changed frame is printed (the screen's title, each
// text with its x,y, each button and text field numbered), and standard input takes the commands
// "click N", "type TEXT" (replaces the text field's text), "mouse X Y", "scroll X Y AMOUNT" and "quit".
// Stopping the game ends it.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

public final class StandInGame {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    private static class_310 client;
    private static List<class_332.Drawn> drawn = List.of();

    private StandInGame() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    commands.add(line);
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "Console");
        input.setDaemon(true);
        input.start();

        start(gameDir);
        String printed = "";
        while (!stopped()) {
            for (String command = commands.poll(); command != null; command = commands.poll()) {
                if (!command.isBlank() && !command(command)) {
                    System.out.println("commands: click N | type TEXT | mouse X Y | scroll X Y AMOUNT | quit");
                }
            }
            String frame = tick();
            if (!frame.equals(printed)) {
                System.out.println(frame);
                printed = frame;
            }
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Sets the game directory, starts the mod's entrypoints from fabric.mod.json and opens the title screen. */
    public static void start(Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(StandInGame.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        client = new class_310();
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(entrypoint)).onInitialize();
        }
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(entrypoint)).onInitializeClient();
        }
        client.method_1507(new class_442());
    }

    /** One tick: the client thread's tasks, END_CLIENT_TICK, then the current screen drawn; returns the frame. */
    public static String tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        class_437 screen = client.field_1755;
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0f);
        drawn = context.widgets;
        return "== " + screen.title + " ==\n" + String.join("\n", context.lines);
    }

    /** Carries out one console command on the last frame; false when it is not understood. */
    public static boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "click" -> {
                    class_332.Drawn widget = drawn.get(Integer.parseInt(words[1]) - 1);
                    client.field_1755.method_25402(widget.x() + widget.width() / 2.0, widget.y() + widget.height() / 2.0, 0);
                }
                case "type" -> {
                    String text = line.trim().substring(4).trim();
                    return drawn.stream().anyMatch(widget -> widget.widget() instanceof class_342 field && field.type(text));
                }
                case "mouse" -> client.field_1755.method_25402(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
                case "scroll" -> client.field_1755.method_25401(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                case "quit" -> client.method_1592();
                default -> {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    public static boolean stopped() {
        return client.stopped;
    }

    private static Object create(JsonElement entrypoint) throws Exception {
        return Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance();
    }
}
