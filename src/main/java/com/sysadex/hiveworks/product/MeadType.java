/*
 * Defines mead varieties, each tying a lookup id and a model-data number to one potion effect with
 * a duration in ticks and an amplifier. apply resolves the effect by name when called and gives it
 * to a player. parse maps typed text back to a variety.
 */
package com.sysadex.hiveworks.product;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Mead varieties with small temporary effects. */
public enum MeadType {
    /**
     * Durations are in game ticks at 20 per second, so 20 * 60 * 3 is 3600 ticks, which is three
     * minutes. Amplifier 0 is the effect's first level.
     */
    MEADOW("meadow", 2111, "SPEED",       20 * 60 * 3, 0),
    FOREST("forest", 2112, "REGENERATION", 20 * 10,    0),
    ELITE("elite",  2113, "NIGHT_VISION",  20 * 60 * 5, 0);

    private final String id;
    private final int customModelData;
    private final String effectName;
    private final int durationTicks;
    private final int amplifier;

    MeadType(String id, int customModelData, String effectName, int durationTicks, int amplifier) {
        this.id = id;
        this.customModelData = customModelData;
        this.effectName = effectName;
        this.durationTicks = durationTicks;
        this.amplifier = amplifier;
    }

    public String id() { return id; }
    public int customModelData() { return customModelData; }
    public String effectName() { return effectName; }
    public int durationTicks() { return durationTicks; }
    public int amplifier() { return amplifier; }

    /** Applies this mead's effect to the player. */
    public void apply(Player player) {
        // The name is looked up on every call. An unknown name returns null, and the drink then
        // has no effect and raises no error.
        PotionEffectType type = PotionEffectType.getByName(effectName);
        if (type != null) {
            // The flags mark the effect as not ambient, with visible particles and a visible icon.
            player.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, false, true, true));
        }
    }

    /**
     * Matches either the constant name or the id, ignoring case, so "ELITE" and "elite" both give
     * ELITE. Null or unmatched text returns null rather than throwing.
     */
    public static MeadType parse(String raw) {
        if (raw == null) return null;
        for (MeadType value : values()) {
            if (value.name().equalsIgnoreCase(raw) || value.id.equalsIgnoreCase(raw)) return value;
        }
        return null;
    }
}
