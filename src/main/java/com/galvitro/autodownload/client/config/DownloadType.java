/*
 * Maps an entry's "type" text to a target folder and default file extension. CUSTOM has an empty
 * folder and an empty extension, and any unrecognized text falls back to MOD.
 */
package com.galvitro.autodownload.client.config;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum DownloadType {
    MOD("mods", ".jar"),
    RESOURCE_PACK("resourcepacks", ".zip"),
    SHADER_PACK("shaderpacks", ".zip"),
    SAVES("saves", ".zip"),
    CUSTOM("", "");

    private final String targetFolder;
    private final String defaultExtension;

    DownloadType(String targetFolder, String defaultExtension) {
        this.targetFolder = targetFolder;
        this.defaultExtension = defaultExtension;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public String getDefaultExtension() {
        return defaultExtension;
    }

    public static DownloadType fromUserValue(String value) {
        if (value == null) {
            return MOD;
        }

        // Lower-cases the text and removes every character outside a to z, so "Resource_Pack",
        // "resource-pack" and "Resource Pack" all become "resourcepack"; digits are removed too.
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        return switch (normalized) {
            case "mod", "mods" -> MOD;
            case "resourcepack", "resourcepacks", "resourcespack", "resourcespacks" -> RESOURCE_PACK;
            case "shaderpack", "shaderpacks" -> SHADER_PACK;
            case "save", "saves", "world", "worlds" -> SAVES;
            case "custom" -> CUSTOM;
            // Unknown text becomes MOD instead of raising an error.
            default -> MOD;
        };
    }
}
