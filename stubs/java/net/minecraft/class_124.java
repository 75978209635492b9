// Stand-in for Minecraft's text formatting (the game is not served here): the constants the mod uses.
package net.minecraft;

public enum class_124 {
    /** Yellow. */
    field_1054,
    /** Green. */
    field_1060,
    /** Red. */
    field_1061,
    /** Gold. */
    field_1065,
    /** White. */
    field_1068,
    /** Underline. */
    field_1073,
    /** Aqua. */
    field_1075,
    /** Gray. */
    field_1080
}
