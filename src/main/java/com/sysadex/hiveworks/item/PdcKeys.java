/*
 * Holds the NamespacedKeys that ItemFactory uses to write item tags and that the reader classes
 * use to read them. The keys are public mutable statics that start as null and are filled once by
 * init with the plugin's namespace. Items stay readable only while these key strings stay the
 * same, because every lookup goes by key.
 */
package com.sysadex.hiveworks.item;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/** Centralised persistent-data keys. */
public final class PdcKeys {

    /**
     * These remain null until init has run, so any tag read or write before that uses a null key.
     */
    public static NamespacedKey KIND;
    public static NamespacedKey BEE_UUID;
    public static NamespacedKey SPECIES;
    public static NamespacedKey GENES;
    public static NamespacedKey PURITY;
    public static NamespacedKey QUALITY;
    public static NamespacedKey FRAME;
    public static NamespacedKey USES;
    public static NamespacedKey PRODUCT;
    public static NamespacedKey WILD;
    public static NamespacedKey SPAWNED_AT;
    public static NamespacedKey HIVE_DISPLAY;
    public static NamespacedKey HIVE_KEY;
    public static NamespacedKey DISPLAY_TIER;
    public static NamespacedKey GUARD;
    public static NamespacedKey GUARD_HIVE;
    public static NamespacedKey GUARD_EXPIRES;
    public static NamespacedKey RAIDER;
    public static NamespacedKey RAIDER_HIVE;
    public static NamespacedKey RAIDER_TYPE;

    private PdcKeys() {
    }

    public static void init(Plugin plugin) {
        // KIND serves as the "already initialised" marker, so repeated calls keep the first
        // plugin's keys and do nothing else.
        if (KIND != null) {
            return;
        }
        // Each key combines the plugin namespace with the given string, so KIND is "kind" under
        // this plugin's namespace.
        KIND = new NamespacedKey(plugin, "kind");
        BEE_UUID = new NamespacedKey(plugin, "bee_uuid");
        SPECIES = new NamespacedKey(plugin, "species");
        GENES = new NamespacedKey(plugin, "genes");
        PURITY = new NamespacedKey(plugin, "purity");
        QUALITY = new NamespacedKey(plugin, "quality");
        FRAME = new NamespacedKey(plugin, "frame");
        USES = new NamespacedKey(plugin, "uses");
        PRODUCT = new NamespacedKey(plugin, "product");
        WILD = new NamespacedKey(plugin, "wild");
        SPAWNED_AT = new NamespacedKey(plugin, "spawned_at");
        HIVE_DISPLAY = new NamespacedKey(plugin, "hive_display");
        HIVE_KEY = new NamespacedKey(plugin, "hive_key");
        DISPLAY_TIER = new NamespacedKey(plugin, "display_tier");
        GUARD = new NamespacedKey(plugin, "guard");
        GUARD_HIVE = new NamespacedKey(plugin, "guard_hive");
        GUARD_EXPIRES = new NamespacedKey(plugin, "guard_expires");
        RAIDER = new NamespacedKey(plugin, "raider");
        RAIDER_HIVE = new NamespacedKey(plugin, "raider_hive");
        RAIDER_TYPE = new NamespacedKey(plugin, "raider_type");
    }
}
