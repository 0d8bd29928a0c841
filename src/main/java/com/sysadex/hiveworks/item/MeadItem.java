/*
 * Turns an ItemStack back into the MeadType that ItemFactory.mead stored. It checks the KIND tag
 * first and then parses the PRODUCT tag.
 */
package com.sysadex.hiveworks.item;

import com.sysadex.hiveworks.product.MeadType;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Recognises HiveWorks mead jars by their PDC "mead" tag. */
public final class MeadItem {

    public Optional<MeadType> read(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        // The material is not checked; only the KIND tag decides whether the item is a mead.
        if (!"mead".equals(meta.getPersistentDataContainer().get(PdcKeys.KIND, PersistentDataType.STRING))) {
            return Optional.empty();
        }
        String type = meta.getPersistentDataContainer().get(PdcKeys.PRODUCT, PersistentDataType.STRING);
        // If MeadType.parse returns null for an unknown or missing name, the result is empty
        // rather than an exception.
        return Optional.ofNullable(MeadType.parse(type));
    }
}
