package com.sysadex.hiveworks.bee;

/** Rarity bucket of a species. */
public enum Rarity {
    /**
     * Unknown rarity names in species.yml load as COMMON.
     */
    COMMON,
    RARE
}
