// Stand-in of Bukkit's org.bukkit.inventory.meta.ItemMeta for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Value-typed item meta. Abstract so that the pattern {@code meta instanceof Damageable d} compiles
 * under Java 17; the concrete metas (BasicItemMeta, PotionMeta) implement Damageable.
 */
public abstract class ItemMeta implements Cloneable {
    /**
     * Bukkit's ItemMeta is an interface that the server implements, but here it is an abstract
     * class that holds every field itself, including the damage that Paper exposes through
     * Damageable.
     */
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private int damage;
    private final PersistentDataContainer pdc = new PersistentDataContainer();

    protected ItemMeta() {
    }

    /** Copies the common fields of {@code other}. */
    protected ItemMeta(ItemMeta other) {
        if (other != null) {
            this.displayName = other.displayName;
            this.lore = other.lore == null ? null : new ArrayList<>(other.lore);
            this.customModelData = other.customModelData;
            this.itemModel = other.itemModel;
            this.damage = other.damage;
            other.pdc.copyTo(this.pdc, true);
        }
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return lore != null;
    }

    public List<Component> lore() {
        return lore == null ? null : Collections.unmodifiableList(new ArrayList<>(lore));
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    // Damageable members, shared by the concrete metas that declare the interface.
    public boolean hasDamage() {
        return damage > 0;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public abstract ItemMeta clone();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ItemMeta other = (ItemMeta) o;
        return damage == other.damage
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData)
                && Objects.equals(itemModel, other.itemModel)
                && pdc.equals(other.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), displayName, lore, customModelData, itemModel, damage, pdc);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", cmd=" + customModelData
                + ", model=" + itemModel + ", damage=" + damage + ", pdc=" + pdc + "}";
    }
}
