// Stand-in of Paper's org.bukkit.GameMode for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
