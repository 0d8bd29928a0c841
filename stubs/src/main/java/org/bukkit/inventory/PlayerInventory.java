// Stand-in of Bukkit's org.bukkit.inventory.PlayerInventory for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * 41 slots as on Bukkit: 0-35 storage (0-8 the hotbar), 36 boots, 37 leggings, 38 chestplate,
 * 39 helmet, 40 off-hand. addItem/removeItem/containsAtLeast use the 36 storage slots.
 */
public class PlayerInventory extends Inventory {
    public static final int STORAGE_SIZE = 36;
    public static final int OFF_HAND_SLOT = 40;

    private int heldItemSlot;

    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, Component.text("Inventory"));
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    protected int storageSize() {
        return STORAGE_SIZE;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    /** The stored main-hand stack (changes to it change the slot), or an AIR stack of amount 0. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND_SLOT));
    }

    private static ItemStack orAir(ItemStack stack) {
        return stack != null ? stack : new ItemStack(Material.AIR, 0);
    }
}
