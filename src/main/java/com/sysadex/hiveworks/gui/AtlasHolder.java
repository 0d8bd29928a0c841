package com.sysadex.hiveworks.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Inventory holder identifying the atlas view. */
public final class AtlasHolder implements InventoryHolder {
    /** Set after creation because createInventory takes the holder first. */
    private Inventory inventory;

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
