// Stand-in of Bukkit's org.bukkit.inventory.Recipe for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
