/*
 * Lists the hive's operating modes, each with a message key and an icon material.
 */
package com.sysadex.hiveworks.hive;

import org.bukkit.Material;

public enum HiveMode {
    APIARY("mode-apiary", Material.HONEY_BOTTLE),
    POLLINATION("mode-pollination", Material.SUNFLOWER),
    COLLECTION("mode-collection", Material.DANDELION),
    GUARD("mode-guard", Material.IRON_SWORD);

    private final String messageKey;
    private final Material icon;

    HiveMode(String messageKey, Material icon) {
        this.messageKey = messageKey;
        this.icon = icon;
    }

    public String messageKey() { return messageKey; }
    public Material icon() { return icon; }

    public HiveMode next() {
        HiveMode[] values = values();
        // Cycles in declaration order, the modulo wrapping GUARD back to APIARY.
        return values[(ordinal() + 1) % values.length];
    }
}
