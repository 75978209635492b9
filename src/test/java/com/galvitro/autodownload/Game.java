package com.galvitro.autodownload;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.StandInGame;
import standin.StandInServer;

/**
 * Drives the mod as a player does: the stand-in server in this JVM, the stand-in game started from
 * fabric.mod.json in a fresh game directory, buttons clicked by label, results read from the frame.
 */
public final class Game {
    public static final Path DIR = temporary("game");
    public static final Path SITE = temporary("site");
    public static final HttpsServer SERVER;
    private static String frame = "";

    // The stand-in server starts, and Modrinth and VirusTotal point at it, before the mod loads.
    static {
        try {
            SERVER = StandInServer.start(SITE, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String base = "https://localhost:" + SERVER.getAddress().getPort();
        System.setProperty("autodownload.modrinth.api", base + "/v2");
        System.setProperty("autodownload.virustotal.api", base + "/api/v3");
        FabricLoader.getInstance().setGameDir(DIR);
    }

    private Game() {
    }

    /** Puts the bytes on the server and returns their link. */
    public static String host(String name, byte[] bytes) throws Exception {
        Files.write(SITE.resolve(name), bytes);
        return "https://localhost:" + SERVER.getAddress().getPort() + "/files/" + name;
    }

    public static String host(String name, String text) throws Exception {
        return host(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void config(String json) throws Exception {
        write("config/autodownload/downloads.json", json);
    }

    public static String config() throws Exception {
        return Files.readString(DIR.resolve("config/autodownload/downloads.json"));
    }

    public static Path write(String path, String text) throws Exception {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static Path write(String path, byte[] bytes) throws Exception {
        Path file = DIR.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    public static void launch() throws Exception {
        StandInGame.start(DIR);
    }

    /** Ticks until the frame holds the text; fails with the last frame after 20 seconds. */
    public static String await(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline && !StandInGame.stopped()) {
            frame = StandInGame.tick();
            if (frame.contains(text)) {
                return frame;
            }
            Thread.sleep(20);
        }
        return fail("No \"" + text + "\" in:\n" + frame);
    }

    /** Ticks for a while and returns the last frame. */
    public static String idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !StandInGame.stopped()) {
            frame = StandInGame.tick();
            Thread.sleep(20);
        }
        return frame;
    }

    public static void click(String label) {
        click(label, "");
    }

    /** Clicks the first active button with this label that the frame shows after the given text. */
    public static void click(String label, String after) {
        Matcher matcher = Pattern.compile("\\[(\\d+)] \\w+ -?\\d+,-?\\d+ \"" + Pattern.quote(label) + "\" active").matcher(frame);
        assertTrue(frame.contains(after) && matcher.find(frame.indexOf(after)), "No active \"" + label + "\" after \"" + after + "\" in:\n" + frame);
        assertTrue(StandInGame.command("click " + matcher.group(1)));
        frame = StandInGame.tick();
    }

    public static void command(String command) {
        assertTrue(StandInGame.command(command));
        frame = StandInGame.tick();
    }

    public static String frame() {
        return frame;
    }

    /** A mod jar whose fabric.mod.json has this version and this JSON for depends.minecraft. */
    public static byte[] modJar(String version, String minecraft) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\": \"alpha\", \"version\": \"" + version + "\", \"depends\": {\"minecraft\": " + minecraft + "}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    public static String sha256(String text) throws Exception {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Path temporary(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
