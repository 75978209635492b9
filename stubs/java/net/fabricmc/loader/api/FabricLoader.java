// Stand-in for Fabric Loader's FabricLoader (the real loader is not served here): the game and config folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The stand-in launcher sets the game directory here before it starts the mod. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }
}
