// Stand-in for Fabric Loader's environment type (the real loader is not served here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
