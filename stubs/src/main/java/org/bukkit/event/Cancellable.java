// Stand-in of Bukkit's org.bukkit.event.Cancellable for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
