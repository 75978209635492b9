// Stand-in for Fabric Loader's Version (the real loader is not served here): dotted numbers, an optional
// "-pre-release" part (older than the release) and "+build" metadata (ignored).
package net.fabricmc.loader.api;

public final class Version implements Comparable<Version> {
    private final int[] components;
    private final String preRelease;

    private Version(int[] components, String preRelease) {
        this.components = components;
        this.preRelease = preRelease;
    }

    /** Throws IllegalArgumentException when the text is not a version. */
    public static Version parse(String text) {
        String core = text.trim();
        int plus = core.indexOf('+');
        if (plus >= 0) {
            core = core.substring(0, plus);
        }
        String preRelease = null;
        int dash = core.indexOf('-');
        if (dash >= 0) {
            preRelease = core.substring(dash + 1);
            core = core.substring(0, dash);
            if (preRelease.isEmpty()) {
                throw new IllegalArgumentException("Empty pre-release in version " + text);
            }
        }
        String[] parts = core.split("\\.", -1);
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("\\d+")) {
                throw new IllegalArgumentException("Not a version: " + text);
            }
            components[i] = Integer.parseInt(parts[i]);
        }
        return new Version(components, preRelease);
    }

    /** The component at index, 0 past the end, so 1.20 equals 1.20.0. */
    public int component(int index) {
        return index < components.length ? components[index] : 0;
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(components.length, other.components.length); i++) {
            int compared = Integer.compare(component(i), other.component(i));
            if (compared != 0) {
                return compared;
            }
        }
        if (preRelease == null || other.preRelease == null) {
            return preRelease == null ? (other.preRelease == null ? 0 : 1) : -1;
        }
        return preRelease.compareTo(other.preRelease);
    }
}
