// Stand-in for Fabric Loader's main entrypoint interface (the real loader is not served here).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
