// Stand-in of Bukkit's org.bukkit.boss.BarFlag for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
