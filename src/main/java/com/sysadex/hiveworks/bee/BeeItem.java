/*
 * Turns an item into bee data only when it is a glass bottle whose data container marks it as a
 * bee and holds an id, species, genes and purity.
 */
package com.sysadex.hiveworks.bee;

import com.sysadex.hiveworks.item.PdcKeys;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Recognises HiveWorks bee items (glass bottles carrying our PDC) and extracts their data. */
public final class BeeItem {

    public Optional<BeeItemData> read(ItemStack item) {
        if (item == null || item.getType() != Material.GLASS_BOTTLE || !item.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!"bee".equals(pdc.get(PdcKeys.KIND, PersistentDataType.STRING))) {
            return Optional.empty();
        }
        String uuidRaw = pdc.get(PdcKeys.BEE_UUID, PersistentDataType.STRING);
        String speciesId = pdc.get(PdcKeys.SPECIES, PersistentDataType.STRING);
        String genesRaw = pdc.get(PdcKeys.GENES, PersistentDataType.STRING);
        Integer purity = pdc.get(PdcKeys.PURITY, PersistentDataType.INTEGER);
        // Any missing key makes the item count as not a bee rather than filling in a default.
        if (uuidRaw == null || speciesId == null || genesRaw == null || purity == null) {
            return Optional.empty();
        }
        UUID id;
        try {
            id = UUID.fromString(uuidRaw);
        } catch (IllegalArgumentException exception) {
            // A malformed id string also rejects the item.
            return Optional.empty();
        }
        // Genes text that does not parse falls back to the default genes, and purity is forced
        // into 0..100, so a stored 130 reads as 100.
        return Optional.of(new BeeItemData(id, speciesId, Genes.parse(genesRaw), Math.max(0, Math.min(100, purity))));
    }
}
