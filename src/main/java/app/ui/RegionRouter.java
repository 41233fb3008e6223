/*
 * Maps the region chosen in the settings to a connection host, and gives display names for the
 * region codes.
 */
package app.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The server regions the settings menu cycles through. A region routes the connection to the
 * host set in the System property dorvabex.region.&lt;REGION&gt;; AUTO, or a region without one,
 * keeps the host the client was given.
 */
public final class RegionRouter {
    /**
     * Unmodifiable, so getRegions can hand it out without a copy and callers cannot change the
     * cycle.
     */
    private static final List<String> REGIONS = Collections.unmodifiableList(
            Arrays.asList("AUTO", "EU", "NA", "SA", "ASIA"));

    private RegionRouter() {
    }

    /** Never empty; "AUTO" first. */
    public static List<String> getRegions() {
        return REGIONS;
    }

    public static String getDisplayName(String region) {
        // null reads as Automatic, like AUTO. Unknown codes fall through to default and are shown
        // as given, so "OC" stays "OC".
        if (region == null || "AUTO".equals(region)) return "Automatic";
        switch (region) {
            case "EU": return "Europe";
            case "NA": return "North America";
            case "SA": return "South America";
            case "ASIA": return "Asia";
            default: return region;
        }
    }

    public static String resolveHost(Settings settings, String host) {
        String region = settings.getRegion();
        if (region == null || "AUTO".equals(region) || !REGIONS.contains(region)) return host;
        String routed = System.getProperty("dorvabex.region." + region);
        // A blank property counts as unset. Otherwise its trimmed value is used, so "  h  " gives
        // "h".
        return routed == null || routed.trim().isEmpty() ? host : routed.trim();
    }
}
