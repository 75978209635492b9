package com.galvitro.autodownload.client.config;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Serialized options for the online config setting. */
@Environment(EnvType.CLIENT)
public enum OnlineConfigMode {
    TRUE,
    FALSE,
    BOTH,
    P_TRUE;

    /** Parses a user value; unrecognized or missing values fall back to FALSE. */
    public static OnlineConfigMode fromUserValue(String value) {
        if (value == null) {
            return FALSE;
        }
        // Only letters survive normalization, so "p-true", "P_TRUE" and "Prefer Online" all reach
        // the P_TRUE case.
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        return switch (normalized) {
            case "true", "online" -> TRUE;
            case "both" -> BOTH;
            case "ptrue", "prefertrue", "preferonline" -> P_TRUE;
            default -> FALSE;
        };
    }

    /**
     * Each value written here parses back to the same constant; "p-true" normalizes to "ptrue".
     */
    public String configValue() {
        return switch (this) {
            case TRUE -> "true";
            case FALSE -> "false";
            case BOTH -> "both";
            case P_TRUE -> "p-true";
        };
    }
}
