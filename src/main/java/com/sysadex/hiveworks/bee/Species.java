package com.sysadex.hiveworks.bee;

import java.util.Set;

/** Immutable definition of a bee species loaded from the species config. */
public record Species(
        String id,
        String displayName,
        String displayNameEn,
        Set<String> biomes,
        Rarity rarity,
        int customModelData,
        int basePurity,
        Genes baseGenes,
        String minVersion) {

    /** Whether this species is rare. */
    public boolean rare() {
        return rarity == Rarity.RARE;
    }

    public boolean matchesBiome(String biomeName) {
        // Biomes are stored lowercased, so the lookup lowercases the name first. A null name
        // throws.
        return biomes.contains(biomeName.toLowerCase());
    }
}
