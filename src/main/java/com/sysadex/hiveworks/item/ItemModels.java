/*
 * Calls ItemMeta#setItemModel through reflection, so the code still runs on servers whose API
 * lacks the method. The method is looked up once and the result is kept in static fields, and a
 * false return tells ItemFactory.applyModel to fall back to custom model data.
 */
package com.sysadex.hiveworks.item;

import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

/** Reflection bridge for ItemMeta#setItemModel. */
public final class ItemModels {

    private static Method setItemModel;
    private static boolean resolved;

    private ItemModels() {
    }

    public static boolean setItemModel(ItemMeta meta, NamespacedKey key) {
        // The resolved flag is set before the lookup, so a missing method is recorded as null and
        // never searched for again.
        if (!resolved) {
            resolved = true;
            try {
                setItemModel = ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
            } catch (NoSuchMethodException ignored) {
                setItemModel = null;
            }
        }
        if (setItemModel == null) {
            return false;
        }
        try {
            setItemModel.invoke(meta, key);
            return true;
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }
}
