// Stand-in of Bukkit's org.bukkit.potion.PotionEffectType for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The effect types the plug-in uses, looked up by name or key. */
public final class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType STRENGTH = register("STRENGTH");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");

    private final String name;
    private final NamespacedKey key;

    private PotionEffectType(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** By name ("SPEED") or key ("speed", "minecraft:speed"), any case; null when unknown. */
    public static PotionEffectType getByName(String name) {
        if (name == null) {
            return null;
        }
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("MINECRAFT:")) {
            upper = upper.substring("MINECRAFT:".length());
        }
        return BY_NAME.get(upper);
    }

    @Override
    public String toString() {
        return name;
    }
}
