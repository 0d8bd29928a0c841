// Stand-in of Bukkit's org.bukkit.inventory.InventoryHolder for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
