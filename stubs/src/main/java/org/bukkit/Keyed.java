// Stand-in of Bukkit's org.bukkit.Keyed for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
