/*
 * Holds the mod's shared identifiers and logger, and on common initialization writes a single info
 * line naming the mod.
 */
package com.galvitro.autodownload;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Entry point for the Auto Downloader Fabric mod.
public class AutoDownloadMod implements ModInitializer {
    public static final String MOD_ID = "autodownload";
    public static final String MOD_NAME = "Auto Dowloader";
    public static final String DISCORD_URL = "https://chat.example/invite";
    public static final String LICENSE_URL = "https://code.example/project/blob/main/license.md";
    /**
     * The logger is keyed by MOD_ID and is the one the client classes write to, so all of the
     * mod's output shares that name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("{} initialized", MOD_NAME);
    }
}
