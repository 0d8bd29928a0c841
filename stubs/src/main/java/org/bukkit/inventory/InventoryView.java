// Stand-in of Bukkit's org.bukkit.inventory.InventoryView for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/**
 * An open view: a top inventory over the player's own. Raw slots 0..top-1 are the top inventory's;
 * a raw slot past the top is the bottom inventory's slot (raw - top size). The cursor is the player's.
 */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;

    /** A view of {@code top} titled as the inventory was created, over the player's inventory. */
    public InventoryView(Inventory top, HumanEntity player) {
        this(top, player.getInventory(), player, top.title);
    }

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Component title() {
        return title;
    }

    /** The player's cursor stack (HumanEntity.getItemOnCursor). */
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    public int countSlots() {
        return top.getSize() + bottom.getSize();
    }

    /** The inventory a raw slot belongs to, or null when it is outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The raw slot's index within its own inventory. */
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    public void close() {
        player.closeInventory();
    }
}
