/*
 * Rebuilds a QueenItemData from a glass bottle tagged by ItemFactory.queenItem. It requires KIND
 * "queen" and all four payload tags, and any failure gives an empty result instead of an
 * exception.
 */
package com.sysadex.hiveworks.item;

import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.bee.QueenItemData;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Reads queen payloads from HiveWorks glass-bottle item metadata. */
public final class QueenItem {

    public Optional<QueenItemData> read(ItemStack item) {
        // The material check comes first, so a queen tag on anything but a glass bottle is
        // ignored.
        if (item == null || item.getType() != Material.GLASS_BOTTLE || !item.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!"queen".equals(pdc.get(PdcKeys.KIND, PersistentDataType.STRING))) {
            return Optional.empty();
        }
        String uuidRaw = pdc.get(PdcKeys.BEE_UUID, PersistentDataType.STRING);
        String speciesId = pdc.get(PdcKeys.SPECIES, PersistentDataType.STRING);
        String genesRaw = pdc.get(PdcKeys.GENES, PersistentDataType.STRING);
        Integer purity = pdc.get(PdcKeys.PURITY, PersistentDataType.INTEGER);
        // If any one tag is missing, the whole payload is rejected instead of being filled with
        // defaults.
        if (uuidRaw == null || speciesId == null || genesRaw == null || purity == null) {
            return Optional.empty();
        }
        // A malformed UUID string, or an IllegalArgumentException from Genes.parse, ends in the
        // empty result below.
        try {
            return Optional.of(new QueenItemData(
                    UUID.fromString(uuidRaw),
                    speciesId,
                    Genes.parse(genesRaw),
                    Math.max(0, Math.min(100, purity))));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
