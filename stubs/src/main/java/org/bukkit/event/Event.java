// Stand-in of Bukkit's org.bukkit.event.Event for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
