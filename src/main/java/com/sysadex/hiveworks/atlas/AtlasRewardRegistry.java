/*
 * Reads the reward ladder from atlas.yml into a map keyed and sorted by threshold, so both the
 * list view and the index lookup come out in ascending threshold order. The constructor loads at
 * once, and reload rebuilds from scratch after copying the bundled file to the data folder when
 * none is there. Each entry's item string becomes either a material reward or a product reward,
 * and entries that fail to parse are left out rather than stopping the load.
 */
package com.sysadex.hiveworks.atlas;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.product.ProductType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads the atlas reward ladder from "atlas.yml", ordered by threshold. */
public final class AtlasRewardRegistry {

    /**
     * Takes a leading name of letters and underscores plus an optional count after an x, so
     * "diamond x3" gives DIAMOND and 3 while "wax" alone gives a count of 1; trailing text after
     * the match is ignored.
     */
    private static final Pattern ITEM_PATTERN = Pattern.compile("^\\s*([A-Za-z_]+)(?:\\s*[xX]\\s*(\\d+))?");

    private final HiveWorksPlugin plugin;
    private final TreeMap<Integer, AtlasReward> rewards = new TreeMap<>();

    public AtlasRewardRegistry(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Cleared first so tiers removed from the file do not survive a reload.
        rewards.clear();
        plugin.saveResource("atlas.yml", false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "atlas.yml"));
        ConfigurationSection root = config.getConfigurationSection("atlas.rewards");
        if (root == null) {
            plugin.getLogger().warning("atlas.yml has no 'atlas.rewards' section.");
            return;
        }
        // Keys must be whole numbers; other keys are skipped without a warning, and two keys
        // parsing to the same number leave only the last one read.
        for (String key : root.getKeys(false)) {
            int threshold;
            try {
                threshold = Integer.parseInt(key);
            } catch (NumberFormatException exception) {
                continue;
            }
            ConfigurationSection section = root.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            AtlasReward reward = parse(threshold,
                    section.getString("name", "Reward"),
                    section.getString("item", ""));
            if (reward != null) {
                rewards.put(threshold, reward);
            }
        }
        plugin.getLogger().info("Loaded " + rewards.size() + " atlas rewards.");
    }

    private AtlasReward parse(int threshold, String name, String rawItem) {
        Matcher matcher = ITEM_PATTERN.matcher(rawItem == null ? "" : rawItem);
        if (!matcher.find()) {
            return null;
        }
        String materialName = matcher.group(1).toUpperCase(Locale.ROOT);
        int amount = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));

        // The two product names are checked before any material lookup, so they become product
        // rewards carrying the product's own material.
        ProductType product = switch (materialName) {
            case "WAX" -> ProductType.WAX;
            case "ROYAL_JELLY" -> ProductType.ROYAL_JELLY;
            default -> null;
        };
        if (product != null) {
            return new AtlasReward(threshold, name, product.material(), amount, product);
        }
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            plugin.getLogger().warning("Unknown atlas reward material: " + materialName);
            return null;
        }
        return new AtlasReward(threshold, name, material, amount, null);
    }

    /** All rewards, ascending by threshold. */
    public List<AtlasReward> rewards() {
        // A copy of the values taken now, so a later reload does not change the returned list.
        return Collections.unmodifiableList(new ArrayList<>(rewards.values()));
    }

    public Optional<AtlasReward> byThreshold(int threshold) {
        return Optional.ofNullable(rewards.get(threshold));
    }

    /** Reward at a stage index (0-based ladder position). */
    public Optional<AtlasReward> at(int index) {
        if (index < 0 || index >= rewards.size()) {
            return Optional.empty();
        }
        // Walks the sorted values, so index 0 is the lowest threshold; with tiers at 5, 10 and 20,
        // at(1) gives the 10 tier.
        return Optional.of(new ArrayList<>(rewards.values()).get(index));
    }

    public int size() {
        return rewards.size();
    }
}
