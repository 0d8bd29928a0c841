/*
 * Reads species.yml into an id-keyed map that keeps file order, leaving out species whose
 * min-version is above the running server's version. Lookups by id, by biome and by random pick
 * all read that map, and the biome lookup relies on biome names having been lower-cased at load
 * time. reload clears and refills the map, copying the bundled file to the data folder first when
 * none is there.
 */
package com.sysadex.hiveworks.bee;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads bee species from "species.yml" and serves them by id or biome. Species with a higher
 * min-version than the running server are skipped.
 */
public final class SpeciesRegistry {

    private final HiveWorksPlugin plugin;
    private final Map<String, Species> byId = new LinkedHashMap<>();

    public SpeciesRegistry(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Re-reads species.yml. Species not supported by the running server are skipped. */
    public void reload() {
        // Cleared first so species removed from the file vanish after a reload.
        byId.clear();
        plugin.saveResource("species.yml", false);
        File file = new File(plugin.getDataFolder(), "species.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = config.getConfigurationSection("species");
        if (root == null) {
            plugin.getLogger().warning("species.yml has no 'species' section.");
            return;
        }
        String serverVersion = Version.minecraftVersion();
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            String minVersion = section.getString("min-version");
            // A skipped species is logged at info level and never enters the map.
            if (!Version.isAtLeast(serverVersion, minVersion)) {
                plugin.getLogger().info("Skipping species '" + id + "' (requires " + minVersion + ").");
                continue;
            }
            ConfigurationSection genes = section.getConfigurationSection("genes");
            // Missing gene keys default to 50 each, and the Genes constructor clamps every value
            // to 0..100.
            Genes baseGenes = genes == null ? Genes.DEFAULT : new Genes(
                    genes.getInt("productivity", 50),
                    genes.getInt("speed", 50),
                    genes.getInt("cold", 50),
                    genes.getInt("temper", 50));
            Set<String> biomes = new LinkedHashSet<>();
            for (String biome : section.getStringList("biomes")) {
                // Stored lower-case with the root locale so byBiome can match them after
                // lower-casing its own argument the same way.
                biomes.add(biome.toLowerCase(Locale.ROOT));
            }
            Rarity rarity;
            try {
                // An unrecognised rarity text falls back to COMMON instead of failing the load.
                rarity = Rarity.valueOf(section.getString("rarity", "COMMON").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                rarity = Rarity.COMMON;
            }
            // The display name defaults to the id, the English name to empty text, the model data
            // to 1000 and purity to 50, with purity clamped to 0..100.
            byId.put(id, new Species(
                    id,
                    section.getString("name", id),
                    section.getString("name-en", ""),
                    Collections.unmodifiableSet(biomes),
                    rarity,
                    section.getInt("cmd", 1000),
                    Math.max(0, Math.min(100, section.getInt("purity", 50))),
                    baseGenes,
                    minVersion));
        }
        plugin.getLogger().info("Loaded " + byId.size() + " bee species for " + serverVersion + ".");
    }

    public Optional<Species> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Finds a species native to the given biome, preferring rare species. */
    public Optional<Species> byBiome(String biomeName) {
        if (biomeName == null) {
            return Optional.empty();
        }
        String normalized = biomeName.toLowerCase(Locale.ROOT);
        Species best = null;
        for (Species species : byId.values()) {
            if (!species.biomes().contains(normalized)) {
                continue;
            }
            // The first match in file order wins unless a rare species appears while the current
            // best is common; with a common a, then rare b and rare c in one biome, b is returned.
            if (best == null || (species.rare() && !best.rare())) {
                best = species;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Picks a random species from all configured species. */
    public Species random(Random random) {
        List<Species> all = new ArrayList<>(byId.values());
        if (all.isEmpty()) {
            // The return type has no empty case, so an empty map throws instead.
            throw new IllegalStateException("No species loaded from species.yml");
        }
        return all.get(random.nextInt(all.size()));
    }

    /** Picks a random RARE species, or empty if none are configured. */
    public Optional<Species> rareRandom(Random random) {
        List<Species> rare = new ArrayList<>();
        for (Species species : byId.values()) {
            if (species.rare()) {
                rare.add(species);
            }
        }
        if (rare.isEmpty()) {
            return Optional.empty();
        }
        // Picks uniformly among rare species only; common species are never chosen here.
        return Optional.of(rare.get(random.nextInt(rare.size())));
    }

    public Collection<Species> all() {
        // A read-only view over the live map, so it reflects later reloads.
        return Collections.unmodifiableCollection(byId.values());
    }

    public int size() {
        return byId.size();
    }
}
