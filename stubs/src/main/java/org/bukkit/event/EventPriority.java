// Stand-in of Bukkit's org.bukkit.event.EventPriority for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
