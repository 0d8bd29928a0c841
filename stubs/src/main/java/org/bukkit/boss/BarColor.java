// Stand-in of Bukkit's org.bukkit.boss.BarColor for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.boss;

public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
