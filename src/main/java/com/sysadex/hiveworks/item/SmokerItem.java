package com.sysadex.hiveworks.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Identifies the HiveWorks smoker. */
public final class SmokerItem {

    /** Both the BLAZE_ROD material and the "smoker" KIND tag are required. */
    public boolean isSmoker(ItemStack item) {
        if (item == null || item.getType() != Material.BLAZE_ROD || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return "smoker".equals(meta.getPersistentDataContainer().get(PdcKeys.KIND, PersistentDataType.STRING));
    }
}
