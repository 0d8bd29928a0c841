// Stand-in of Bukkit's org.bukkit.plugin.InvalidDescriptionException for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
