/*
 * Loads frame tuning from frames.yml into the shared FrameType constants, writing the bundled
 * default file first when none exists. Each type reads its own section and passes its current
 * values as fallbacks, so absent keys leave that type unchanged.
 */
package com.sysadex.hiveworks.hive;

import com.sysadex.hiveworks.HiveWorksPlugin;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class FrameRegistry {
    private final HiveWorksPlugin plugin;

    public FrameRegistry(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        // Constructing the registry loads the config at once, so FrameType values are set before
        // anything reads them.
        reload();
    }

    public void reload() {
        plugin.saveResource("frames.yml", false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "frames.yml"));
        ConfigurationSection root = config.getConfigurationSection("frames");
        if (root == null) {
            plugin.getLogger().warning("frames.yml has no 'frames' section.");
            return;
        }
        for (FrameType type : FrameType.values()) {
            // Section keys are lowercased constant names, e.g. AMETHYST is read from
            // frames.amethyst; a missing section keeps that type's current values.
            ConfigurationSection section = root.getConfigurationSection(type.name().toLowerCase(Locale.ROOT));
            if (section == null) continue;
            type.applyConfig(
                    section.getString("name", type.displayName()),
                    section.getInt("cmd", type.customModelData()),
                    section.getInt("max-uses", type.maxUses()),
                    section.getInt("max-honey", type.maxHoneyBonus()),
                    section.getDouble("speed", type.speedBonus()),
                    section.getDouble("quality-weight", type.qualityWeight()),
                    section.getDouble("quality-bonus", type.qualityBonus()),
                    section.getDouble("sting-reduction", type.stingReduction())
            );
        }
        // The count is of all constants, whether or not each had a section.
        plugin.getLogger().info("Loaded " + FrameType.values().length + " frame definitions.");
    }
}
