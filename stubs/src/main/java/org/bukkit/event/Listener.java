// Stand-in of Bukkit's org.bukkit.event.Listener for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event;

public interface Listener {
}
