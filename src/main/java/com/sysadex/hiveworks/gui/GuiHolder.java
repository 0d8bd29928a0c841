/*
 * Marks an inventory as a hive view and carries the HiveData it was built for, so the listener can
 * identify the view and act on that hive.
 */
package com.sysadex.hiveworks.gui;

import com.sysadex.hiveworks.hive.HiveData;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Inventory holder identifying hive GUI views and carrying the hive they show. */
public final class GuiHolder implements InventoryHolder {
    private final HiveData hive;
    /**
     * Null until setInventory runs after the inventory is created with this holder.
     */
    private Inventory inventory;

    public GuiHolder(HiveData hive) {
        this.hive = hive;
    }

    public HiveData hive() {
        return this.hive;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
