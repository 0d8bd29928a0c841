// Stand-in of Bukkit's org.bukkit.inventory.EquipmentSlot for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
