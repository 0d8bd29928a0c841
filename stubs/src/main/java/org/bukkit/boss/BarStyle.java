// Stand-in of Bukkit's org.bukkit.boss.BarStyle for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.boss;

public enum BarStyle {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
