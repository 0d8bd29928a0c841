package com.sysadex.hiveworks.util;

import org.bukkit.Bukkit;

/** Server version and platform checks. */
public final class Version {

    private Version() {
    }

    /** The running Minecraft version, e.g. "1.21.4". */
    public static String minecraftVersion() {
        return Bukkit.getMinecraftVersion();
    }

    /**
     * A null or blank requirement is always met. Dotted numbers compare part by part, so
     * 1.21.10 is above 1.21.4; a missing part counts as 0.
     */
    public static boolean isAtLeast(String current, String required) {
        if (required == null || required.isBlank()) {
            return true;
        }
        if (current == null) {
            return false;
        }
        String[] have = current.trim().split("\\.");
        String[] need = required.trim().split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? number(have[i]) : 0;
            int b = i < need.length ? number(need[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    /** Folia is recognised by its regionised server class. */
    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
