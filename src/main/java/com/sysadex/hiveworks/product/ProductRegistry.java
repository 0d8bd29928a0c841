/*
 * Reads products.yml from the plugin data folder and writes its display names and model-data
 * numbers into the ProductType constants. Enum constants are single shared instances, so after
 * reload every reader of ProductType sees the loaded values. A missing 'products' section leaves
 * all constants as they were.
 */
package com.sysadex.hiveworks.product;

import com.sysadex.hiveworks.HiveWorksPlugin;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads product definitions and applies them to the product types. */
public final class ProductRegistry {

    private final HiveWorksPlugin plugin;

    public ProductRegistry(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        // Definitions are applied during construction, so creating the registry is enough to load
        // them.
        reload();
    }

    public void reload() {
        // With replace set to false, the bundled file is copied only when none exists, so a
        // server's edited copy is kept.
        plugin.saveResource("products.yml", false);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "products.yml"));
        ConfigurationSection products = cfg.getConfigurationSection("products");
        if (products == null) {
            plugin.getLogger().warning("products.yml has no 'products' section.");
            return;
        }
        for (ProductType type : ProductType.values()) {
            // Each section key is the lowercased constant name, for example ROYAL_JELLY reads
            // "royal_jelly".
            ConfigurationSection section = products.getConfigurationSection(type.name().toLowerCase(Locale.ROOT));
            if (section == null) continue;
            // Missing keys fall back to the constant's current values, so a section that lists
            // only "cmd" changes just the model data.
            type.applyConfig(section.getString("name", type.displayName()), section.getInt("cmd", type.customModelData()));
        }
        // The logged count is the number of enum constants, not the number of sections found in
        // the file.
        plugin.getLogger().info("Loaded " + ProductType.values().length + " product definitions.");
    }
}
