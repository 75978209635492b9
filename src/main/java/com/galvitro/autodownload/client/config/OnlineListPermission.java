/*
 * Turns a list permission between free-form user text, a three-state cycle and its stored config
 * string: fromUserValue reads input, next cycles TRUE, FALSE, WARNING and back, and configValue
 * writes the state out.
 */
package com.galvitro.autodownload.client.config;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Permission setting for an online list. */
@Environment(EnvType.CLIENT)
public enum OnlineListPermission {
    TRUE,
    FALSE,
    WARNING;

    /** Accepts boolean-like strings; unrecognized or missing values fall back to WARNING. */
    public static OnlineListPermission fromUserValue(String value) {
        if (value == null) {
            return WARNING;
        }
        // Lowercasing and then stripping every non-letter lets "ON" or "de-ny" match; "de-ny"
        // becomes "deny" and maps to FALSE.
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        return switch (normalized) {
            case "true", "on", "allow" -> TRUE;
            case "false", "off", "ignore", "deny" -> FALSE;
            default -> WARNING;
        };
    }

    public OnlineListPermission next() {
        return switch (this) {
            case TRUE -> FALSE;
            case FALSE -> WARNING;
            case WARNING -> TRUE;
        };
    }

    public String configValue() {
        return switch (this) {
            case TRUE -> "true";
            case FALSE -> "false";
            case WARNING -> "warning";
        };
    }
}
