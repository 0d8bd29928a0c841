// Stand-in of Bukkit's org.bukkit.inventory.ItemStack for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BasicItemMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

/**
 * Type, amount and meta. The meta is stored as a private copy and only when it differs from the
 * empty meta of the type, so hasItemMeta() answers as Bukkit does; getItemMeta() gives a copy.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    /** A copy of {@code stack}. */
    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        if (meta != null) {
            setItemMeta(meta);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** AIR or no items left. */
    public boolean isEmpty() {
        return type == Material.AIR || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of this stack's meta (an empty one if it has none); null for AIR. */
    public ItemMeta getItemMeta() {
        return metaFor(type, meta);
    }

    /** Stores a copy of {@code itemMeta} converted to this type's meta class; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            this.meta = null;
            return true;
        }
        ItemMeta converted = metaFor(type, itemMeta);
        if (converted == null) {
            this.meta = null;
            return false;
        }
        this.meta = converted.equals(metaFor(type, null)) ? null : converted;
        return true;
    }

    private static ItemMeta metaFor(Material type, ItemMeta from) {
        if (type == Material.AIR) {
            return null;
        }
        if (type == Material.POTION || type == Material.SPLASH_POTION || type == Material.LINGERING_POTION) {
            return from == null ? new PotionMeta() : new PotionMeta(from);
        }
        return from == null ? new BasicItemMeta() : new BasicItemMeta(from);
    }

    /** Same type and equal meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
