/*
 * Checks whether an ItemStack is a product item of a given ProductType, using the KIND and PRODUCT
 * tags written by ItemFactory.product. The three named helpers are shortcuts for specific types.
 */
package com.sysadex.hiveworks.item;

import com.sysadex.hiveworks.product.ProductType;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Reads product PDC tags from items. */
public final class ProductItem {

    public boolean is(ItemStack item, ProductType type) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Requiring KIND "product" keeps meads, which also carry a PRODUCT tag, from matching.
        if (!"product".equals(meta.getPersistentDataContainer().get(PdcKeys.KIND, PersistentDataType.STRING))) {
            return false;
        }
        String product = meta.getPersistentDataContainer().get(PdcKeys.PRODUCT, PersistentDataType.STRING);
        // The stored value is compared against the enum constant name, so a missing tag yields
        // false; the material is not checked.
        return type.name().equals(product);
    }

    public boolean isRoyalJelly(ItemStack item) {
        return is(item, ProductType.ROYAL_JELLY);
    }

    public boolean isPollen(ItemStack item) {
        return is(item, ProductType.POLLEN);
    }

    public boolean isRoyalCell(ItemStack item) {
        return is(item, ProductType.ROYAL_CELL);
    }
}
