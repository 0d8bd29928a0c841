// Stand-in of Bukkit's org.bukkit.plugin.IllegalPluginAccessException for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
