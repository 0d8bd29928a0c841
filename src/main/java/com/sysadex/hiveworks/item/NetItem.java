/*
 * Decides whether an ItemStack is the bee net built by ItemFactory.net, using both its material
 * and its KIND tag.
 */
package com.sysadex.hiveworks.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Identifies the HiveWorks bee net. */
public final class NetItem {

    public boolean isNet(ItemStack item) {
        // A brush without the "net" tag, or a tagged item of any other material, is rejected.
        if (item == null || item.getType() != Material.BRUSH || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return "net".equals(meta.getPersistentDataContainer().get(PdcKeys.KIND, PersistentDataType.STRING));
    }
}
